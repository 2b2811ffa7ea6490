/*
 * Loads points of interest, their categories, opening hours and content packages from JSON files
 * in the data and content directories. It serves filtered, distance-sorted and day-grouped views
 * of them, and records favourites, reminders, review ids and per-day usage counters. loadExtraPois
 * builds the main extraPois list from several sources and calls loadCategories along the way; most
 * view methods iterate that list without a null check, so loadExtraPois must run before them.
 * Views are cached in fields keyed by the last location, category or filter mode, and each mutator
 * that changes favourites, category switches or the active category sets sortedLocation to null so
 * getFilteredPois recomputes. Favourites, reminders and category switches persist through
 * PreferenceStore, while review ids and statistics live in a lazily opened SQLite database.
 */
package hu.miraria.guideathand.poi_module;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import config.AppConfig;
import core.ManagedResource;
import config.PreferenceStore;

import geo.GeoMath;

import imaging.BitmapWrapper;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.gps_module.GpsService;
import hu.miraria.guideathand.moments_module.MomentManager;
import hu.miraria.guideathand.moments_module.model.Moment;
import hu.miraria.guideathand.notify.NotifyReceiver;
import hu.miraria.guideathand.poi_module.model.ContentPackage;
import hu.miraria.guideathand.poi_module.model.ContentPackagePersistent;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.poi_module.model.OpenDay;
import hu.miraria.guideathand.poi_module.model.OpenDayIntervall;
import hu.miraria.guideathand.poi_module.model.OpenIntervall;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.guideathand.poi_module.model.POIPicture;
import hu.miraria.guideathand.poi_module.model.POIVoice;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.guideathand_varmuzeum.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import localization.Localizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import poicategory.PoiCategory;

import poiutil.ContentPackageLoader;
import poiutil.DistanceComparator;

import app.web.BitmapScaler;
import util.DateFormatter;
import util.JsonArrayWrapper;
import util.JsonObjectWrapper;
import app.web.Logger;
import app.web.StreamUtils;

/**
 * Holds all POI state for one application instance. clearCaches, which ManagedResource requires,
 * drops the basic POI map and saves the category switches to preferences.
 */
public class PoiManager implements ManagedResource {
    private Logger log = new Logger(PoiManager.class.getName());

    /**
     * Absolute path of the extra POI file last loaded; loadExtraPois returns at once while the
     * localized path still equals it, and resetCaches clears it to force a full reload.
     */
    private String extraPoisPath;

    /**
     * One POI's counters for one day, matching columns 2 to 6 of a PoiStatistics row;
     * getStatistics fills it from the row and updateStatistics writes all five values back.
     */
    private class PoiStatistics {
        public int quickViews;
        public int detailViews;
        public int emailOpens;
        public int webOpens;
        public int phoneOpens;
    }

    /**
     * A place and the POIs shown there: poi is the anchor looked up by id, and pois holds the
     * entries that name that id among their linked ids, or the anchor itself when it links to
     * nothing.
     */
    public class LocationGroup {
        public ExtraPOI poi;
        public List<ExtraPOI> pois = new ArrayList<ExtraPOI>();
    }

    /**
     * One day of the timeline built by getOpenDays, holding the top-level POIs open on that day,
     * sorted by their first opening time.
     */
    public class DayPois {
        public Date date;
        public List<ExtraPOI> pois = new ArrayList<ExtraPOI>();
    }

    /**
     * Result of getNextOpenSlot: the start of the matching open interval and that interval's first
     * OpenDay entry, which need not be the weekday of the requested date.
     */
    public class OpenSlot {
        public Date start;
        public OpenDay day;
    }

    /**
     * Name of the categories file last parsed without error; loadCategories does nothing while the
     * current language yields the same name.
     */
    private String categoriesFileName;
    /**
     * Cache of getFilteredPois, valid while the GPS location equals sortedLocation and filterMode
     * is unchanged.
     */
    private List<ExtraPOI> sortedPois;
    /**
     * Cache of getPoisForCategory, valid for lastGroupCategory while the GPS location equals
     * lastLocation.
     */
    private List<LocationGroup> locationGroups;
    /**
     * Cache of getOpenDays for lastTimelineCategory; only a category change or resetCaches clears
     * it, so it is not rebuilt when the day changes.
     */
    private List<DayPois> dayGroups;

    /**
     * Basic POIs read from poidata files, keyed by id; clearCaches sets it to null and the next
     * loadPoisFromFile creates a new map.
     */
    private Map<Integer, POI> poisById = new HashMap<Integer, POI>();
    /**
     * Content packages keyed by package id; loadContentPackages replaces it whenever the localized
     * package list exists.
     */
    private SparseArray<ContentPackage> contentPackages = new SparseArray<>();

    private List<PoiCategory> categories = new ArrayList<PoiCategory>();
    /**
     * On/off switch per category id, saved under "poiCategoryEnabledMap"; ids with no entry count
     * as disabled in isCategoryEnabled.
     */
    private HashMap<Integer, Boolean> categoryEnabled = new HashMap<Integer, Boolean>();
    /**
     * Location at which sortedPois was last filtered and sorted; setting it to null makes the next
     * getFilteredPois rebuild the list.
     */
    private Location sortedLocation = null;
    /**
     * GPS location at which locationGroups was built; null never equals a location, so it forces a
     * rebuild.
     */
    private Location lastLocation = null;

    /**
     * Keys are favourite POI ids and only their presence counts; restored from "POIFavorites" in
     * the constructor.
     */
    private HashMap<Integer, Boolean> favoritePois = new HashMap<Integer, Boolean>();
    private HashMap<Integer, Boolean> favoriteMoments = new HashMap<Integer, Boolean>();


    /**
     * Event categories other than the main event category, keyed by id and filled by
     * loadCategories; isEventCategory consults only this map.
     */
    private HashMap<Integer, PoiCategory> eventCategories = new HashMap<Integer, PoiCategory>();
    /**
     * Ids of POIs with a reminder, in the order they were added, saved under "Reminders".
     */
    private ArrayList<Integer> reminders = new ArrayList<Integer>();
    /**
     * Maps an unlock code to the id of the POI carrying it, or to 0 when more than one POI carries
     * the same code.
     */
    private Map<String, Integer> unlockCodeIds = new HashMap<String, Integer>();

    /**
     * Path of the poidata file loaded last; only this one path is remembered, so loadPoisFromFile
     * skips only an immediate repeat of the same file.
     */
    private String poiFilePath;
    private List<ExtraPOI> extraPois;
    /**
     * POIs drawn on map layers, keyed as "layer_map_id#layer_id"; getLayerPois expects the same
     * key form.
     */
    private Map<String, List<ExtraPOI>> layerPois = new HashMap<String, List<ExtraPOI>>();

    /**
     * Number of loaded POIs per category id, counting every main_categories entry and every
     * standard POI under the sight category; the recommended tag 3 and favourites tag 5 added in
     * code are not counted.
     */
    private HashMap<Integer, Integer> categoryPoiCounts = new HashMap<Integer, Integer>();

    /**
     * Selects the rule in filterPois: 0 enabled categories, 1 active category, 2 everything but
     * events, 3 enabled categories or priority below 3.
     */
    private int filterMode = 0;
    private int lastGroupCategory = 0;
    private int lastTimelineCategory = 0;

    private SQLiteDatabase database;

    private GuideAtHandApplication app;

    /**
     * Set by setActiveCategory and null before its first call; filter mode 1 and
     * isInActiveCategory read it.
     */
    private ArrayList<Integer> activeCategoryIds;
    /**
     * Starts at -1 and false, so a first setActiveCategory call with any other id builds the list.
     */
    private int lastActiveCategory = -1;
    private boolean lastActiveRecursive = false;


    /**
     * Maps a QR code to its POI; when several POIs list one code, the POI loaded last wins, and
     * loadExtraPois does not reset this map before a reload.
     */
    public Map<String, ExtraPOI> qrCodePois = new HashMap<>();

    /**
     * Restores favourites and reminders from PreferenceStore. The stored objects are cast without
     * checks, so the store must hold a HashMap under "POIFavorites" and "MomentFavorites" and an
     * ArrayList under "Reminders".
     */
    public PoiManager(GuideAtHandApplication app) {
        this.app = app;

        PreferenceStore pref = app.getRegistrableSingleton(PreferenceStore.class);

        if (pref.contains("POIFavorites")) {
            favoritePois = (HashMap<Integer, Boolean>)pref.get("POIFavorites");
        }

        if (pref.contains("MomentFavorites")) {
            favoriteMoments = (HashMap<Integer, Boolean>)pref.get("MomentFavorites");
        }

        loadReminders();
    }

    /**
     * Picture files sit under the data path as "<id>.gh". A first-picture value is used as the
     * file name as it stands, else the id of the first entry in the picture list; any failure, or
     * a POI with neither, falls through to the category icon.
     */
    public static BitmapWrapper loadPoiBitmap(ExtraPOI poi, final int width, final int height) {
        try {
            if (poi.getFirstPicture() != null)
            {
                String bitmapFilePath = AppConfig.getDataPath(poi.getFirstPicture() +".gh" );
                // try-with-resources closes the stream even when decoding throws.
                try (FileInputStream in = new FileInputStream(bitmapFilePath)) {
                    return new BitmapWrapper(BitmapFactory.decodeStream(in));
                }
            } else if (poi.getPictures().size() > 0) {
                String bitmapFilePath = AppConfig.getDataPath(poi.getPictures().get(0).getId() + ".gh");
                Bitmap bm;
                try (FileInputStream in = new FileInputStream(bitmapFilePath)) {
                    bm = BitmapFactory.decodeStream(in);
                }

                // Only this branch scales to the requested size; the first-picture branch returns
                // the bitmap at its stored size.
                return new BitmapWrapper(BitmapScaler.scale(bm, width, height, true));
            }
        } catch (Exception e) {
            Log.e(PoiManager.class.getName(), "Cannot get poi bitmap!", e);
        }

        // fall back to the category bitmap
        try {
            GuideAtHandApplication app = GuideAtHandApplication.getInstance();
            BitmapWrapper bitmap = app.getSettings().getCategoryIcon(poi.getMainCategory());
            // Scales the icon to the requested height, keeping its aspect: height 64 and an icon
            // 32 high give zoom 2.0. Multiplying by 1f forces float division, since 64/48 in ints
            // would give 1.
            float zoom = height*1f/bitmap.getHeight();
            return bitmap.scaleBy(zoom);
        } catch (Exception e) {
            Log.e(PoiManager.class.getName(), "Cannot get poi bitmap! poi: " + poi.getId());
            // Returns null when even the category icon cannot be loaded, so callers must handle a
            // missing bitmap.
            return null;
        }
    }

