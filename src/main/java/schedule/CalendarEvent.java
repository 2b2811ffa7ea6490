/*
 * Immutable description of one box in a day view: a title, start and end as separate hours and
 * minutes, an image and a click action. overlaps compares two events as minutes since midnight,
 * computed by startMinutes and endMinutes.
 */
package schedule;

import android.view.View;

import imaging.BitmapWrapper;

/**
 * An event box of the DayView: a title and image from start to end time, with its click action.
 */
public class CalendarEvent {
	private final String title;
	private final int startHour;
	private final int startMinute;
	private final int endHour;
	private final int endMinute;
	private final BitmapWrapper image;
	private final View.OnClickListener clickListener;

	public CalendarEvent(String title, int startHour, int startMinute, int endHour, int endMinute,
			BitmapWrapper image, View.OnClickListener clickListener) {
		this.title = title;
		this.startHour = startHour;
		this.startMinute = startMinute;
		this.endHour = endHour;
		this.endMinute = endMinute;
		this.image = image;
		this.clickListener = clickListener;
	}

	public String getTitle() {
		return title;
	}

	public int getStartHour() {
		return startHour;
	}

	public int getStartMinute() {
		return startMinute;
	}

	public int getEndHour() {
		return endHour;
	}

	public int getEndMinute() {
		return endMinute;
	}

	public BitmapWrapper getImage() {
		return image;
	}

	/**
	 * The action for a tap on the box, or null.
	 */
	public View.OnClickListener getClickListener() {
		return clickListener;
	}

	/**
	 * Whether the two events share any minute (touching ends do not overlap).
	 */
	public boolean overlaps(CalendarEvent other) {
		// The ranges are half-open: 9:00-10:00 is 540-600 and 10:00-11:00 is 600-660. 540 < 660
		// holds but 600 < 600 fails, so the two do not overlap.
		return startMinutes() < other.endMinutes() && other.startMinutes() < endMinutes();
	}

	private int startMinutes() {
		return startHour * 60 + startMinute;
	}

	private int endMinutes() {
		// An end of 24:00 gives 1440, which lies past any start within the day.
		return endHour * 60 + endMinute;
	}
}
