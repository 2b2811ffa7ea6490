/*
 * Starts the update download as soon as setupLayout runs. The request is built from the event
 * extra and the Localizer's current language, and MainActivity is passed as the screen that
 * follows.
 */
package hu.miraria.guideathand.settings_module;

import java.util.HashMap;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.MainActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.download_module.DownloadActivity;

import localization.Localizer;

/**
 * Starts the download of the available updates for the event extra, then goes on to the main
 * screen.
 */
public class UpdateActivity extends GAHActivity {

	@Override
	protected void setupLayout() {
		Localizer localizer = GuideAtHandApplication.getInstance().getRegistrableSingleton(Localizer.class);

		// DownloadActivity fetches the list itself with the same parameters that produced the
		// caller's lines extra.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("event", getIntent().getStringExtra("event"));
		// The language of the shared Localizer singleton, so the update list is asked for in the
		// language the texts are shown in.
		params.put("lang", localizer.getLanguage());

		// On false a dialog is showing on this screen; its button goes back (action 1).
		if (DownloadActivity.startDownload(this, MainActivity.class, params, null, false, 1, false, false)) {
			// Closing here takes this screen off the back stack once the download has started.
			finish();
		}
	}
}