    /**
     * Returns 0 for a category id never seen while loading.
     */
    public int getCategoryPoiCount(int categoryId) {
        if (categoryPoiCounts.containsKey(categoryId)) {
            return categoryPoiCounts.get(categoryId);
        }

        return 0;
    }

    public POI getPoiById(int poiId) {
        return poisById.get(poiId);
    }

    public List<PoiCategory> getCategories() {
        return categories;
    }

    /**
     * The main event category is checked first because loadCategories keeps it only in
     * PoiCategory.mainEventCategory, never in the categories list; the others are found by linear
     * search.
     */
    public PoiCategory getCategoryById(int categoryId) {
        if (categoryId == PoiCategory.mainEventCategoryId) {
            return PoiCategory.mainEventCategory;
        }

        for (PoiCategory cat : categories) {
            if (cat.getId() == categoryId) {
                return cat;
            }
        }

        return null;
    }

    /**
     * Returns 0 both for an unknown code and for a code shared by several POIs; hasUnlockCode
     * tells the unknown case apart.
     */
    public int getUnlockCodeId(String code) {
        if (unlockCodeIds.containsKey(code)) {
            return unlockCodeIds.get(code);
        }

        return 0;
    }

    /**
     * Returns the live value view of poisById; it needs loadPoisFromFile to have run since the
     * last clearCaches, which leaves the map null.
     */
    public Collection<POI> getAllPois() {
        return poisById.values();
    }


