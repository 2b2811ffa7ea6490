package app.web;

import android.app.Activity;

import config.PreferenceStore;

import hu.miraria.guideathand.application.GuideAtHandApplication;

import java.util.HashMap;

/**
 * Usage statistics kept on the device: how many times each screen was shown, under the
 * preference "usage_statistics" (a map of name to count).
 */
public class ActivityTracker {

	private static final String KEY = "usage_statistics";

	/**
	 * Counts one showing of the activity's screen, under its class's simple name.
	 */
	public static void track(Activity activity) {
		count(activity.getClass().getSimpleName());
	}

	@SuppressWarnings("unchecked")
	static void count(String name) {
		PreferenceStore store = GuideAtHandApplication.getInstance().getRegistrableSingleton(PreferenceStore.class);
		HashMap<String, Integer> counts = (HashMap<String, Integer>) store.get(KEY, new HashMap<String, Integer>());
		Integer count = counts.get(name);
		counts.put(name, count == null ? 1 : count + 1);
		store.put(KEY, counts);
	}
}
