// Stand-in for the uCrop library's UCropActivity: crops without showing anything. Cuts the centred
// part of the asked aspect ratio, scales it down to the maximum size and writes it to the destination.
// Result: RESULT_OK with "output" (the destination Uri), or, on failure, uCrop's error code 96
// with "error" (the Throwable).
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent(), result = new Intent();
		try {
			Uri dst = in.getParcelableExtra("destination");
			Bitmap src;
			try (InputStream s = getContentResolver().openInputStream(in.getParcelableExtra("source"))) {
				src = BitmapFactory.decodeStream(s);
			}
			if (src == null) throw new IOException("Cannot read the picture");
			int w = src.getWidth(), h = src.getHeight(), cw = w, ch = h;
			float rx = in.getFloatExtra("ratioX", 0), ry = in.getFloatExtra("ratioY", 0);
			if (rx > 0 && ry > 0) {
				if (w * ry > h * rx) cw = Math.max(1, Math.round(h * rx / ry));
				else ch = Math.max(1, Math.round(w * ry / rx));
			}
			int mw = in.getIntExtra("maxWidth", 0), mh = in.getIntExtra("maxHeight", 0);
			float k = Math.min(mw > 0 ? (float) mw / cw : 1, mh > 0 ? (float) mh / ch : 1);
			Matrix m = new Matrix();
			if (k < 1) m.setScale(k, k);
			Bitmap out = Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, cw, ch, m, true);
			try (OutputStream s = "file".equals(dst.getScheme()) ? new FileOutputStream(dst.getPath())
					: getContentResolver().openOutputStream(dst)) {
				out.compress((Bitmap.CompressFormat) in.getSerializableExtra("format"), in.getIntExtra("quality", 90), s);
			}
			result.putExtra("output", dst);
		} catch (Exception e) {
			result.putExtra("error", e);
		}
		setResult(result.hasExtra("error") ? 96 : RESULT_OK, result);
		finish();
	}
}
