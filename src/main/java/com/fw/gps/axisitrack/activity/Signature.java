/*
 * Collects a handwritten signature and a signer name, then uploads them with the device's last
 * known map position. onCreate waits for the first pre-draw to call initCanvas, which builds a
 * white bitmap and a touch listener that draws strokes into it and sets hasSignature. onResume
 * attaches a map whose location listener keeps the location field current, and onPause turns its
 * location layer off. The confirm button checks the pad, a stroke and a name, writes a JPEG file
 * and sends the image as PNG hex with the position. onResponse closes the screen on success.
 */
package com.fw.gps.axisitrack.activity;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.fw.gps.axisitrack.R;
import com.fw.gps.util.PreferenceStore;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.ServerRequest.ResponseListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 签名
 *
 */
public class Signature extends Activity implements OnClickListener, ResponseListener {

	private ImageView imageView;

	private Bitmap bitmap;

	private Canvas canvas;

	private Paint paint;

	private EditText nameEdit;

	private GoogleMap map;

	/**
	 * Last position reported by the map listener. While it is null the upload sends 0 for both
	 * coordinates.
	 */
	private LatLng location;

	private String signatureHex;

	/**
	 * Reset to false by each initCanvas and set true by any touch on the pad, even a tap with no
	 * movement. It is null before the first initCanvas, but the bitmap null check in onClick runs
	 * first, so it is not read then.
	 */
	private Boolean hasSignature;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_btn:
			finish();
			break;
		case R.id.back:
			finish();
			break;
		// Clearing replaces the bitmap, canvas and paint, resets hasSignature and installs a new
		// touch listener.
		case R.id.clear_btn:
			imageView.setImageBitmap(null);
			initCanvas();
			break;
		case R.id.confirm_btn:
			// bitmap stays null until the first pre-draw has run initCanvas, so a press before
			// then only shows a message.
			if (bitmap == null) {
				Toast.makeText(this, getResources().getString(R.string.signature_pad_not_ready), Toast.LENGTH_SHORT).show();
				return;
			}

			if (!hasSignature) {
				Toast.makeText(this, getResources().getString(R.string.signature_sign_first), Toast.LENGTH_SHORT).show();
				return;
			}

