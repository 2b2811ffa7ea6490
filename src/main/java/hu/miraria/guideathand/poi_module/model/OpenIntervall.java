/*
 * Describes a date range as separate year, month and day fields, plus the weekday entries that
 * apply within it. getStart and getEnd turn the fields into Date bounds through startOfDay, in the
 * default time zone. getDayTable indexes the weekday entries for lookup by Calendar.DAY_OF_WEEK.
 * The openDays list is final and is filled through its getter.
 */
package hu.miraria.guideathand.poi_module.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A date range (whole days, months 0-based as in Calendar) with the weekdays and hours a POI is open in it.
 * A year of 0 or -1 (a "month-day" date in the file) means the current year.
 */
public class OpenIntervall implements Serializable {
	private static final long serialVersionUID = 1L;

	private int startYear;
	private int startMonth;
	private int startDay;
	private int endYear;
	private int endMonth;
	private int endDay;
	private final List<OpenDay> openDays = new ArrayList<OpenDay>();

	public int getStartYear() {
		return startYear;
	}

	public void setStartYear(int startYear) {
		this.startYear = startYear;
	}

	public int getStartMonth() {
		return startMonth;
	}

	public void setStartMonth(int startMonth) {
		this.startMonth = startMonth;
	}

	public int getStartDay() {
		return startDay;
	}

	public void setStartDay(int startDay) {
		this.startDay = startDay;
	}

	public int getEndYear() {
		return endYear;
	}

	public void setEndYear(int endYear) {
		this.endYear = endYear;
	}

	public int getEndMonth() {
		return endMonth;
	}

	public void setEndMonth(int endMonth) {
		this.endMonth = endMonth;
	}

	public int getEndDay() {
		return endDay;
	}

	public void setEndDay(int endDay) {
		this.endDay = endDay;
	}

	public List<OpenDay> getOpenDays() {
		return openDays;
	}

	/**
	 * Midnight at the beginning of the first day.
	 */
	public Date getStart() {
		return startOfDay(startYear, startMonth, startDay).getTime();
	}

	/**
	 * The last millisecond of the last day.
	 */
	public Date getEnd() {
		Calendar end = startOfDay(endYear, endMonth, endDay);
		// Stepping a whole day forward and then back one millisecond gives 23:59:59.999 of the end
		// day, so a range ending on 31 May includes any time on that day. Adding to DAY_OF_YEAR
		// rolls over month and year ends.
		end.add(Calendar.DAY_OF_YEAR, 1);
		end.add(Calendar.MILLISECOND, -1);
		return end.getTime();
	}

	/**
	 * The open days by Calendar.DAY_OF_WEEK (Sunday 1 .. Saturday 7); the first one listed for a weekday.
	 */
	public Map<Integer, OpenDay> getDayTable() {
		Map<Integer, OpenDay> table = new HashMap<Integer, OpenDay>();

		for (OpenDay day : openDays) {
			// Later entries for a weekday that is already in the table are skipped, so with two
			// Monday entries the first one listed wins.
			if (!table.containsKey(day.getWeekDay())) {
				table.put(day.getWeekDay(), day);
			}
		}

		return table;
	}

	private static Calendar startOfDay(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		// The year is read from the fresh instance before it is cleared, so a year of 0 or -1
		// becomes the current year.
		int fullYear = year > 0 ? year : calendar.get(Calendar.YEAR);

		// Clearing drops the current time of day, so the result is midnight. The month stays
		// 0-based, so month 4 with day 1 is 1 May.
		calendar.clear();
		calendar.set(fullYear, month, day);
		return calendar;
	}
}
