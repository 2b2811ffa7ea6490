/*
 * Updates the rating row on the UI thread with the values PoiRatingLoader fetched. The connection
 * message and the share title are written first. The message stays when the rating is -1 or the
 * screen is in landscape; otherwise the stars and the review count replace it, and the row becomes
 * clickable.
 */
package hu.miraria.guideathand.poi_module;

import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hu.miraria.guideathand_varmuzeum.R;

import config.AppConfig;

class RatingUiUpdater implements Runnable {

	final PoiRatingLoader loader;
	final int rating;
	final int reviewCount;

	RatingUiUpdater(PoiRatingLoader loader, int rating, int reviewCount) {
		this.loader = loader;
		this.rating = rating;
		this.reviewCount = reviewCount;
	}

	@Override
	public void run() {
		try {
			((TextView)loader.activity.findViewById(R.id.poiview_rate_text)).setText(loader.localizer.getString("RatingNeedsInternetConnection"));
			((TextView)loader.activity.findViewById(R.id.share_panel_share_title)).setText(loader.localizer.getString("ShareIt"));
			if (rating > -1 && loader.activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				loader.activity.findViewById(R.id.poiview_rate_text).setVisibility(View.GONE);
				loader.activity.findViewById(R.id.poiview_rate_stars).setVisibility(View.VISIBLE);
				loader.activity.findViewById(R.id.poiview_rate_next).setVisibility(View.VISIBLE);
				// Star n is full when the rating is above n-1. A rating of 3 fills stars 1 to 3
				// and leaves 4 and 5 empty, and 0 leaves all five empty.
				if (rating > 0) ((ImageView)loader.activity.findViewById(R.id.poiview_star1)).setImageResource(R.drawable.fullstar);
				else ((ImageView)loader.activity.findViewById(R.id.poiview_star1)).setImageResource(R.drawable.star);        				
				if (rating > 1) ((ImageView)loader.activity.findViewById(R.id.poiview_star2)).setImageResource(R.drawable.fullstar);
				else ((ImageView)loader.activity.findViewById(R.id.poiview_star2)).setImageResource(R.drawable.star);        				
				if (rating > 2) ((ImageView)loader.activity.findViewById(R.id.poiview_star3)).setImageResource(R.drawable.fullstar);
				else ((ImageView)loader.activity.findViewById(R.id.poiview_star3)).setImageResource(R.drawable.star);        				
				if (rating > 3) ((ImageView)loader.activity.findViewById(R.id.poiview_star4)).setImageResource(R.drawable.fullstar);
				else ((ImageView)loader.activity.findViewById(R.id.poiview_star4)).setImageResource(R.drawable.star);        				
				if (rating > 4) ((ImageView)loader.activity.findViewById(R.id.poiview_star5)).setImageResource(R.drawable.fullstar);
				else ((ImageView)loader.activity.findViewById(R.id.poiview_star5)).setImageResource(R.drawable.star);

				((TextView)loader.activity.findViewById(R.id.poiview_rate_num)).setText("(" + reviewCount + ")");
				// A tap on the row opens the review page. The URL uses the same format as the
				// page's goto_poireview command, including the stored review row id.
				String dataurl = String.format(AppConfig.reviewUrlFormat, loader.poi.getId(), loader.localizer.getLanguage(), loader.poiManager.getReviewDbId(loader.poi.getId()), "guideathand");
				loader.activity.findViewById(R.id.poiview_rate).setOnClickListener(new RatingClickListener(this, dataurl));
			}
		} catch (Exception e) {
			Log.e(RatingUiUpdater.class.getName(), "error in rate ui", e);
		}
	}
}
