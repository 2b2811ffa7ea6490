/*
 * Tests the first-run map list that the launcher shows after the first content download. With stub
 * servers serving maps, the list holds only the maps of this app's object set. Its download
 * button, online/offline switch and start button drive the map_offline preference, a map download
 * through MapManager and the move to the menu. Without any content, the screen hands over to the
 * menu at once. Row lookup, map state and looper waiting come from MapsActivityTest.
 */
package hu.miraria.guideathand;

import static hu.miraria.guideathand.MapsActivityTest.row;
import static hu.miraria.guideathand.MapsActivityTest.state;
import static hu.miraria.guideathand.MapsActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import app.maps.MapManager;

import config.AppConfig;
import config.PreferenceStore;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand_varmuzeum.R;

import java.io.FileWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.MapStub;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class FirstRunActivityTest {

	/** The launcher after the first download, followed to the first-run map list. */
	private FirstRunActivity firstStart(GuideAtHandApplication app) {
		// This flag alone makes StartActivity pick FirstRunActivity, as long as map_offline is not
		// yet stored.
		app.getRegistrableSingleton(PreferenceStore.class).put("was_first_run", true);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(FirstRunActivity.class.getName(), next.getComponent().getClassName());
		FirstRunActivity firstRun = Robolectric.buildActivity(FirstRunActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return firstRun;
	}

	@Test
	public void firstStartListsTheObjectSetsMapsAndNextOpensTheMenu() throws Exception {
		StubServers.start();
		MapStub.install();
		GuideAtHandApplication app = TestContent.install("en");
		// config.gh is written after the content install and before loadConfig, so the loaded
		// config marks the content installed.
		try (FileWriter out = new FileWriter(AppConfig.getDataPath("config.gh"))) {
			out.write("{\"installed\": \"1\"}");
		}
		app.loadConfig();
		FirstRunActivity firstRun = firstStart(app);
		PreferenceStore preferences = app.getRegistrableSingleton(PreferenceStore.class);
		// Opening the list already stores map_offline as false.
		assertEquals(false, preferences.get("map_offline"));
		// "lake" belongs to another object set only.
		assertEquals(2, ((ViewGroup) firstRun.findViewById(R.id.maps_panel_container)).getChildCount());

		row(firstRun, "Castle District").findViewById(R.id.maps_panel_list_item_download).performClick();
		assertEquals(true, preferences.get("map_offline"));
		// The switch goes from the picked offline state back online, and offline again, which a resume keeps.
		firstRun.findViewById(R.id.explore_activity_map_switch_button).performClick();
		assertEquals(false, preferences.get("map_offline"));
		firstRun.findViewById(R.id.explore_activity_map_switch_button).performClick();
		// Pausing and resuming through Instrumentation, then idling, checks that the stored value
		// survives a resume.
		new Instrumentation().callActivityOnPause(firstRun);
		new Instrumentation().callActivityOnResume(firstRun);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(true, preferences.get("map_offline"));
		MapManager manager = app.getRegistrableSingleton(MapManager.class);
		// The download runs off the main thread; waitFor idles the looper until the castle map's
		// state reaches 2, and only then is its downloaded marker checked.
		waitFor(() -> state(manager, "castle") == 2);
		assertTrue(row(firstRun, "Castle District").findViewById(R.id.maps_panel_list_item_downloaded).isShown());

		firstRun.findViewById(R.id.first_run_start_main).performClick();
		assertTrue(firstRun.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(firstRun).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutMapsTheFirstRunSkipsToTheMenuAndShowsOnce() {
		GuideAtHandApplication app = (GuideAtHandApplication) RuntimeEnvironment.getApplication();
		FirstRunActivity firstRun = firstStart(app);
		// The screen finishes during its own setup and still leaves a map_offline value behind, so
		// the launcher will not show it again.
		assertTrue(firstRun.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(firstRun).getNextStartedActivity().getComponent().getClassName());
		assertTrue(app.getRegistrableSingleton(PreferenceStore.class).contains("map_offline"));
	}
}
