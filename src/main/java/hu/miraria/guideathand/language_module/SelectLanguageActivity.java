/*
 * Builds the language picker in code. The Localizer's languages are copied into a list in the same
 * order as the display names, so a tap position maps back to a language code. A tap sets the
 * Localizer language and stores it as a preference. It then starts DownloadActivity for that
 * language's content with the change_language event and registers this screen as the previous
 * activity.
 */
package hu.miraria.guideathand.language_module;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import config.PreferenceStore;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.MainActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.download_module.DownloadActivity;

import localization.Localizer;

/**
 * Lists the content languages; a tap makes that language the app's and downloads its content.
 */
public class SelectLanguageActivity extends GAHActivity {

	@Override
	protected void setupLayout() {
		final GuideAtHandApplication app = GuideAtHandApplication.getInstance();
		final Localizer localizer = app.getRegistrableSingleton(Localizer.class);
		// The copy fixes the positions the click handler indexes, whatever later happens to the
		// Localizer's collection.
		final List<String> languages = new ArrayList<String>(localizer.getLanguages());

		// Each language in its own name, e.g. "hu" as "magyar".
		List<String> names = new ArrayList<String>();
		for (String lang : languages) {
			Locale locale = new Locale(lang);
			names.add(locale.getDisplayLanguage(locale));
		}

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The same position is valid for names and languages, because names was filled in
				// the same loop order.
				String lang = languages.get(position);
				localizer.setLanguage(lang);
				// The preference is written after setLanguage, under the key "default_language2".
				app.getRegistrableSingleton(PreferenceStore.class).put("default_language2", lang);

				// These specs tell DownloadActivity which language to fetch and why.
				HashMap<String, String> dataSpecs = new HashMap<String, String>();
				dataSpecs.put("lang", lang);
				dataSpecs.put("event", "change_language");

				// As in EulaActivity: this screen is finished once the download is done.
				DownloadActivity.startDownload(DownloadActivity.previousActivity = SelectLanguageActivity.this,
						MainActivity.class, dataSpecs, null, false, 1, false, false);
			}
		});
		setContentView(list);
	}
}
