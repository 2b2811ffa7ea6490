/*
 * Robolectric tests for the menu page's update and language links, run against the DownloadRun
 * stub. Each test taps a link through the client of the menu's WebView and then follows the
 * started intents screen by screen. Each activity is built and the main looper idled so that
 * posted work runs. Results are checked in the dialogs shown, in the next started activity, and in
 * the settings, preferences and files the download leaves behind.
 */
package app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import config.PreferenceStore;

import hu.miraria.guideathand.MainActivity;
import hu.miraria.guideathand.MapsActivityTest;
import hu.miraria.guideathand.TestContent;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.download_module.DownloadActivity;
import hu.miraria.guideathand.download_module.DownloadRun;
import hu.miraria.guideathand.language_module.SelectLanguageActivity;
import hu.miraria.guideathand.settings_module.UpdateActivity;
import hu.miraria.guideathand_varmuzeum.R;

import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localization.Localizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateLinksTest {

	private GuideAtHandApplication app;

	@Before
	public void installed() throws Exception {
		DownloadRun.serve();
		app = TestContent.install("en");
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		// 200 ms of looper time lets the start-up work the activity posts run before the test
		// looks at it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return activity;
	}

	/** The menu page's link, as the menu's WebView hands it on. */
	private MainActivity tap(String url) {
		MainActivity menu = open(MainActivity.class, null);
		WebView page = (WebView) menu.findViewById(R.id.main_wv_panel);
		// True means the client handled the link itself instead of letting the WebView load it.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
		return menu;
	}

	private String text(String key) {
		return app.getRegistrableSingleton(Localizer.class).getString(key);
	}

	@Test
	public void upToDateOrOutdatedTheUpdateManagerOnlyTellsSo() {
		MainActivity menu = tap("guideathand://goto_updatemanager");
		assertTrue(DownloadRun.dialogSaying(text("NoUpdates")).isShowing());
		assertEquals(null, shadowOf(menu).getNextStartedActivity());

		// An older app version is set, and app.free drops the cached state so that the next tap
		// checks again.
		DownloadRun.appVersion("0.9");
		app.free();
		menu = tap("guideathand://goto_updatemanager");
		assertTrue(DownloadRun.dialogSaying(text("InvalidVersion")).isShowing());
		assertEquals(null, shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void theUpdateScreenDownloadsWhatIsNewer() throws Exception {
		// Content version 0 makes the served content newer; loadConfig re-reads the file so the
		// change applies without a restart.
		try (FileWriter out = new FileWriter(TestContent.dataFile("config.gh"))) {
			out.write("{\"content_version\": 0}");
		}
		app.loadConfig();
		Intent update = shadowOf(tap("guideathand://goto_updatemanager")).getNextStartedActivity();
		assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
		assertEquals("update_screen", update.getStringExtra("event"));
		assertEquals(2, update.getStringArrayExtra("lines").length);

		UpdateActivity screen = open(UpdateActivity.class, update);
		// UpdateActivity starts the download screen straight away, with no user action.
		Intent download = shadowOf(screen).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
		// awaitNext waits for the download screen to move on and returns the intent it started.
		Intent next = DownloadRun.awaitNext(Robolectric.buildActivity(DownloadActivity.class, download).setup().get());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The new content version is recorded in the settings as the string 1.
		assertEquals("1", app.getSettings().properties.get("content_version"));

		// now nothing is newer: the empty list goes straight on
		screen = open(UpdateActivity.class, update);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theLanguageSelectorDownloadsTheChosenLanguage() throws Exception {
		Intent select = shadowOf(tap("guideathand://goto_languageselector")).getNextStartedActivity();
		assertEquals(SelectLanguageActivity.class.getName(), select.getComponent().getClassName());

		SelectLanguageActivity screen = open(SelectLanguageActivity.class, select);
		// The list is expected in the order the localizer gives, so the index of hu picks its row.
		List<String> languages = new ArrayList<String>(app.getRegistrableSingleton(Localizer.class).getLanguages());
		// The selector's list is the first child of the content view.
		ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(languages.size(), list.getCount());
		shadowOf(list).performItemClick(languages.indexOf("hu"));

		Intent download = shadowOf(screen).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
		Intent next = DownloadRun.awaitNext(Robolectric.buildActivity(DownloadActivity.class, download).setup().get());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The selector finishes asynchronously, so the test polls for it.
		MapsActivityTest.waitFor(() -> screen.isFinishing());
		assertEquals("hu", app.getRegistrableSingleton(Localizer.class).getLanguage());
		assertEquals("hu", app.getRegistrableSingleton(PreferenceStore.class).get("default_language2"));
		// The downloaded hu strings file must contain the NoUpdates key.
		assertTrue(new String(Files.readAllBytes(TestContent.dataFile("strings_hu.gh").toPath()), "UTF-8").contains("NoUpdates"));
	}
}
