/*
 * Copies a bitmap's ARGB pixels into an int array on construction and keeps only that array and
 * the size. scaleBy and drawScaled each build a temporary Bitmap from the array, use it, and
 * recycle it through BitmapRecycler before returning. The wrapper therefore never depends on the
 * source Bitmap staying alive.
 */
package imaging;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.web.BitmapRecycler;

/**
 * The pixels of an image (ARGB) with its size, kept apart from any Bitmap so that the bitmaps can
 * be recycled; a Bitmap is made from them only for drawing or scaling.
 */
public class BitmapWrapper {

	private final int[] pixels;
	private final int width;
	private final int height;

	public BitmapWrapper(Bitmap bitmap) {
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		// One int per pixel, row by row, with the row stride equal to the width; for example, a
		// 100x50 image takes 5000 ints.
		pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int[] getPixels() {
		return pixels;
	}

	/**
	 * A copy scaled by zoom in both directions (at least one pixel each way).
	 */
	public BitmapWrapper scaleBy(float zoom) {
		Bitmap bitmap = toBitmap();
		// Rounding with a floor of 1 keeps small zooms valid: a width of 10 at zoom 0.04 rounds to
		// 0 and becomes 1.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * zoom)),
				Math.max(1, Math.round(height * zoom)), true);
		// The result copies the scaled pixels before both temporary bitmaps are recycled.
		BitmapWrapper result = new BitmapWrapper(scaled);
		BitmapRecycler.recycle(bitmap);
		BitmapRecycler.recycle(scaled);
		return result;
	}

	public void draw(Canvas canvas, float x, float y, Paint paint) {
		drawScaled(canvas, x, y, 1f, paint);
	}

	/**
	 * Draws the image with its top left corner at x, y, scaled by ratio.
	 */
	public void drawScaled(Canvas canvas, float x, float y, float ratio, Paint paint) {
		Bitmap bitmap = toBitmap();
		// The whole image is the source, and the destination is scaled by ratio; for example, a
		// 200x100 image at ratio 0.5 covers x to x+100 and y to y+50.
		canvas.drawBitmap(bitmap, new Rect(0, 0, width, height),
				new RectF(x, y, x + width * ratio, y + height * ratio), paint);
		BitmapRecycler.recycle(bitmap);
	}

	private Bitmap toBitmap() {
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
