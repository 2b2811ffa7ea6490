/*
 * Starts the app under Robolectric and checks where the launcher sends the user: from a fresh
 * install to the EULA, then through the one-time first-run list, then to the menu. Each route is
 * chosen from values in the application's PreferenceStore and from config.gh in the data path,
 * which tests write before reloading the config. The other tests cover the application's per-class
 * singleton registry, that stored preferences outlive a store object, and how Localizer picks its
 * language.
 */
package hu.miraria.guideathand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import config.AppConfig;
import config.PreferenceStore;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand_varmuzeum.R;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import localization.Localizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private final GuideAtHandApplication app = (GuideAtHandApplication) RuntimeEnvironment.getApplication();

	/**
	 * StartActivity only routes: it must finish during setup, and the intent it started is
	 * returned for the caller to check.
	 */
	private Intent startFromLauncher() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertTrue(start.isFinishing());
		return shadowOf(start).getNextStartedActivity();
	}

	@Test
	public void freshInstallOpensEulaWithBundledText() {
		Intent next = startFromLauncher();
		assertEquals(EulaActivity.class.getName(), next.getComponent().getClassName());

		EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		String text = ((TextView) eula.findViewById(R.id.eula_text)).getText().toString();
		assertTrue(text.length() > 20);
	}

	@Test
	public void afterFirstRunTheMapListShowsOnceThenTheMenu() {
		PreferenceStore preferences = app.getRegistrableSingleton(PreferenceStore.class);
		preferences.put("was_first_run", true);
		// With only was_first_run set, the launcher picks FirstRunActivity; once map_offline is
		// stored, even as false, it goes to the menu instead.
		assertEquals(FirstRunActivity.class.getName(), startFromLauncher().getComponent().getClassName());

		preferences.put("map_offline", false);
		Intent next = startFromLauncher();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(!next.hasExtra("android_version"));
	}

	@Test
	public void menuGetsTheContentConfigsAndroidVersion() throws Exception {
		// The config file must exist before loadConfig reads it; its string "1" ends up as
		// AppConfig.installed being true, and android_version 7 reaches the menu as an extra.
		try (FileWriter out = new FileWriter(AppConfig.getDataPath("config.gh"))) {
			out.write("{\"android_version\": 7, \"installed\": \"1\"}");
		}
		app.loadConfig();
		PreferenceStore preferences = app.getRegistrableSingleton(PreferenceStore.class);
		preferences.put("was_first_run", true);
		preferences.put("map_offline", true);

		Intent next = startFromLauncher();
		assertEquals(7, next.getIntExtra("android_version", 0));
		assertTrue(AppConfig.installed);
	}

	@Test
	public void registryGivesOneInstancePerClassUntilFreed() {
		PreferenceStore first = app.getRegistrableSingleton(PreferenceStore.class);
		assertSame(first, app.getRegistrableSingleton(PreferenceStore.class));
		// free() empties the registry, so the next request builds a new PreferenceStore.
		app.free();
		assertNotSame(first, app.getRegistrableSingleton(PreferenceStore.class));
	}

	@Test
	public void preferencesSurviveANewStore() {
		new PreferenceStore(app).put("distance_unit", "mile");
		// A second store on the same application reads the value the first one wrote; a missing
		// key returns the given default, here 3.
		PreferenceStore again = new PreferenceStore(app);
		assertTrue(again.contains("distance_unit"));
		assertEquals("mile", again.get("distance_unit"));
		assertEquals(3, again.get("missing", 3));
	}

	@Test
	public void localizerPrefersTheStoredLanguageAndGivesEmptyForMissingKeys() throws Exception {
		new File(AppConfig.getDataPath("strings_de.gh")).createNewFile();
		app.getRegistrableSingleton(PreferenceStore.class).put("default_language2", "hu");
		Localizer localizer = new Localizer(app);
		assertEquals("hu", localizer.getLanguage());
		assertTrue(localizer.getLanguages().contains("en"));
		assertTrue(localizer.getString("DownloadInProgress").length() > 0);
		assertEquals("", localizer.getString("no such key"));

		// With fr stored, a new Localizer reports en instead, while the stored hu above was taken
		// as it stands.
		app.getRegistrableSingleton(PreferenceStore.class).put("default_language2", "fr");
		assertEquals("en", new Localizer(app).getLanguage());
	}
}
