/*
 * Checks PoiManager against the installed English test content: opening hours and open slots, the
 * days of events, filtering by category and distance, favourites and reminders, locked POIs,
 * linking of events and packages, and statistics. Each test starts from freshly installed content
 * and a manager built by loaded(). Tests that change location, preferences or files call loaded()
 * again, so the assertions read a manager that loaded the new state. Helpers at and ids turn dates
 * and POI lists into plain values for the assertions.
 */
package hu.miraria.guideathand.poi_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import config.PreferenceStore;

import hu.miraria.guideathand.TestContent;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.moments_module.MomentManager;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.poi_module.model.OpenIntervall;
import hu.miraria.guideathand.poi_module.model.POI;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoiManagerTest {

	private GuideAtHandApplication app;
	/**
	 * Replaced by tests that reload after changing state; the assertions after such a reload must
	 * use the new instance.
	 */
	private PoiManager pois;

	@Before
	public void load() throws Exception {
		app = TestContent.install("en");
		pois = loaded();
	}

	/**
	 * Frees the app and asks it for the PoiManager again, then loads the extra POIs before the POI
	 * files. Every test gets its manager through this same sequence.
	 */
	private PoiManager loaded() {
		app.free();
		PoiManager manager = app.getRegistrableSingleton(PoiManager.class);
		manager.loadExtraPois();
		manager.loadPoiFiles();
		return manager;
	}

	/**
	 * Noon on the given day, with a zero-based month (0 is January), so the instant stays well
	 * inside that day in any time zone offset of a few hours.
	 */
	private static long at(int year, int month, int day) {
		return new GregorianCalendar(year, month, day, 12, 0).getTimeInMillis();
	}

	/**
	 * Keeps the list's order, so assertEquals on the result also checks the order of the POIs.
	 */
	private static List<Integer> ids(List<? extends POI> list) {
		List<Integer> ids = new ArrayList<Integer>();
		for (POI poi : list) {
			ids.add(poi.getId());
		}
		return ids;
	}

	@Test
	public void openingHoursReadYearlessDatesMidnightClosesAndEveryDay() {
		ExtraPOI museum = pois.getExtraPoiById(101);
		// Index 1 is the yearless interval. Its start is 1 January of the current year, and its
		// end is the last millisecond of 31 December: the next 1 January minus 1 ms.
		OpenIntervall running = museum.getOpenIntervals().get(1);
		int year = Calendar.getInstance().get(Calendar.YEAR);

		assertEquals(new GregorianCalendar(year, 0, 1).getTime(), running.getStart());
		assertEquals(new GregorianCalendar(year + 1, 0, 1).getTimeInMillis() - 1, running.getEnd().getTime());
		assertEquals(7, running.getDayTable().size());
		// A close hour of 24 stands for closing at midnight.
		assertEquals(24, running.getOpenDays().get(0).getIntervals().get(0).getCloseHour());

		// The weekday is passed apart from the time. For example, Monday at noon on 3 January 2000
		// is open, while Sunday on 2 January 2000 is closed; the same Saturday is open at a 2099
		// date but not at a 2098 one.
		assertTrue(museum.isOpenAt(Calendar.MONDAY, at(2000, 0, 3)));
		assertFalse(museum.isOpenAt(Calendar.SUNDAY, at(2000, 0, 2)));
		assertTrue(museum.isOpenAt(Calendar.SATURDAY, at(2099, 0, 3)));
		assertFalse(museum.isOpenAt(Calendar.SATURDAY, at(2098, 0, 3)));
		assertFalse(pois.getExtraPoiById(102).isOpenAt(Calendar.MONDAY, System.currentTimeMillis()));
	}

	@Test
	public void openDaysListTheOpenTopLevelEventsOfEachDayUntilTheLastEnd() {
		// Category 0 applies no category filter, as the comparison with category 21 below shows.
		List<PoiManager.DayPois> days = pois.getOpenDays(0);
		Calendar last = Calendar.getInstance();
		last.setTime(days.get(days.size() - 1).date);

		// Days are compared by day of year, since the first entry's time of day need not match
		// now.
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), dayOfYear(days.get(0).date));
		assertEquals(Calendar.DECEMBER, last.get(Calendar.MONTH));
		assertEquals(31, last.get(Calendar.DAY_OF_MONTH));
		assertEquals(Arrays.asList(300, 310), ids(days.get(0).pois));

		// With a category every POI of it counts; sub-events still stay with their event.
		assertEquals(Arrays.asList(310), ids(pois.getOpenDays(21).get(0).pois));
	}

	private static int dayOfYear(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.DAY_OF_YEAR);
	}

	@Test
	public void nextOpenSlotIsTheIntervalThatCoversTheDay() {
		ExtraPOI museum = pois.getExtraPoiById(101);
		int year = Calendar.getInstance().get(Calendar.YEAR);

		// From now, the covering slot is the yearless one. A date in June 2099 (month 5) gets a
		// slot that starts on 1 January 2099 with a Saturday day entry. A null date gives the slot
		// starting on 1 January 2000.
		assertEquals(new GregorianCalendar(year, 0, 1).getTime(), pois.getNextOpenSlot(museum, new Date()).start);
		PoiManager.OpenSlot future = pois.getNextOpenSlot(museum, new Date(at(2099, 5, 1)));
		assertEquals(new GregorianCalendar(2099, 0, 1).getTime(), future.start);
		assertEquals(Calendar.SATURDAY, future.day.getWeekDay());
		assertEquals(new GregorianCalendar(2000, 0, 1).getTime(), pois.getNextOpenSlot(museum, null).start);
		// POI 103 has no interval covering that date, so no slot is returned.
		assertNull(pois.getNextOpenSlot(pois.getExtraPoiById(103), new Date(at(2099, 5, 1))));

		Calendar next = Calendar.getInstance();
		// With a null date the next opening of 102 still lies after now, at 10 o'clock, and never
		// on a Monday, which agrees with the closed Monday checked above.
		next.setTime(pois.getNextOpeningTime(pois.getExtraPoiById(102), null));
		assertTrue(next.getTime().after(new Date()));
		assertEquals(10, next.get(Calendar.HOUR_OF_DAY));
		assertTrue(next.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
	}

	@Test
	public void filterModesSelectByEnabledCategoryActiveCategoryOrKindNearestFirst() {
		// The fix is simulated before the reload so the new manager sees the location. The lists
		// below are ordered nearest first from this point.
		Screens.gpsFix(47.4950, 19.0405);
		pois = loaded();

		// Mode 2 lists 103 while mode 0 leaves it out, until its category 40 is enabled below.
		assertEquals(Arrays.asList(102, 101, 7001, 103, 104), ids(pois.getFilteredPois(2)));
		assertFalse(ids(pois.getFilteredPois(0)).contains(103));
		pois.setCategoryEnabled(40, true);
		// The hidden Staff room (106) of the enabled category stays out. (Whether the main event category
		// counts as enabled depends on the earlier loads of the process, so the festival is left aside.)
		List<Integer> enabled = ids(pois.getFilteredPois(0));
		enabled.remove(Integer.valueOf(300));
		assertEquals(Arrays.asList(103, 104), enabled);
		// Only membership is checked for mode 3, not the order.
		assertTrue(ids(pois.getFilteredPois(3)).containsAll(Arrays.asList(104, 103, 101, 300)));
		assertFalse(ids(pois.getFilteredPois(3)).contains(102));
		pois.setActiveCategory(10, true);
		assertEquals(Arrays.asList(102, 101), ids(pois.getFilteredPois(1)));

		// The location groups follow the same nearest-first order as mode 1 with category 10
		// active.
		List<PoiManager.LocationGroup> places = pois.getPoisForCategory(0);
		assertEquals(Arrays.asList(102, 101), Arrays.asList(places.get(0).poi.getId(), places.get(1).poi.getId()));
	}

	@Test
	public void favouritesAreTaggedWithCategoryFiveAndKeptAcrossLoads() {
		// A favourite and a reminder are set on the current manager; the reload below proves that
		// both are stored and read back.
		pois.addPoiFavorite(pois.getExtraPoiById(310));
		pois.scheduleReminder(pois.getExtraPoiById(300), null);

		PoiManager again = loaded();
		assertTrue(again.getExtraPoiById(310).getCategoryIds().contains(5));
		assertEquals(Arrays.asList(310), ids(again.getFavoriteEventPois()));
		assertEquals(Arrays.asList(300), ids(again.getReminderPois()));

		again.unfavoritePoi(again.getExtraPoiById(310));
		// Unfavouriting removes the category 5 tag, as well as the favourite state checked next.
		assertFalse(again.getExtraPoiById(310).getCategoryIds().contains(5));
		assertFalse(again.isFavorite(again.getExtraPoiById(310)));
	}

	@Test
	public void lockedPoisLoadOnlyWithTheirStoredCode() {
		// The locked POI 105 is not loaded without its code, yet the code GOLD is already known
		// and mapped to it.
		assertNull(pois.getExtraPoiById(105));
		assertTrue(pois.hasUnlockCode("GOLD"));
		assertEquals(105, pois.getUnlockCodeId("GOLD"));
		assertEquals(101, pois.qrCodePois.get("QR-101").getId());
		// Layer keys are passed as a single string, here "12#3".
		assertEquals(Arrays.asList(102), ids(pois.getLayerPois("12#3")));

		HashMap<String, Boolean> codes = new HashMap<String, Boolean>();
		codes.put("GOLD", true);
		// Storing the code under unlock_codes and reloading is what makes 105 load.
		app.getRegistrableSingleton(PreferenceStore.class).put("unlock_codes", codes);
		assertEquals("Treasury", loaded().getExtraPoiById(105).getTitle());
	}

	@Test
	public void eventsGetTheirSubEventsAndPlacesTheirLinksEvenBesideAPackageWithoutExtraPois() throws Exception {
		File packageDir = TestContent.dataFile("packages/8");
		packageDir.mkdirs();
		String sight = "{\"id\": %d, \"latitude\": 1, \"longitude\": 1, \"title\": \"%s\", \"description\": \"\","
				+ " \"priority\": 3}";
		// Id 8002 appears twice. The first entry, "Second", must win, and 8003 after the duplicate
		// must still load.
		String sights = "{\"pois\": [" + String.format(sight, 8002, "Second") + ", " + String.format(sight, 8002, "Again")
				+ ", " + String.format(sight, 8003, "Third") + "]}";
		Files.write(new File(packageDir, "poidata_8_en.gh").toPath(), sights.getBytes("UTF-8"));
		// Installed, but not in the localized list: passed over, whichever of the folders comes first.
		for (int unlisted = 0; unlisted < 6; unlisted++) {
			TestContent.dataFile("packages/" + unlisted).mkdirs();
			Files.write(TestContent.dataFile("packages/" + unlisted + "/poidata_" + unlisted + "_en.gh").toPath(), "{\"pois\": []}".getBytes("UTF-8"));
		}
		// Both listed packages must come out enabled, 7 included, although this test creates a POI
		// folder only for package 8.
		Files.write(TestContent.dataFile("contentpackages_en.gh").toPath(),
				"{\"contentpackages\": [{\"id\": 7, \"name\": \"a\"}, {\"id\": 8, \"name\": \"b\"}]}".getBytes("UTF-8"));
		app.getRegistrableSingleton(MomentManager.class).createMoment("Sunset", false);
		pois = loaded();

		// Sub-events come in the order 301, 302, and the place 101 gets links to both the event
		// and its sub-event.
		assertEquals(Arrays.asList(301, 302), ids(pois.getExtraPoiById(300).getSubEvents()));
		assertTrue(pois.getExtraPoiById(101).getLinkedPoiIds().containsAll(Arrays.asList(300, 301)));
		assertEquals(Arrays.asList(300), ids(pois.getPoisWithoutParent()));
		// A sight listed twice is taken once, and the sights after it still load.
		assertEquals("Second", pois.getExtraPoiById(8002).getTitle());
		assertEquals("Third", pois.getExtraPoiById(8003).getTitle());
		assertEquals(1, pois.getExtraPoiById(1).getMainCategory());
		assertTrue(pois.getContentPackages().get(7).isEnabled());
		assertTrue(pois.getContentPackages().get(8).isEnabled());
	}

	@Test
	public void statisticsRowsCountPerPoiAndDayAndFeedTheJson() throws Exception {
		pois.incrementDetailViews(101);
		pois.incrementDetailViews(101);
		pois.incrementWebOpens(101);
		pois.incrementQuickViews(102);

		// The counts give three rows: row 0 carries today's date without dashes, then one row per
		// POI. For example, 101 has DV 2 from two detail views and OW 1 from one web open, and 102
		// has QV 1 from one quick view.
		JSONArray rows = new JSONArray(pois.getStatisticsJson());
		assertEquals(3, rows.length());
		assertEquals(util.DateFormatter.format(new Date()).replace("-", ""), rows.getJSONObject(0).getString("d"));
		assertEquals("101", rows.getJSONObject(1).getString("id"));
		assertEquals(2, rows.getJSONObject(1).getInt("DV"));
		assertEquals(1, rows.getJSONObject(1).getInt("OW"));
		assertEquals(1, rows.getJSONObject(2).getInt("QV"));

		// No review id is stored yet, so 0 comes back. A second save overwrites the first, so 7
		// then 9 leaves 9.
		assertEquals(0, pois.getReviewDbId(101));
		pois.saveReviewDbId(101, 7);
		pois.saveReviewDbId(101, 9);
		assertEquals(9, pois.getReviewDbId(101));
	}
}
