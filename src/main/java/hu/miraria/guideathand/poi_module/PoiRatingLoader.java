/*
 * Background task that fetches a POI's rating score and review count, sending the stored usage
 * statistics along, then hands the result to RatingUiUpdater on the UI thread. A reply of "4,12"
 * gives score 4 and 12 reviews and clears the statistics. Any failure leaves -1 in each value not
 * yet parsed, and the updater treats a score of -1 as needing an internet connection.
 */
package hu.miraria.guideathand.poi_module;

import android.util.Log;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.model.POI;

import java.util.HashMap;
import java.util.Map;

import statistics.StatisticsSender;

import localization.Localizer;

class PoiRatingLoader implements Runnable {

	final POIViewActivity activity;
	final POI poi;
	final Localizer localizer; 
	final PoiManager poiManager; 
	final GuideAtHandApplication application;
	
	PoiRatingLoader(POIViewActivity activity, POI poi, Localizer localizer, PoiManager poiManager, GuideAtHandApplication application) {
		this.activity = activity;
		this.poi = poi;
		this.localizer = localizer;
		this.poiManager = poiManager;
		this.application = application;
	}
	
	@Override
	public void run() {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", Integer.toString(poi.getId()));
			params.put("lang", localizer.getLanguage());
			params.put("stat", poiManager.getStatisticsJson());    			
			Log.i("stat", params.get("stat"));
			int score = -1;
			int num = -1;
			try {
				StatisticsSender ss = application.getRegistrableSingleton(StatisticsSender.class);
				String result = ss.get("https://tourapp.example/get_poi_review", params);
				Log.i("res", result);
				String [] r = result.split(",");
				score = Integer.valueOf(r[0]);
				num = Integer.valueOf(r[1]);
				poiManager.clearStatistics();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Posted even when the request failed, so the loading text is always replaced.
			activity.runOnUiThread(new RatingUiUpdater(this, score, num));
		} catch (Exception e) {
			Log.e(PoiRatingLoader.class.getName(), "error in rate", e);
		}
	}
}
