/*
 * Shows one scrollable list that mixes category rows and POI rows, and opens the matching screen
 * when a row is tapped. setupLayout reads intent extras, colour properties from the app settings
 * and the current GPS fix into fields, then calls populateList. populateList rebuilds adapterItems
 * from those fields and from searchText, and gives the ListView a fresh adapter. The row classes
 * read the same fields (colours, locationValid, distanceCache) while binding views. Tapping a row
 * either starts a nested copy of this activity for a sub-category, opens an event list, or passes
 * the POI to openPoi, which picks the target screen in a fixed order of checks. setupLayout must
 * fill categories, listMode, walkId and the user coordinates before populateList runs, because
 * populateList and the rows depend on them.
 */
package hu.miraria.guideathand.poi_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.gps_module.GpsService;
import hu.miraria.guideathand.moments_module.CreatePoiActivity;
import hu.miraria.guideathand.panorama3d_module.Panorama3dActivity;
import hu.miraria.guideathand.panorama_module.PanoramaActivity;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.poi_module.model.OpenIntervall;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.guideathand.views.ManagedImageView;
import hu.miraria.guideathand_varmuzeum.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import config.AppConfig;

import app.web.ActivityHelper;
import app.web.CategoryListAdapter;
import app.web.CategoryListAdapter.ListItem;
import app.web.SessionHelper;
import app.web.ViewInflater;
import app.web.FormatUtils;

import localization.Localizer;

import geo.GeoMath;

import poicategory.PoiCategory;

import config.PreferenceStore;

public class POICategoryListActivity extends GAHActivity {
	/**
	 * Replaced on every populateList call, so it always holds the POIs behind the current list,
	 * after the fixed-POI, event and walk filters.
	 */
	private List<ExtraPOI> pois;
	private List<PoiCategory> categories;
	/**
	 * User position projected with GeoMath.longitudeToX and latitudeToY. PoiItem projects each POI
	 * the same way, so GeoMath.distance compares values on the same scale.
	 */
	private long userLongitude;
	private long userLatitude;
	
	/**
	 * False only when the GPS fix reports an accuracy of exactly 1000.0f. When false, rows hide
	 * the distance footer and two-row titles grow to four lines.
	 */
	private boolean locationValid;

	/**
	 * The click listener indexes this list by row position, so it must stay the same list that was
	 * last passed to the adapter.
	 */
	private List<ListItem> adapterItems;
	
	/**
	 * Passed to PoiManager.getFilteredPois. It is set to 2 when the "unfiltered" extra is present
	 * and to 1 otherwise. Mode 2 also suppresses category rows in populateList.
	 */
	private int listMode;

	/**
	 * Distances computed during row binding, so scrolling does not recompute them. setupLayout
	 * replaces the map after reading the user position.
	 */
	private Map<ExtraPOI, Double> distanceCache = new HashMap<ExtraPOI, Double>();

	/**
	 * For each colour field, zero means "not configured", and the row code then keeps the layout's
	 * colour. A property that parses to fully transparent black, for example "00000000", is
	 * therefore ignored as well.
	 */
	private int yellowColor = 0;
	private int categoryTextColor = 0;
	private int categoryBackgroundColor = 0;
	private int nameTextColor = 0;
	private int descriptionTextColor = 0;
	/**
	 * Category whose children are listed. Only categories whose getParentId equals this value
	 * become rows.
	 */
	private int parentCategory = 0;
	/**
	 * Zero means no walk filter. Any other value hides the switch panel and keeps only POIs whose
	 * getWalkId matches.
	 */
	private int walkId = 0;
	/**
	 * Read only when parentCategory is 5, to choose between event and non-event POIs.
	 */
	private boolean favouriteEvents = false;
	
	/**
	 * Normalised search text. The empty string means no search, which is what allows category rows
	 * and the unfiltered POI loop.
	 */
	private String searchText = "";

	/**
	 * List row for a category; getItem returns the category so the click listener can tell it
	 * apart from a POI.
	 */
	public class CategoryItem implements ListItem {
		private PoiCategory category;
		
		public CategoryItem(PoiCategory category) {
			this.category = category;
		}

