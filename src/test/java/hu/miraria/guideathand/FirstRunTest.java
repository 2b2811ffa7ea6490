/*
 * Runs the first launch end to end against stub servers. Accepting the EULA starts
 * DownloadActivity, whose worker thread fetches the content, fills the data path, MapManager and
 * PoiManager, sends statistics, sets the first-run flag and opens the menu. Other tests make the
 * update list fail, report the app as outdated, key the first-run flag per object set and
 * language, or vary the config's android_version to check the menu's update offer.
 * DownloadRun.serve sets up the stubs before every test, and tests override single routes
 * afterwards.
 */
package hu.miraria.guideathand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import app.maps.MapManager;

import config.AppConfig;
import config.PreferenceStore;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.download_module.DownloadActivity;
import hu.miraria.guideathand.download_module.DownloadRun;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand_varmuzeum.R;

import java.io.FileWriter;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import localization.Localizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ContentStub;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	private final GuideAtHandApplication app = (GuideAtHandApplication) RuntimeEnvironment.getApplication();

	@Before
	public void serve() throws Exception {
		DownloadRun.serve();
	}

	/**
	 * Goes from the launcher to the EULA and taps accept; the 200 ms idle lets the EULA fill in
	 * before the button is tapped, and the EULA is returned so callers can read what it started.
	 */
	private EulaActivity acceptEula() {
		Intent next = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
		EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		eula.findViewById(R.id.eula_accept_button).performClick();
		return eula;
	}

	@Test
	public void acceptingTheEulaDownloadsTheContentAndOpensTheMenu() throws Exception {
		EulaActivity eula = acceptEula();
		Intent download = shadowOf(eula).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());

		DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class, download).setup().get();
		Intent next = DownloadRun.awaitNext(screen);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The worker thread finishes both screens after it starts the menu.
		MapsActivityTest.waitFor(() -> screen.isFinishing() && eula.isFinishing());
		assertEquals(R.drawable.d1, digit(screen, R.id.download_digit1));
		assertEquals(R.drawable.d0, digit(screen, R.id.download_digit2));
		assertEquals(R.drawable.d0, digit(screen, R.id.download_digit3));

		assertTrue(TestContent.dataFile("strings_en.gh").exists());
		assertTrue(TestContent.dataFile("packages/7/version").exists());
		assertEquals("1", app.getSettings().properties.get("content_version"));
		assertTrue(!app.getRegistrableSingleton(MapManager.class).getMaps().isEmpty());
		assertTrue(app.getRegistrableSingleton(PoiManager.class).getCategories().size() > 0);
		// The first statistics request that the content stub recorded must carry the language and
		// both network codes.
		Map<String, String> statistics = ContentStub.STATISTICS.get(0);
		assertEquals("en", statistics.get("language"));
		assertEquals("000", statistics.get("MCC"));
		assertEquals("00", statistics.get("MNC"));
		// The flag stored here is what routes the next launch to the first-run list below.
		assertEquals(Boolean.TRUE, app.getRegistrableSingleton(PreferenceStore.class).get("was_first_run"));

		Intent afterwards = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
		assertEquals(FirstRunActivity.class.getName(), afterwards.getComponent().getClassName());
	}

	/**
	 * Returns the resource id that the ImageView's drawable was built from, so a digit can be
	 * compared with an R.drawable constant.
	 */
	private static int digit(DownloadActivity screen, int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void withoutAListTheDialogEndsTheApp() {
		// Answering the update request with status 500 leaves no content list, so accepting the
		// EULA ends in the error dialog and starts nothing.
		StubServers.register("tourapp.example/get_updates", exchange -> StubServers.send(exchange, 500, "down"));
		EulaActivity eula = acceptEula();
		assertTrue(DownloadRun.dialogSaying("Nem lehet tartalmat letölteni!").isShowing());
		assertEquals(null, shadowOf(eula).getNextStartedActivity());
	}

	@Test
	public void anOutdatedAppGetsTheInvalidVersionDialog() {
		// With the app version set to 0.9, the download flow answers with the InvalidVersion text,
		// and its neutral button only finishes the EULA.
		DownloadRun.appVersion("0.9");
		EulaActivity eula = acceptEula();
		String invalid = app.getRegistrableSingleton(Localizer.class).getString("InvalidVersion");
		DownloadRun.dialogSaying(invalid).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(eula.isFinishing());
		assertEquals(null, shadowOf(eula).getNextStartedActivity());

		// action 2 goes on to the next screen with its extras
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("lang", "en");
		params.put("event", "update_screen");
		HashMap<String, java.io.Serializable> extras = new HashMap<String, java.io.Serializable>();
		extras.put("from", "test");
		// Clears the dialogs recorded so far, so the lookup below cannot find the first
		// invalid-version dialog again.
		ShadowDialog.reset();
		// Called directly, startDownload returns false; with action 2, the neutral button starts
		// MainActivity with the passed extras instead of ending the app.
		assertTrue(!DownloadActivity.startDownload(eula, MainActivity.class, params, extras, false, 2, false, false));
		DownloadRun.dialogSaying(invalid).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(eula).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("test", next.getStringExtra("from"));
	}

	@Test
	public void perSetFirstRunKeepsTheFlagPerObjectSetAndLanguage() throws Exception {
		// This static switch is shared by all tests, so the finally block restores it whatever the
		// outcome.
		AppConfig.PER_SET_FIRST_RUN = true;
		try {
			Intent download = shadowOf(acceptEula()).getNextStartedActivity();
			DownloadRun.awaitNext(Robolectric.buildActivity(DownloadActivity.class, download).setup().get());
			PreferenceStore preferences = app.getRegistrableSingleton(PreferenceStore.class);
			// The flag key becomes was_first_run_, then the object set id, an underscore and the
			// language, and the plain key stays absent; the launcher still finds the flag and
			// opens the first-run list.
			assertEquals(Boolean.TRUE, preferences.get("was_first_run_" + AppConfig.OBJECT_SET_ID + "_en"));
			assertTrue(!preferences.contains("was_first_run"));
			Intent next = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
			assertEquals(FirstRunActivity.class.getName(), next.getComponent().getClassName());
		} finally {
			AppConfig.PER_SET_FIRST_RUN = false;
		}
	}

	@Test
	public void theMenuOffersTheAppUpdateOnlyForANewerAndroidVersion() throws Exception {
		TestContent.install("en");
		PreferenceStore preferences = app.getRegistrableSingleton(PreferenceStore.class);
		preferences.put("was_first_run", true);
		preferences.put("map_offline", true);
		String offer = app.getRegistrableSingleton(Localizer.class).getString("AppUpdateAvailable");

		// With the installed test content as it is, no alert carrying the offer text may appear.
		openMenu();
		assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& offer.equals(String.valueOf(((ShadowAlertDialog) shadowOf(d)).getMessage()))).count());

		// Writing android_version 2 and reloading the config makes the next menu show the offer.
		try (FileWriter out = new FileWriter(TestContent.dataFile("config.gh"))) {
			out.write("{\"android_version\": 2}");
		}
		app.loadConfig();
		openMenu();
		assertTrue(DownloadRun.dialogSaying(offer).isShowing());
	}

	/**
	 * Needs was_first_run and map_offline to be stored, so that the launcher goes straight to
	 * MainActivity; the idle lets the menu finish its start-up.
	 */
	private void openMenu() {
		Intent next = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class, next).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}
}
