package app.web;

import android.graphics.Bitmap;

/**
 * Scales bitmaps to a given size.
 */
public class BitmapScaler {

	/**
	 * A copy of source scaled to width x height, smoothed when filter is set.
	 */
	public static Bitmap scale(Bitmap source, int width, int height, boolean filter) {
		return Bitmap.createScaledBitmap(source, width, height, filter);
	}
}