		@Override
		public View getView(View convertView, ViewGroup parent) {
			View row;
			// The row tag holds the category id as an Integer. A recycled view is reused only when
			// it was built for this same id; otherwise a new row is inflated and tagged.
			if (convertView == null || ((Integer) convertView.getTag()).intValue() != category.getId()) {
				row = ViewInflater.inflate(POICategoryListActivity.this, R.layout.poi_category_list_item);
				row.setTag(category.getId());
			} else {
				row = convertView;
			}

			AppConfig settings = GuideAtHandApplication.getInstance().getSettings();

			((ManagedImageView) row.findViewById(R.id.poi_category_list_item_icon)).setImageBitmap(settings
					.getCategoryIcon(category.getId()));
			((TextView) row.findViewById(R.id.poi_category_list_item_title)).setText(category.getName());
			if (categoryTextColor != 0) {
				((TextView) row.findViewById(R.id.poi_category_list_item_title)).setTextColor(categoryTextColor);
			}
			// The background drawable of the row is cast to GradientDrawable, so the layout must
			// supply one for the recolour to work.
			if (categoryBackgroundColor != 0) {
				((GradientDrawable) row.findViewById(R.id.poi_category_list_item_bg).getBackground())
						.setColor(categoryBackgroundColor);
			}

			return row;
		}

		public Object getItem() {
			return category;
		}
	}

	/**
	 * List row for one ExtraPOI. The user coordinates and distance unit are copied in when the row
	 * is built, so a row keeps the position it was created with.
	 */
	public class PoiItem implements ListItem {
		private ExtraPOI poi;
		private PoiManager poiManager;
		private long userLongitude;
		private long userLatitude;
		private String distanceUnit;
		boolean showFavouriteButton;

		public PoiItem(ExtraPOI poi, PoiManager poiManager, long userLongitude, long userLatitude, String distanceUnit,
				boolean showFavouriteButton) {
			this.poi = poi;
			this.poiManager = poiManager;
			this.userLongitude = userLongitude;
			this.userLatitude = userLatitude;
			this.distanceUnit = distanceUnit;
			this.showFavouriteButton = showFavouriteButton;
		}

