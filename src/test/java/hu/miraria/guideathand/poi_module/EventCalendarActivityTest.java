/*
 * Drives the timeline screen under Robolectric by laying its DayView out at exactly 480×800
 * pixels, drawing it once, and then feeding it synthetic touches. show must run before tap,
 * because tap sends events to the stored day view and reads the next activity that the stored
 * calendar screen started. Each tap returns the title of the POI the screen opened, so the tests
 * check which event lies under a point without inspecting the drawing.
 */
package hu.miraria.guideathand.poi_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import hu.miraria.guideathand.MainActivity;
import hu.miraria.guideathand.TestContent;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.guideathand_varmuzeum.R;
import hu.miraria.guideathand.views.DayView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventCalendarActivityTest {

	/**
	 * The screen under test, set by show; tap reads the intents it started.
	 */
	private EventCalendarActivity calendar;

	/**
	 * The first child of the content frame, cast to DayView, so the cast fails if the screen's
	 * content view is anything else.
	 */
	private DayView day;

	/** The POI that a tap at (x, y) of the timeline opens, or null. */
	private String tap(float x, float y) {
		// Down and up share one timestamp and position, so the pair is an instant press with no
		// movement; the tests rely on the view reading it as a tap.
		long now = SystemClock.uptimeMillis();
		day.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		day.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		// getNextStartedActivity consumes the intent, so each call sees only what this tap
		// started; null means nothing opened, for example a tap between events.
		Intent opened = shadowOf(calendar).getNextStartedActivity();
		return opened == null ? null : ((POI) opened.getSerializableExtra("poi")).getTitle();
	}

	private void show(EventCalendarActivity screen) {
		calendar = screen;
		day = (DayView) ((ViewGroup) calendar.findViewById(android.R.id.content)).getChildAt(0);
		// An exact measure and layout give fixed pixel coordinates for the taps, and drawing onto
		// an offscreen bitmap runs the view's drawing pass once before any touch, as on a real
		// screen.
		day.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		day.layout(0, 0, 480, 800);
		day.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void timelineLinkShowsTheTopLevelEventsOfTodayByPlace() throws Exception {
		TestContent.install("en");
		// Opens the menu, follows its timeline link as the menu's WebView would, and opens the
		// screen that link started.
		MainActivity menu = POIViewActivityTest.open(MainActivity.class, new Intent());
		show((EventCalendarActivity) POIViewActivityTest.open(POIViewActivityTest.follow(menu,
				menu.findViewById(R.id.main_wv_panel), "guideathand://goto_timeline")));
		// Points are given in dp and scaled by density: x = 20 dp falls in the place-label column,
		// and y = 55 dp is the centre of the first row (a 30 dp header plus half of a 50 dp row).
		float density = calendar.getResources().getDisplayMetrics().density;
		assertNotNull(tap(20 * density, 55 * density));
	}

	@Test
	public void subEventsOfTheDayStandInOneRowPerPlaceAtTheEventsScale() throws Exception {
		PoiContent.install();
		show((EventCalendarActivity) POIViewActivityTest.gotoPoiFromMenu(200));

		float density = calendar.getResources().getDisplayMetrics().density;
		// Row n's centre is header + row * n + row / 2; at density 1 that gives 55, 105 and 155
		// for rows 0 to 2.
		float label = 20 * density;
		float header = 30 * density;
		float row = 50 * density;
		Map<String, Float> rowOfPlace = new HashMap<String, Float>();
		// Taps the label of each of the first three rows and keys the row's y by the title it
		// opened, so a repeated place collapses into one entry and an empty row adds nothing.
		for (int n = 0; n < 3; n++) {
			String place = tap(label, header + row * n + row / 2);
			if (place != null) {
				rowOfPlace.put(place, header + row * n + row / 2);
			}
		}
		assertEquals(2, rowOfPlace.size());

		// dragged to its start, the timeline begins at 10:00 beside the labels; at scale 2 an hour is 400 dp
		long now = SystemClock.uptimeMillis();
		day.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 10, 0));
		// A 20000 dp move overshoots any day's width, so the drag ends at the timeline's start
		// whatever the content's length.
		day.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 300 + 20000 * density, 10, 0));
		day.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300 + 20000 * density, 10, 0));
		float tenThirty = 75 * density + 100 * density;
		// At 400 dp per hour, 50 minutes after 10:00 is 400 × 50 / 60 ≈ 333 dp, measured from the
		// 75 dp where the timeline begins.
		float tenFifty = 75 * density + 333 * density;
		// At the same x, each place row opens its own sub-event, so the two concurrent events are
		// not stacked into a single row.
		assertEquals("Concert", tap(tenFifty, rowOfPlace.get("Chapel")));
		assertEquals("Dance", tap(tenFifty, rowOfPlace.get("Garden")));
		// A point 50 dp left of tenThirty, that is 125 dp from the left edge, opens nothing on the
		// Garden row.
		assertNull(tap(tenThirty - 50 * density, rowOfPlace.get("Garden")));
	}
}
