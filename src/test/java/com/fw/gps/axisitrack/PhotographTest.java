/*
 * Tests the Photograph screen. A tap on the photo opens a popup whose buttons start the camera
 * (request 100), the gallery (101) or nothing. A gallery pick then goes through uCrop before it is
 * shown, saved under PreferenceStore.avatarDir and uploaded with its description and GPS fix.
 * Three shadows registered for the whole class make Robolectric decode real image files and keep a
 * matrix set to itself, so the cropped picture has real dimensions. Results pass between
 * activities by hand through receiveResult, one activity's result intent feeding the next.
 */
package com.fw.gps.axisitrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.fw.gps.axisitrack.activity.Photograph;
import com.fw.gps.util.PreferenceStore;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyMatrix;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = {PhotographTest.DecodingMedia.class, PhotographTest.DecodingDescriptors.class, PhotographTest.SelfSettingMatrix.class})
public class PhotographTest extends AppTestBase {

	/** Robolectric's MediaStore.Images.Media.getBitmap returns a 100x100 blank: decode the file as Android does. */
	@Implements(MediaStore.Images.Media.class)
	public static class DecodingMedia {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
			// Reads through the resolver, so the bytes the URI names are decoded, and the stream
			// is closed once decoding ends.
			try (InputStream in = resolver.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	/** Robolectric's BitmapFactory.decodeFileDescriptor returns a 100x100 blank: decode the file from where it stands, as Android does. */
	@Implements(BitmapFactory.class)
	public static class DecodingDescriptors extends ShadowBitmapFactory {
		@Implementation
		protected static Bitmap decodeFileDescriptor(FileDescriptor fd, Rect padding, BitmapFactory.Options options) {
			// The stream is deliberately not closed, since closing it would close the caller's
			// descriptor.
			FileInputStream in = new FileInputStream(fd);
			try {
				// The channel position is saved and restored, so decoding leaves the descriptor
				// where it was and a later read of it starts from the same place.
				long at = in.getChannel().position();
				Bitmap bitmap = BitmapFactory.decodeStream(in, padding, options);
				in.getChannel().position(at);
				return bitmap;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Robolectric's Matrix.set(m) clears a matrix set to itself: keep it, as Android does. */
	@Implements(Matrix.class)
	public static class SelfSettingMatrix extends ShadowLegacyMatrix {
		@RealObject
		private Matrix matrix;

		@Implementation
		@Override
		protected void set(Matrix source) {
			// Setting a matrix from itself does nothing here; only a different source is copied.
			if (source != matrix) {
				super.set(source);
			}
		}
	}

	/** Without a location permission, unless a test grants one: the screen opens all the same. */
	private static Photograph open() {
		// External storage is marked mounted before start, and the screen is started with no
		// Intent.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return start(Photograph.class, null);
	}

	private static int width(File file) {
		return BitmapFactory.decodeFile(file.getPath()).getWidth();
	}

	/** Taps the photo and chooses a position of the popup that it shows. */
	private static IntentForResult choose(Photograph photo, int button) {
		// Each call taps again, so the latest popup is the one just shown; pressing any of its
		// buttons must close it.
		photo.findViewById(R.id.headPortrait).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(button).performClick();
		assertFalse(popup.isShowing());
		// Null when the chosen button starts nothing, as with the third button.
		return shadowOf(photo).getNextStartedActivityForResult();
	}

	/** A screen as large as a phone's, so that uCrop loads the whole picture. */
	@Test
	@Config(qualifiers = "xxhdpi")
	public void galleryPictureIsCroppedShownSavedAndUploadedWithDescriptionAndPosition() throws Exception {
		// The permission is granted before the screen opens; the fix simulated below reaches it
		// only after the main looper idles.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		signIn(0, "demo", "demo123");
		Photograph photo = open();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9);
		fix.setLongitude(116.4);
		shadowOf((LocationManager) photo.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult pick = choose(photo, R.id.secondButton);
		assertEquals(101, pick.requestCode);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// A 1200 by 800 PNG in the cache directory plays the gallery's choice; its file URI comes
		// back as the pick result's data.
		File picture = new File(photo.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(photo).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		IntentForResult crop = shadowOf(photo).getNextStartedActivityForResult();
		// The pick is answered by starting uCrop for a result, with request code 69.
		assertEquals(69, crop.requestCode);
		// uCrop shows the picture; its crop button crops and saves it.
		UCropActivity cropper = start(UCropActivity.class, crop.intent);
		// The crop view loads the picture asynchronously, so the crop action waits until the view
		// has a drawable.
		waitFor(() -> ((ImageView) cropper.findViewById(com.yalantis.ucrop.R.id.image_view_crop)).getDrawable() != null);
		cropper.onOptionsItemSelected(new RoboMenuItem(com.yalantis.ucrop.R.id.menu_crop));
		waitFor(cropper::isFinishing);
		// uCrop's own result code and intent are fed back to Photograph as the answer to the crop
		// request.
		shadowOf(photo).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		Bitmap shown = ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.headPortrait)).getDrawable()).getBitmap();
		// The 1200 by 800 picture ends as a 600 by 600 square, both on screen and in the saved
		// HeadPortrait.jpeg.
		assertEquals(600, shown.getWidth());
		assertEquals(600, shown.getHeight());
		assertEquals(600, width(new File(PreferenceStore.avatarDir, "HeadPortrait.jpeg")));

		((EditText) photo.findViewById(R.id.description)).setText(" front door ");
		photo.findViewById(R.id.confirm_btn).performClick();
		waitFor(photo::isFinishing);
		// Confirm uploads and finishes the screen; the upload is named after the selected device
		// 101 and type 3.
		assertEquals(photo.getString(R.string.upload_picture_success), ShadowToast.getTextOfLatestToast());
		assertEquals(600, width(new File(server.uploads, "device101_type3_1.png")));
		JSONObject info = new JSONObject(new String(Files.readAllBytes(new File(server.uploads, "device101_type3_1.json").toPath())));
		// The description is trimmed of its surrounding spaces.
		assertEquals("front door", info.getString("Desc"));
		// The position is stored exactly as simulated, to within 1e-9, with no coordinate shift
		// applied.
		assertEquals(39.9, info.getDouble("Lat"), 1e-9);
		assertEquals(116.4, info.getDouble("Lng"), 1e-9);
	}

	@Test
	public void popupPositionsStartTheCameraOrGalleryOrJustClose() {
		Photograph photo = open();
		IntentForResult camera = choose(photo, R.id.firstButton);
		assertEquals(100, camera.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera is told to write to a content URI of the app's file provider rather than to a
		// file path.
		assertEquals("content://com.fw.gps.axisitrack.fileProvider/external/photo.jpeg", output.toString());
		assertEquals(101, choose(photo, R.id.secondButton).requestCode);
		assertNull(choose(photo, R.id.thirdButton));
	}

	@Test
	public void confirmWithoutAPictureAsksForOneAndSendsNothing() {
		signIn(0, "demo", "demo123");
		Photograph photo = open();
		photo.findViewById(R.id.confirm_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(photo.getString(R.string.upload_pic), ShadowToast.getTextOfLatestToast());
		// With no picture, nothing reaches the server's upload folder and the screen stays open.
		assertEquals(0, server.uploads.list().length);
		assertFalse(photo.isFinishing());
	}
}
