/*
 * Stores one opening of a day as four plain integers: open hour and minute, then close hour and
 * minute. Each is set on its own with no range or order check, so a closing before the opening is
 * kept as given.
 */
package hu.miraria.guideathand.poi_module.model;

import java.io.Serializable;

/**
 * Open and close time of one opening on a day (a close of 24:00 means midnight).
 */
public class OpenDayIntervall implements Serializable {
	private static final long serialVersionUID = 1L;

	private int openHour;
	private int openMinute;
	/**
	 * Can be 24 with a close minute of 0, for an opening that runs to the end of the day.
	 */
	private int closeHour;
	private int closeMinute;

	public int getOpenHour() {
		return openHour;
	}

	public void setOpenHour(int openHour) {
		this.openHour = openHour;
	}

	public int getOpenMinute() {
		return openMinute;
	}

	public void setOpenMinute(int openMinute) {
		this.openMinute = openMinute;
	}

	public int getCloseHour() {
		return closeHour;
	}

	public void setCloseHour(int closeHour) {
		this.closeHour = closeHour;
	}

	public int getCloseMinute() {
		return closeMinute;
	}

	public void setCloseMinute(int closeMinute) {
		this.closeMinute = closeMinute;
	}
}
