package app.web;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps of one screen by name, loaded once and recycled when the screen goes away.
 */
public class BitmapCache {

	private final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	public boolean contains(String name) {
		return bitmaps.containsKey(name);
	}

	public Bitmap get(String name) {
		return bitmaps.get(name);
	}

	public void put(String name, Bitmap bitmap) {
		bitmaps.put(name, bitmap);
	}

	/**
	 * Forgets every bitmap, recycling them first when recycle is set.
	 */
	public void clear(boolean recycle) {
		if (recycle) {
			for (Bitmap bitmap : bitmaps.values()) {
				BitmapRecycler.recycle(bitmap);
			}
		}
		bitmaps.clear();
	}
}
