package app.web;

import android.app.Activity;

/**
 * The app sections (features) a screen belongs to: the main menu is 1, explore 3, more 5. Each
 * use is counted in the usage statistics of ActivityTracker as "feature_<number>".
 */
public class ActivityFeatures {

	public static void enableFeature(Activity activity, int feature) {
		ActivityTracker.count("feature_" + feature);
	}
}