    /**
     * True when any of the POI's category ids is in activeCategoryIds, so setActiveCategory must
     * have been called first.
     */
    private boolean isInActiveCategory(ExtraPOI poi) {
        for(Integer id : poi.getCategoryIds()) {
            if ( activeCategoryIds.contains(id) ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only event POIs can pass: those whose main category is the main event category or one in
     * eventCategories. Such a POI passes when it has no intervals, or when any interval has no end
     * or ends after now; every other POI returns false, so buildLocationGroups keeps only current
     * events.
     */
    private boolean isVisibleNow(ExtraPOI poi) {
        if (poi == null)
        {
            return false;
        }

        if (poi.getMainCategory() == PoiCategory.mainEventCategoryId || isEventCategory(poi.getMainCategory())) {
            if (poi.getOpenIntervals().size() == 0)
            {
                return true;
            }

            for(OpenIntervall interval : poi.getOpenIntervals()) {
                if (interval.getEnd() == null || interval.getEnd().after(new Date())) {
                    return true;
                }
            }

            return false;
        }
        else
        {
            return false;
        }
    }

    /**
     * Streams the file and reads the array under "extra_pois", parsing each element into a tree. A
     * failure inside one POI is logged and skips only that POI; a failure outside the loop ends
     * the file. Results are appended to extraPois, extraPoiById, layerPois, categoryPoiCounts,
     * unlockCodeIds and qrCodePois, so the caller resets them first.
     */
    private void loadExtraPoisFile(File extraPoisFile, Map<Integer, ExtraPOI> extraPoiById, Map<String, Boolean> unlockCodes) {
        try (JsonReader reader = StreamUtils.openJsonReader(new FileInputStream(extraPoisFile))) {
            reader.beginObject();

            while (reader.hasNext())
            {
                String name = reader.nextName();

                if ("extra_pois".equals(name)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        JsonObjectWrapper exPoi = new JsonObjectWrapper(JsonParser.parseReader(reader).getAsJsonObject());

                        try {
                            // Every unlock code is registered, even on POIs that are then skipped:
                            // code "A" on POI 7 maps to 7, and a second POI with "A" turns the
                            // entry to 0. A POI is built only when its code is among the stored
                            // unlock codes.
                            String unlockCode = exPoi.getOptString("unlockCode", null);
                            if (unlockCode != null) {
                                if (!unlockCodeIds.containsKey(unlockCode)) {
                                    unlockCodeIds.put(unlockCode, exPoi.getInt("id"));
                                } else {
                                    unlockCodeIds.put(unlockCode, 0);
                                }

                                if (!unlockCodes.containsKey(unlockCode)) {
                                    continue;
                                }
                            }

                            ExtraPOI poi = new ExtraPOI();
                            // latitude, longitude, id, title, description and priority are
                            // required; a missing one throws and the whole POI is skipped.
                            double poiLatitude = exPoi.getDouble("latitude");
                            double poiLongitude = exPoi.getDouble("longitude");

                            poi.setId(exPoi.getInt("id"));
                            poi.setHiddenStatus(exPoi.getOptInt("hidden status", 0));
                            poi.setTitleHidden(exPoi.getOptInt("title hidden", 0) == 1);
                            poi.setLocation(new GAHGeoPoint(poiLatitude, poiLongitude));
                            poi.setTitle(exPoi.getString("title"));
                            poi.setDescription(exPoi.getString("description"));
                            poi.setPriority(exPoi.getInt("priority"));
                            poi.setCategoryName(exPoi.getOptString("category", ""));
                            poi.setOpenText(exPoi.getOptString("openText", null));
                            poi.setFirstPicture(exPoi.getOptString("first picture", null));
                            poi.setPanoramaId(exPoi.getOptInt("kw_panorama", -1));

                            float timeLineScale = (float)exPoi.getOptDouble("timeline_scale", 1.0);

                            poi.setTimelineScale(timeLineScale);

                            // Map placement is stored only when map_id or layer_map_id is
                            // positive, and a layer list entry only when layer_map_id is positive:
                            // layer_map_id 4 with layer_id 2 files the POI under "4#2".
                            if (exPoi.getOptInt("map_id", 0) > 0 || exPoi.getOptInt("layer_map_id", 0) > 0) {
                                Map<String, Object> mapInfo = new HashMap<>();

                                mapInfo.put("map_id", exPoi.getOptInt("map_id", 0));
                                mapInfo.put("layer_id", exPoi.getOptInt("layer_id", 0));
                                mapInfo.put("layer_map_id", exPoi.getOptInt("layer_map_id", 0));
                                mapInfo.put("x", exPoi.getOptInt("x", 0));
                                mapInfo.put("y", exPoi.getOptInt("y", 0));
                                mapInfo.put("scanX", exPoi.getOptInt("scanX", 0));
                                mapInfo.put("scanY", exPoi.getOptInt("scanY", 0));

                                poi.setMapInfo(mapInfo);

                                if ((Integer)mapInfo.get("layer_map_id") > 0) {
                                    String key = mapInfo.get("layer_map_id") + "#" + mapInfo.get("layer_id");
                                    List<ExtraPOI> list = layerPois.get(key);

                                    if (list == null) {
                                        list = new ArrayList<ExtraPOI>();
                                        layerPois.put(key, list);
                                    }

                                    list.add(poi);
                                }
                            }

                            // main_categories is required; each id is added in file order and
                            // counted in categoryPoiCounts.
                            JsonArrayWrapper rawCategoryIds = exPoi.getArray("main_categories");

                            for(int n = 0; n < rawCategoryIds.length(); n++) {
                                int rawCategoryId = rawCategoryIds.getInt(n);
                                poi.getCategoryIds().add(rawCategoryId);

                                if (!categoryPoiCounts.containsKey(rawCategoryId)) {
                                    categoryPoiCounts.put(rawCategoryId, 0);
                                }

                                categoryPoiCounts.put(rawCategoryId, categoryPoiCounts.get(rawCategoryId) + 1);
                            }

                            // mark as recommended
                            if (poi.getPriority() == 1 || poi.getPriority() == 2) {
                                poi.getCategoryIds().add(3);
                            }

                            // The first category becomes the main one. With an empty
                            // main_categories and priority 1 or 2 this is the recommended tag 3;
                            // with an empty list and any other priority get(0) throws and the POI
                            // is skipped.
                            poi.setMainCategory(poi.getCategoryIds().get(0));

                            JsonArrayWrapper rawVoices = exPoi.getOptArray("extra voices");

                            if (rawVoices != null) {
                                for(int n = 0; n < rawVoices.length(); n++) {
                                    JsonObjectWrapper rawVoice = rawVoices.getObject(n);

                                    POIVoice voice = new POIVoice(rawVoice.getInt("id"), rawVoice.getString("caption"));
                                    poi.getVoices().add(voice);
                                }
                            }

                            // The first extra voice, if any, becomes the POI's sound file.
                            if (poi.getVoices().size() > 0) {
                                poi.setSoundFile(poi.getVoices().get(0).getId());
                            }

                            // Links are stored one way here; loadExtraPois later adds the reverse
                            // link on each target.
                            JsonArrayWrapper rawLinkedPoiIds = exPoi.getOptArray("pois");

                            if (rawLinkedPoiIds != null) {
                                for(int n = 0; n < rawLinkedPoiIds.length(); n++) {
                                    int rawPoiId = rawLinkedPoiIds.getInt(n);

                                    poi.getLinkedPoiIds().add(rawPoiId);
                                }
                            }

                            JsonArrayWrapper rawPictures = exPoi.getOptArray("pictures");

                            if (rawPictures != null) {
                                for(int n = 0; n < rawPictures.length(); n++) {
                                    JsonObjectWrapper rawPicture = rawPictures.getObject(n);

                                    POIPicture picture = new POIPicture(rawPicture.getInt("id"), rawPicture.getString("caption"), rawPicture.getOptString("video", null));
                                    poi.getPictures().add(picture);
                                }
                            }

                            poi.setAddress(exPoi.getOptString("address", ""));
                            poi.setPhone1(exPoi.getOptString("phone1", ""));
                            poi.setPhone2(exPoi.getOptString("phone2", ""));
                            poi.setMobile(exPoi.getOptString("mobile", ""));
                            poi.setFax(exPoi.getOptString("fax", ""));
                            poi.setEmail(exPoi.getOptString("email", ""));
                            poi.setWeb(exPoi.getOptString("web", ""));
                            poi.setWebTitle(exPoi.getOptString("web_title", ""));
                            poi.setSkype(exPoi.getOptString("skype", ""));
                            poi.setHtmlPage(exPoi.getOptString("htmlPage", ""));
                            poi.setHtmlFile(exPoi.getOptString("html file", null));
                            poi.setHtmlNavigationBarMode(exPoi.getOptInt("html navigation bar mode", 0));
                            poi.setHtmlSoundPlayerMode(exPoi.getOptInt("html sound player mode", 0));
                            poi.setParentEvent(exPoi.getOptInt("parent_event", 0));
                            // Extra POIs default to a radius of 100, while basic POIs in
                            // loadPoisFromFile default to 0.
                            poi.setRadius(exPoi.getOptInt("radius", 100));

                            JsonArrayWrapper qrCodes = exPoi.getOptArray("qrcodes");
                            if (qrCodes != null) {
                                for (int i = 0; i < qrCodes.length(); i++) {
                                    String qrCode = qrCodes.getString(i);

                                    qrCodePois.put(qrCode, poi);
                                }
                            }

                            // Opening data parses in its own try, so malformed hours keep the POI
                            // loaded with whatever intervals were built; each interval is added to
                            // the list before its fields are set, so a failing one stays partly
                            // filled.
                            try {
                                JsonArrayWrapper openIntervals = exPoi.getOptArray("open");
                                if (openIntervals != null) {
                                    for(int openPos = 0; openPos < openIntervals.length(); openPos++) {
                                        JsonObjectWrapper rawInterval = openIntervals.getObject(openPos);
                                        OpenIntervall interval = new OpenIntervall();
                                        poi.getOpenIntervals().add(interval);

                                        // dates are either year-month-day or month-day
                                        String[] from = rawInterval.getString("from").split("-");
                                        // Months are stored minus one because Calendar counts
                                        // months from 0, so month 6 becomes 5. The two-part form
                                        // leaves the year unset.
                                        String[] to = rawInterval.getString("to").split("-");

                                        if (from.length > 2) {
                                            interval.setStartYear(Integer.parseInt(from[0]));
                                            interval.setStartMonth(Integer.parseInt(from[1]) - 1);
                                            interval.setStartDay(Integer.parseInt(from[2]));
                                        } else {
                                            interval.setStartMonth(Integer.parseInt(from[0]) - 1);
                                            interval.setStartDay(Integer.parseInt(from[1]));
                                        }

                                        // A malformed "to" copies the start into the end, giving a
                                        // one-day interval: "to" of "" splits to one empty part,
                                        // the two-part branch calls parseInt on "" and throws, and
                                        // the fallback runs. A missing "to" key throws earlier,
                                        // outside this try.
                                        try {
                                            if (to.length > 2) {
                                                interval.setEndYear(Integer.parseInt(to[0]));
                                                interval.setEndMonth(Integer.parseInt(to[1]) - 1);
                                                interval.setEndDay(Integer.parseInt(to[2]));
                                            } else {
                                                interval.setEndMonth(Integer.parseInt(to[0]) - 1);
                                                interval.setEndDay(Integer.parseInt(to[1]));
                                            }
                                        } catch (Exception e) {
                                            Log.i("parse pois", "invalid to, using from");
                                            interval.setEndYear(interval.getStartYear());
                                            interval.setEndMonth(interval.getStartMonth());
                                            interval.setEndDay(interval.getStartDay());
                                        }

                                        // Each interval must carry an "opendays" array; each entry
                                        // pairs a day list with one shared list of open-close
                                        // times.
                                        JsonArrayWrapper openDays = rawInterval.getArray("opendays");

                                        for(int n = 0; n < openDays.length(); n++) {
                                            JsonObjectWrapper openDay = openDays.getObject(n);
                                            JsonArrayWrapper days = openDay.getArray("days");
                                            JsonArrayWrapper openClose = openDay.getArray("open-close");

                                            // no days listed means every day
                                            if (days.length() == 0) {
                                                days.put("MONDAY");
                                                days.put("TUESDAY");
                                                days.put("WEDNESDAY");
                                                days.put("THURSDAY");
                                                days.put("FRIDAY");
                                                days.put("SATURDAY");
                                                days.put("SUNDAY");
                                            }

                                            for(int dayN = 0; dayN < days.length(); dayN++) {
                                                String dayName = days.getString(dayN);
                                                // Day names must match in upper case; an
                                                // unrecognised name leaves weekDay 0, which equals
                                                // no Calendar weekday constant, as those run from 1
                                                // to 7.
                                                int weekDay = "MONDAY".equals(dayName) ? Calendar.MONDAY : 0;

                                                if ("TUESDAY".equals(dayName)) {
                                                    weekDay = Calendar.TUESDAY;
                                                }

                                                if ("WEDNESDAY".equals(dayName)) {
                                                    weekDay = Calendar.WEDNESDAY;
                                                }

                                                if ("THURSDAY".equals(dayName)) {
                                                    weekDay = Calendar.THURSDAY;
                                                }

                                                if ("FRIDAY".equals(dayName)) {
                                                    weekDay = Calendar.FRIDAY;
                                                }

                                                if ("SATURDAY".equals(dayName)) {
                                                    weekDay = Calendar.SATURDAY;
                                                }

                                                if ("SUNDAY".equals(dayName)) {
                                                    weekDay = Calendar.SUNDAY;
                                                }

                                                // One OpenDay is made per listed weekday, each
                                                // getting its own copies of the same open-close
                                                // times.
                                                OpenDay day = new OpenDay();
                                                interval.getOpenDays().add(day);
                                                day.setWeekDay(weekDay);

                                                for(int t = 0; t < openClose.length(); t++)
                                                {
                                                    JsonObjectWrapper time = openClose.getObject(t);

                                                    OpenDayIntervall dayIntervall = new OpenDayIntervall();
                                                    day.getIntervals().add(dayIntervall);

                                                    // Times are "hours:minutes": "09:30" gives hour 9
                                                    // and minute 30; a time without a colon throws and
                                                    // ends the opening-hours parse for this POI.
                                                    String[] openParts = time.getString("open").split(":");
                                                    String[] closeParts = time.getString("close").split(":");

                                                    dayIntervall.setOpenHour(Integer.parseInt(openParts[0]));
                                                    dayIntervall.setOpenMinute(Integer.parseInt(openParts[1]));
                                                    dayIntervall.setCloseHour(Integer.parseInt(closeParts[0]));
                                                    dayIntervall.setCloseMinute(Integer.parseInt(closeParts[1]));

                                                    // closing at 00:00 means end of day
                                                    if (dayIntervall.getCloseHour() == 0 && dayIntervall.getCloseMinute() == 0) {
                                                        dayIntervall.setCloseHour(24);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.w(PoiManager.class.getName(), "Cannot parse open for POI: " + exPoi.toString(), e);
                            }

                            // The POI enters the list and the id map only after all required
                            // fields parsed.
                            extraPois.add(poi);
                            extraPoiById.put(poi.getId(), poi);
                        } catch (Exception e) {
                            Log.e(PoiManager.class.getName(), "Cannot load POI: " + exPoi.toString(), e);
                        }
                    }
                    reader.endArray();
                }
            }
            reader.endObject();
        } catch (Exception e) {
            log.error("Cannot read extra POIs!", e);
        }

    }

    /**
     * Depth-first walk adding categoryId and every descendant found through getParentId: 10 with
     * child 11, which has child 12, yields [10, 11, 12]. The contains check stops revisits, so a
     * cycle in parent ids still ends.
     */
    private void collectSubcategories(List<Integer> categories, int categoryId) {
        if (categories.contains(categoryId)) {
            return;
        }

        categories.add(categoryId);

        for (PoiCategory category : getCategories()) {
            if (category.getParentId() == categoryId) {
                collectSubcategories(categories, category.getId());
            }
        }
    }

    /**
     * Only top-level POIs whose main category is the main event category are returned, sorted by
     * title; events in other event categories are left out.
     */
    public List<ExtraPOI> getPoisWithoutParent() {
        List<ExtraPOI> events = new ArrayList<ExtraPOI>();

        for(ExtraPOI p : extraPois) {
            if (p.getParentId() == 0) {
                if (p.getMainCategory() == PoiCategory.mainEventCategoryId) {
                    events.add(p);
                }
            }
        }

        Collections.sort(events, new Comparator<POI>() {
            @Override
            public int compare(POI lhs, POI rhs) {
                return lhs.getTitle().compareTo(rhs.getTitle());
            }
        });

        return events;
    }

    /**
     * Results are cached per category and GPS location. The category is stored in lastGroupCategory,
     * which getFilteredPois does not use. Category 0 means all top-level POIs. Otherwise, POIs in
     * the category or any of its subcategories are included.
     */
    public List<LocationGroup> getPoisForCategory(int category) {
        // A different category invalidates the cached groups before the location check.
        if (lastGroupCategory != category) {
            locationGroups = null;
        }

        lastGroupCategory = category;

        // The cached groups are returned only when the GPS location equals lastLocation; any other
        // location rebuilds them.
        Location pos = app.getRegistrableSingleton(GpsService.class).getLastLocation();

        if (pos.equals(lastLocation) && locationGroups != null) {
            return locationGroups;
        }

        List<Integer> categoryIds = new ArrayList<Integer>();
        List<ExtraPOI> pois = new ArrayList<>();

        if (category != 0) {
            collectSubcategories(categoryIds, category);

            for(ExtraPOI poi : extraPois) {
                if (poi.getParentId() == 0) {
                    boolean found = false;

                    for(Integer id : poi.getCategoryIds()) {
                        if ( categoryIds.contains(id) ) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        pois.add(poi);
                    }
                }
            }
        } else {
            for(ExtraPOI poi : extraPois) {
                if (poi.getParentId() == 0) {
                    pois.add(poi);
                }
            }
        }

        // Only top-level POIs enter, and buildLocationGroups then keeps only those isVisibleNow
        // accepts.
        locationGroups = buildLocationGroups(pois, true);

        lastLocation = pos;

        return locationGroups;
    }

    public void clearPoiCache() {
        poiFilePath = null;
        // clearCaches leaves poisById null; the next load makes it anew.
        if (poisById != null) poisById.clear();
    }

    /**
     * The result is cached per category and rebuilt only when the category changes or resetCaches
     * clears it.
     */
    public List<DayPois> getOpenDays(int category) {
        if (lastTimelineCategory != category) {
            dayGroups = null;
        }

        if (dayGroups != null) {
            return dayGroups;
        }

        lastTimelineCategory = category;

        List<Integer> categoryIds = new ArrayList<Integer>();

        if (category != 0) {
            collectSubcategories(categoryIds, category);
        }

        // The timeline starts now and endDate grows to the latest interval end among the chosen
        // POIs; when none ends after now the day loop does not run and the list is empty.
        dayGroups = new ArrayList<DayPois>();
        Date startDate = new Date();
        Calendar startCal = Calendar.getInstance();
        Date endDate = new Date();
        List<ExtraPOI> pois = new ArrayList<ExtraPOI>();

        for(ExtraPOI poi : extraPois) {
            if (category != 0) {
                boolean found = false;

                for (Integer id : poi.getCategoryIds()) {
                    if ( categoryIds.contains(id) ) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    continue;
                }
            }

            // With category 0 only event POIs take part; with a category, every POI in its subtree
            // does. Every interval of a chosen POI must have an end date, as getEnd is used
            // without a null check.
            if (poi.getMainCategory() == PoiCategory.mainEventCategoryId || isEventCategory(poi.getMainCategory()) || category != 0) {
                pois.add(poi);

                for(OpenIntervall interval : poi.getOpenIntervals()) {
                    if (interval.getEnd().after(endDate)) {
                        endDate = interval.getEnd();
                    }
                }
            }
        }

        Calendar iterator = Calendar.getInstance();
        iterator.setTime(startDate);

        // The iterator keeps the current clock time on each day, so isOpenAt is asked about that
        // time of day: a call at 15:00 checks each day at 15:00. Only top-level POIs are listed
        // and days without any are dropped.
        while (endDate.after(iterator.getTime())) {
            DayPois dayFilter = new DayPois();
            dayFilter.date = iterator.getTime();

            for(ExtraPOI poi : pois) {
                if (poi.isOpenAt(iterator.get(Calendar.DAY_OF_WEEK), iterator.getTimeInMillis())) {
                    if (poi.getParentId() == 0) {
                        dayFilter.pois.add(poi);
                    }
                }
            }

            try {
                Collections.sort(dayFilter.pois, new Comparator<ExtraPOI>() {
                    @Override
                    public int compare(ExtraPOI lhs, ExtraPOI rhs) {
                        try {
                            // Sort key is the first slot of the first day of the first interval,
                            // in minutes since midnight: 9:30 gives 570 and 10:00 gives 600, so
                            // the 9:30 POI comes first. Missing data compares as equal.
                            OpenDayIntervall left = lhs.getOpenIntervals().get(0).getOpenDays().get(0).getIntervals().get(0);
                            OpenDayIntervall right = rhs.getOpenIntervals().get(0).getOpenDays().get(0).getIntervals().get(0);

                            return (left.getOpenHour() * 60 + left.getOpenMinute()) - (right.getOpenHour() * 60 + right.getOpenMinute());
                        } catch (Exception e) {
                            e.printStackTrace();
                            return 0;
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (dayFilter.pois.size() > 0) {
                dayGroups.add(dayFilter);
            }

            iterator.add(Calendar.DAY_OF_YEAR, 1);
        }


        return dayGroups;
    }

    /**
     * Keeps the order of reminders; an id not found among extraPois adds a null entry.
     */
    public List<POI> getReminderPois() {
        List<POI> reminderPois = new ArrayList<POI>();

        for(Integer id : reminders) {
            reminderPois.add(getExtraPoiById(id));
        }

        return reminderPois;
    }

    public boolean isReminderSet(POI poi) {
        return reminders.contains(poi.getId());
    }

    /**
     * Returns the stored review id for the POI, or 0 when no row exists.
     */
    public int getReviewDbId(int poiId) {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.query("PoiReviews", new String[] {"dbId"}, "id = ?", new String[] {String.valueOf(poiId)}, null, null, null);
        int result = 0;

        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }

        cursor.close();

        return result;
    }

    /**
     * Chooses insert or update by asking getReviewDbId, where a nonzero result is taken to mean a
     * row exists.
     */
    public void saveReviewDbId(int poiId, int dbId) {
        if (getReviewDbId(poiId) == 0) {
            ContentValues values = new ContentValues();
            values.put("id", poiId);
            values.put("dbId", dbId);

            SQLiteDatabase db = getDatabase();
            db.insert("PoiReviews", null, values);
        }
        else
        {
            ContentValues values = new ContentValues();
            values.put("dbId", dbId);

            SQLiteDatabase db = getDatabase();
            db.update("PoiReviews", values, "id = ?", new String[] {String.valueOf(poiId)});
        }
    }

    /**
     * The source name is the text between "poidata_" and the next underscore: "poidata_12_en.gh"
     * gives "12". There is no per-POI catch, so a missing required field aborts the file, leaving
     * earlier POIs in the map and poiFilePath unchanged.
     */
    public void loadPoisFromFile(File file, boolean clear, String group) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String fileName = file.getName().substring(8);
        String sourceName = fileName.substring(0, fileName.indexOf("_"));

        if (file.getAbsolutePath().equals(poiFilePath)) {
            return;
        }

        // Without clear the new POIs merge into the existing map, a later file overwriting POIs
        // with the same id.
        if (clear || poisById == null)
        {
            poisById = new HashMap<Integer, POI>();
        }

        JSONObject json = new JSONObject(StreamUtils.readString(new FileInputStream(file)));

        JSONArray array = json.getJSONArray(group);

        for(int n = 0; n < array.length(); n++) {
            JSONObject rawPoi = array.getJSONObject(n);

            POI poi = new POI();
            poi.setSourceName(sourceName);
            poi.setId(rawPoi.getInt("id"));

            double rawLat = rawPoi.optDouble("latitude", 0);
            double rawLng = rawPoi.optDouble("longitude", 0);

            // Foretaste entries keep no position: their coordinates are forced to 0 whatever the
            // file says.
            if ("foretastes".equals(group)) {
                poi.setForetaste(true);
                rawLat = 0;
                rawLng = 0;
            }

            GAHGeoPoint location = new GAHGeoPoint(rawLat, rawLng);
            poi.setLocation(location);
            poi.setSoundFile(rawPoi.optInt("sound file", 0));
            poi.setTitle(rawPoi.getString("title"));
            poi.setDescription(rawPoi.getString("description"));
            poi.setPriority(rawPoi.optInt("priority", 0));
            poi.setRadius(rawPoi.optInt("radius", 0));
            poi.setHiddenStatus(rawPoi.optInt("hidden status", 0));
            poi.setTitleHidden(rawPoi.optInt("title hidden", 0) == 1);
            poi.setHtmlFile(rawPoi.optString("html file", null));
            poi.setHtmlNavigationBarMode(rawPoi.optInt("html navigation bar mode", 0));
            // The html sound player mode defaults to 2 here, but to 0 for extra POIs.
            poi.setHtmlSoundPlayerMode(rawPoi.optInt("html sound player mode", 2));

            poi.setStopNavigation(rawPoi.optInt("stop navigation", 0) == 1);

            JSONArray rawPictures = rawPoi.getJSONArray("pictures");

            poi.setWeb(rawPoi.optString("web", ""));
            poi.setWebTitle(rawPoi.optString("web_title", ""));

            for (int pictureN = 0; pictureN < rawPictures.length(); pictureN++) {
                JSONObject rawPicture = rawPictures.getJSONObject(pictureN);

                POIPicture picture = new POIPicture(rawPicture.getInt("id"), rawPicture.getString("caption"), rawPicture.optString("video", null));
                poi.getPictures().add(picture);
            }

            if (rawPoi.has("extra voices")) {
                // The pictures variable is reused to hold the voice array.
                rawPictures = rawPoi.getJSONArray("extra voices");

                for(int pictureN = 0; pictureN < rawPictures.length(); pictureN++) {
                    JSONObject rawPicture = rawPictures.getJSONObject(pictureN);

                    POIVoice voice = new POIVoice();
                    voice.setId(rawPicture.getInt("id"));
                    voice.setCaption(rawPicture.getString("caption"));

                    poi.getVoices().add(voice);
                }
            }

            poisById.put(rawPoi.getInt("id"), poi);
        }

        poiFilePath = file.getAbsolutePath();
    }

    /**
     * Loads every "poidata_*_<language>.gh" file, with the language lowercased, first from the
     * data directory and then from each content package directory. All merge into poisById, and a
     * failing file is logged without stopping the others.
     */
    public void loadPoiFiles() {
        Localizer localizer = app.getRegistrableSingleton(Localizer.class);
        final String suffix = localizer.getLanguage().toLowerCase();
        File dataDir = new File(AppConfig.getDataDirectory());
        File[] files = dataDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.startsWith("poidata_") && s.endsWith("_" + suffix + ".gh");
            }
        });

        for (File file : files) {
            try {
                loadPoisFromFile(file, false, "pois");
            } catch (Exception e) {
                log.error("Cannot load poi file: " + file, e);
            }
        }

        // load poi files from content packages

        File contentDir = new File(AppConfig.CONTENT_DIRECTORY);

        for (File currentDir : contentDir.listFiles()) {
            files = currentDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    return s.startsWith("poidata_") && s.endsWith("_" + suffix + ".gh");
                }
            });

            for (File file : files) {
                try {
                    loadPoisFromFile(file, false, "pois");
                } catch (Exception e) {
                    log.error("Cannot load poi file: " + file, e);
                }
            }
        }
    }

    /**
     * Reads the localized package list, then marks as enabled, with their version, the packages
     * that ContentPackageLoader reports as installed. Nothing changes when the list file does not
     * exist, and any error is logged.
     */
    public void loadContentPackages() {
        Localizer localizer = app.getRegistrableSingleton(Localizer.class);

        try {
            File file = new File(localizer.getPath("contentpackages"));

            if (!file.exists()) {
                return;
            }

            contentPackages = new SparseArray<>();

            JsonReader reader = StreamUtils.openJsonReader(new FileInputStream(file));

            reader.beginObject();

            while (reader.hasNext())
            {
                String name = reader.nextName();

                if ("contentpackages".equals(name)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        JsonObjectWrapper rawPackage = new JsonObjectWrapper(JsonParser.parseReader(reader).getAsJsonObject());

                        try {
                            ContentPackage contentPackage = new ContentPackage(rawPackage.getInt("id"), rawPackage.getString("name"));
                            contentPackages.append(contentPackage.getId(), contentPackage);
                        } catch (Exception e) {
                            Log.e(PoiManager.class.getName(), "Cannot load content package: " + rawPackage.toString(), e);
                        }
                    }
                    reader.endArray();
                }
            }

            reader.endObject();

            List<ContentPackagePersistent> result = new ContentPackageLoader(app, localizer.getLanguage()).load();

            if (result != null) {
                for (ContentPackagePersistent persistent : result) {
                    ContentPackage contentPackage = contentPackages.get(persistent.getId());

                    // A package installed but not listed in the localized file is passed over.
                    if (contentPackage == null) continue;

                    contentPackage.setEnabled(true);
                    contentPackage.setVersion(persistent.getVersion());
                }
            }
        } catch (Exception e) {
            log.error("Cannot load extra POIs!", e);
        }
    }

    /**
     * Order matters: reset the collections, read the main extra POI file, load content packages
     * and read each enabled package's file, attach sub-events and mirror links, append moments,
     * load categories, add standard POIs under the sight category, then tag favourites. The method
     * returns early when the localized file is missing or equals the path already loaded.
     */
    public void loadExtraPois() {
        Localizer localizer = app.getRegistrableSingleton(Localizer.class);

        try {
            File extraPoisFile = new File(localizer.getPath("extra_pois"));

            if (!extraPoisFile.exists()) {
                return;
            }

            if (extraPoisFile.getAbsolutePath().equals(extraPoisPath)) {
                return;
            }

            // These collections are replaced rather than cleared, so lists handed out earlier keep
            // their old contents.
            Map<Integer, ExtraPOI> extraPoiById = new HashMap<Integer, ExtraPOI>();
            extraPois = new ArrayList<ExtraPOI>();
            layerPois = new HashMap<String, List<ExtraPOI>>();
            categoryPoiCounts = new HashMap<Integer, Integer>();
            unlockCodeIds = new HashMap<String, Integer>();

            // Stored unlock codes default to an empty map, in which case every POI carrying an
            // unlock code is skipped.
            Map<String, Boolean> unlockCodes = (Map<String, Boolean>)GuideAtHandApplication.getInstance().getRegistrableSingleton(PreferenceStore.class).get("unlock_codes", new HashMap<String, Boolean>());

            loadExtraPoisFile(extraPoisFile, extraPoiById, unlockCodes);

            // Packages are loaded first so that the enabled flags read below are current.
            loadContentPackages();

            for (int n = 0; n < contentPackages.size(); n++) {
                ContentPackage contentPackage = contentPackages.valueAt(n);

                if (!contentPackage.isEnabled()) continue;

                // Each enabled package supplies its extra POIs through the localized
                // "extra_pois_<id>" path; packages without that file are passed over.
                File contentPackageFile = new File(localizer.getPath("extra_pois_" + contentPackage.getId()));

                if (!contentPackageFile.exists()) {
                    continue;
                }

                loadExtraPoisFile(contentPackageFile, extraPoiById, unlockCodes);
            }

            // The path is recorded before linking, so a later call returns early even if some
            // links failed below.
            extraPoisPath = extraPoisFile.getAbsolutePath();

            sortedLocation = null;

            // Each child is added to the sub-events of the POI with its parent id; an unknown
            // parent makes the map return null, the call throws, and the error is logged for that
            // child alone.
            for (ExtraPOI extraPoi : extraPois) {
                if (extraPoi.getParentId() > 0) {
                    try {
                        ExtraPOI poi = extraPoiById.get(extraPoi.getParentId());
                        poi.getSubEvents().add(extraPoi);
                    } catch (Exception e) {
                        Log.e("extra_pois", "cannot add children: " + extraPoi.getId(), e);
                    }
                }
            }

            // Makes links symmetric: when POI 10 lists 20, POI 20's list gains 10 unless it is
            // there already. An unknown target yields null from getExtraPoiById, and the resulting
            // exception is logged.
            for (ExtraPOI poi : extraPois) {
                for(Integer poiId : poi.getLinkedPoiIds()) {
                    try {
                        List<Integer> linkedPoiIds = getExtraPoiById(poiId).getLinkedPoiIds();
                        if (!linkedPoiIds.contains(poi.getId())) {
                            linkedPoiIds.add(poi.getId());
                        }
                    } catch (Exception e) {
                        Log.e("extra_pois", "Cannot assign "+poi.getId() + " to "+ poiId);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Cannot load extra POIs!", e);
        }

        // Moments become extra POIs with main category 1 and no category ids, so filters over
        // category ids pass them by, and isFavorite routes them to moment favourites.
        List<Moment> moments = app.getRegistrableSingleton(MomentManager.class).getMoments();

        for(Moment moment : moments) {
            ExtraPOI poi = new ExtraPOI();

            poi.setId(moment.getId());
            poi.setLocation(moment.getLocation());
            poi.setDescription(moment.getDescription());
            poi.setCategoryName(localizer.getString("Moments"));
            poi.setMainCategory(1);
            poi.setTitle(moment.getTitle());

            extraPois.add(poi);
        }

        // Categories are loaded before the standard POIs, which are filed under the sight category
        // that the categories file names.
        loadCategories();

        // load standard pois from content packages
        try {
            // processedIds keeps the first copy of each standard POI id across all content
            // directories.
            final Map<Integer, Boolean> processedIds = new HashMap<>();

            File contentDir = new File(AppConfig.CONTENT_DIRECTORY);

            for (File dir : contentDir.listFiles()) {
                File[] files = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String s) {
                        return s.startsWith("poidata_");
                    }
                });

                for (File file : files) {
                    // Unlike loadPoiFiles, this match uses the language as returned, without
                    // lowercasing.
                    if (file.getAbsolutePath().endsWith(localizer.getLanguage() + ".gh")) {
                        int sourceId;

                        try {
                            // The source id is the second underscore part of the file name:
                            // "poidata_12_en.gh" gives 12, and a non-numeric part gives 0.
                            sourceId = Integer.parseInt(file.getName().split("_")[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                            sourceId = 0;
                        }

                        JSONObject json = new JSONObject(StreamUtils.readString(new FileInputStream(file)));

                        JSONArray array = json.getJSONArray("pois");

                        for (int n = 0; n < array.length(); n++) {
                            JSONObject rawPoi = array.getJSONObject(n);

                            if (processedIds.containsKey(rawPoi.getInt("id"))) {
                                continue;
                            }

                            double rawLat = rawPoi.getDouble("latitude");
                            double rawLng = rawPoi.getDouble("longitude");

                            ExtraPOI poi = new ExtraPOI();

                            GAHGeoPoint location = new GAHGeoPoint(rawLat, rawLng);
                            poi.setLocation(location);

                            poi.setSourceId(sourceId);
                            poi.setTitle(rawPoi.getString("title"));
                            poi.setDescription(rawPoi.getString("description"));
                            poi.setPriority(rawPoi.getInt("priority"));
                            poi.setMainCategory(PoiCategory.sightCategoryId);
                            poi.getCategoryIds().add(PoiCategory.sightCategoryId);
                            poi.setCategoryName(localizer.getString("InterestingSight"));
                            poi.setId(rawPoi.getInt("id"));
                            poi.setHiddenStatus(rawPoi.optInt("hidden status", 0));
                            poi.setTitleHidden(rawPoi.optInt("title hidden", 0) == 1);
                            poi.setPanoramaId(rawPoi.optInt("kw_panorama", -1));

                            JSONArray rawPictures = rawPoi.optJSONArray("pictures");

                            if (rawPictures != null) {
                                for (int pictureN = 0; pictureN < rawPictures.length(); pictureN++) {
                                    JSONObject rawPicture = rawPictures.getJSONObject(pictureN);

                                    POIPicture picture = new POIPicture(rawPicture.getInt("id"), rawPicture.getString("caption"), rawPicture.optString("video", null));
                                    poi.getPictures().add(picture);
                                }
                            }

                            processedIds.put(rawPoi.getInt("id"), true);

                            extraPois.add(poi);

                            // Each standard POI adds one to the sight category count.
                            if (!categoryPoiCounts.containsKey(PoiCategory.sightCategoryId)) {
                                categoryPoiCounts.put(PoiCategory.sightCategoryId, 0);
                            }

                            categoryPoiCounts.put(PoiCategory.sightCategoryId, categoryPoiCounts.get(PoiCategory.sightCategoryId) + 1);
                        }
                    }
                }
            }

            // Favourites get the favourites tag 5 only after every source is in extraPois, so
            // standard POIs are tagged too.
            for(ExtraPOI poi : extraPois) {
                if (isFavorite(poi)) {
                    if (!poi.getCategoryIds().contains(5)) {
                        poi.getCategoryIds().add(5);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Cannot load standard pois as extra pois!", e);
        }
    }

    /**
     * Builds the category list for the current language: the built-in favourites, an optional
     * recommended category, a main event placeholder, then the categories from
     * "categories_<language>.gh". Nothing happens without a language or when that file is the one
     * loaded last.
     */
    public void loadCategories() {
        PreferenceStore pref = app.getRegistrableSingleton(PreferenceStore.class);
        Localizer localizer = app.getRegistrableSingleton(Localizer.class);

        if (localizer.getLanguage() == null) {
            return;
        }

        try {
            final String fileName = "categories_" + localizer.getLanguage() + ".gh";

            if (fileName.equals(categoriesFileName)) {
                return;
            }

            categories = new ArrayList<PoiCategory>();
            categoryEnabled = new HashMap<Integer, Boolean>();

            // Saved switches replace the fresh map, so user choices survive a reload.
            if (pref.contains("poiCategoryEnabledMap")) {
                categoryEnabled = (HashMap<Integer, Boolean>)pref.get("poiCategoryEnabledMap");
            }

            List<PoiCategory> defaultCategories = new ArrayList<PoiCategory>();

            PoiCategory favoriteCategory = new PoiCategory(this);
            favoriteCategory.setId(5);
            favoriteCategory.setPictureId(5);
            favoriteCategory.setName(localizer.getString("Favourites"));
            defaultCategories.add(favoriteCategory);

            // Favourites and recommended are forced on each time categories load, overriding any
            // saved switch for their ids.
            categoryEnabled.put(favoriteCategory.getId(), true);
            categories.add(favoriteCategory);

            // When AppConfig.APP_ID is "102" the recommended category is not created, and the
            // sight category is removed further down.
            if (!"102".equals(AppConfig.APP_ID)) {
                PoiCategory recommended = new PoiCategory(this);
                recommended.setId(3);
                recommended.setPictureId(3);
                recommended.setName(localizer.getString("RecomendedPoi"));
                defaultCategories.add(recommended);

                categoryEnabled.put(recommended.getId(), true);
                categories.add(recommended);
            }

            // The event placeholder never enters categories; it becomes
            // PoiCategory.mainEventCategory, taking that entry's id and name, only when the file
            // marks a main event category.
            PoiCategory eventCategory = new PoiCategory(this);
            eventCategory.setId(PoiCategory.mainEventCategoryId);
            eventCategory.setPictureId(2);
            eventCategory.setName("Esem\u00e9nyek");
            defaultCategories.add(eventCategory);

            categoryEnabled.put(eventCategory.getId(), true);

            String categoryFileContent = StreamUtils.readString(new FileInputStream(AppConfig.getDataPath(fileName)));
            JSONObject categoryFile = new JSONObject(categoryFileContent);

            JSONArray categoryArray = categoryFile.getJSONArray("categories");

            Map<Integer, Boolean> parentIds = new HashMap<Integer, Boolean>();

            for(int n = 0; n < categoryArray.length(); n++) {
                JSONObject rawCategory = categoryArray.getJSONObject(n);

                PoiCategory category = new PoiCategory(this);
                category.setId(rawCategory.getInt("id"));
                category.setPictureId(rawCategory.getInt("picture_id"));
                category.setName(rawCategory.getString("name"));
                category.setParentId(rawCategory.optInt("parent_category", 0));

                // A category without a saved switch is either collected as a default, when the
                // file has a "default" key, or switched off; defaults get no entry in
                // categoryEnabled here.
                if (!categoryEnabled.containsKey(category.getId())) {
                    if (rawCategory.has("default")) {
                        defaultCategories.add(category);
                    } else {
                        categoryEnabled.put(category.getId(), false);
                    }
                }

                category.setHideFromTimeline(rawCategory.optInt("hide_from_timeline", 0) > 0);
                category.setShowFavoriteButton(rawCategory.optInt("show_favorite_button", 0) > 0);
                category.setOrdered(rawCategory.optInt("ordered", 0) > 0);
                category.setGroup(rawCategory.optString("group"));

                JSONArray categoryPoiIds = rawCategory.optJSONArray("pois");

                for (int poiIdN = 0; categoryPoiIds != null && poiIdN < categoryPoiIds.length(); poiIdN++) {
                    int poiId = categoryPoiIds.optInt(poiIdN);
                    category.getPoiIds().add(poiId);
                }

                // The sight category id is static, so it applies to every manager and to standard
                // POIs loaded after this.
                if (rawCategory.optInt("sight_category", 0) > 0) {
                    PoiCategory.sightCategoryId = rawCategory.getInt("id");
                }

                // Non-main event categories go into both eventCategories and categories; the main
                // one goes into neither.
                if (rawCategory.optInt("event_category", 0) > 0) {
                    if (rawCategory.optInt("main_event_category", 0) > 0) {
                        PoiCategory.mainEventCategoryId = rawCategory.getInt("id");
                        eventCategory.setId(category.getId());
                        eventCategory.setName(category.getName());

                        PoiCategory.mainEventCategory = eventCategory;
                    } else {
                        eventCategories.put(category.getId(), category);
                        categories.add(category);
                    }
                } else {
                    categories.add(category);
                }

                // Records every parent id seen, so categories listed before their children still
                // get their has-children flag below.
                if (category.getParentId() > 0) {
                    parentIds.put(category.getParentId(), true);
                }
            }

            if ("102".equals(AppConfig.APP_ID)) {
                PoiCategory sightCategory = null;

                for(PoiCategory category : categories) {
                    if (category.getId() == PoiCategory.sightCategoryId) {
                        sightCategory = category;
                    }
                }

                if (sightCategory != null) {
                    categories.remove(sightCategory);
                }
            }

            for (PoiCategory category : categories) {
                if (parentIds.containsKey(category.getId())) {
                    category.setHasChildren(true);
                }
            }

            for(PoiCategory category : defaultCategories) {
                category.setDefault(true);
            }

            // Recorded only after a full parse, so a failure leaves this unset and the next call
            // tries again.
            categoriesFileName = fileName;
        } catch (Exception e) {
            log.error("Cannot load POI categories!", e);
        }
    }

    /**
     * Replaces the reminder list with the stored one when present; the stored object must be an
     * ArrayList of ids.
     */
    public void loadReminders() {
        PreferenceStore pref = app.getRegistrableSingleton(PreferenceStore.class);

        if (pref.contains("Reminders")) {
            reminders = (ArrayList<Integer>)pref.get("Reminders");
        }
    }

    /**
     * A missing key makes get return null and unboxing throw, which is caught, so unknown
     * categories read as disabled.
     */
    public boolean isCategoryEnabled(int category) {
        try {
            return categoryEnabled.get(category);
        } catch (Exception e) {
            Log.e(PoiManager.class.getName(), "isCategoryEnabled id:" + category);
            return false;
        }
    }

    /**
     * Checks every category id of the POI, unlike isVisibleNow and getFavoriteEventPois, which
     * look at the main category only.
     */
    public boolean isEvent(ExtraPOI poi) {
        if (poi == null) {
            return false;
        }

        if (poi.getMainCategory() == PoiCategory.mainEventCategoryId) {
            return true;
        }

        for (Integer id : poi.getCategoryIds()) {
            if (isEventCategory(id)) {
                return true;
            }
        }

        return false;
    }

    public boolean isFavorite(ExtraPOI poi) {
        // main category 1 marks moments
        if (poi.getMainCategory() == 1) {
            // Moment favourites live in their own map, keyed by moment id.
            return isFavoriteMoment(poi.getId());
        }

        return favoritePois.containsKey(poi.getId());
    }

    public boolean isFavoritePoi(POI poi) {
        return favoritePois.containsKey(poi.getId());
    }

    public boolean isFavoriteMoment(int id) {
        return favoriteMoments.containsKey(id);
    }

    /**
     * The main event category id is not in this map, so it returns false for that id.
     */
    public boolean isEventCategory(int category) {
        return eventCategories.containsKey(category);
    }

    public boolean hasUnlockCode(String code) {
        return unlockCodeIds.containsKey(code);
    }

    /**
     * Each counter method reads or creates today's row, increments one field and writes all five
     * back; the read and write are separate database calls.
     */
    public void incrementDetailViews(int poiId) {
        Date now = new Date();
        PoiStatistics statistics = getStatistics(poiId, now);

        statistics.detailViews++;
        updateStatistics(poiId, now, statistics);
    }

    public void incrementEmailOpens(int poiId) {
        Date now = new Date();
        PoiStatistics statistics = getStatistics(poiId, now);

        statistics.emailOpens++;
        updateStatistics(poiId, now, statistics);
    }

    /**
     * Only poisById is dropped; extra POIs, categories and the other caches stay. The category
     * switches are saved here, as setCategoryEnabled changes them only in memory.
     */
    @Override
    public void clearCaches() {
        poisById = null;

        PreferenceStore pref = app.getRegistrableSingleton(PreferenceStore.class);

        pref.put("poiCategoryEnabledMap", categoryEnabled);
    }

    public void incrementPhoneOpens(int poiId) {
        Date now = new Date();
        PoiStatistics statistics = getStatistics(poiId, now);

        statistics.phoneOpens++;
        updateStatistics(poiId, now, statistics);
    }

    public void incrementWebOpens(int poiId) {
        Date now = new Date();
        PoiStatistics statistics = getStatistics(poiId, now);

        statistics.webOpens++;
        updateStatistics(poiId, now, statistics);
    }

    public void addMomentFavorite(Moment moment) {
        favoriteMoments.put(moment.getId(), true);

        PreferenceStore pref = app.getRegistrableSingleton(PreferenceStore.class);
        pref.put("MomentFavorites", favoriteMoments);
        sortedLocation = null;
    }

    public void incrementQuickViews(int poiId) {
        Date now = new Date();
        PoiStatistics statistics = getStatistics(poiId, now);

        statistics.quickViews++;
        updateStatistics(poiId, now, statistics);
    }

    /**
     * Returns null when a reminder for this POI already exists, and also when remindTime is null,
     * in which case the id is recorded without an alarm. Otherwise it sets a wake-up alarm that
     * broadcasts to NotifyReceiver at remindTime.
     */
    Date scheduleReminder(ExtraPOI poi, Date remindTime) {
        if (reminders.contains(poi.getId())) {
            return null;
        } else {
            reminders.add(poi.getId());
            PreferenceStore pref = app.getRegistrableSingleton(PreferenceStore.class);
            pref.put("Reminders", reminders);

            if (remindTime == null) {
                return null;
            }

            Context context = app;

            Intent intent = new Intent(context, NotifyReceiver.class);
            intent.setAction("hu.miraria.guideathand.alarm");
            intent.putExtra("message", GuideAtHandApplication.getInstance()
                    .getRegistrableSingleton(Localizer.class).getString("RemainderText")
                    .replace("%1", poi.getTitle()));
            intent.putExtra("title", app.getResources().getString(R.string.app_name));
            intent.putExtra("poiId", poi.getId());

            // The POI id is the request code, so each POI has its own pending intent and
            // cancelReminder can rebuild a matching one; Android matches pending intents on
            // component, action and request code, not on extras.
            PendingIntent notifyIntent = PendingIntent.getBroadcast(context, poi.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, remindTime.getTime(), notifyIntent);

            return remindTime;
        }
    }

    public void removePoiFavorite(ExtraPOI poi) {
        favoritePois.remove(poi.getId());
        // As in unfavoritePoi, the favourites category tag goes too.
        poi.getCategoryIds().remove(new Integer(5));

        PreferenceStore pref = app.getRegistrableSingleton(PreferenceStore.class);
        pref.put("POIFavorites", favoritePois);
        sortedLocation = null;
    }

    /**
     * The favourites tag 5 is also added to the loaded extra POI, so favourites filtering sees it
     * without a reload.
     */
    public void addPoiFavorite(POI poi) {
        favoritePois.put(poi.getId(), true);

        PreferenceStore pref = app.getRegistrableSingleton(PreferenceStore.class);
        pref.put("POIFavorites", favoritePois);
        sortedLocation = null;

        ExtraPOI extra = getExtraPoiById(poi.getId());

        if (extra != null && !extra.getCategoryIds().contains(5)) {
            extra.getCategoryIds().add(5);
        }
    }

    public void unfavoritePoi(POI poi) {
        favoritePois.remove(poi.getId());

        PreferenceStore pref = app.getRegistrableSingleton(PreferenceStore.class);
        pref.put("POIFavorites", favoritePois);
        sortedLocation = null;

        ExtraPOI extra = getExtraPoiById(poi.getId());

        if (extra != null && extra.getCategoryIds().contains(5)) {
            extra.getCategoryIds().remove(new Integer(5));
        }
    }

    /**
     * Deletes every statistics row for all POIs and days.
     */
    public void clearStatistics() {
        SQLiteDatabase db = getDatabase();
        db.delete("PoiStatistics", null, null);
    }

    /**
     * Rows come ordered by date. Before the first row of each day a marker object {"d": day} is
     * added, then one object per row with the id and the counters under QV, DV, OE, OW and OP. On
     * any error the array built so far is returned.
     */
    public String getStatisticsJson() {
        String lastDate = null;
        JSONArray array = new JSONArray();

        try {
            SQLiteDatabase db = getDatabase();
            Cursor cursor = db.query("PoiStatistics", null, null, null, null, null, "date");

            while (cursor.moveToNext()) {
                String rawDate = cursor.getString(1);
                // Drops the separators from the first ten characters, expecting year, month and
                // day at positions 0-3, 5-6 and 8-9: "YYYY-MM-DD" becomes "YYYYMMDD".
                rawDate = rawDate.substring(0, 4) + rawDate.substring(5, 7) + rawDate.substring(8, 10);

                if (!rawDate.equals(lastDate)) {
                    lastDate = rawDate;

                    JSONObject dayMarker = new JSONObject();
                    dayMarker.put("d", rawDate);
                    array.put(dayMarker);
                }

                JSONObject poi = new JSONObject();
                poi.put("id", cursor.getString(0));
                poi.put("QV", cursor.getInt(2));
                poi.put("DV", cursor.getInt(3));
                poi.put("OE", cursor.getInt(4));
                poi.put("OW", cursor.getInt(5));
                poi.put("OP", cursor.getInt(6));

                array.put(poi);
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return array.toString();
    }

    public void cancelReminderFor(POI poi) {
        cancelReminder(poi.getId());
    }

    /**
     * Wrapping the id in an Integer makes remove take the element, not an index: remove(5) on an
     * ArrayList would drop the sixth entry.
     */
    public void cancelReminder(int poiId) {
        reminders.remove(new Integer(poiId));

        PreferenceStore pref = app.getRegistrableSingleton(PreferenceStore.class);
        pref.put("Reminders", reminders);

        Context context = app;
        // Builds an intent with the same component and action and the same request code below, so
        // the pending intent made by scheduleReminder is found and its alarm cancelled.
        Intent intent = new Intent(context, NotifyReceiver.class);
        intent.setAction("hu.miraria.guideathand.alarm");

        PendingIntent notifyIntent = PendingIntent.getBroadcast(context, poiId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(notifyIntent);
    }

    public void removeMomentFavorite(Moment moment) {
        favoriteMoments.remove(moment.getId());

        PreferenceStore pref = app.getRegistrableSingleton(PreferenceStore.class);
        pref.put("MomentFavorites", favoriteMoments);
        sortedLocation = null;
    }

    /**
     * Forces every loader and view to rebuild on next use: the file paths are cleared, and the
     * null locations never equal a GPS fix, so the sorted and grouped caches are recomputed.
     */
    public void resetCaches() {
        categoriesFileName = null;
        extraPoisPath = null;
        sortedLocation = null;
        lastLocation = null;

        dayGroups = null;

        clearPoiCache();
    }

    /**
     * update only changes an existing row, so getStatistics must have run for the same POI and day
     * to create it.
     */
    private void updateStatistics(int poiId, Date date, PoiStatistics statistics) {
        ContentValues values = new ContentValues();
        values.put("quickView", statistics.quickViews);
        values.put("detailView", statistics.detailViews);
        values.put("openEmail", statistics.emailOpens);
        values.put("openWeb", statistics.webOpens);
        values.put("openPhone", statistics.phoneOpens);

        SQLiteDatabase db = getDatabase();

        db.update("PoiStatistics", values, "id = ? and date = ?", new String[] {String.valueOf(poiId), DateFormatter.format(date)});
    }

    /**
     * Returns the counters for the POI on the given day. When no row exists it inserts one holding
     * only the id and date and returns zeroed counters, so the following update finds a row to
     * change.
     */
    private PoiStatistics getStatistics(int poiId, Date date) {
        SQLiteDatabase db = getDatabase();
        PoiStatistics statistics = null;
        Cursor cursor = db.query("PoiStatistics", null, "id = ? and date = ?", new String[] {String.valueOf(poiId), DateFormatter.format(date)}, null, null, null);

        if (cursor.moveToNext()) {
            statistics = new PoiStatistics();
            statistics.quickViews = cursor.getInt(2);
            statistics.detailViews = cursor.getInt(3);
            statistics.emailOpens = cursor.getInt(4);
            statistics.webOpens = cursor.getInt(5);
            statistics.phoneOpens = cursor.getInt(6);
        }

        cursor.close();

        if (statistics == null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", poiId);
            contentValues.put("date", DateFormatter.format(date));

            db.insert("PoiStatistics", null, contentValues);

            statistics = new PoiStatistics();
        }

        return statistics;
    }

    /**
     * Opens pois.db read-write on first use and keeps that handle for the life of the manager; the
     * file must already exist.
     */
    private SQLiteDatabase getDatabase() {
        if (database != null) {
            return database;
        }

        database = SQLiteDatabase.openDatabase(AppConfig.getDataPath("pois.db"), null, SQLiteDatabase.OPEN_READWRITE);
        return database;
    }

    /**
     * Groups visible POIs by the ids they link to, so a POI linked to two places appears in both
     * groups. Groups whose anchor id is not an extra POI are dropped, and the rest are sorted by
     * the anchor's distance from the last GPS location.
     */
    public List<LocationGroup> buildLocationGroups(List<ExtraPOI> pois, boolean includeChildren) {
        Location pos = app.getRegistrableSingleton(GpsService.class).getLastLocation();

        List<LocationGroup> locationGroups = new ArrayList<LocationGroup>();
        Map<Integer, List<ExtraPOI>> groupedPois = new HashMap<Integer, List<ExtraPOI>>();

        for(ExtraPOI poi : pois)
        {
            if (!isVisibleNow(poi)) {
                continue;
            }

            List<Integer> locationIds = new ArrayList<Integer>();

            locationIds.addAll(poi.getLinkedPoiIds());

            // A POI without links groups under its own id unless it is hidden; a hidden POI
            // without links appears in no group.
            if (locationIds.isEmpty() && !poi.isHidden()) {
                locationIds.add(poi.getId());
            }

            for (Integer locationId : locationIds) {
                if (!groupedPois.containsKey(locationId)) {
                    groupedPois.put(locationId, new ArrayList<ExtraPOI>());
                }

                List<ExtraPOI> poisAtLocation = groupedPois.get(locationId);
                poisAtLocation.add(poi);
            }
        }

        for(Integer locationId : groupedPois.keySet()) {
            LocationGroup locationGroup = new LocationGroup();
            locationGroup.poi = getExtraPoiById(locationId);

            if (locationGroup.poi != null) {
                for(ExtraPOI poi : groupedPois.get(locationId)) {
                    // With includeChildren false, child POIs are left out of the list, but the
                    // group is still added, even if it ends up empty.
                    if (!includeChildren && poi.getParentId() != 0) {
                        continue;
                    }

                    locationGroup.pois.add(poi);
                }

                locationGroups.add(locationGroup);
            }
        }

        // DistanceComparator works on projected coordinates, so the GPS position is converted with
        // the same GeoMath projection.
        long longitude = GeoMath.longitudeToX(pos.getLongitude());
        long latitude = GeoMath.latitudeToY(pos.getLatitude());

        final DistanceComparator distance = new DistanceComparator(longitude, latitude);

        Collections.sort(locationGroups, new Comparator<LocationGroup>() {
            @Override
            public int compare(LocationGroup poi1, LocationGroup poi2) {
                return distance.compare(poi1.poi, poi2.poi);
            }
        });

        return locationGroups;
    }

    /**
     * Changes the switch only in memory; clearCaches saves the map to preferences.
     */
    public void setCategoryEnabled(int categoryId, boolean enabled) {
        try {
            categoryEnabled.put(categoryId, enabled);
        } catch (Exception e) {
            log.error("Cannot set category enabled!", e);
        }

        sortedLocation = null;
    }

    public SparseArray<ContentPackage> getContentPackages() {
        return contentPackages;
    }

    /**
     * Skips work when called again with the same id and flag; otherwise it rebuilds
     * activeCategoryIds, with the whole subtree when withSub is set.
     */
    public void setActiveCategory(int id, boolean withSub) {
        if (lastActiveCategory == id && lastActiveRecursive == withSub) return;

        lastActiveCategory = id;
        lastActiveRecursive = withSub;
        activeCategoryIds = new ArrayList<Integer>();

        if (withSub) {
            collectSubcategories(activeCategoryIds, lastActiveCategory);
        } else {
            activeCategoryIds.add(lastActiveCategory);
        }

        sortedLocation = null;
    }

    /**
     * Returns a slot for the first interval whose day range contains nextDate, or for the first
     * interval when nextDate is null. Example: a nextDate one day before an interval's start
     * compares as -1 and that interval is skipped.
     */
    public OpenSlot getNextOpenSlot(ExtraPOI poi, Date nextDate) {
        OpenSlot result;
        Calendar start;
        Calendar end;
        Calendar next;

        if (poi == null || poi.getOpenIntervals() == null || poi.getOpenIntervals().size() <= 0) {
            return null;
        }

        start = Calendar.getInstance();
        end = Calendar.getInstance();
        next = Calendar.getInstance();

        if (nextDate != null) {
            next.setTime(nextDate);
        }

        for(OpenIntervall interval : poi.getOpenIntervals()) {
            if (interval == null) {
                continue;
            }

            if (interval.getStart() != null) {
                start.setTime(interval.getStart());
            }

            if (interval.getEnd() != null) {
                end.setTime(interval.getEnd());
            }

            if (nextDate != null) {
                if ((interval.getStart() != null && compareDays(next, start) == -1) || (interval.getEnd() != null && compareDays(next, end) == 1)) {
                    continue;
                }
            }

            result = new OpenSlot();
            result.start = interval.getStart();
            // Each interval reaching this point must have at least one OpenDay, or get(0) throws.
            result.day = interval.getOpenDays().get(0);

            return result;
        }

        return null;
    }

    /**
     * Compares calendar days only, ignoring time: year equal with day-of-year 40 against 41 gives
     * -1, a later year gives 1 whatever the day.
     */
    private int compareDays(Calendar a, Calendar b) {
        if (a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)) {
            return 0;
        } else if (a.get(Calendar.YEAR) > b.get(Calendar.YEAR) || (a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) > b.get(Calendar.DAY_OF_YEAR))) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Linear search of extraPois; returns null and logs a warning when the id is absent.
     */
    public ExtraPOI getExtraPoiById(int id) {
        for(ExtraPOI poi : extraPois) {
            if (poi.getId() == id) {
                return poi;
            }
        }

        Log.w(PoiManager.class.getCanonicalName(), "getExtraPOIById cannot find POI: " + id);

        return null;
    }

    /**
     * Returns favourite POIs whose main category is a non-main event category, sorted by title.
     */
    public List<ExtraPOI> getFavoriteEventPois() {
        List<ExtraPOI> result = new ArrayList<>();

        for(ExtraPOI poi : extraPois) {
            if (isEventCategory(poi.getMainCategory()) && isFavorite(poi)) {
                result.add(poi);
            }
        }

        Collections.sort(result, new Comparator<POI>() {
            @Override
            public int compare(POI lhs, POI rhs) {
                return lhs.getTitle().compareTo(rhs.getTitle());
            }
        });

        return result;
    }

    /**
     * Changing the mode clears sortedLocation, so the list is refiltered even when the location is
     * unchanged. Callers receive the cached list object itself.
     */
    public List<ExtraPOI> getFilteredPois(int filterMode) {
        if (filterMode != this.filterMode) {
            sortedLocation = null;
            this.filterMode = filterMode;
        }

        Location pos = app.getRegistrableSingleton(GpsService.class).getLastLocation();

        if (!pos.equals(sortedLocation)) {
            sortedPois = filterPois();

            long longitude = GeoMath.longitudeToX(pos.getLongitude());
            long latitude = GeoMath.latitudeToY(pos.getLatitude());

            Collections.sort(sortedPois, new DistanceComparator(longitude, latitude));

            sortedLocation = pos;
        }

        return sortedPois;
    }

    public List<ExtraPOI> getLayerPois(String key) {
        return layerPois.get(key);
    }

    /**
     * Hidden POIs are always excluded. Mode 1 needs setActiveCategory to have been called first.
     * Mode 3 keeps a POI if its main category is enabled or its priority is below 3.
     */
    private List<ExtraPOI> filterPois() {
        List<ExtraPOI> filteredPois = new ArrayList<ExtraPOI>();

        if (extraPois == null) {
            return filteredPois;
        }

        // pois of the active category
        if (filterMode == 1) {
            // activeCategoryIds containing 5 marks the favourites category as active.
            boolean simpleMode = activeCategoryIds.contains(5);

            if (simpleMode) {
                for (ExtraPOI poi : extraPois) {
                    if (isInActiveCategory(poi) && !poi.isHidden()) {
                        filteredPois.add(poi);
                    }
                }
            } else {
                for(ExtraPOI poi : extraPois) {
                    if (isInActiveCategory(poi) && !poi.isHidden()) {
                        filteredPois.add(poi);
                    }
                }
            }
        }

        // pois of enabled categories
        if (filterMode == 0) {
            for (ExtraPOI poi : extraPois) {
                if (!isCategoryEnabled(poi.getMainCategory())) {
                    continue;
                }

                if (poi.isHidden()) {
                    continue;
                }

                filteredPois.add(poi);
            }
        }

        // pois of enabled categories and pois with a priority below 3
        if (filterMode == 3) {
            for (ExtraPOI poi : extraPois) {
                // A POI is dropped only when its main category is off and its priority is 3 or
                // more: a disabled POI with priority 2 stays, one with priority 3 goes.
                if (!isCategoryEnabled(poi.getMainCategory()) && poi.getPriority() >= 3) {
                    continue;
                }

                if (poi.isHidden()) {
                    continue;
                }

                filteredPois.add(poi);
            }
        }

        // all pois except events
        if (filterMode == 2) {
            for (ExtraPOI poi : extraPois) {
                if (isEvent(poi)) {
                    continue;
                }

                if (poi.isHidden()) {
                    continue;
                }

                filteredPois.add(poi);
            }
        }

        return filteredPois;
    }

    /**
     * Finds the earliest opening after now across intervals that have not ended. With no
     * currentDay each interval scans up to seven days from its chosen start day; with a currentDay
     * inside an interval, only that day is checked. Only hour and minute are set, so seconds and
     * milliseconds carry over from the base date.
     */
    Date getNextOpeningTime(ExtraPOI poi, Date currentDay) {
        Date result = null;
        Date currentDate = new Date();

        if (poi.getOpenIntervals().size() > 0) {
            for(OpenIntervall interval : poi.getOpenIntervals()) {
                Date start = interval.getStart();
                Date end = interval.getEnd();

                if (end != null && !end.after(currentDate)) {
                    continue;
                }

                Calendar nextDate = Calendar.getInstance();

                // Without a usable currentDay the scan starts at the interval start if that lies
                // in the future, otherwise now; a currentDay outside the interval is treated the
                // same way.
                if (currentDay == null || (start != null && currentDay.before(start)) || (end != null && currentDay.after(end))) {
                    if (start != null && start.after(currentDate)) {
                        nextDate.setTime(start);
                    } else {
                        nextDate.setTime(currentDate);
                    }
                } else {
                    nextDate.setTime(currentDay);
                }

                for(int dateN = 0; dateN < 7; dateN++) {
                    // The day table is indexed by Calendar weekday, so a weekday with no OpenDay
                    // entry is passed over.
                    OpenDay openDay = interval.getDayTable().get(nextDate.get(Calendar.DAY_OF_WEEK));

                    if (openDay != null && openDay.getIntervals().size() > 0) {
                        boolean found = false;

                        for(OpenDayIntervall dayInterval : openDay.getIntervals()) {
                            nextDate.set(Calendar.HOUR_OF_DAY, dayInterval.getOpenHour());
                            nextDate.set(Calendar.MINUTE, dayInterval.getOpenMinute());

                            Date tmpResult = nextDate.getTime();

                            // Only openings after now count, and a later interval replaces the
                            // result only with an earlier time: if 9:00 has passed today, the
                            // 14:00 slot wins.
                            if (tmpResult.after(currentDate)) {
                                if (result == null || tmpResult.before(result)) {
                                    result = tmpResult;
                                    found = true;
                                }
                            }
                        }

                        // Stops at the first day that improved the result; later days could only
                        // give later times for this interval.
                        if (found) {
                            break;
                        }
                    }

                    if (currentDay == null) {
                        nextDate.add(Calendar.DAY_OF_YEAR, 1);
                    } else {
                        break;
                    }
                }
            }
        }

        return result;
    }
}