		@Override
		public View getView(View convertView, ViewGroup parent) {
			View row;
			// Setting read on every bind. When "1", titles may wrap and the description line is
			// left empty.
			boolean allowForTwoRows = "1".equals(GuideAtHandApplication.getInstance().getSettings().properties
					.get("allowForTwoRowsInPoiListVCDescriptions"));

			if (convertView == null || ((Integer) convertView.getTag()).intValue() != poi.getId()) {
				row = getLayoutInflater().inflate(R.layout.poilist_item, null);

				// Height and line count are fixed only when a row is inflated. Two rows with an
				// invalid location become four, because the distance footer is hidden. Example:
				// allowForTwoRows true and locationValid false give rowCount 4, a height of 88 and
				// the tag h:72. A single row gives a height of 22 and a single-line title.
				int rowCount = allowForTwoRows ? 2 : 1;
				if (!locationValid && rowCount == 2) {
					rowCount = 4;
				}
				TextView title = (TextView) row.findViewById(R.id.poilist_item_title);
				title.setHeight(22 * rowCount);
				// The layout tag string is set before ViewInflater.applyLayout runs over the row
				// at the next step.
				title.setTag("{w:235, h:" + 18 * rowCount + ", marginLeft:75, marginTop:7, fontSize:16}");
				if (rowCount > 1) {
					title.setMaxLines(rowCount);
				} else {
					title.setSingleLine(true);
				}
				ViewInflater.applyLayout(POICategoryListActivity.this, row);
				// Replaces any tag on the inflated root with the POI id, which the recycling check
				// above compares against.
				row.setTag(poi.getId());
			} else {
				row = convertView;
			}

			// Without the tappable favourite toggle, a separate marker view shows the favourite
			// state instead.
			if (!showFavouriteButton) {
				if (poiManager.isFavorite(poi)) {
					row.findViewById(R.id.poilist_item_favorite).setVisibility(View.VISIBLE);
				} else {
					row.findViewById(R.id.poilist_item_favorite).setVisibility(View.GONE);
				}
			}

			// set image
			ManagedImageView img = (ManagedImageView) row.findViewById(R.id.poilist_item_image);
			// Stays null in the non-favourite branch, so a recycled image that was clickable has
			// its earlier toggle listener cleared.
			View.OnClickListener listener = null;
			if (showFavouriteButton) {
				img.setImageBitmap(poiManager.isFavorite(poi) ? GuideAtHandApplication
						.getInstance().getSettings().favouriteIcon : GuideAtHandApplication
						.getInstance().getSettings().noFavouriteIcon);
				img.setClickable(true);
				listener = new View.OnClickListener() {
					public void onClick(View v) {
						// Toggles the favourite in PoiManager and swaps the icon on the tapped
						// view directly, without rebuilding the list.
						if (poiManager.isFavorite(poi)) {
							poiManager.unfavoritePoi(poi);
							((ManagedImageView) v).setImageBitmap(GuideAtHandApplication
									.getInstance().getSettings().noFavouriteIcon);
						} else {
							poiManager.addPoiFavorite(poi);
							((ManagedImageView) v).setImageBitmap(GuideAtHandApplication
									.getInstance().getSettings().favouriteIcon);
						}
						((ManagedImageView) v).invalidate();
					}
				};
				img.setOnClickListener(listener);
			} else {
				img.setImageBitmap(PoiManager.loadPoiBitmap(poi, 114, 124));
				if (img.isClickable()) {
					img.setClickable(false);
					img.setOnClickListener(listener);
				}
			}

			// set poi data
			String poiName = poi.getTitle();
			String poiDescription = poi.getDescription();
			// Rows with priority below 3 get the listViewBGPrio background; all others get
			// listViewBG.
			if (poi.getPriority() < 3) {
				row.findViewById(R.id.poilist_item_bg).setBackgroundColor(getResources().getColor(R.color.listViewBGPrio));
			} else {
				row.findViewById(R.id.poilist_item_bg).setBackgroundColor(getResources().getColor(R.color.listViewBG));
			}
			((TextView) row.findViewById(R.id.poilist_item_title)).setTextColor(Color.WHITE);
			if (yellowColor != 0) {
				((TextView) row.findViewById(R.id.poilist_item_title)).setTextColor(yellowColor);
			}
			if (nameTextColor != 0) {
				((TextView) row.findViewById(R.id.poilist_item_title)).setTextColor(nameTextColor);
			}
			if (descriptionTextColor != 0) {
				((TextView) row.findViewById(R.id.poilist_item_description)).setTextColor(descriptionTextColor);
			}
			((TextView) row.findViewById(R.id.poilist_item_title)).setText(poiName);
			((TextView) row.findViewById(R.id.poilist_item_description)).setText(allowForTwoRows ? "" : Html
					.fromHtml(poiDescription));

			String category = poi.getCategoryName();
			// Long category names are cut. Example: a 25-character name becomes its first 20
			// characters plus " ...", 24 characters in all.
			if (category.length() > 20) {
				category = category.substring(0, 20) + " ...";
			}
			((TextView) row.findViewById(R.id.poilist_item_category)).setText(category);

			double distance;
			// Each POI is measured once per setupLayout, against the projected user position held
			// by this row.
			if (!distanceCache.containsKey(poi)) {
				long poiLong = GeoMath.longitudeToX(poi.getLocation().getLongitude());
				long poiLat = GeoMath.latitudeToY(poi.getLocation().getLatitude());
				distanceCache.put(poi, GeoMath.distance(poiLong, poiLat, userLongitude, userLatitude));
			}
			// The double is cut to an int before formatting. Example: 153.9 becomes 153, shown in
			// the unit taken from the "distance_unit" preference.
			distance = distanceCache.get(poi);

			((TextView) row.findViewById(R.id.poilist_item_distance)).setText(FormatUtils
					.formatDistance((int) (distance), distanceUnit));

			// A POI at latitude 0 and longitude 0 is treated as having no position, so its
			// distance footer is hidden.
			if ((poi.getLocation().getLatitude() == 0) && (poi.getLocation().getLongitude() == 0)) {
				row.findViewById(R.id.poilist_item_distance).setVisibility(View.GONE);
				row.findViewById(R.id.poilist_item_distance_panel).setVisibility(View.GONE);
			} else {
				row.findViewById(R.id.poilist_item_distance).setVisibility(View.VISIBLE);
				row.findViewById(R.id.poilist_item_distance_panel).setVisibility(View.VISIBLE);
			}

			// Runs after the check above, so the setting or an invalid user location hides the
			// footer even for POIs that have a position.
			if ("1".equals(GuideAtHandApplication.getInstance().getSettings().properties.get("hideYellowDistanceFooterInPoiList"))
					|| !locationValid) {
				row.findViewById(R.id.poilist_item_distance).setVisibility(View.GONE);
				row.findViewById(R.id.poilist_item_distance_panel).setVisibility(View.GONE);
			}

			return row;
		}

