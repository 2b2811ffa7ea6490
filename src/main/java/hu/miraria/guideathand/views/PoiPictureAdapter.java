/*
 * Feeds a gallery from a list of POIPicture, one view per position. getView reuses a recycled
 * ImageView when one is given and fills it through loadPicture, which the landscape subclass also
 * uses. Bitmaps are decoded from the data directory only on a cache miss. The BitmapCache passed
 * in therefore keeps scrolling back and forth from decoding the same file again.
 */
package hu.miraria.guideathand.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import app.web.BitmapCache;

import config.AppConfig;

import hu.miraria.guideathand.poi_module.model.POIPicture;

import java.util.List;

/** The pictures of a POI for its gallery: one image per picture, from {@code <id>.gh} in the data dir. */
public class PoiPictureAdapter extends BaseAdapter {

	protected final Context context;
	protected final List<POIPicture> pictures;
	protected final BitmapCache bitmapCache;

	public PoiPictureAdapter(Context context, List<POIPicture> pictures, BitmapCache bitmapCache) {
		this.context = context;
		this.pictures = pictures;
		this.bitmapCache = bitmapCache;
	}

	@Override
	public int getCount() {
		return pictures.size();
	}

	@Override
	public Object getItem(int position) {
		return pictures.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Picture ids serve as the item ids.
		return pictures.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view of any other kind is not reused; a new ImageView is made instead.
		ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		POIPicture picture = pictures.get(position);
		view.setImageBitmap(loadPicture(bitmapCache, picture));
		// The caption becomes the image's accessibility description.
		view.setContentDescription(picture.getCaption());
		return view;
	}

	/** The picture's bitmap, decoded once and then taken from the screen's cache. */
	static Bitmap loadPicture(BitmapCache bitmapCache, POIPicture picture) {
		// The file name is also the cache key; for example, picture 42 is read from 42.gh and
		// cached under "42.gh".
		String name = picture.getId() + ".gh";
		if (!bitmapCache.contains(name)) {
			bitmapCache.put(name, BitmapFactory.decodeFile(AppConfig.getDataPath(name)));
		}
		return bitmapCache.get(name);
	}
}
