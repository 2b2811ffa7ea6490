/*
 * Tests the event list reached through the menu's goto_events link, using the shared Screens
 * helpers to open screens, read the raw adapter items and tap rows. Before each test, English test
 * content is installed. The tests then check the order of the day-by-day list, the text filter,
 * and the by-place and sub-event modes. Those modes are carried in the "mode" extra of the intents
 * the list starts. Date separators and events share one adapter, and titles reports a date row as
 * "date".
 */
package hu.miraria.guideathand.poi_module;

import static hu.miraria.guideathand.poi_module.Screens.followMenuLink;
import static hu.miraria.guideathand.poi_module.Screens.open;
import static hu.miraria.guideathand.poi_module.Screens.rows;
import static hu.miraria.guideathand.poi_module.Screens.tap;
import static hu.miraria.guideathand.poi_module.Screens.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import hu.miraria.guideathand.TestContent;
import hu.miraria.guideathand_varmuzeum.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventListActivityTest {

	/**
	 * Runs before every test, so each one starts from freshly installed content.
	 */
	@Before
	public void installContent() throws Exception {
		TestContent.install("en");
	}

	private static ListView list(EventListActivity screen) {
		return screen.findViewById(R.id.eventlist_poi_list);
	}

	/**
	 * Asks the adapter for a new row (null convertView) and reads one TextView in it, so the
	 * result does not depend on which rows the ListView has laid out.
	 */
	private static String text(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static EventListActivity eventsByDay() {
		// Asserting the target class before opening makes a wrong route fail here with a clear
		// message instead of later in open.
		Intent intent = followMenuLink("guideathand://goto_events");
		assertEquals(EventListActivity.class.getName(), intent.getComponent().getClassName());
		return open(EventListActivity.class, intent);
	}

	@Test
	public void eventsListOpenEventsDayByDayFromToday() throws Exception {
		EventListActivity events = eventsByDay();
		ListView list = list(events);
		List<Object> rows = rows(list);

		// Row 0 is a Date object; comparing DAY_OF_YEAR with the current calendar requires the
		// list to begin with today.
		Calendar first = Calendar.getInstance();
		first.setTime((Date) rows.get(0));
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), first.get(Calendar.DAY_OF_YEAR));
		// The top-level events of the day by opening time; the sub-events stay with their event.
		assertEquals(Arrays.asList("date", "Castle Festival", "Organ evening"), titles(list).subList(0, 3));
		// The group event in row 1 shows "Every day" in its group date field, while the plain
		// event in row 2 shows its own hours.
		assertEquals("Every day", text(list, 1, R.id.eventlist_group_item_date));
		assertEquals("19:00 - 21:00", text(list, 2, R.id.eventlist_item_date));

		// Tapping a group event opens the calendar for the day of its section (the date extra
		// equals row 0), and tapping a plain event opens its POI view with that day as "actDay".
		Intent calendar = tap(events, list, 1);
		assertEquals(EventCalendarActivity.class.getName(), calendar.getComponent().getClassName());
		assertEquals(rows.get(0), calendar.getSerializableExtra("date"));
		Intent concert = tap(events, list, 2);
		assertEquals(POIViewActivity.class.getName(), concert.getComponent().getClassName());
		assertEquals(rows.get(0), concert.getSerializableExtra("actDay"));
	}

	@Test
	public void filterAppliesOnEnter() throws Exception {
		EventListActivity events = eventsByDay();
		// The result of rows is discarded; the call is made only for its effect on the list before
		// the filter is used.
		rows(list(events));
		EditText filter = events.findViewById(R.id.eventlist_filter);
		// The filter gets focus first so that the Enter key reaches it as it would from the
		// keyboard.
		shadowOf(events).setCurrentFocus(filter);
		filter.setText("ORGAN");
		filter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// The filter takes effect asynchronously, so this loop polls up to 100 times with a 20 ms
		// sleep and an idle each time, about 2 s in all, until Castle Festival drops out; if it
		// never does, the asserts below fail.
		for (int n = 0; n < 100 && titles(list(events)).contains("Castle Festival"); n++) {
			Thread.sleep(20);
			Screens.idle();
		}

		// "ORGAN" matching "Organ evening" shows that the filter ignores case.
		assertEquals(Arrays.asList("date", "Organ evening"), titles(list(events)).subList(0, 2));
		assertTrue(!titles(list(events)).contains("Castle Festival"));
	}

	@Test
	public void byPlaceListsEventsUnderTheirPlacesAndOpensSubEvents() throws Exception {
		// The fix is what the place headers measure their distances from, such as the "26 m"
		// checked below.
		Screens.gpsFix(47.4960, 19.0398);
		EventListActivity byDay = eventsByDay();
		rows(list(byDay));
		// Switching the order does not re-sort in place; it starts a new list whose intent carries
		// mode 1.
		byDay.findViewById(R.id.event_list_order_distance).performClick();
		Intent switched = shadowOf(byDay).getNextStartedActivity();
		assertEquals(1, switched.getIntExtra("mode", 0));

		EventListActivity byPlace = open(EventListActivity.class, switched);
		ListView list = list(byPlace);
		// In mode 1, each place header comes before its events.
		assertEquals(Arrays.asList("Castle Museum", "Castle Festival", "National Gallery", "Organ evening"), titles(list));
		assertEquals("26 m", text(list, 0, R.id.eventlist_place_header_distance));
		assertTrue(text(list, 3, R.id.eventlist_item_date).endsWith(". 19:00 - 21:00"));

		// Tapping a group event under its place starts mode 2, with that place's id 101.
		Intent subEvents = tap(byPlace, list, 1);
		assertEquals(2, subEvents.getIntExtra("mode", 0));
		assertEquals(101, subEvents.getIntExtra("placeId", 0));

		EventListActivity festival = open(EventListActivity.class, subEvents);
		// The mode 2 list hides the order panel and lists the group's sub-events under their own
		// places.
		assertEquals(View.GONE, festival.findViewById(R.id.event_list_panel).getVisibility());
		assertEquals(Arrays.asList("Castle Museum", "Opening concert", "National Gallery", "Puppet show"),
				titles(list(festival)));
		// Row 3 is a sub-event, and it opens as a POI view with the "event" flag set and the POI
		// serialized in the intent.
		Intent show = tap(festival, list(festival), 3);
		assertEquals(POIViewActivity.class.getName(), show.getComponent().getClassName());
		assertTrue(show.getBooleanExtra("event", false));
		assertNotNull(show.getSerializableExtra("poi"));
	}
}
