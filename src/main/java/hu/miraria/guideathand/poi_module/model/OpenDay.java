/*
 * Holds one weekday's entry of an OpenIntervall. The day is stored as a Calendar weekday number,
 * and its open-close intervals sit in a final list that callers fill through getIntervals.
 */
package hu.miraria.guideathand.poi_module.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One weekday of an opening interval with its open-close hours.
 */
public class OpenDay implements Serializable {
	private static final long serialVersionUID = 1L;

	private int weekDay;
	private final List<OpenDayIntervall> intervals = new ArrayList<OpenDayIntervall>();

	/**
	 * A Calendar.DAY_OF_WEEK value, 0 for an unknown day name.
	 */
	public int getWeekDay() {
		return weekDay;
	}

	public void setWeekDay(int weekDay) {
		this.weekDay = weekDay;
	}

	public List<OpenDayIntervall> getIntervals() {
		return intervals;
	}
}