			if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
				Toast.makeText(this, getResources().getString(R.string.signature_enter_name), Toast.LENGTH_SHORT).show();
				return;
			}

			// The JPEG goes into signatureDir, which onCreate creates. If writing fails, the trace
			// is printed and the upload still goes ahead.
			String dir = PreferenceStore.signatureDir;
			String filename = PreferenceStore.signatureFileName;
			File file = new File(dir, filename);
			try {
				OutputStream os = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
				os.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// Request code 0 is the only one onResponse acts on. Login type 0 sends the user id as
			// ID, and any other type sends the selected device id there.
			ServerRequest request = new ServerRequest(this, 0, true, "UploadDevicePhoto");
			HashMap<String, Object> paramMap = new HashMap<String, Object>();
			if (PreferenceStore.getInstance(this).getLoginType() == 0) {
				paramMap.put("ID", PreferenceStore.getInstance(this).getUserId());
			} else {
				paramMap.put("ID", PreferenceStore.getInstance(this).getSelectedDevice());
			}
			paramMap.put("TypeID", PreferenceStore.getInstance(this).getLoginType());
			paramMap.put("DeviceID", PreferenceStore.getInstance(this).getSelectedDevice());
			paramMap.put("PhotoType", 1);

			// The uploaded image is a separate PNG encoding of the same bitmap, sent as two hex
			// characters per byte.
			signatureHex = bytesToHex(bitmapToPng(bitmap));
			paramMap.put("Img1", signatureHex);

			paramMap.put("Img2", "");
			if (location != null) {
				paramMap.put("Lat", location.latitude);
				paramMap.put("Lng", location.longitude);
			} else {
				paramMap.put("Lat", 0L);
				paramMap.put("Lng", 0L);
			}
			paramMap.put("Name", nameEdit.getText().toString().trim());
			paramMap.put("Desc", "");
			request.setResponseListener(this);
			request.sendRequest(paramMap);
			break;
		}
	}
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.signature);

		String dir = PreferenceStore.signatureDir;
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		nameEdit = findViewById(R.id.signature_name);
		imageView = findViewById(R.id.sign_pad);

		findViewById(R.id.cancel_btn).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.confirm_btn).setOnClickListener(this);
		findViewById(R.id.clear_btn).setOnClickListener(this);

		// The pad's width and height are 0 before layout, and Bitmap.createBitmap rejects a zero
		// size, so initCanvas waits for the first pre-draw. The listener removes itself so it runs
		// once, and returning false cancels that one draw pass.
		getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				initCanvas();
				getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(this);
				return false;
			}
		});
	}
	
	@Override
	protected void onPause() {
		// map is null until onMapReady. Location updates stop while paused, and onResume turns
		// them back on.
		if (map != null) {
			map.setMyLocationEnabled(false);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setupMap();
	}
	
	private void initCanvas() {
		hasSignature = false;
		// Sized to the pad view, so the view must already be laid out.
		bitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);

		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(5);
		canvas.drawBitmap(bitmap, new Matrix(), paint);
		imageView.setImageBitmap(bitmap);

		imageView.setOnTouchListener(new View.OnTouchListener() {
			int lastX;
			int lastY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any event marks the pad as signed. DOWN only records a start point. Each MOVE
				// draws a segment from the last point to the new one and makes the new point the
				// next start. For example, DOWN at (10,20) then MOVE to (15,22) draws the segment
				// (10,20)-(15,22).
				hasSignature = true;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastX = (int) event.getX();
					lastY = (int) event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					int x = (int) event.getX();
					int y = (int) event.getY();
					canvas.drawLine(lastX, lastY, x, y, paint);
					lastX = (int) event.getX();
					lastY = (int) event.getY();
					imageView.setImageBitmap(bitmap);
					break;
				}

				return true;
			}
		});
	}
	
	private void setupMap() {
		// The location layer needs a location permission; without one the upload
		// sends no position.
		final boolean located = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		// The fragment is created only on the first resume, and later resumes reuse the map. The
		// callback keeps the located value from that first call.
		if (map == null) {
			MapFragment fragment = new MapFragment();
			FragmentManager mfm = getFragmentManager();
			FragmentTransaction tr = mfm.beginTransaction();
			tr.replace(R.id.allMap, fragment);
			tr.commit();

			fragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(@NonNull GoogleMap googleMap) {
					map = googleMap;
					map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
						@Override
						public void onMyLocationChange(Location location) {
							Signature.this.location = new LatLng(location.getLatitude(), location.getLongitude());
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
	 * Each byte becomes two lowercase hex digits, and values below 16 get a leading zero. For
	 * example, 0x0A gives 0a, and -1 gives ff through the 0xFF mask. Null or empty input returns
	 * null, not an empty string.
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder result = new StringBuilder("");
		String hex;
		if (bytes != null && bytes.length > 0) {
			for (int i = 0; i < bytes.length; i++) {
				hex = Integer.toHexString(0xFF & bytes[i]);
				if (hex.length() < 2) {
					result.append(0);
				}
				result.append(hex);
			}

			return result.toString();
		}

		return null;
	}

	private byte[] bitmapToPng(Bitmap bitmap) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		return outputStream.toByteArray();
	}

	@Override
	public void onResponse(String method, int requestCode, String response) {
		try {
			JSONObject data = new JSONObject(response);
			// Only request code 0 is read. Any other request code, or a reply that is not JSON,
			// leaves the screen open with no message.
			if (requestCode == 0) {
				int status = data.getInt("state");
				// Any state other than 2005 keeps the screen open so the upload can be tried
				// again.
				if (status == 2005) { // 签名上传成功
					Toast.makeText(Signature.this, R.string.signature_upload_ok, Toast.LENGTH_LONG).show();
					finish();
				} else { // 签名上传失败
					Toast.makeText(Signature.this, R.string.signature_upload_failed, Toast.LENGTH_LONG).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
