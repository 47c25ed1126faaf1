// Stand-in for the uCrop library's UCrop: starts UCropActivity for request code 69 and reads its result.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

public class UCrop {
	private final Intent intent = new Intent();

	private UCrop(Uri source, Uri destination) {
		intent.putExtra("source", source).putExtra("destination", destination);
		withOptions(new Options());
	}

	public static UCrop of(Uri source, Uri destination) {
		return new UCrop(source, destination);
	}

	public UCrop withAspectRatio(float x, float y) {
		intent.putExtra("ratioX", x).putExtra("ratioY", y);
		return this;
	}

	public UCrop withMaxResultSize(int width, int height) {
		intent.putExtra("maxWidth", width).putExtra("maxHeight", height);
		return this;
	}

	public UCrop withOptions(Options o) {
		intent.putExtra("format", o.format).putExtra("quality", o.quality);
		return this;
	}

	public void start(Activity activity) {
		activity.startActivityForResult(intent.setClass(activity, UCropActivity.class), 69);
	}

	// The cropped picture's Uri, or null.
	public static Uri b(Intent result) {
		return result.getParcelableExtra("output");
	}

	// The crop's error, or null.
	public static Throwable a(Intent result) {
		return (Throwable) result.getSerializableExtra("error");
	}

	public static class Options {
		int colorC, colorB, quality = 90;
		boolean flagA;
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

		public void c(int color) {
			colorC = color;
		}

		public void b(int color) {
			colorB = color;
		}

		public void a(boolean flag) {
			flagA = flag;
		}

		public void a(int quality) {
			this.quality = quality;
		}

		public void setCompressionFormat(Bitmap.CompressFormat format) {
			this.format = format;
		}
	}
}
