/*
 * Form-encodes the parameters and POSTs them to the stored server path plus "/" plus the method
 * name, reading the whole reply as UTF-8 text. sendRequest queues the progress dialog on the main
 * looper and runs post on a new thread. It then posts back to the main looper to dismiss the
 * dialog. After that it either toasts connect_error, when an IOException left no reply, or hands
 * the listener the method, request code and body. A reply that arrives with no listener set is
 * dropped.
 */
package com.fw.gps.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fw.gps.axisitrack.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts one method call to the platform's service path on a background thread and hands the
 * reply body to the listener on the main thread, with an optional progress dialog meanwhile.
 */
public class ServerRequest {

	public interface ResponseListener {
		void onResponse(String method, int requestCode, String result);
	}

	/**
	 * Static and bound to the main looper, so every UI step runs on the main thread, whichever
	 * thread called sendRequest.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	private Context context;
	private int requestCode;
	private String progressText;
	private String method;
	private ResponseListener listener;
	private ProgressDialog progressDialog;

	public ServerRequest(Context context, int requestCode, String progressText, String method) {
		this.context = context;
		this.requestCode = requestCode;
		this.progressText = progressText;
		this.method = method;
	}

	/**
	 * true shows the progress_text string; false passes null, which sendRequest reads as no
	 * dialog.
	 */
	public ServerRequest(Context context, int requestCode, boolean showProgress, String method) {
		this(context, requestCode, showProgress ? context.getString(R.string.progress_text) : null, method);
	}

	public void setResponseListener(ResponseListener listener) {
		this.listener = listener;
	}

	public void sendRequest(final HashMap<String, Object> params) {
		if (progressText != null) {
			// Both posts go to the same looper queue, so the dialog is shown before the later
			// dismiss runs.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// Not cancelable. A failed show is only logged and leaves progressDialog
						// null, so the dismiss below is skipped.
						progressDialog = ProgressDialog.show(context, null, progressText, true, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				try {
					result = post(params);
				} catch (IOException e) {
					e.printStackTrace();
				}
				final String reply = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Null only after an IOException, which HttpURLConnection also raises from
						// getInputStream on an HTTP error status.
						if (reply == null) {
							Toast.makeText(context, R.string.connect_error, Toast.LENGTH_LONG).show();
						} else if (listener != null) {
							listener.onResponse(method, requestCode, reply);
						}
					}
				});
			}
		}).start();
	}

	private String post(Map<String, Object> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			// "&" goes only between pairs: {a=1, b=x y} gives a=1&b=x+y, in the HashMap's
			// iteration order.
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		URL url = new URL(PreferenceStore.getInstance(context).getServerPath() + "/" + method);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// 15 s to connect and 30 s per read; either timeout throws IOException and ends in the
			// connect_error toast.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				reply.write(buffer, 0, n);
			}
			in.close();
			return reply.toString("UTF-8");
		} finally {
			// Runs on success and on failure alike.
			conn.disconnect();
		}
	}
}
