/*
 * Computes the bounds of one local calendar day and groups the events by place through PoiManager.
 * Each group becomes a DayView column keyed by the place id. Each event adds one block per opening
 * slot listed for that day's weekday, in every interval that covers the day. Column headers and
 * event blocks both open the POI view through opener.
 */
package hu.miraria.guideathand.poi_module;

import android.view.View;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.poi_module.model.OpenDay;
import hu.miraria.guideathand.poi_module.model.OpenDayIntervall;
import hu.miraria.guideathand.poi_module.model.OpenIntervall;
import hu.miraria.guideathand.views.DayView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import imaging.BitmapWrapper;

import schedule.CalendarEvent;

/**
 * Timeline of the poi extra's sub-events on the day of the date extra, one row group per place,
 * scaled by the POI's timeline scale. Without a poi extra (goto_timeline) it shows the top-level
 * events of today.
 */
public class EventCalendarActivity extends GAHActivity {

	@Override
	protected void setupLayout() {
		PoiManager poiManager = GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class);
		// Loaded before buildLocationGroups and getPoisWithoutParent read the POI data.
		poiManager.loadExtraPois();

		ExtraPOI poi = (ExtraPOI) getIntent().getSerializableExtra("poi");
		// Without a date extra the current moment is used; in either case only its day counts.
		Date date = getIntent().hasExtra("date") ? (Date) getIntent().getSerializableExtra("date") : new Date();

		Calendar dayStart = Calendar.getInstance();
		dayStart.setTime(date);
		// Truncation to local midnight: a date at 15:30 gives dayStart at 00:00 that day and
		// dayEnd at 00:00 the next. Adding DAY_OF_YEAR rolls over into a new year.
		dayStart.set(Calendar.HOUR_OF_DAY, 0);
		dayStart.set(Calendar.MINUTE, 0);
		dayStart.set(Calendar.SECOND, 0);
		dayStart.set(Calendar.MILLISECOND, 0);
		// The clone keeps dayEnd from moving dayStart.
		Calendar dayEnd = (Calendar) dayStart.clone();
		dayEnd.add(Calendar.DAY_OF_YEAR, 1);

		DayView dayView = new DayView(this, null);
		List<ExtraPOI> events;
		if (poi != null) {
			// The scale must be set before the events, which keep the scale in effect when added.
			dayView.setScale(poi.getTimelineScale());
			events = poi.getSubEvents();
		} else {
			// Without a poi, setScale is never called, so DayView keeps its own default scale.
			events = poiManager.getPoisWithoutParent();
		}

		Calendar now = Calendar.getInstance();
		// The now line is shown only when the current time lies in the half-open range from
		// dayStart to dayEnd.
		dayView.setShowNowLine(!now.before(dayStart) && now.before(dayEnd));

		// 46 dp in pixels: at density 2.0 this is 92 by 92 px.
		int imageSize = (int) (46 * getResources().getDisplayMetrics().density);

		// Each place is one "day" of the view, identified by the place's id.
		for (PoiManager.LocationGroup group : poiManager.buildLocationGroups(events, true)) {
			// The column is added before any slots are checked, so a place whose events have none
			// on this day still gets an empty column.
			dayView.addDay(group.poi.getId(), group.poi.getTitle(), null, opener(group.poi));

			for (ExtraPOI event : group.pois) {
				// Events without slots are skipped before their image is loaded.
				List<OpenDayIntervall> slots = slotsOn(event, dayStart, dayEnd);
				if (slots.isEmpty()) {
					continue;
				}

				// Loaded once per event and shared by all of its blocks.
				BitmapWrapper image = PoiManager.loadPoiBitmap(event, imageSize, imageSize);

				for (OpenDayIntervall slot : slots) {
					// The column id must match the one given to addDay above.
					dayView.addEvent(group.poi.getId(), new CalendarEvent(event.getTitle(),
							slot.getOpenHour(), slot.getOpenMinute(), slot.getCloseHour(), slot.getCloseMinute(),
							image, opener(event)));
				}
			}
		}

		setContentView(dayView);
	}

	/**
	 * The opening times of the event on the day that starts at dayStart, from every interval that
	 * covers that day.
	 */
	private static List<OpenDayIntervall> slotsOn(ExtraPOI event, Calendar dayStart, Calendar dayEnd) {
		List<OpenDayIntervall> slots = new ArrayList<OpenDayIntervall>();

		for (OpenIntervall interval : event.getOpenIntervals()) {
			// Skips intervals that start at or after dayEnd or end before dayStart. An interval
			// that ends exactly at dayStart is still kept.
			if (!interval.getStart().before(dayEnd.getTime()) || interval.getEnd().before(dayStart.getTime())) {
				continue;
			}

			// The day table is keyed by Calendar.DAY_OF_WEEK, Sunday 1 through Saturday 7.
			OpenDay openDay = interval.getDayTable().get(dayStart.get(Calendar.DAY_OF_WEEK));
			if (openDay != null) {
				// When several covering intervals list the same weekday, their slots are all
				// added, including repeats.
				slots.addAll(openDay.getIntervals());
			}
		}

		return slots;
	}

	/**
	 * Each call makes a new listener bound to that POI.
	 */
	private View.OnClickListener opener(final ExtraPOI poi) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				POIViewActivity.openPoi(poi, EventCalendarActivity.this);
			}
		};
	}
}