		public Object getItem() {
			return poi;
		}
	}

	/**
	 * Picks the target screen by the first matching test: a 3D panorama folder on disk, a panorama
	 * id above -1, the sight category, main category 1, any sub-events, and otherwise the plain
	 * POI view.
	 */
	public static void openPoi(ExtraPOI poi, Activity activity) {
		Intent intent = null;
		// The folder path is the data directory, then the POI's walk id, then panorama3d, then the
		// POI id.
		if (new File(AppConfig.getDataDirectory()+ "/" + poi.getWalkId() + "/panorama3d/"+poi.getId()).exists()) {
			intent = new Intent(activity, Panorama3dActivity.class);
			intent.putExtra("poi", poi);
		} else if (poi.getPanoramaId() > -1) {
			intent = new Intent(activity, PanoramaActivity.class);
			intent.putExtra("poi", poi);
		} else if (poi.getMainCategory() == PoiCategory.sightCategoryId) {
			// For sights, the base POI is fetched from PoiManager by id and passed instead of the
			// ExtraPOI. launchPoiActivity is told whether that POI has an HTML file and starts the
			// screen itself, hence the early return.
			POI basePoi = GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class).getPoiById(poi.getId());
			intent = new Intent(activity, POIViewActivity.class);
			intent.putExtra("poi", basePoi);
			intent.putExtra("from_poi_list", true);
			intent.putExtra("without_navigation", true);
			intent.putExtra("showExtraVoices", true);
			intent.putExtra("play_voice", true);

			POIViewActivity.launchPoiActivity(activity, intent, basePoi.getHtmlFile() != null);
			return;
		} else if (poi.getMainCategory() == 1) {
			intent = new Intent(activity, CreatePoiActivity.class);
			// Opens the POI in edit mode, clearing activities above it. SessionHelper.reset runs
			// before the edit screen starts.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("modifyPoiData", true);
			intent.putExtra("poi_id", poi.getId());
			SessionHelper.reset();
		} else if (poi.getSubEvents().size() > 0) {
			intent = new Intent(activity, EventCalendarActivity.class);
			intent.putExtra("poi", poi);

			// The "date" extra is the start of the first open interval plus 15 minutes, or the
			// current time when there are no intervals. Example: a first interval starting at
			// 10:00 gives 10:15.
			Date now = new Date();
			List<OpenIntervall> intervals = poi.getOpenIntervals();
			if (intervals != null && intervals.size() > 0) {
				Date start = intervals.get(0).getStart();
				Date end = new Date(start.getTime() + 15 * 60 * 1000);
				intent.putExtra("date", end);
			} else {
				intent.putExtra("date", now);
			}
		} else {
			// Default case: a plain POI view without voice autoplay, started right here.
			intent = new Intent(activity, POIViewActivity.class);
			intent.putExtra("poi", poi);
			intent.putExtra("from_poi_list", true);
			intent.putExtra("without_navigation", true);
			intent.putExtra("showExtraVoices", true);
			activity.startActivity(intent);
			return;
		}

