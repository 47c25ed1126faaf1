/*
 * Lets the user take or pick a photo, crop it to a square, preview it, and upload it with a
 * description and the current map position. A tap on the image opens a three-choice popup, and
 * camera (request 100) or gallery (request 101) results come back through onActivityResult. That
 * method hands the image to uCrop, and the crop result is decoded and passed to the
 * PictureListener registered in onCreate. The listener keeps the bitmap in a field, and the
 * confirm button needs that bitmap before it sends an UploadDevicePhoto request. The map's
 * my-location callback keeps the last position for the same request, and onResponse closes the
 * screen on success.
 */
package com.fw.gps.axisitrack.activity;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.fw.gps.axisitrack.R;
import com.fw.gps.axisitrack.view.ButtonPopup;
import com.fw.gps.util.ImageFileUtil;
import com.fw.gps.util.PreferenceStore;
import com.fw.gps.util.ServerRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拍照
 */
public class Photograph extends Activity implements View.OnClickListener, ServerRequest.ResponseListener {
	private ImageView photoView;
	private EditText descriptionInput;
	/**
	 * Crop output target in the app cache; every crop overwrites the same file.
	 */
	private Uri cropUri;
	/**
	 * Camera output file on external storage, shared by capturePhoto, the request-100 branch and
	 * deleteTempFile.
	 */
	private String photoPath;
	private ButtonPopup imageSourceDialog;
	/**
	 * Set only by the picture listener after a crop; null means there is nothing to upload yet.
	 */
	private Bitmap bitmap;
	private GoogleMap map;
	/**
	 * Last position reported by the map's my-location layer; it stays null until the first fix,
	 * and the upload then sends 0 for both coordinates.
	 */
	private LatLng location;

