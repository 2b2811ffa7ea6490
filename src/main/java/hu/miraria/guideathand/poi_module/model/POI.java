/*
 * Holds the fields of one point of interest as the setters fill them, and exposes several of them
 * under other getter names. The hidden status is read through getStatus and isHidden, the sound
 * file id through getVoiceId, and the html modes through getHeaderMode and getPanelLevel.
 * stopNavigation is read as reloadsOnSoundEnd and foretaste as isSimple. The picture and voice
 * lists start empty and are filled through their getters. Media files are looked up in the data
 * directory as <id>.gh.
 */
package hu.miraria.guideathand.poi_module.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.web.DeviceInfo;
import config.AppConfig;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;

/**
 * A point of interest as PoiManager reads it from a poidata file; ExtraPOI adds the extra_pois fields.
 */
public class POI implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String title;
	private String description;
	private GAHGeoPoint location;
	private int priority;
	private int radius;
	/**
	 * Status 0 or 1 means shown in lists; 2 or more means hidden.
	 */
	private int hiddenStatus;
	private boolean titleHidden;
	private int soundFile;
	private String htmlFile;
	private int htmlNavigationBarMode;
	private int htmlSoundPlayerMode;
	private boolean stopNavigation;
	private boolean foretaste;
	private String web;
	private String webTitle;
	private String sourceName;
	private int mainCategory;
	/**
	 * Raw interior map values as set; getInteriorMap returns this same map with its values typed
	 * as Integer.
	 */
	private Map<String, Object> mapInfo;
	/**
	 * Final and created empty; callers add entries through getPictures and getVoices, and the
	 * lists keep the order of adding.
	 */
	private final List<POIPicture> pictures = new ArrayList<POIPicture>();
	private final List<POIVoice> voices = new ArrayList<POIVoice>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public GAHGeoPoint getLocation() {
		return location;
	}

	public void setLocation(GAHGeoPoint location) {
		this.location = location;
	}

	/**
	 * 1 and 2 mark recommended POIs.
	 */
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	/**
	 * The "hidden status" of the file: lists show POIs below 2.
	 */
	public int getStatus() {
		return hiddenStatus;
	}

	public void setHiddenStatus(int hiddenStatus) {
		this.hiddenStatus = hiddenStatus;
	}

	/**
	 * Hidden POIs (status 2 or more, the ones the lists never show) are left out of the filtered lists.
	 */
	public boolean isHidden() {
		// Uses the same threshold as the list rule of getStatus: status 2 gives true, status 1
		// gives false.
		return hiddenStatus >= 2;
	}

	public void setTitleHidden(boolean titleHidden) {
		this.titleHidden = titleHidden;
	}

	/**
	 * The id of the POI's voice, played from the voice file {@code <id>.gh}; 0 when it has none.
	 */
	public int getVoiceId() {
		return soundFile;
	}

	public void setSoundFile(int soundFile) {
		this.soundFile = soundFile;
	}

	/**
	 * The voice can be played when its file is in the data directory.
	 */
	public boolean isVoiceAvailable(DeviceInfo deviceInfo) {
		// The path comes from the voice id alone; for example, id 15 checks for 15.gh in the data
		// directory, so a missing or deleted file reports false.
		return new File(AppConfig.getDataPath(soundFile + ".gh")).exists();
	}

	/**
	 * The POI's html page, or null when it has none.
	 */
	public String getHtmlFile() {
		return htmlFile;
	}

	public void setHtmlFile(String htmlFile) {
		this.htmlFile = htmlFile;
	}

	public int getHeaderMode() {
		return htmlNavigationBarMode;
	}

	public void setHtmlNavigationBarMode(int htmlNavigationBarMode) {
		this.htmlNavigationBarMode = htmlNavigationBarMode;
	}

	public int getPanelLevel() {
		return htmlSoundPlayerMode;
	}

	public void setHtmlSoundPlayerMode(int htmlSoundPlayerMode) {
		this.htmlSoundPlayerMode = htmlSoundPlayerMode;
	}

	public boolean reloadsOnSoundEnd() {
		return stopNavigation;
	}

	public void setStopNavigation(boolean stopNavigation) {
		this.stopNavigation = stopNavigation;
	}

	public boolean isSimple() {
		return foretaste;
	}

	public void setForetaste(boolean foretaste) {
		this.foretaste = foretaste;
	}

	public String getWebUrl() {
		return web;
	}

	public void setWeb(String web) {
		this.web = web;
	}

	public String getWebTitle() {
		return webTitle;
	}

	public void setWebTitle(String webTitle) {
		this.webTitle = webTitle;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public int getMainCategory() {
		return mainCategory;
	}

	public void setMainCategory(int mainCategory) {
		this.mainCategory = mainCategory;
	}

	/**
	 * The interior map place (map_id, layer_id, layer_map_id, x, y, scanX, scanY, all integers), or null.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Integer> getInteriorMap() {
		// The cast through a wildcard map lets the stored Map<String, Object> be returned with
		// Integer values. No entry is checked, so a value that is not an Integer fails only where
		// a caller reads it as one.
		return (Map<String, Integer>) (Map<String, ?>) mapInfo;
	}

	public void setMapInfo(Map<String, Object> mapInfo) {
		this.mapInfo = mapInfo;
	}

	public List<POIPicture> getPictures() {
		return pictures;
	}

	public List<POIVoice> getVoices() {
		return voices;
	}
}