		// Shared start for the 3D panorama, panorama, edit and event calendar branches.
		activity.startActivity(intent);
	}


	@Override
	protected void setupLayout() {
		super.setupLayout();

		setContentView(inflateView(R.layout.poi_category_list));

		GuideAtHandApplication app = (GuideAtHandApplication) getApplication();
		Localizer loc = app.getRegistrableSingleton(Localizer.class);
		GpsService gps = app.getRegistrableSingleton(GpsService.class);

		// Each colour property is hex text without '#'. Example: "FFCC00" is parsed as "#FFCC00".
		// A parse failure is logged and the field stays 0, which leaves the layout's colour in
		// place.
		String assetsYellowColor = app.getSettings().properties.get("assetsYellowColor");
		if (assetsYellowColor != null) {
			try {
				yellowColor = Color.parseColor("#" + assetsYellowColor);
			} catch (Exception ex) {
				Log.e("assetsYellowColor", "", ex);
			}
		}

		String assetsPoiListCategoryTextColor = app.getSettings().properties.get("assetsPoiListCategoryTextColor");
		if (assetsPoiListCategoryTextColor != null) {
			try {
				categoryTextColor = Color.parseColor("#" + assetsPoiListCategoryTextColor);
			} catch (Exception ex) {
				Log.e("assetsPoiListCategoryTextColor", "", ex);
			}
		}

		String assetsPoiListCategoryBackgroundColor = app.getSettings().properties.get("assetsPoiListCategoryBackgroundColor");
		if (assetsPoiListCategoryBackgroundColor != null) {
			try {
				categoryBackgroundColor = Color.parseColor("#" + assetsPoiListCategoryBackgroundColor);
			} catch (Exception ex) {
				Log.e("assetsPoiListCategoryBackgroundColor", "", ex);
			}
		}

		String assetsPoiListNameTextColor = app.getSettings().properties.get("assetsPoiListNameTextColor");
		if (assetsPoiListNameTextColor != null) {
			try {
				nameTextColor = Color.parseColor("#" + assetsPoiListNameTextColor);
			} catch (Exception ex) {
				Log.e("assetsPoiListNameTextColor", "", ex);
			}
		} else {
			// Only the name colour has a fallback when its property is absent.
			nameTextColor = app.getResources().getColor(R.color.poiText);
		}

		String assetsPoiListDescriptionTextColor = app.getSettings().properties.get("assetsPoiListDesciptionTextColor");
		if (assetsPoiListDescriptionTextColor != null) {
			try {
				descriptionTextColor = Color.parseColor("#" + assetsPoiListDescriptionTextColor);
			} catch (Exception ex) {
				Log.e("assetsPoiListDesciptionTextColor", "", ex);
			}
		}

		ActivityHelper.setup(this);

		final Intent intent = getIntent();

		final PoiManager poiManager = GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class);
		// Extra POIs and POI files are loaded before any category or POI lookup below.
		poiManager.loadExtraPois();
		poiManager.loadPoiFiles();
		listMode = 0;
		parentCategory = intent.getIntExtra("parent_category", 0);
		favouriteEvents = intent.getBooleanExtra("favourite_events", false);
		walkId = intent.getIntExtra("walk_id", 0);

		PoiCategory parent = poiManager.getCategoryById(parentCategory);
		// When the id resolves to a category, its name is shown as a title and the switch panel is
		// hidden. Category 5 shows the panel again further down.
		if (parent != null) {
			findViewById(R.id.poi_category_list_category_title_panel).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.poi_category_list_category_title)).setText(parent.getName());
			findViewById(R.id.poi_category_list_panel).setVisibility(View.GONE);
		} else {
			findViewById(R.id.poi_category_list_panel).setVisibility(View.VISIBLE);
		}

		((ImageView) findViewById(R.id.poi_category_list_switch_image)).setImageResource(R.drawable.bal);
		findViewById(R.id.poi_category_list_order_category).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent switchIntent = new Intent(POICategoryListActivity.this, POIListActivity.class);
				switchIntent.getExtras().putInt("events", getIntent().getIntExtra("events", 0));
				switchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(switchIntent);
				finish();
			}
		});
		// A walk-filtered list never shows the switch panel.
		if (walkId > 0) {
			findViewById(R.id.poi_category_list_panel).setVisibility(View.GONE);
		}
		
		findViewById(R.id.poilist_filter).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.poilist_filter)).setHint(loc.getString("SearchView"));
		
		poiManager.setActiveCategory(parentCategory, false);


		listMode = 1;
		// The "unfiltered" extra lists POIs regardless of category: listMode 2, active category 0,
		// and the alternate switch image.
		if (intent.hasExtra("unfiltered")) {
			listMode = 2;
			
			poiManager.setActiveCategory(0,false);
			
			findViewById(R.id.poilist_filter).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.poilist_filter)).setHint(loc.getString("SearchView"));
			
			((ImageView) findViewById(R.id.poi_category_list_switch_image)).setImageResource(R.drawable.jobb);
		}

		categories = poiManager.getCategories();
		// The "events" extra filters categories. 1 keeps event categories, 0 (the default) keeps
		// the others, and a negative value keeps all. Any value above 1 leaves the list empty,
		// because neither loop adds anything.
		int events = getIntent().getIntExtra("events", 0);
		if (events > -1) {
			List<PoiCategory> filteredCategories = new ArrayList<PoiCategory>();
			if (events == 1) {
				for (PoiCategory cat : categories) {
					if (poiManager.isEventCategory(cat.getId())) {
						filteredCategories.add(cat);
					}
				}
			}
			if (events == 0) {
				for (PoiCategory cat : categories) {
					if (!poiManager.isEventCategory(cat.getId())) {
						filteredCategories.add(cat);
					}
				}
			}
			categories = filteredCategories;
		}
		pois = poiManager.getFilteredPois(listMode);

		// get user coordinates
		Location location = gps.getLocation();
		// The log line prints the flag together with the raw accuracy.
		locationValid = (location.getAccuracy() != 1000.0f);
		Log.i("!!!!!POIList", "locationValid: " + locationValid + "; loc.getAccuracy(): " + location.getAccuracy());
		userLongitude = GeoMath.longitudeToX(location.getLongitude());
		userLatitude = GeoMath.latitudeToY(location.getLatitude());

		distanceCache = new HashMap<ExtraPOI, Double>();

		((ListView) findViewById(R.id.poi_category_list_category_list))
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					// Maps the tapped position back to its ListItem in adapterItems.
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Object item = adapterItems.get(position).getItem();
						if (item instanceof PoiCategory) {
							PoiCategory itemCategory = (PoiCategory) item;
							// An event category without sub-categories opens EventListActivity and
							// passes the events filter on.
							if (poiManager.isEventCategory(itemCategory.getId()) && !itemCategory.hasSubcategories()) {
								Intent intent = new Intent(POICategoryListActivity.this, EventListActivity.class);
								intent.putExtra("parent_category", itemCategory.getId());
								intent.putExtra("events", events);
								startActivity(intent);
								return;
							}
							// A category with more than one POI, or with sub-categories, opens
							// another copy of this activity with it as the parent.
							if ((poiManager.getCategoryPoiCount(itemCategory.getId()) > 1) || itemCategory.hasSubcategories()) {
								Intent intent = new Intent(POICategoryListActivity.this, POICategoryListActivity.class);
								intent.putExtra("parent_category", itemCategory.getId());
								intent.putExtra("events", events);
								startActivity(intent);
								return;
							}
							// a category with at most one poi opens that poi directly
							for (int poiId : itemCategory.getPoiIds()) {
								// Prefers the ExtraPOI and falls back to the base POI, stopping at
								// the first id that resolves. If the list of ids is empty, item
								// stays the category and the tap does nothing.
								ExtraPOI p = poiManager.getExtraPoiById(poiId);
								if (p == null) {
									item = poiManager.getPoiById(poiId);
								} else {
									item = p;
								}
								if (item != null) {
									break;
								}
							}
						}

						// Only ExtraPOI items are opened, so a fallback base POI that is not an
						// ExtraPOI is not opened.
						if (item instanceof ExtraPOI) {
							openPoi((ExtraPOI) item, POICategoryListActivity.this);
						}
					}
				});

		// For parent category 5 the two switches toggle "favourite_events" instead of switching
		// list modes. populateList splits that category's POIs by isEvent.
		if ((parent != null) && (parent.getId() == 5)) {
			// Shows the switch panel that was hidden earlier because a parent category exists.
			findViewById(R.id.poi_category_list_panel).setVisibility(View.VISIBLE);

			((TextView) findViewById(R.id.poi_category_list_order_category)).setText(loc.getString("EventsMorePoi"));
			((TextView) findViewById(R.id.poi_category_list_order_distance)).setText(loc.getString("NearbyEvents"));

			// Both switches restart this activity with CLEAR_TOP and finish the current one. The
			// parent defaults to 5 and the events filter is carried over.
			findViewById(R.id.poi_category_list_order_distance).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent switchIntent = new Intent(POICategoryListActivity.this, POICategoryListActivity.class);
					switchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					switchIntent.putExtra("parent_category", getIntent().getIntExtra("parent_category",
							5));
					switchIntent.putExtra("favourite_events", true);
					switchIntent.putExtra("events", getIntent().getIntExtra("events", 0));
					startActivity(switchIntent);
					finish();
				}
			});
			findViewById(R.id.poi_category_list_order_category).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent switchIntent = new Intent(POICategoryListActivity.this, POICategoryListActivity.class);
					switchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					switchIntent.putExtra("parent_category", getIntent().getIntExtra("parent_category",
							5));
					switchIntent.putExtra("favourite_events", false);
					switchIntent.putExtra("events", getIntent().getIntExtra("events", 0));
					startActivity(switchIntent);
					finish();
				}
			});
		} else {
			// For other parents, the distance switch restarts with "unfiltered" and the category
			// switch restarts without it. Neither passes "parent_category", so both restart at the
			// top level.
			findViewById(R.id.poi_category_list_order_distance).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent switchIntent = new Intent(POICategoryListActivity.this, POICategoryListActivity.class);
					switchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					switchIntent.putExtra("unfiltered", true);
					switchIntent.putExtra("switch_enabled", true);
					switchIntent.putExtra("events", getIntent().getIntExtra("events", 0));
					startActivity(switchIntent);
					finish();
				}
			});
			findViewById(R.id.poi_category_list_order_category).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent switchIntent = new Intent(POICategoryListActivity.this, POICategoryListActivity.class);
					switchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					switchIntent.putExtra("switch_enabled", true);
					switchIntent.putExtra("events", getIntent().getIntExtra("events", 0));
					startActivity(switchIntent);
					finish();
				}
			});
			((TextView) findViewById(R.id.poi_category_list_order_category)).setText(loc
					.getString("CategoryMainSwitchCategory"));
			((TextView) findViewById(R.id.poi_category_list_order_distance)).setText(loc
					.getString("CategoryMainSwitchDistance"));
		}

		// Provider logo for the current language. When the file is missing, the whole provider
		// area is hidden.
		String imageFile = AppConfig.getDataPath("poiprovider_" + loc.getLanguage() + ".png");
		if (new File(imageFile).exists()) {
			((TextView) findViewById(R.id.poilist_poi_provider_label)).setText(loc.getString("PoiProvider"));
			findViewById(R.id.poilist_poi_provider).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.poilist_poi_provider_image)).setImageBitmap(BitmapFactory
					.decodeFile(imageFile));
		} else {
			findViewById(R.id.poilist_poi_provider).setVisibility(View.GONE);
		}

		// Runs last, once every field it reads has been set.
		populateList();
	}

	@Override
	protected void initViews() {
		super.initViews();

		((ListView) findViewById(R.id.poi_category_list_category_list)).invalidateViews();
	}

	
	/**
	 * Rebuilds adapterItems from scratch: category rows first, then POI rows after the filters. It
	 * then sets a new CategoryListAdapter, which resets the scroll position.
	 */
	private void populateList() {

		PreferenceStore preferences = GuideAtHandApplication.getInstance().getRegistrableSingleton(PreferenceStore.class);
		final PoiManager poiManager = GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class);


		adapterItems = new ArrayList<ListItem>();

		// Category rows appear only with no search, outside unfiltered mode and without a walk.
		// Each row is a direct child of parentCategory that has POIs or sub-categories.
		if(("".equals(searchText))&&(listMode!=2)&&(walkId==0)){  // Ha nem keresünk, akkor kategóriák
			poiManager.setActiveCategory(parentCategory, false);
			for (PoiCategory cat : categories) {
				if (cat.getParentId() == parentCategory) {
					if ((poiManager.getCategoryPoiCount(cat.getId()) != 0) || cat.hasSubcategories()) {
						adapterItems.add(new CategoryItem(cat));
					}
				}
			}
		}else{
			
			// Searching, unfiltered or walk lists activate the parent category with true as the
			// second argument, and show no category rows.
			poiManager.setActiveCategory(parentCategory, true);
		}
		
		((EditText) findViewById(R.id.poilist_filter)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
					searchText = FormatUtils.normalize(((EditText)v).getEditableText().toString());
					populateList();
					
		            return true;
				}		
				return false;
			}
		});

		
		PoiCategory category = poiManager.getCategoryById(parentCategory);

		// Fixed POIs are used only with no search and no walk. They keep the order of getPoiIds,
		// ids with no ExtraPOI are skipped, and name sorting is not applied.
		if ((category != null) && (category.hasFixedPois()) && ((searchText==null)||"".equals(searchText))&&(walkId==0)) {

			pois = new ArrayList<ExtraPOI>();

			for (Integer id : category.getPoiIds()) {
				ExtraPOI p = poiManager.getExtraPoiById(id.intValue());
				if (p == null) {
					continue;
				}
				pois.add(p);
			}
		}else{
			pois = poiManager.getFilteredPois(listMode);

			// Case-insensitive title sort, applied only to the filtered list and only when the
			// setting is "1".
			if ("1".equals(GuideAtHandApplication.getInstance().getSettings().properties.get("sortServicesByName"))) {
				Collections.sort(pois, new Comparator<ExtraPOI>() {
					public int compare(ExtraPOI poi1, ExtraPOI poi2) {
						return poi1.getTitle().compareToIgnoreCase(poi2.getTitle());
					}
		
				});
			}
		}

		if (parentCategory == 5) {
			List<ExtraPOI> splittedByEventType = new ArrayList<ExtraPOI>();
			if (favouriteEvents) {
				for (ExtraPOI poi : pois) {
					if (poiManager.isEvent(poi)) {
						splittedByEventType.add(poi);
					}
				}
			} else {
				for (ExtraPOI poi : pois) {
					if (!poiManager.isEvent(poi)) {
						splittedByEventType.add(poi);
					}
				}
			}
			pois = splittedByEventType;
		}

		// Applied after the event split, so a walk list for category 5 passes both filters.
		if (walkId != 0) {
			List<ExtraPOI> splittedByWalkID = new ArrayList<ExtraPOI>();
			for (ExtraPOI poi : pois) {
				if (poi.getWalkId() == walkId) {
					splittedByWalkID.add(poi);
				}
			}
			pois = splittedByWalkID;
		}

		// The tappable favourite toggle needs a resolved parent category that allows it; otherwise
		// rows show the passive favourite marker.
		boolean showFavouriteButton = ((category != null) && category.showsFavouriteButton());

		if ((pois != null) && ("".equals(searchText))) {
			for (ExtraPOI poi : pois) {
				// POIs with status 2 or above are left out, with or without a search.
				if(poi.getStatus()<2){
						adapterItems.add(new PoiItem(poi, poiManager, userLongitude, userLatitude, (String) preferences.get("distance_unit"), showFavouriteButton));
					}
			}
		}else if(pois!=null){
			for (ExtraPOI poi : pois) {
				// Search is a plain substring test of the normalised text against each POI's
				// getSearchText.
				if((poi.getStatus()<2)&&(poi.getSearchText().indexOf(searchText)>-1)){
						adapterItems.add(new PoiItem(poi, poiManager, userLongitude, userLatitude, (String) preferences
								.get("distance_unit"), showFavouriteButton));
					}
			}
		}
		
		
		((ListView) findViewById(R.id.poi_category_list_category_list)).setAdapter(new CategoryListAdapter(
				adapterItems));
		
	}	
}
