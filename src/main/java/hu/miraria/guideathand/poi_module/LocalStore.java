/*
 * Reads the whole item map from PreferenceStore on each call; setItem writes the whole map back.
 * Both run while holding the store object's monitor, so two calls through this class cannot
 * interleave their read and write.
 */
package hu.miraria.guideathand.poi_module;

import android.webkit.JavascriptInterface;

import config.PreferenceStore;

import hu.miraria.guideathand.application.GuideAtHandApplication;

import java.util.HashMap;

/**
 * The "ghLocalStore" JavaScript interface of the app's web pages: string items kept in the
 * preference "wvInitMap", the same map that the guideathand://set_data and remove_data commands
 * change and init_complete hands to the page.
 */
public class LocalStore {

	private static final String KEY = "wvInitMap";

	private final PreferenceStore store;

	public LocalStore(GuideAtHandApplication app) {
		store = app.getRegistrableSingleton(PreferenceStore.class);
	}

	/**
	 * The item's value, or null when there is none.
	 */
	@JavascriptInterface
	public String getItem(String key) {
		synchronized (store) {
			// An absent key gives null, which the page receives as JavaScript null.
			return items().get(key);
		}
	}

	@JavascriptInterface
	public void setItem(String key, String value) {
		synchronized (store) {
			HashMap<String, String> items = items();
			items.put(key, value);
			// The whole map is written back, including any entry whose value is null.
			store.put(KEY, items);
		}
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, String> items() {
		// Falls back to a new empty map when the preference is absent. The cast is unchecked.
		return (HashMap<String, String>) store.get(KEY, new HashMap<String, String>());
	}
}
