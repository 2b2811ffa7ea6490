package app.web;

import android.graphics.Bitmap;

/**
 * Frees the pixel memory of bitmaps no longer drawn.
 */
public class BitmapRecycler {

	public static void recycle(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
