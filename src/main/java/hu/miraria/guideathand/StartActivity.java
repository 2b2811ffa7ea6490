/*
 * Routes the launch to one of three screens from the stored preferences, then finishes so back
 * does not return here.
 */
package hu.miraria.guideathand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import hu.miraria.guideathand.application.GuideAtHandApplication;

import config.AppConfig;
import config.PreferenceStore;

import localization.Localizer;

/**
 * The launcher: opens the EULA until the first download is done, then the map choice once, then
 * the main menu.
 */
public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GuideAtHandApplication app = (GuideAtHandApplication) getApplication();
		PreferenceStore preferences = app.getRegistrableSingleton(PreferenceStore.class);

		// The same key DownloadActivity sets when the first-run download has finished.
		String firstRunKey = "was_first_run";
		// With per-set first runs the key gains the set and the language, e.g.
		// was_first_run_1_<lang>.
		if (AppConfig.PER_SET_FIRST_RUN) {
			firstRunKey += "_" + AppConfig.OBJECT_SET_ID + "_" + app.getRegistrableSingleton(Localizer.class).getLanguage();
		}

		Intent next;
		// A missing or non-Boolean value counts as not done, so the EULA is shown.
		if (!Boolean.TRUE.equals(preferences.get(firstRunKey))) {
			next = new Intent(this, EulaActivity.class);
		} else if (!preferences.contains("map_offline")) {
			next = new Intent(this, FirstRunActivity.class);
		} else {
			next = new Intent(this, MainActivity.class);
			String androidVersion = app.getSettings().properties.get("android_version");
			if (androidVersion != null) {
				// A non-numeric android_version throws NumberFormatException here.
				next.putExtra("android_version", Integer.parseInt(androidVersion));
			}
		}
		startActivity(next);
		finish();
	}
}
