/*
 * Drives the main menu, more and explore screens under Robolectric on sample content copied in by
 * TestContent. It checks which page each screen's WebView loads, how the header and full-screen
 * flags follow the config, and what the back key does. Every test installs content first, then
 * builds a screen with show. show runs the full create-start-resume setup and lets the main looper
 * run for 200 ms, so posted work has happened before any assertion. The config helper rewrites
 * config.gh and reloads it, and the screens built after it are checked against the new flags.
 */
package hu.miraria.guideathand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import config.PreferenceStore;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.howto_module.HowToUseActivity;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand_varmuzeum.R;

import java.io.FileWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The menu screens (main menu, more, explore): their pages and their back key.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

	/**
	 * Overwrites the whole config file, so keys missing from the JSON are gone, and then reloads
	 * it; only screens built afterwards are checked against the new values.
	 */
	private static void config(GuideAtHandApplication app, String json) throws Exception {
		try (FileWriter out = new FileWriter(TestContent.dataFile("config.gh"))) {
			out.write(json);
		}
		app.loadConfig();
	}

	private static <T extends Activity> T show(Class<T> screen) {
		T activity = Robolectric.buildActivity(screen).setup().get();
		// Idling 200 ms of simulated time lets work posted during setup run before the caller
		// looks at the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return activity;
	}

	private static String page(Activity activity, int id) {
		// Reads the URL the WebView was last told to load, as the shadow records it, so the page
		// itself is never rendered.
		return shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl();
	}

	private static void back(Activity activity) {
		// Only the key-down event is sent, straight to onKeyDown; no key-up follows.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static boolean fullScreen(Activity activity) {
		// Tests the single FLAG_FULLSCREEN bit of the window's layout flags.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void menuShowsTheIndexPage() throws Exception {
		// Two languages are installed; the menu still loads the English page and stores English as
		// default_language2.
		GuideAtHandApplication app = TestContent.install("en", "hu");
		MainActivity menu = show(MainActivity.class);
		assertEquals("file://" + TestContent.dataFile("index_en.html") + "?device=android", page(menu, R.id.main_wv_panel));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.header).getVisibility());
		assertFalse(fullScreen(menu));
		assertEquals("en", app.getRegistrableSingleton(PreferenceStore.class).get("default_language2"));
		assertTrue(app.getRegistrableSingleton(PoiManager.class).getCategories().size() > 0);
		// The immersive sticky bit is expected even though the window is not full screen.
		assertTrue((menu.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

		// With fullScreenMainMenu set, a newly built menu hides its header and sets the
		// full-screen window flag.
		config(app, "{\"fullScreenMainMenu\": \"1\", \"installed\": \"1\"}");
		menu = show(MainActivity.class);
		assertEquals(View.GONE, menu.findViewById(R.id.header).getVisibility());
		assertTrue(fullScreen(menu));
	}

	@Test
	public void backOnTheMenuAsksTwiceThenClosesOrShowsTheIntro() throws Exception {
		GuideAtHandApplication app = TestContent.install("en");
		MainActivity menu = show(MainActivity.class);
		PreferenceStore before = app.getRegistrableSingleton(PreferenceStore.class);
		back(menu);
		// The first press only warns and leaves the menu open.
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(menu.isFinishing());
		// Three seconds of simulated time pass, so the next press counts as a first press again
		// and only warns; the press after it, with no time between, closes the menu.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		back(menu);
		assertFalse(menu.isFinishing());
		back(menu);
		assertTrue(menu.isFinishing());
		// Closing from the menu is expected to replace the PreferenceStore singleton with a new
		// instance.
		assertNotSame(before, app.getRegistrableSingleton(PreferenceStore.class));

		// With the installed flag, two quick presses do not close the menu but open the how-to
		// screen, and the PreferenceStore instance stays the same.
		config(app, "{\"installed\": \"1\"}");
		menu = show(MainActivity.class);
		PreferenceStore kept = app.getRegistrableSingleton(PreferenceStore.class);
		back(menu);
		back(menu);
		assertFalse(menu.isFinishing());
		assertEquals(HowToUseActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertSame(kept, app.getRegistrableSingleton(PreferenceStore.class));
	}

	@Test
	public void moreShowsTheMapModeAndHidesASingleLanguage() throws Exception {
		GuideAtHandApplication app = TestContent.install("en", "hu");
		MoreActivity more = show(MoreActivity.class);
		// On fresh content the map mode is reported as offline, taken from the map_offline
		// preference.
		assertEquals("file://" + TestContent.dataFile("more_en.html") + "?device=android&map=offline",
				page(more, R.id.more_wv_panel));
		more.findViewById(R.id.header_back).performClick();
		assertTrue(more.isFinishing());

		// Going online and removing the Hungarian strings file leaves one language, so the page is
		// also told to hide its language choice.
		app.getRegistrableSingleton(PreferenceStore.class).put("map_offline", false);
		TestContent.dataFile("strings_hu.gh").delete();
		more = show(MoreActivity.class);
		assertEquals("file://" + TestContent.dataFile("more_en.html") + "?device=android&map=online&hideLanguages=1",
				page(more, R.id.more_wv_panel));
	}

	@Test
	public void exploreShowsDiscoverAndGoesBackToTheMenuWhenInstalled() throws Exception {
		GuideAtHandApplication app = TestContent.install("en");
		ExploreActivity explore = show(ExploreActivity.class);
		// The discover page is loaded without the device query that the menu and more pages carry.
		assertEquals("file://" + TestContent.dataFile("discover_en.html"), page(explore, R.id.explore_activity_wv_panel));
		assertNull(shadowOf(explore).getNextStartedActivity());
		back(explore);
		assertTrue(explore.isFinishing());

		// With the installed flag, explore opens the how-to screen as soon as it is built, and
		// back then goes to the menu with CLEAR_TOP instead of finishing.
		config(app, "{\"installed\": \"1\"}");
		explore = show(ExploreActivity.class);
		assertEquals(HowToUseActivity.class.getName(), shadowOf(explore).getNextStartedActivity().getComponent().getClassName());
		back(explore);
		Intent menu = shadowOf(explore).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
		assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertFalse(explore.isFinishing());
	}

	@Test
	public void screensCloseOnMissingDataByTheInstalledFlag() throws Exception {
		// No language folders are given, so only the common files are copied.
		GuideAtHandApplication app = TestContent.install();
		// Without the installed flag only the menu stays open; with it, the menu closes and the
		// other two stay.
		assertFalse(show(MainActivity.class).isFinishing());
		assertTrue(show(MoreActivity.class).isFinishing());
		assertTrue(show(ExploreActivity.class).isFinishing());

		config(app, "{\"installed\": \"1\"}");
		assertTrue(show(MainActivity.class).isFinishing());
		assertFalse(show(MoreActivity.class).isFinishing());
		assertFalse(show(ExploreActivity.class).isFinishing());
	}
}
