/*
 * Tests the category list screen reached through goto_places menu links, where the query (parent,
 * events) chooses which level is listed, and through goto_favorites. openLink checks that a link
 * targets this screen before opening it, and list and row read its ListView and build single rows
 * from its adapter. The tests check which categories and POIs are listed and what tapping a row
 * starts. They also check that distance text depends on a GPS fix and on the stored unit, and they
 * cover search, the distance ordering and favourites. The app returned by the content install
 * gives access to the preference and moment singletons.
 */
package hu.miraria.guideathand.poi_module;

import static hu.miraria.guideathand.poi_module.Screens.followMenuLink;
import static hu.miraria.guideathand.poi_module.Screens.open;
import static hu.miraria.guideathand.poi_module.Screens.tap;
import static hu.miraria.guideathand.poi_module.Screens.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import config.PreferenceStore;

import hu.miraria.guideathand.TestContent;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.moments_module.CreatePoiActivity;
import hu.miraria.guideathand.moments_module.MomentManager;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.guideathand_varmuzeum.R;

import java.util.Arrays;

import poicategory.PoiCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class POICategoryListActivityTest {

	/**
	 * Set before each test from the content install; used to reach the preferences and moments.
	 */
	private GuideAtHandApplication app;

	@Before
	public void installContent() throws Exception {
		app = TestContent.install("en");
	}

	private POICategoryListActivity openLink(String url) {
		Intent intent = followMenuLink(url);
		// A wrong route fails here with the class name instead of failing later in open.
		assertEquals(POICategoryListActivity.class.getName(), intent.getComponent().getClassName());
		return open(POICategoryListActivity.class, intent);
	}

	private static ListView list(POICategoryListActivity screen) {
		return screen.findViewById(R.id.poi_category_list_category_list);
	}

	private static View row(ListView list, int position) {
		// Asks the adapter for a new row at position, so the tests can read rows the ListView has
		// not laid out.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void placesListsCategoriesWithPoisAndOpensThemByKind() throws Exception {
		// As in a new process, before a categories file named the sight category.
		PoiCategory.sightCategoryId = 0;
		POICategoryListActivity places = openLink("guideathand://goto_places");

		// Shops has no POI and Concerts is an event category: neither is listed.
		assertEquals(Arrays.asList("Museums", "Sights", "Cafés", "Guided tours"), titles(list(places)));
		// In this top-level mode the provider view is visible and the order button reads "By
		// distance".
		assertEquals(View.VISIBLE, places.findViewById(R.id.poilist_poi_provider).getVisibility());
		assertEquals("By distance", ((TextView) places.findViewById(R.id.poi_category_list_order_distance)).getText());

		// A parent category opens a sublist; the intent carries its id 10, the same id that
		// ?parent=10 selects in a later test.
		Intent museums = tap(places, list(places), 0);
		assertEquals(10, museums.getIntExtra("parent_category", 0));

		// The sights category holds one POI: a content-package sight, opened as its standard POI.
		Intent sight = tap(places, list(places), 1);
		assertEquals(POIViewActivity.class.getName(), sight.getComponent().getClassName());
		POI poi = (POI) sight.getSerializableExtra("poi");
		// Not being an ExtraPOI confirms that the sight opens as a standard content-package POI.
		assertFalse(poi instanceof ExtraPOI);
		assertEquals("Matthias Church", poi.getTitle());

		// An ordered category with one counted POI opens its first listed POI.
		Intent tour = tap(places, list(places), 3);
		assertEquals("National Gallery", ((POI) tour.getSerializableExtra("poi")).getTitle());
	}

	@Test
	public void categoryListShowsPoiRowsWithDistanceInTheStoredUnitOnlyWithAFix() throws Exception {
		// The stored unit decides the text shown with a fix: "mile" yields the "85 ft" checked
		// below.
		app.getRegistrableSingleton(PreferenceStore.class).put("distance_unit", "mile");
		// Location is allowed but there is no fix yet, so the Castle Museum row hides its distance
		// panel.
		Screens.allowLocation();
		POICategoryListActivity noFix = openLink("guideathand://goto_places?parent=10");
		View castle = row(list(noFix), 1);
		assertEquals(View.GONE, castle.findViewById(R.id.poilist_item_distance_panel).getVisibility());

		// After the fix, a new screen is opened, and the same row now shows its distance panel and
		// text.
		Screens.gpsFix(47.4960, 19.0398);
		POICategoryListActivity museums = openLink("guideathand://goto_places?parent=10");
		assertEquals("Museums", ((TextView) museums.findViewById(R.id.poi_category_list_category_title)).getText());
		// With ?parent=10 the title is the parent category, and its child category is listed
		// before its POI.
		assertEquals(Arrays.asList("Exhibitions", "Castle Museum"), titles(list(museums)));
		castle = row(list(museums), 1);
		assertEquals("Castle Museum", ((TextView) castle.findViewById(R.id.poilist_item_title)).getText().toString());
		assertEquals("Museums", ((TextView) castle.findViewById(R.id.poilist_item_category)).getText().toString());
		assertEquals("85 ft", ((TextView) castle.findViewById(R.id.poilist_item_distance)).getText().toString());
		assertEquals(View.VISIBLE, castle.findViewById(R.id.poilist_item_distance_panel).getVisibility());
	}

	@Test
	public void searchMatchesTheNormalizedTextBelowTheCategory() throws Exception {
		POICategoryListActivity places = openLink("guideathand://goto_places");
		EditText search = places.findViewById(R.id.poilist_filter);
		shadowOf(places).setCurrentFocus(search);
		// An upper-case, accented query still finds "Castle Museum", so matching ignores both case
		// and accents, and from the top level it returns POIs below the categories rather than the
		// categories themselves.
		search.setText("CASTLE MUSÉUM");
		// The search runs on the editor's search action, as the keyboard key would trigger it, on
		// a field that was given focus first.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

		assertEquals(Arrays.asList("Castle Museum"), titles(list(places)));

		search.setText("Café");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// "Café" finds only the POI "Castle Café", not the "Cafés" category it belongs to.
		assertEquals(Arrays.asList("Castle Café"), titles(list(places)));
	}

	@Test
	public void distanceSwitchListsEveryPlaceButEventsNearestFirst() throws Exception {
		Screens.gpsFix(47.4960, 19.0398);
		// A moment made here is listed in the unfiltered list too; it has no location of its own
		// in this test yet still comes first.
		app.getRegistrableSingleton(MomentManager.class).createMoment("Sunset", false);
		POICategoryListActivity places = openLink("guideathand://goto_places");
		places.findViewById(R.id.poi_category_list_order_distance).performClick();
		Intent switched = shadowOf(places).getNextStartedActivity();
		// The distance switch starts a new screen with "unfiltered" set instead of re-sorting the
		// current one.
		assertTrue(switched.getBooleanExtra("unfiltered", false));

		POICategoryListActivity nearest = open(POICategoryListActivity.class, switched);
		// Locked (Treasury) and hidden (Staff room) POIs and the events are left out.
		assertEquals(Arrays.asList("Sunset", "Castle Museum", "National Gallery", "Matthias Church", "Castle Café",
				"Garden Terrace"), titles(list(nearest)));
		// Row 4, Castle Café, opens an ordinary POI view.
		assertEquals(POIViewActivity.class.getName(), tap(nearest, list(nearest), 4).getComponent().getClassName());
		// The moment, made here, has no panorama: it opens for editing.
		Intent moment = tap(nearest, list(nearest), 0);
		assertEquals(CreatePoiActivity.class.getName(), moment.getComponent().getClassName());
		assertTrue(moment.getBooleanExtra("modifyPoiData", false));
		// The moment is the first one created in this test, so its poi_id is 1.
		assertEquals(1, moment.getIntExtra("poi_id", 0));
	}

	@Test
	public void eventCategoryOpensTheEventList() throws Exception {
		// events=1 lists only the event categories, and tapping one opens the event list for its
		// id, 21.
		POICategoryListActivity events = openLink("guideathand://goto_places?events=1");
		assertEquals(Arrays.asList("Concerts"), titles(list(events)));

		Intent next = tap(events, list(events), 0);
		assertEquals(EventListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(21, next.getIntExtra("parent_category", 0));
	}

	@Test
	public void favouriteButtonMarksThePlaceForTheFavouritesList() throws Exception {
		POICategoryListActivity cafes = openLink("guideathand://goto_places?parent=40");
		View cafe = row(list(cafes), 0);
		// The favourite marker starts hidden, and clicking the row's image marks the place as a
		// favourite.
		assertEquals(View.GONE, cafe.findViewById(R.id.poilist_item_favorite).getVisibility());
		cafe.findViewById(R.id.poilist_item_image).performClick();

		POICategoryListActivity favourites = openLink("guideathand://goto_favorites");
		// In favourites mode the order button reads "Events nearby" and the list holds just the
		// marked place, now showing its marker.
		assertEquals("Events nearby", ((TextView) favourites.findViewById(R.id.poi_category_list_order_distance)).getText());
		assertEquals(Arrays.asList("Castle Café"), titles(list(favourites)));
		assertEquals(View.VISIBLE, row(list(favourites), 0).findViewById(R.id.poilist_item_favorite).getVisibility());
	}
}
