/*
 * Reuses PoiPictureAdapter's list, cache and loadPicture, but renders each position as a
 * PictureBoxView. Each box holds the image, the caption and the video link.
 */
package hu.miraria.guideathand.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

import app.web.BitmapCache;

import hu.miraria.guideathand.poi_module.model.POIPicture;

import java.util.List;

/** The pictures of a POI for its landscape gallery: one PictureBoxView (image, caption, video mark) per picture. */
public class PoiPictureListAdapter extends PoiPictureAdapter {

	public PoiPictureListAdapter(Context context, List<POIPicture> pictures, BitmapCache bitmapCache) {
		super(context, pictures, bitmapCache);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a recycled PictureBoxView is reused; any other view is replaced.
		PictureBoxView view = convertView instanceof PictureBoxView ? (PictureBoxView) convertView : new PictureBoxView(context, null);
		view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		POIPicture picture = pictures.get(position);
		String caption = picture.getCaption();
		// A missing caption is shown as an empty string rather than passed on as null.
		view.setDescription(caption != null ? caption : "");
		view.setImage(loadPicture(bitmapCache, picture));
		view.setVideo(picture.getVideoUrl());
		// Asks for a redraw, because a reused box has had its content changed in place.
		view.invalidate();
		return view;
	}
}
