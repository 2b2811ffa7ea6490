/*
 * Holds the updater and the review URL. On click, it starts BrowserActivity with the URL and the
 * guideathand schema.
 */
package hu.miraria.guideathand.poi_module;

import android.content.Intent;
import android.view.View;

import hu.miraria.guideathand.BrowserActivity;

/** Opens the POI's review page; its result comes back to POIViewActivity as request 1. */
class RatingClickListener implements View.OnClickListener {

	final RatingUiUpdater updater;
	final String url;

	RatingClickListener(RatingUiUpdater updater, String url) {
		this.updater = updater;
		this.url = url;
	}

	@Override
	public void onClick(View v) {
		POIViewActivity activity = updater.loader.activity;
		Intent intent = new Intent(activity, BrowserActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("schema", "guideathand");
		// Started from the activity that updater.loader reaches, so the result is delivered to
		// that POIViewActivity.
		activity.startActivityForResult(intent, 1);
	}
}
