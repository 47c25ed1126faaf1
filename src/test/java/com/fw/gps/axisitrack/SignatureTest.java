/*
 * Tests the Signature screen: a stroke drawn on the pad plus a name are uploaded as a PNG and a
 * JSON file of type 1 for the selected device, and confirm refuses to send without both. open runs
 * the main looper and the pre-draw pass so the pad is laid out before touches arrive. stroke feeds
 * one down-move-up gesture. confirm fills the name, presses confirm and returns the latest toast.
 */
package com.fw.gps.axisitrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.fw.gps.axisitrack.activity.Signature;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SignatureTest extends AppTestBase {

	private static Signature open() {
		Signature signature = start(Signature.class, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Dispatching the pre-draw pass by hand runs any setup that waits for the first layout
		// before the pad is touched.
		signature.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
		return signature;
	}

	private static void stroke(Signature signature) {
		View pad = signature.findViewById(R.id.sign_pad);
		long t = SystemClock.uptimeMillis();
		// All three events share the down time t; the pen moves from (10,10) to (60,40).
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
	}

	private static String confirm(Signature signature, String name) {
		((EditText) signature.findViewById(R.id.signature_name)).setText(name);
		signature.findViewById(R.id.confirm_btn).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void drawnAndNamedSignatureIsUploadedAsPhotoTypeOne() throws Exception {
		signIn(0, "demo", "demo123");
		Signature signature = open();
		stroke(signature);
		confirm(signature, " Zhang Wei ");
		waitFor(signature::isFinishing);
		assertEquals(signature.getString(R.string.signature_upload_ok), ShadowToast.getTextOfLatestToast());
		JSONObject info = new JSONObject(new String(Files.readAllBytes(new File(server.uploads, "device101_type1_1.json").toPath())));
		assertEquals("Zhang Wei", info.getString("Name"));
		Bitmap png = BitmapFactory.decodeFile(new File(server.uploads, "device101_type1_1.png").getPath());
		// The uploaded image has the pad's width, so the pad is saved at its own size.
		assertEquals(signature.findViewById(R.id.sign_pad).getWidth(), png.getWidth());
	}

	@Test
	public void confirmNeedsAStrokeAndANameAndClearStartsOver() {
		Signature signature = open();
		assertEquals(signature.getString(R.string.signature_sign_first), confirm(signature, "Zhang Wei"));
		stroke(signature);
		// A name of only spaces counts as missing.
		assertEquals(signature.getString(R.string.signature_enter_name), confirm(signature, " "));
		signature.findViewById(R.id.clear_btn).performClick();
		// Clear discards the stroke, so confirm asks for a signature again.
		assertEquals(signature.getString(R.string.signature_sign_first), confirm(signature, "Zhang Wei"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, server.uploads.list().length);
		assertFalse(signature.isFinishing());
	}
}
