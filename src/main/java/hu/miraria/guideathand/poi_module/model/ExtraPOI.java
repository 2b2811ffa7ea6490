/*
 * Extends POI with the data of the extra_pois files as plain fields with setters. The four lists
 * are final, created empty, and returned by reference, so loaders fill them through the getters.
 * Sub-events hold child POIs directly, while parentEvent points back up by id. getHtml,
 * getSearchText and isOpenAt derive their values from these fields instead of storing them.
 */
package hu.miraria.guideathand.poi_module.model;

import java.util.ArrayList;
import java.util.List;

import app.web.FormatUtils;

/**
 * A POI of the extra_pois files: contact data, categories, linked POIs, opening intervals and sub-events.
 */
public class ExtraPOI extends POI {
	private static final long serialVersionUID = 1L;

	private String categoryName;
	private String openText;
	private String firstPicture;
	/**
	 * Starts at -1, the "no panorama" value.
	 */
	private int panoramaId = -1;
	/**
	 * Stays 0 until set; EventCalendarActivity passes it to DayView.setScale.
	 */
	private float timelineScale;
	private String address;
	private String phone1;
	private String phone2;
	private String mobile;
	private String fax;
	private String email;
	private String skype;
	private String htmlPage;
	private int parentEvent;
	private int sourceId;
	/**
	 * Getters return these lists themselves, so changes made through them change this POI.
	 */
	private final List<Integer> categoryIds = new ArrayList<Integer>();
	private final List<Integer> linkedPoiIds = new ArrayList<Integer>();
	private final List<OpenIntervall> openIntervals = new ArrayList<OpenIntervall>();
	private final List<ExtraPOI> subEvents = new ArrayList<ExtraPOI>();

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	/**
	 * Returns the open text field under a different name.
	 */
	public String getDateText() {
		return openText;
	}

	public void setOpenText(String openText) {
		this.openText = openText;
	}

	/**
	 * The picture file id (without ".gh") shown first, or null.
	 */
	public String getFirstPicture() {
		return firstPicture;
	}

	public void setFirstPicture(String firstPicture) {
		this.firstPicture = firstPicture;
	}

	/**
	 * -1 when the POI has no panorama.
	 */
	public int getPanoramaId() {
		return panoramaId;
	}

	public void setPanoramaId(int panoramaId) {
		this.panoramaId = panoramaId;
	}

	public float getTimelineScale() {
		return timelineScale;
	}

	public void setTimelineScale(float timelineScale) {
		this.timelineScale = timelineScale;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Returns only the first phone number; the second has its own getter.
	 */
	public String getPhone() {
		return phone1;
	}

	public void setPhone1(String phone1) {
		this.phone1 = phone1;
	}

	public String getPhone2() {
		return phone2;
	}

	public void setPhone2(String phone2) {
		this.phone2 = phone2;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSkype() {
		return skype;
	}

	public void setSkype(String skype) {
		this.skype = skype;
	}

	/**
	 * The URL of the POI's "more" page, or "" when it has none.
	 */
	public String getHtml() {
		// Null is mapped to "", so callers can test for an empty string.
		return htmlPage == null ? "" : htmlPage;
	}

	public void setHtmlPage(String htmlPage) {
		this.htmlPage = htmlPage;
	}

	/**
	 * The id of the event this one belongs to, 0 for a top-level POI.
	 */
	public int getParentId() {
		return parentEvent;
	}

	public void setParentEvent(int parentEvent) {
		this.parentEvent = parentEvent;
	}

	/**
	 * The content package source (walk) the POI came from, 0 for the main content.
	 */
	public int getWalkId() {
		// Returns the source id field under the walk name.
		return sourceId;
	}

	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}

	public List<Integer> getCategoryIds() {
		return categoryIds;
	}

	public List<Integer> getLinkedPoiIds() {
		return linkedPoiIds;
	}

	public List<OpenIntervall> getOpenIntervals() {
		return openIntervals;
	}

	public List<ExtraPOI> getSubEvents() {
		return subEvents;
	}

	/**
	 * Title and description in the normalized form the search fields compare against.
	 */
	public String getSearchText() {
		// The space between the two parts keeps the last word of the title from merging with the
		// first word of the description.
		return FormatUtils.normalize(getTitle() + " " + getDescription());
	}

	/**
	 * Whether the POI is open on the given day: an interval covers the moment (whole days) and lists the
	 * weekday among its open days.
	 *
	 * @param weekDay a Calendar.DAY_OF_WEEK value (Sunday 1 .. Saturday 7)
	 * @param time    the moment in epoch milliseconds
	 */
	public boolean isOpenAt(int weekDay, long time) {
		for (OpenIntervall interval : openIntervals) {
			// Both bounds are inclusive milliseconds: with start 1000 and end 5000, a time of 5000
			// still counts. Only the presence of the weekday key is checked, so the times of that
			// day are never compared.
			if (time >= interval.getStart().getTime() && time <= interval.getEnd().getTime()
					&& interval.getDayTable().containsKey(weekDay)) {
				return true;
			}
		}

		// A POI with no intervals is never open.
		return false;
	}
}
