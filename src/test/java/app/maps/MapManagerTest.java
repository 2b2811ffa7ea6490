/*
 * Robolectric tests that drive MapManager against stub servers and check what it leaves on disk:
 * rows in maps.db, archive files and tile PNGs under AppConfig.mapsDir. Each test starts from the
 * content TestContent installs. Results are read through the manager, straight from the database,
 * or from the file system. Downloads finish in the background, so the tests poll with waitFor
 * until a map's state reaches the value they need before they assert.
 */
package app.maps;

import static hu.miraria.guideathand.MapsActivityTest.map;
import static hu.miraria.guideathand.MapsActivityTest.state;
import static hu.miraria.guideathand.MapsActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import config.AppConfig;
import config.PreferenceStore;

import hu.miraria.guideathand.MapsActivity;
import hu.miraria.guideathand.TestContent;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import geo.GeoMath;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.MapStub;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MapManagerTest {

	private GuideAtHandApplication app;

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		MapStub.install();
		app = TestContent.install("en", "hu");
	}

	/**
	 * Opens maps.db read-only for one query and returns the first column of its first row, so it
	 * fits single-value queries such as count(*) or one column of one row; the database is closed
	 * in every case.
	 */
	private static long count(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConfig.getDataPath("maps.db"), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor cursor = db.rawQuery(sql, null)) {
			cursor.moveToFirst();
			return cursor.getLong(0);
		} finally {
			db.close();
		}
	}

	/**
	 * Linear search by display name, for maps the test created and knows only by name; returns
	 * null when none matches.
	 */
	private static MapInfo named(MapManager manager, String name) {
		for (MapInfo map : manager.getMaps()) {
			if (name.equals(map.getName())) {
				return map;
			}
		}
		return null;
	}

	/**
	 * Tiles are stored as mapsDir/zoom/x/y.png, so whether that file exists tells whether the tile
	 * is on disk.
	 */
	private static boolean tile(int zoom, int x, int y) {
		return new File(AppConfig.mapsDir + "/" + zoom + "/" + x + "/" + y + ".png").exists();
	}

	@Test
	public void manifestSyncAddsNewMapsRefreshesDatesAndDropsStaleOnes() throws Exception {
		// Set before the manager is first created, so the names it loads are the hu ones checked
		// below.
		app.getRegistrableSingleton(PreferenceStore.class).put("default_language2", "hu");
		MapManager manager = app.getRegistrableSingleton(MapManager.class);
		assertEquals(3, manager.getMaps().size());
		MapInfo castle = map(manager, "castle");
		assertEquals(3, castle.getState());
		assertEquals("Várnegyed", castle.getName());
		assertEquals(18118, castle.getBounds().get(0).getMaxX());
		assertEquals(2, map(manager, "city").getBounds().size());

		// "lake" was downloaded as a .db archive; the new manifest drops it and dates "castle" anew.
		new File(AppConfig.mapsDir, "lake.db").createNewFile();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConfig.getDataPath("maps.db"), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("update maps set state = 2 where id = 'lake'");
		db.close();
		String manifest = new String(Files.readAllBytes(Paths.get(AppConfig.getDataPath("maps.gh"))), StandardCharsets.UTF_8);
		// Changes the manifest's date and cuts the lake entry, from the comma before it to the end
		// of the list; this works only while lake is the last entry.
		manifest = manifest.replace("20240301", "20240401").replaceFirst(",\\s*\\{\"id\": \"lake\"[\\s\\S]*\\}\\]\\}\\s*\\]", "]");
		Files.write(Paths.get(AppConfig.getDataPath("maps.gh")), manifest.getBytes(StandardCharsets.UTF_8));
		manager.syncMapsFromManifest();

		assertEquals(2, manager.getMaps().size());
		assertFalse(new File(AppConfig.mapsDir, "lake.db").exists());
		assertEquals(0, count("select count(*) from map_names where id = 'lake'"));
		assertEquals(0, count("select count(*) from bounds where id = 'lake'"));
		assertEquals(20240401, count("select map_date from maps where id = 'castle'"));
		assertEquals(2, count("select count(*) from map_names where id = 'castle'"));
	}

	@Test
	public void unfinishedDownloadsComeBackPausedAndFailedOnesPauseOrUndo() throws Exception {
		// The manager is created once before the edit and again after app.free, so the second
		// instance reads the state written here.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConfig.getDataPath("maps.db"), null, SQLiteDatabase.OPEN_READWRITE);
		app.getRegistrableSingleton(MapManager.class);
		db.execSQL("update maps set state = 0 where id = 'city'");
		db.close();
		app.free();
		MapManager manager = app.getRegistrableSingleton(MapManager.class);
		assertEquals(1, state(manager, "city"));

		// A resumed activity is needed for the error dialogs to show; idling lets its start-up
		// work finish.
		MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		ShadowAlertDialog.reset();
		// The tile server has no zoom 19: the tile set stays, paused.
		manager.createMap("Too close", new GAHGeoPoint(47.4962, 19.0396), 19);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Hiba történt a térkép darabok letöltése közben!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, named(manager, "Too close").getState());
		assertTrue(named(manager, "Too close").isTileSet());

		ShadowAlertDialog.reset();
		MapInfo castle = map(manager, "castle");
		castle.setUrl("https://tourapp.example/maps/gone.db");
		manager.startDownload(castle);
		// The state changes as soon as the download starts, before the failure comes back.
		assertEquals(0, state(manager, "castle"));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Download error ...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(3, state(manager, "castle"));
		activity.finish();
	}

	@Test
	public void deletingAMapKeepsTheTilesAnotherMapStillCovers() throws Exception {
		MapManager manager = app.getRegistrableSingleton(MapManager.class);
		manager.startDownloadById("city");
		waitFor(() -> state(manager, "city") == 2);
		// A tile set one tile east of the city's zoom-15 centre: x 18117..18119, y 11457..11459.
		double lng = GeoMath.pixelXToLongitude(18118 * 256 + 128, 15);
		double lat = GeoMath.pixelYToLatitude(11458 * 256 + 128, 15);
		manager.createMap("East", new GAHGeoPoint(lat, lng), 15);
		final String eastId = named(manager, "East").getId();
		waitFor(() -> state(manager, eastId) == 2);
		// This is the east tile set's own corner tile, so its presence shows the set was
		// downloaded.
		assertTrue(tile(15, 18119, 11459));

		manager.deleteMap(map(manager, "city"));
		assertEquals(3, state(manager, "city"));
		// Column 18116 lies only in the city's range 18116..18118; the zoom-14 tile 9058,5729
		// (18116 / 2, 11458 / 2) is expected to be gone as well.
		assertFalse(tile(15, 18116, 11457));
		assertFalse(tile(14, 9058, 5729));
		// These tiles fall in both ranges, so they stay for East.
		assertTrue(tile(15, 18117, 11457));
		assertTrue(tile(15, 18118, 11459));

		manager.deleteMap(named(manager, "East"));
		// Unlike the city, which stays listed with state 3, the map made with createMap is removed
		// outright.
		assertNull(map(manager, eastId));
		assertFalse(tile(15, 18117, 11457));
		assertFalse(tile(15, 18119, 11459));
	}

	@Test
	public void findTilePathTakesTheNewestMapWithAFile() throws Exception {
		MapManager manager = app.getRegistrableSingleton(MapManager.class);
		manager.startDownloadById("castle");
		waitFor(() -> state(manager, "castle") == 2);
		String castle = AppConfig.mapsDir + "/castle.db";
		File base = new File(AppConfig.mapsDir, "base.db");
		Files.copy(Paths.get(castle), base.toPath());

		// The base map takes its bounds from its tiles table, undated, so the dated castle map wins.
		manager.importBaseMap(base.getPath());
		assertEquals(castle, manager.findTilePath(18117, 11458, 15));
		// Column 18116 is outside the bounds of both maps at this point.
		assertNull(manager.findTilePath(18116, 11458, 15));

		try (FileWriter out = new FileWriter(new File(AppConfig.mapsDir, "bounds.json"))) {
			out.write("{\"bounds\": [{\"zoom\": 15, \"minx\": 18100, \"maxx\": 18130, \"miny\": 11440, \"maxy\": 11470}]}");
		}
		// The base map's bounds now come from bounds.json, which is removed once read, and they
		// cover zoom 15 only.
		manager.loadBaseBounds();
		assertFalse(new File(AppConfig.mapsDir, "bounds.json").exists());
		assertEquals(base.getPath(), manager.findTilePath(18116, 11458, 15));
		assertNull(manager.findTilePath(18116, 11458, 14));

		manager.deleteMap(map(manager, "castle"));
		assertFalse(new File(castle).exists());
		// With the castle archive gone, the base map is the only file left for this tile.
		assertEquals(base.getPath(), manager.findTilePath(18117, 11458, 15));
	}
}