	private String encodedImage;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photograph);
		cropUri = Uri.fromFile(new File(getCacheDir(), "cropImage.jpeg"));
		photoPath = Environment.getExternalStorageDirectory() + File.separator + "photo.jpeg";
		photoView = findViewById(R.id.headPortrait);
		descriptionInput = findViewById(R.id.description);
		photoView.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		findViewById(R.id.confirm_btn).setOnClickListener(this);
		imageSourceDialog = new ButtonPopup(this);
		imageSourceDialog.setOnSelectedListener(new ButtonPopup.OnSelectedListener() {
			@Override
			public void onSelected(View parent, int position) {
				// Positions follow the popup's button order: 0 opens the camera, 1 the gallery,
				// and 2 only closes the popup.
				switch (position) {
					case 0:
						capturePhoto();
						break;
					case 1:
						pickFromGallery();
						break;
					case 2:
						imageSourceDialog.dismissPopup();
						break;
				}
			}
		});

		// Registered in onCreate, before any crop can finish, so handleCropResult finds a listener
		// when a result arrives.
		setOnPictureSelectedListener(new PictureListener() {
			@Override
			public void onPicture(Uri imageUri, Bitmap bitmap) {
				// The bitmap may be null when handleCropResult could not decode the file; it is
				// stored and shown as given.
				Photograph.this.bitmap = bitmap;
				photoView.setImageBitmap(bitmap);
				try {
					// Marks that a head portrait exists and writes a JPEG copy into the avatar
					// directory, which onActivityResult creates if it is absent.
					PreferenceStore.getInstance(Photograph.this).setHeadPortrait(true);
					ImageFileUtil.saveBitmap(bitmap, PreferenceStore.avatarDir, "HeadPortrait.jpeg");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		enableMyLocation();
	}

	@Override
	protected void onPause() {
		if (map != null) {
			map.setMyLocationEnabled(false);
		}
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is ignored, with a toast, while external storage is not mounted, since the
		// camera file lives there.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "SD card not available", Toast.LENGTH_SHORT).show();
			return;
		}
		File headImgPath = new File(PreferenceStore.avatarDir);
		if (!headImgPath.exists()) {
			headImgPath.mkdirs();
		}
		// A failed crop comes back with uCrop's own result code.
		if (resultCode == UCrop.RESULT_ERROR) {
			handleCropError(data);
		}
		// Cancelled pickers or crops, and any other result code, skip the switch and go straight
		// to the superclass call.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// crop failed
				case UCrop.RESULT_ERROR:
					handleCropError(data);
					break;
				// crop finished
				case UCrop.REQUEST_CROP:
					handleCropResult(data);
					break;
				// photo taken with the camera
				case 100:
					// The camera wrote its image to photoPath through EXTRA_OUTPUT, so the image
					// is read from that path rather than from data.
					final File file = new File(photoPath);
					startCrop(Uri.fromFile(file));
					break;
				// image picked from the gallery
				case 101:
					// Gallery picks return a content Uri in data.
					startCrop(data.getData());
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.headPortrait:
				showImageSourceDialog();
				break;
			case R.id.cancel_btn:
				finish();
				break;
			case R.id.confirm_btn:
				if (bitmap == null) {
					Toast.makeText(this, getResources().getString(R.string.upload_pic), Toast.LENGTH_SHORT).show();
					return;
				}
				// Mode 0 here matches the branch in onResponse that reads the upload state.
				ServerRequest serverRequest = new ServerRequest(this, 0, true, "UploadDevicePhoto");
				HashMap<String, Object> params = new HashMap<String, Object>();
				// Login type 0 sends the user id as ID; any other type sends the selected device
				// id, which also goes in DeviceID.
				if (PreferenceStore.getInstance(this).getLoginType() == 0) {
					params.put("ID", PreferenceStore.getInstance(this).getUserId());
				} else {
					params.put("ID", PreferenceStore.getInstance(this).getSelectedDevice());
				}
				params.put("TypeID", PreferenceStore.getInstance(this).getLoginType());
				params.put("DeviceID", PreferenceStore.getInstance(this).getSelectedDevice());
				params.put("PhotoType", 3);
				params.put("Img1", "");
				// The bitmap is PNG-encoded and sent as lowercase hex, two characters per byte, so
				// the string is twice the byte count.
				encodedImage = toHexString(compressToBytes(bitmap));
				params.put("Img2", encodedImage);
				if (location != null) {
					params.put("Lat", location.latitude);
					params.put("Lng", location.longitude);
				} else {
					// Without a fix, both coordinates are sent as zero.
					params.put("Lat", 0L);
					params.put("Lng", 0L);
				}
				params.put("Name", "");
				params.put("Desc", descriptionInput.getText().toString().trim());
				serverRequest.setResponseListener(this);
				serverRequest.sendRequest(params);
				break;
		}
	}

	public interface PictureListener {
		void onPicture(Uri imageUri, Bitmap bitmap);
	}

	private PictureListener pictureListener;

	public void setOnPictureSelectedListener(PictureListener pictureListener) {
		this.pictureListener = pictureListener;
	}

	private void pickFromGallery() {
		imageSourceDialog.dismissPopup();
		// The result arrives in onActivityResult as request code 101.
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, 101);
	}

	private void showImageSourceDialog() {
		imageSourceDialog.show(this);
	}


	/**
	 * 开启地图
	 */
	private void enableMyLocation() {
		// The location layer needs a location permission; without one the map
		// shows no position and the upload sends 0.
		final boolean located = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		// The map fragment is created only while no map is attached; later resumes just turn the
		// location layer back on.
		if (map == null) {
			MapFragment mapFragment = new MapFragment();
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.allMap, mapFragment);
			fragmentTransaction.commit();
			// The map arrives asynchronously, so map stays null until onMapReady runs; the
			// permission result captured above is applied then.
			mapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					map = googleMap;
					// Each reported position replaces the stored LatLng, so the upload sends the
					// most recent fix.
					map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
						@Override
						public void onMyLocationChange(Location location) {
							Photograph.this.location = new LatLng(location.getLatitude(), location.getLongitude());
						}
					});
					if (located) {
						map.setMyLocationEnabled(true);
					}
				}
			});
		} else if (located) {
			map.setMyLocationEnabled(true);
		}

	}

	/**
	 * 拍照
	 */
	private void capturePhoto() {
		imageSourceDialog.dismissPopup();
		File photoFile = new File(photoPath);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (Build.VERSION.SDK_INT >= 24) {
			intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			Uri uri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileProvider", photoFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		} else {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		}
		startActivityForResult(intent, 100);
	}

	/**
	 * 裁剪照片
	 */
	public void startCrop(Uri sourceUri) {
		// Crops are square, at most 600 by 600 pixels, PNG at quality 100, and written to cropUri;
		// uCrop reports back under UCrop.REQUEST_CROP.
		UCrop.Options options = new UCrop.Options();
		options.setStatusBarColor(getResources().getColor(R.color.activity_status_bar));
		options.setToolbarColor(getResources().getColor(R.color.activity_status_bar));
		options.setHideBottomControls(true);
		options.setCompressionFormat(Bitmap.CompressFormat.PNG);
		options.setCompressionQuality(100);
		UCrop uCrop = UCrop.of(sourceUri, cropUri);
		uCrop.withAspectRatio(1.0F, 1.0F);
		uCrop.withMaxResultSize(600, 600);
		uCrop.withOptions(options);
		uCrop.start(this);
	}

	/**
	 * 图片选择结果处理
	 */
	private void handleCropResult(Intent data) {
		// The camera file is not needed once the crop exists, whichever source the image came
		// from.
		deleteTempFile();
		Uri resultUri = UCrop.getOutput(data);
		// Without an output Uri or a listener, the user only sees a toast.
		if (resultUri != null && pictureListener != null) {
			Bitmap bitmap = null;
			try {
				bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Called even when decoding threw, in which case bitmap is null.
			pictureListener.onPicture(resultUri, bitmap);
		} else {
			Toast.makeText(this, getResources().getString(R.string.toast_cannot_retrieve_cropped_image), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 图片裁剪错误处理
	 */
	private void handleCropError(Intent result) {
		// The camera file is removed on failure as well.
		deleteTempFile();
		final Throwable cropError = UCrop.getError(result);
		if (cropError != null) {
			Toast.makeText(this, cropError.getMessage(), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getResources().getString(R.string.toast_cannot_retrieve_cropped_image), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 删除照片临时文件
	 */
	private void deleteTempFile() {
		File file = new File(photoPath);
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			}

		}
	}

	/**
	 * Each byte is masked to 0–255 and written as two lowercase hex digits, with a leading 0 added
	 * when needed: bytes {-1, 10} give "ff0a". Null or empty input returns null, not an empty
	 * string.
	 */
	public static String toHexString(byte[] array) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (array == null || array.length <= 0) {
			return null;
		}
		for (int i = 0; i < array.length; i++) {
			int v = array[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	private byte[] compressToBytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 does not change the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Override
	public void onResponse(String TAG, int mode, String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (mode == 0) {
				// Only state 2005 counts as success and closes the screen. Any other state, or
				// unparsable JSON, shows the failure toast and keeps the photo for another try.
				int state = jsonObject.getInt("state");
				if (state == 2005) {
					Toast.makeText(this, R.string.upload_picture_success, Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(this, R.string.upload_picture_failed, Toast.LENGTH_LONG).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.upload_picture_failed, Toast.LENGTH_LONG).show();
		}
	}
}
