package com.fw.gps.axisitrack.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fw.gps.server.PlatformServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, with Robolectric as its host: starts the stand-in platform server on
 * 127.0.0.1 (port from -Dport, default 8089), opens the launcher activity that the manifest
 * declares, and saves what the screen shows to target/start/: screen.txt, and screen.png where
 * Robolectric's native graphics draws (robolectric.properties beside this class, set by the
 * build). It does the host's part only: it checks nothing and types nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		PlatformServer server = PlatformServer.start(Integer.getInteger("port", 8089));
		System.out.println("Stand-in platform server: http://127.0.0.1:" + server.port() + " (type this address in Login)");
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
		View screen = activity.getWindow().getDecorView();
		File dir = new File("target/start");
		dir.mkdirs();
		Properties config = new Properties();
		config.load(Start.class.getResourceAsStream("robolectric.properties"));
		if ("NATIVE".equals(config.getProperty("graphicsMode"))) {
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			FileOutputStream png = new FileOutputStream(new File(dir, "screen.png"));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			png.close();
			System.out.println("Saved " + new File(dir, "screen.png").getAbsolutePath());
		}
		StringBuilder texts = new StringBuilder(type.getSimpleName() + "\n");
		collectTexts(screen, texts);
		FileOutputStream txt = new FileOutputStream(new File(dir, "screen.txt"));
		txt.write(texts.toString().getBytes("UTF-8"));
		txt.close();
		System.out.print(texts);
		server.stop();
	}

	private static void collectTexts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			out.append(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]").append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
