/*
 * Tests the map manager screen reached from the menu's web page: its list of every map with size
 * and status, the online/offline switch, a zip map's download, show and confirmed delete, and
 * pausing and resuming a tile set the user creates. Downloads run on other threads and post to the
 * main looper, so the tests poll with waitFor and look rows up afresh by title. Each test first
 * starts the stub servers, the map stub and the English test content. The static helpers are
 * shared with FirstRunActivityTest.
 */
package hu.miraria.guideathand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.maps.MapEventListener;
import app.maps.MapInfo;
import app.maps.MapManager;

import config.AppConfig;
import config.PreferenceStore;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.guideathand_varmuzeum.R;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.MapStub;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

	private GuideAtHandApplication app;

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		MapStub.install();
		app = TestContent.install("en");
	}

	/** Runs the main looper until the condition holds (at most 20 s), as the downloads post their results to it. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round advances the looper by 20 ms and sleeps 20 ms of real time so worker threads
		// can progress; the closing assertion fails the test when the condition never held.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Linear search by id; returns null when no map has that id.
	 */
	public static MapInfo map(MapManager manager, String id) {
		for (MapInfo map : manager.getMaps()) {
			if (map.getId().equals(id)) {
				return map;
			}
		}
		return null;
	}

	/**
	 * Gives -1 for an absent map, so waiting code needs no null check.
	 */
	public static int state(MapManager manager, String id) {
		MapInfo map = map(manager, id);
		return map == null ? -1 : map.getState();
	}

	/** The list row whose title is the given name. */
	static View row(Activity activity, String title) {
		// Rows are matched by their exact title text; a missing row fails the test.
		ViewGroup container = activity.findViewById(R.id.maps_panel_container);
		for (int i = 0; i < container.getChildCount(); i++) {
			View row = container.getChildAt(i);
			if (title.equals(((TextView) row.findViewById(R.id.maps_panel_list_item_title)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row " + title);
	}

	static boolean shown(View row, int id) {
		// Only the view's own visibility counts, not that of its parents.
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private MapsActivity openFromMenu() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		WebView web = main.findViewById(R.id.main_wv_panel);
		// The page's link is fed straight to the WebViewClient, which must report that it handled
		// the URL and must start MapsActivity.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "guideathand://goto_mapmanager"));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
		MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return maps;
	}

	@Test
	public void mapManagerLinkListsEveryMapWithSizeDownloadAndTheOfflineSwitch() {
		MapsActivity maps = openFromMenu();
		// All three maps are listed here, including Lake Balaton, which the first-run list leaves
		// out.
		assertEquals(3, ((ViewGroup) maps.findViewById(R.id.maps_panel_container)).getChildCount());
		View castle = row(maps, "Castle District");
		assertTrue(shown(castle, R.id.maps_panel_list_item_download));
		assertFalse(shown(castle, R.id.maps_panel_list_item_downloaded));
		assertEquals("(1.5 Mb)", ((TextView) castle.findViewById(R.id.maps_panel_list_item_size)).getText().toString());
		row(maps, "Lake Balaton");

		PreferenceStore preferences = app.getRegistrableSingleton(PreferenceStore.class);
		// map_offline stays unset until the switch is used; the first tap stores false, the second
		// true.
		assertFalse(preferences.contains("map_offline"));
		maps.findViewById(R.id.explore_activity_map_switch_button).performClick();
		assertEquals(false, preferences.get("map_offline"));
		maps.findViewById(R.id.explore_activity_map_switch_button).performClick();
		assertEquals(true, preferences.get("map_offline"));
	}

	@Test
	public void zipMapDownloadsShowsAndIsDeletedAfterConfirmation() throws Exception {
		MapsActivity maps = openFromMenu();
		MapManager manager = app.getRegistrableSingleton(MapManager.class);
		row(maps, "Budapest").findViewById(R.id.maps_panel_list_item_download).performClick();
		assertTrue(shown(row(maps, "Budapest"), R.id.maps_panel_list_item_download_progress));
		waitFor(() -> state(manager, "city") == 2);

		// The archive is kept in the download directory under the String hashCode of its URL, and
		// its tiles unpack to mapsDir/zoom/x/y.png.
		File archive = new File(app.getSettings().downloadDir, String.valueOf("https://tourapp.example/maps/city.zip".hashCode()));
		File tile = new File(AppConfig.mapsDir + "/15/18116/11457.png");
		assertTrue(archive.exists());
		assertTrue(tile.exists());
		assertTrue(new File(AppConfig.mapsDir + "/14/9058/5729.png").exists());
		View city = row(maps, "Budapest");
		assertTrue(shown(city, R.id.maps_panel_list_item_downloaded));

		// The anonymous listener can only write through a final array: slot 0 gets the zoom, slots
		// 1 and 2 the centre.
		final double[] shownAt = new double[3];
		manager.setListener(new MapEventListener() {
			public void onMapListChanged() {
			}

			public void onDownloadsChanged() {
			}

			public void onZoomTo(int zoom) {
				shownAt[0] = zoom;
			}

			public void onCenterTo(double lat, double lng) {
				shownAt[1] = lat;
				shownAt[2] = lng;
			}
		});
		city.findViewById(R.id.maps_panel_list_item_downloaded_show).performClick();
		assertEquals(15, shownAt[0], 0);
		assertEquals(47.50, shownAt[1], 0.02);
		assertEquals(19.03, shownAt[2], 0.02);
		// Puts the screen back as the listener so its list follows the delete.
		manager.setListener(maps);

		city.findViewById(R.id.maps_panel_list_item_downloaded_delete).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Delete the map Budapest?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> state(manager, "city") == 3);
		// A last idle lets the list redraw after the state change, before the row is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(tile.exists());
		assertFalse(archive.exists());
		assertTrue(shown(row(maps, "Budapest"), R.id.maps_panel_list_item_download));
	}

	@Test
	public void tileSetPausesAndResumesFromItsRow() throws Exception {
		MapsActivity maps = openFromMenu();
		MapManager manager = app.getRegistrableSingleton(MapManager.class);
		// Holding the stub's tiles keeps the new map downloading until the pause tap lands.
		MapStub.holdTiles(true);
		manager.createMap("My walk", new GAHGeoPoint(47.4962, 19.0396), 15);
		View walk = row(maps, "My walk");
		assertTrue(shown(walk, R.id.maps_panel_list_item_download_progress));
		walk.findViewById(R.id.maps_panel_list_item_download_pause).performClick();
		MapStub.holdTiles(false);
		// The row is looked up again, as the list may have been rebuilt after the pause.
		walk = row(maps, "My walk");
		assertTrue(shown(walk, R.id.maps_panel_list_item_paused));
		assertTrue(shown(walk, R.id.maps_panel_list_item_progressbar));
		// After the tiles are released and 200 ms have passed, the map must still sit at state 1
		// with progress under 100.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		String id = null;
		for (MapInfo map : manager.getMaps()) {
			if (map.getName().equals("My walk")) {
				id = map.getId();
				assertEquals(1, map.getState());
				assertTrue(map.getProgress() < 100);
			}
		}

		walk.findViewById(R.id.maps_panel_list_item_download_resume).performClick();
		final String walkId = id;
		waitFor(() -> state(manager, walkId) == 2);
		// Zoom 15 around the castle covers its tile 18117/11458 and one tile on every side, nine
		// files in all.
		for (int x = 18116; x <= 18118; x++) {
			for (int y = 11457; y <= 11459; y++) {
				assertTrue(new File(AppConfig.mapsDir + "/15/" + x + "/" + y + ".png").exists());
			}
		}
		assertTrue(shown(row(maps, "My walk"), R.id.maps_panel_list_item_downloaded));
	}
}
