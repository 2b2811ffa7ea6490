/*
 * Shows a searchable list of events in one of three modes chosen by the "mode" intent extra. Mode
 * 0 groups events by open day and is built on a background thread, mode 1 groups them by place,
 * and mode 2 shows one POI's sub-events grouped by place. setupLayout reads extras, settings and
 * the current position once, wires the search box, then calls refreshList. refreshList rebuilds
 * the adapter from the shared fields (mode, grouped, parentCategory, filterText, sortByAbc), and
 * the inner ListItem classes render each row. Clicks open POIViewActivity or
 * EventCalendarActivity, or relaunch this activity in another mode with the same grouping and
 * category extras.
 */
package hu.miraria.guideathand.poi_module;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.gps_module.GpsService;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.poi_module.model.OpenDayIntervall;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.guideathand.views.ManagedImageView;
import hu.miraria.guideathand_varmuzeum.R;

import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import app.web.ActivityHelper;
import app.web.ViewInflater;
import app.web.CategoryListAdapter;
import app.web.CategoryListAdapter.ListItem;
import app.web.FormatUtils;

import localization.Localizer;

import config.PreferenceStore;

import imaging.BitmapWrapper;

import geo.GeoMath;

/**
 * Activity for the event list.
 */
public class EventListActivity extends GAHActivity {
	/**
	 * Shared collator used when sortByAbc is on, to sort place groups in mode 1 and each day's
	 * events in mode 0. The rules rank listed multi-letter sequences such as "cs" as single
	 * letters after their base letter.
	 */
	public static final Collator COLLATOR = createCollator();

	/**
	 * Stays 0 when the setting is absent or fails to parse, and PoiRowItem only recolours titles
	 * when this is non-zero.
	 */
	private int titleColor;
	/**
	 * Projected with GeoMath.latitudeToY once in setupLayout and never refreshed; PlaceHeaderItem
	 * measures against POIs projected the same way.
	 */
	private long myLatitude;
	private long myLongitude;
	private String distanceUnit;

	/**
	 * PoiRowItem reads this field to find the next open slot; refreshList and setupLayout use
	 * their own local lookups.
	 */
	private PoiManager poiManager = GuideAtHandApplication.getInstance().getRegistrableSingleton(
			PoiManager.class);
	/**
	 * 0 lists by day, 1 by place, 2 lists the sub-events of the "poi" extra; any other value makes
	 * refreshList fill nothing.
	 */
	private int mode = 0;
	private Handler handler = new Handler();
	/**
	 * Cleared when the "non_grouped" extra is present, whatever its value. When false, mode 1
	 * omits place headers. Every relaunch below forwards it.
	 */
	private boolean grouped = true;
	/**
	 * 0 means no category; it is forwarded to relaunched lists only when greater than 0.
	 */
	private int parentCategory = 0;
	/**
	 * Normalized search text; the empty string disables filtering, otherwise a POI is kept when
	 * its search text contains this as a substring.
	 */
	private String filterText = "";
	private boolean sortByAbc = false;

	/**
	 * A malformed rule string would throw ParseException, so the fallback keeps the static
	 * initializer from failing.
	 */
	private static Collator createCollator() {
		try {
			return new RuleBasedCollator(
					"< a,A < á,Á < b,B < c,C < cs,Cs < d,D < dz,Dz < dzs,Dzs < e,E < é,É < f,F < g,G < gy,Gy < h,H < i,I < í,Í < j,J < k,K < l,L < ly,Ly < m,M < n,N < ny,Ny < o,O < ó,Ó < ö,Ö < õ,Õ < p,P < q,Q < r,R < s,S < sz,Sz < t,T < ty,Ty < u,U < ú,Ú < ü,Ü < û,Û < v,V < w,W < x,X < y,Y < z,Z < zs,Zs");
		} catch (ParseException e) {
			return Collator.getInstance();
		}
	}

	@Override
	protected void setupLayout() {
		this.setContentView(R.layout.eventlist);
		ActivityHelper.setup(this);

		// Get parameters
		Intent intent = this.getIntent();
		// Missing extras keep the field defaults: mode 0, grouped, no parent category.
		if (intent.hasExtra("mode")) {
			mode = intent.getExtras().getInt("mode", 0);
		}
		if (intent.hasExtra("non_grouped")) {
			grouped = false;
		}
		if (intent.hasExtra("parent_category")) {
			parentCategory = intent.getExtras().getInt("parent_category", 0);
		}

		// Initialize POI manager and load POIs
		GuideAtHandApplication app = (GuideAtHandApplication) this.getApplication();
		PoiManager poiManager = app.getRegistrableSingleton(PoiManager.class);
		// Loads the extra POIs before refreshList queries the manager for groups and open days.
		poiManager.loadExtraPois();

		// Get current position
		GpsService gps = app.getRegistrableSingleton(GpsService.class);
		PreferenceStore store = app.getRegistrableSingleton(PreferenceStore.class);
		// Position is taken once here, so place distances reflect where the user was when the
		// screen opened.
		GAHGeoPoint myloc = new GAHGeoPoint(gps.getCurrentLocation());
		myLatitude = GeoMath.latitudeToY(myloc.getLatitude());
		myLongitude = GeoMath.longitudeToX(myloc.getLongitude());
		distanceUnit = (String) store.get("distance_unit");

		// Get color settings
		String assetsYellowColor = app.getSettings().properties.get("assetsYellowColor");
		// A missing setting leaves titleColor at 0. An unparseable one is logged and also leaves
		// 0, so titles keep the layout colour.
		if (assetsYellowColor != null) {
			try {
				// The setting holds hex digits without the hash, e.g. "FFCC00" becomes "#FFCC00"
				// before parsing.
				titleColor = Color.parseColor('#' + assetsYellowColor);
			} catch (Exception e) {
				Log.e("assetsYellowColor", "", e);
			}
		}

		// Only the exact value "1" turns alphabetical sorting on; absent or any other value leaves
		// the manager's order.
		sortByAbc = "1".equals(app.getSettings().properties.get("sortEventSublistsByABC"));

		// Place selector
		if (grouped || mode != 1) {
			// The place selector is shown only for an ungrouped mode 1 list.
			findViewById(R.id.eventlist_choose_container).setVisibility(View.GONE);
		} else {
			findViewById(R.id.eventlist_choose_container).setVisibility(View.VISIBLE);
		}

		// Localize
		Localizer loc = app.getRegistrableSingleton(Localizer.class);

		((EditText) this.findViewById(R.id.eventlist_filter)).setHint(loc.getString("SearchView"));

		((EditText) this.findViewById(R.id.eventlist_filter)).setOnKeyListener(new View.OnKeyListener() {
			// Only a key-down Enter applies the search: it hides the keyboard, stores the
			// normalized text and rebuilds the list, returning true to consume the key. Other keys
			// return false, so typing reaches the field normally.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);

					EditText filter = (EditText) v;
					filterText = FormatUtils.normalize(filter.getEditableText().toString());
					refreshList();

					return true;
				}
				return false;
			}
		});

		// First build of the list with an empty filter.
		refreshList();
	}

	/**
	 * Rebuilds the list adapter, empty-result notice, ordering panel and click handling for the
	 * current mode. The three mode blocks are exclusive. Modes 1 and 2 work synchronously, while
	 * mode 0 collects rows on a worker thread and applies them via the handler.
	 */
	private void refreshList() {
		GuideAtHandApplication app = (GuideAtHandApplication) this.getApplication();
		final Localizer loc = app.getRegistrableSingleton(Localizer.class);
		final PoiManager poiManager = app.getRegistrableSingleton(PoiManager.class);

		// Show the sub-events of a POI grouped by place
		if (mode == 2) {
			// Mode 2 needs a "poi" extra; "placeId" defaults to 0, which matches no header in the
			// scroll check below.
			final ExtraPOI poi = (ExtraPOI) this.getIntent().getExtras().get("poi");
			int actPlaceId = this.getIntent().getIntExtra("placeId", 0);
			final CategoryListAdapter adapter;

			List<PoiManager.LocationGroup> groups = poiManager.buildLocationGroups(poi.getSubEvents(), true);

			List<ListItem> items = new ArrayList<ListItem>();

			int scrollTo = 0;

			for (PoiManager.LocationGroup group : groups) {
				List<ExtraPOI> pois = group.pois;

				// The same filter is applied in all three modes: empty filterText keeps every POI,
				// otherwise indexOf must find it in the POI's search text.
				if (!"".equals(filterText)) {
					List<ExtraPOI> filtered = new ArrayList<ExtraPOI>();

					for (ExtraPOI p : pois) {
						if (p.getSearchText().indexOf(filterText) > -1) {
							filtered.add(p);
						}
					}

					pois = filtered;
				}

				// Groups left empty by the filter are skipped, so no header appears without rows.
				if (pois.size() == 0) {
					continue;
				}

				items.add(new PlaceHeaderItem(group.poi));

				// Remembers the index of the header of the requested place. E.g. if the first
				// surviving group adds a header and 3 rows, the next header lands at index 4, and
				// items.size() - 1 gives 4.
				if (group.poi.getId() == actPlaceId) {
					scrollTo = items.size() - 1;
				}

				for (ExtraPOI placePoi : pois) {
					items.add(new PoiRowItem(placePoi, 0, null));
				}
			}

			adapter = new CategoryListAdapter(items);

			if (adapter.getCount() == 0) {
				this.findViewById(R.id.eventlist_no_result).setVisibility(View.VISIBLE);
				((TextView) this.findViewById(R.id.eventlist_no_result)).setText(loc
						.getString("NoResults"));
			} else {
				this.findViewById(R.id.eventlist_no_result).setVisibility(View.GONE);
			}

			((ListView) this.findViewById(R.id.eventlist_poi_list)).setAdapter(adapter);

			// Index 0 is already the top of the list, so only later positions need setSelection.
			if (scrollTo > 0) {
				((ListView) this.findViewById(R.id.eventlist_poi_list)).setSelection(scrollTo);
			}

			// Ordering panel
			this.findViewById(R.id.event_list_panel).setVisibility(View.GONE);

			((ListView) this.findViewById(R.id.eventlist_poi_list))
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
							// Only positions whose adapter item is an ExtraPOI open a detail view;
							// anything else is ignored.
							Object item = adapter.getItem(position);

							if (!(item instanceof ExtraPOI)) {
								return;
							}

							ExtraPOI poi = (ExtraPOI) item;

							// Opens the sub-event as an event detail without navigation, marked as
							// coming from the list.
							Intent intent = new Intent(EventListActivity.this,
									POIViewActivity.class);
							intent.putExtra("poi", poi);
							intent.putExtra("from_poi_list", true);
							intent.putExtra("event", true);
							intent.putExtra("without_navigation", true);
							intent.putExtra("showExtraVoices", true);

							EventListActivity.this.startActivity(intent);
						}
					});
		}

		// Show events grouped by place
		if (mode == 1) {
			// Final because the click listener below looks rows up in this list by position, so it
			// must be the same list handed to the adapter.
			final List<ListItem> items = new ArrayList<ListItem>();

			List<PoiManager.LocationGroup> groups = poiManager.getPoisForCategory(parentCategory);

			// Sorts the returned group list in place by place title using COLLATOR; without this
			// the manager's order is kept.
			if (sortByAbc) {
				Collections.sort(groups, new Comparator<PoiManager.LocationGroup>() {
					@Override
					public int compare(PoiManager.LocationGroup a, PoiManager.LocationGroup b) {
						return COLLATOR.compare(a.poi.getTitle(), b.poi.getTitle());
					}
				});
			}

			for (PoiManager.LocationGroup group : groups) {
				// Filter POIs
				List<ExtraPOI> pois = group.pois;

				if (!"".equals(filterText)) {
					List<ExtraPOI> filtered = new ArrayList<ExtraPOI>();

					for (ExtraPOI p : pois) {
						if (p.getSearchText().indexOf(filterText) > -1) {
							filtered.add(p);
						}
					}

					pois = filtered;
				}

				if (pois.size() == 0) {
					continue;
				}

				// Ungrouped lists show the place's events without the place header.
				if (grouped) {
					items.add(new PlaceHeaderItem(group.poi));
				}

				for (ExtraPOI poi : pois) {
					// Events with sub-events become PoiGroupItem rows that open a nested list;
					// others are plain rows. Both keep the place id for the nested list's scroll
					// target.
					items.add(poi.getSubEvents().size() > 0 ? new PoiGroupItem(poi, group.poi.getId(), null)
							: new PoiRowItem(poi, group.poi.getId(), null));
				}
			}

			final CategoryListAdapter adapter = new CategoryListAdapter(items);

			if (adapter.getCount() == 0) {
				this.findViewById(R.id.eventlist_no_result).setVisibility(View.VISIBLE);
				((TextView) this.findViewById(R.id.eventlist_no_result)).setText(loc
						.getString("NoResults"));
			} else {
				this.findViewById(R.id.eventlist_no_result).setVisibility(View.GONE);
			}

			((ListView) this.findViewById(R.id.eventlist_poi_list)).setAdapter(adapter);

			// Ordering panel
			((ImageView) this.findViewById(R.id.event_list_switch_image))
					.setImageResource(R.drawable.bal);

			// Tapping the time label reopens this activity in mode 0. CLEAR_TOP plus finish()
			// replaces the current list rather than stacking another.
			TextView timeOrder = (TextView) this.findViewById(R.id.event_list_order_time);

			timeOrder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(EventListActivity.this, EventListActivity.class);

					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("mode", 0);

					// Only the presence of "non_grouped" is checked on the receiving side, so the
					// value 1 is arbitrary.
					if (!grouped) {
						intent.putExtra("non_grouped", 1);
					}

					if (parentCategory > 0) {
						intent.putExtra("parent_category", parentCategory);
					}

					EventListActivity.this.startActivity(intent);
					EventListActivity.this.finish();
				}
			});

			timeOrder.setText(loc.getString("EventsMainTime"));
			timeOrder.setTextColor(Color.WHITE);

			TextView distanceOrder = (TextView) this.findViewById(R.id.event_list_order_distance);

			distanceOrder.setText(loc.getString("EventsMainPlace"));
			distanceOrder.setTextColor(getResources().getColor(R.color.switchText));

			// Add listener
			((ListView) this.findViewById(R.id.eventlist_poi_list))
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
							// Position indexes the same list the adapter was built from, so
							// headers and rows are told apart by their class.
							Object listItem = items.get(position);

							ExtraPOI poi = null;
							int placeId = 0;

							if (listItem instanceof PoiGroupItem) {
								PoiGroupItem item = (PoiGroupItem) listItem;

								poi = item.poi;
								placeId = item.placeId;
							} else if (listItem instanceof PoiRowItem) {
								PoiRowItem item = (PoiRowItem) listItem;

								poi = item.poi;
								placeId = item.placeId;
							} else {
								// A place header opens the place itself, without the "event" flag
								// that event rows send.
								if (listItem instanceof PlaceHeaderItem) {
									PlaceHeaderItem item = (PlaceHeaderItem) listItem;
									Intent intent = new Intent(EventListActivity.this,
											POIViewActivity.class);
									intent.putExtra("poi", item.poi);
									intent.putExtra("from_poi_list", true);
									intent.putExtra("without_navigation", true);
									intent.putExtra("showExtraVoices", true);

									EventListActivity.this.startActivity(intent);
								}

								return;
							}

							// An event with sub-events opens a mode 2 list, with placeId so it
							// scrolls to that place's header.
							if (poi.getSubEvents().size() > 0) {
								Intent intent = new Intent(EventListActivity.this,
										EventListActivity.class);

								intent.putExtra("poi", poi);
								intent.putExtra("placeId", placeId);
								intent.putExtra("mode", 2);

								if (!grouped) {
									intent.putExtra("non_grouped", 1);
								}

								if (parentCategory > 0) {
									intent.putExtra("parent_category", parentCategory);
								}

								EventListActivity.this.startActivity(intent);
							} else {
								// A single event opens its detail view directly.
								Intent intent = new Intent(EventListActivity.this,
										POIViewActivity.class);

								intent.putExtra("poi", poi);
								intent.putExtra("from_poi_list", true);
								intent.putExtra("event", true);
								intent.putExtra("without_navigation", true);
								intent.putExtra("showExtraVoices", true);

								EventListActivity.this.startActivity(intent);
							}
						}
					});
		}

		// Show events grouped by day
		if (mode == 0) {
			// Set before the worker starts. The posted UI update ends by calling hideLoadingDialog
			// once the list is in place.
			this.keepDialogOpen = true;

			// Day grouping runs off the UI thread. The handler was created with the activity, so
			// the posted Runnable runs on the UI thread, where views may be touched.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final List<ListItem> items = new ArrayList<ListItem>();

					for (PoiManager.DayPois day : poiManager.getOpenDays(parentCategory)) {
						List<ExtraPOI> pois = day.pois;

						if (!"".equals(filterText)) {
							List<ExtraPOI> filtered = new ArrayList<ExtraPOI>();

							for (ExtraPOI p : pois) {
								if (p.getSearchText().indexOf(filterText) > -1) {
									filtered.add(p);
								}
							}

							pois = filtered;
						}

						if (pois.size() == 0) {
							continue;
						}

						// With no filter, pois is day.pois itself, so the sort reorders the
						// manager's day list in place.
						if (sortByAbc) {
							Collections.sort(pois, new Comparator<ExtraPOI>() {
								@Override
								public int compare(ExtraPOI a, ExtraPOI b) {
									return COLLATOR.compare(a.getTitle(), b.getTitle());
								}
							});
						}

						// Each date header is added only after the day has at least one matching
						// event, so days without matches vanish completely.
						items.add(new DateHeaderItem(day.date));

						for (ExtraPOI poi : pois) {
							// Place id 0 and the day's date: rows then show that day's hours, and
							// the date is passed on as "date" or "actDay" on click.
							items.add(poi.getSubEvents().size() > 0 ? new PoiGroupItem(poi, 0, day.date)
									: new PoiRowItem(poi, 0, day.date));
						}
					}

					handler.post(new Runnable() {
						@Override
						public void run() {
							// The adapter and listeners are built here on the UI thread from the
							// list finished by the worker.
							final CategoryListAdapter adapter = new CategoryListAdapter(items);

							if (adapter.getCount() == 0) {
								EventListActivity.this.findViewById(R.id.eventlist_no_result)
										.setVisibility(View.VISIBLE);
								((TextView) EventListActivity.this
										.findViewById(R.id.eventlist_no_result))
										.setText(loc.getString("NoResults"));
							} else {
								EventListActivity.this.findViewById(R.id.eventlist_no_result)
										.setVisibility(View.GONE);
							}

							((ListView) EventListActivity.this
									.findViewById(R.id.eventlist_poi_list)).setAdapter(adapter);

							((ListView) EventListActivity.this
									.findViewById(R.id.eventlist_poi_list))
									.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										public void onItemClick(AdapterView<?> parent, View view,
												int position, long id) {
											// Date headers fall to the final else and do nothing
											// when tapped.
											Object listItem = items.get(position);

											ExtraPOI poi = null;
											Date day = null;

											if (listItem instanceof PoiGroupItem) {
												PoiGroupItem item = (PoiGroupItem) listItem;

												poi = item.poi;
												day = item.date;
											} else if (listItem instanceof PoiRowItem) {
												PoiRowItem item = (PoiRowItem) listItem;

												poi = item.poi;
												day = item.date;
											} else {
												return;
											}

											if (poi.getSubEvents().size() > 0) {
												// With a screen reader active, sub-events open as a
												// mode 2 list instead of the calendar. No placeId is
												// sent, so that list does not scroll.
												if (GuideAtHandApplication.getInstance()
														.isScreenReaderActive()) {
													Intent intent = new Intent(
															EventListActivity.this,
															EventListActivity.class);

													intent.putExtra("poi", poi);
													intent.putExtra("mode", 2);

													if (!grouped) {
														intent.putExtra("non_grouped", 1);
													}

													if (parentCategory > 0) {
														intent.putExtra("parent_category", parentCategory);
													}

													EventListActivity.this.startActivity(intent);
												} else {
													// Otherwise sub-events open in the calendar view for
													// the row's day.
													Intent intent = new Intent(
															EventListActivity.this,
															EventCalendarActivity.class);

													intent.putExtra("poi", poi);
													intent.putExtra("date", day);

													EventListActivity.this.startActivity(intent);
												}
											} else {
												// Single events open their detail view with the
												// row's day as "actDay".
												Intent intent = new Intent(EventListActivity.this,
														POIViewActivity.class);

												intent.putExtra("poi", poi);
												intent.putExtra("from_poi_list", true);
												intent.putExtra("event", true);
												intent.putExtra("without_navigation", true);
												intent.putExtra("showExtraVoices", true);
												intent.putExtra("actDay", day);

												EventListActivity.this.startActivity(intent);
											}
										}
									});

							// Ordering panel
							EventListActivity.this.findViewById(R.id.event_list_order_distance)
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											// Tapping the distance label reopens this activity in
											// mode 1, replacing the current screen like the time
											// label does in mode 1.
											Intent intent = new Intent(EventListActivity.this,
													EventListActivity.class);

											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											intent.putExtra("mode", 1);

											if (!grouped) {
												intent.putExtra("non_grouped", 1);
											}

											if (parentCategory > 0) {
												intent.putExtra("parent_category", parentCategory);
											}

											EventListActivity.this.startActivity(intent);
											EventListActivity.this.finish();
										}
									});

							((TextView) EventListActivity.this
									.findViewById(R.id.event_list_order_time)).setText(loc
									.getString("EventsMainTime"));

							((TextView) EventListActivity.this
									.findViewById(R.id.event_list_order_distance)).setText(loc
									.getString("EventsMainPlace"));

							EventListActivity.this.hideLoadingDialog();
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Header row for one day in mode 0 showing year, month name and day number; getItem returns
	 * the Date.
	 */
	private class DateHeaderItem implements CategoryListAdapter.ListItem {
		private Date date;

		public DateHeaderItem(Date date) {
			this.date = date;
		}

		@Override
		public View getView(View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				view = ViewInflater.inflate(EventListActivity.this, R.layout.eventlist_header);
			}

			// Uses the default-timezone calendar. The day number gets a trailing dot, e.g. 5 shows
			// as "5.".
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);

			String month = FormatUtils.monthName(cal.get(Calendar.MONTH));
			String day = "" + cal.get(Calendar.DAY_OF_MONTH);

			((TextView) view.findViewById(R.id.eventlist_header_year)).setText(String.valueOf(cal
					.get(Calendar.YEAR)));
			((TextView) view.findViewById(R.id.eventlist_header_month)).setText(month);
			((TextView) view.findViewById(R.id.eventlist_header_day)).setText(day + ".");

			return view;
		}

		@Override
		public Object getItem() {
			return date;
		}
	}

	/**
	 * Header row for a place, showing its title and, when the place has coordinates, its distance
	 * from the position taken in setupLayout.
	 */
	private class PlaceHeaderItem implements CategoryListAdapter.ListItem {
		private ExtraPOI poi;

		public PlaceHeaderItem(ExtraPOI poi) {
			this.poi = poi;
		}

		@Override
		public View getView(View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				view = ViewInflater.inflate(EventListActivity.this, R.layout.eventlist_place_header);
			}

			((TextView) view.findViewById(R.id.eventlist_place_header_title)).setText(poi.getTitle());

			// A location of exactly 0,0 is treated as unknown, so the distance block is hidden
			// rather than measured.
			if (poi.getLocation().getLatitude() == 0 && poi.getLocation().getLongitude() == 0) {
				view.findViewById(R.id.eventlist_place_header_distance_container).setVisibility(
						View.GONE);
			} else {
				view.findViewById(R.id.eventlist_place_header_distance_container).setVisibility(
						View.VISIBLE);

				// Both points are projected with the same GeoMath functions. The result is
				// truncated to an int before formatting with the stored distance unit.
				double distance = GeoMath.distance(GeoMath
						.longitudeToX(poi.getLocation().getLongitude()), GeoMath.latitudeToY(poi
						.getLocation().getLatitude()), myLongitude, myLatitude);

				((TextView) view.findViewById(R.id.eventlist_place_header_distance))
						.setText(FormatUtils.formatDistance((int) distance, distanceUnit));
			}

			return view;
		}

		@Override
		public Object getItem() {
			return poi;
		}
	}

	/**
	 * Row for an event that has sub-events, showing its title, date text and image; tapping it
	 * opens a nested list or the calendar.
	 */
	private class PoiGroupItem implements CategoryListAdapter.ListItem {
		private ExtraPOI poi;
		private int placeId;
		private Date date;

		public PoiGroupItem(ExtraPOI poi, int placeId, Date date) {
			this.poi = poi;
			this.placeId = placeId;
			this.date = date;
		}

		@Override
		public View getView(View convertView, ViewGroup parent) {
			View view = convertView;

			// A recycled view is reused only if its tag holds this POI's id; otherwise a fresh
			// layout is inflated and tagged with the id.
			if (view == null || ((Integer) view.getTag()).intValue() != poi.getId()) {
				view = ViewInflater.inflate(EventListActivity.this, R.layout.eventlist_group_item);
				view.setTag(poi.getId());
			}

			ManagedImageView image = (ManagedImageView) view
					.findViewById(R.id.eventlist_group_item_image);

			try {
				((TextView) view.findViewById(R.id.eventlist_group_item_title)).setText(poi.getTitle());
				((TextView) view.findViewById(R.id.eventlist_group_item_date)).setText(poi.getDateText());
			} catch (Exception e) {
				Log.e(PoiGroupItem.class.getName(), "Cannot load image!", e);
			}

			// The image is loaded at 57 by 62 on every bind, reused view or not.
			image.setImageBitmap(PoiManager.loadPoiBitmap(poi, 57, 62));

			return view;
		}

		@Override
		public Object getItem() {
			return poi;
		}
	}

	/**
	 * Row for a single event. Its date line is built from the next open slot after this row's
	 * date, null in mode 1.
	 */
	private class PoiRowItem implements CategoryListAdapter.ListItem {
		private ExtraPOI poi;
		private int placeId;
		private Date date;

		public PoiRowItem(ExtraPOI poi, int placeId, Date date) {
			this.poi = poi;
			this.placeId = placeId;
			this.date = date;
		}

		@Override
		public View getView(View convertView, ViewGroup parent) {
			View view = convertView;

			// Same reuse rule as PoiGroupItem: a view is recycled only for the same POI id, so
			// stale content can only come from the same POI.
			if (view == null || ((Integer) view.getTag()).intValue() != poi.getId()) {
				view = ViewInflater.inflate(EventListActivity.this, R.layout.eventlist_item);
				view.setTag(poi.getId());
			}

			((TextView) view.findViewById(R.id.eventlist_item_title)).setText(poi.getTitle());

			// 0 means no custom colour was configured, so the layout's title colour is left alone.
			if (titleColor != 0) {
				((TextView) view.findViewById(R.id.eventlist_item_title)).setTextColor(titleColor);
			}

			// Get date info
			String date = "";

			// Events without open intervals get an empty date line.
			if (poi.getOpenIntervals().size() > 0) {
				PoiManager.OpenSlot slot = poiManager.getNextOpenSlot(poi, this.date);

				if (slot != null) {
					// In mode 1 rows carry no day header, so the slot's year, month name and day
					// are prefixed, e.g. "2. March 7. " style text before the hours.
					if (mode == 1) {
						Calendar day = Calendar.getInstance();
						day.setTime(slot.start);
						date = day.get(Calendar.YEAR) + ". "
								+ FormatUtils.monthName(day.get(Calendar.MONTH)) + " "
								+ day.get(Calendar.DAY_OF_MONTH) + ". ";
					}

					if (slot.day != null) {
						boolean first = true;

						// Intervals are joined with ", " and each is formatted with two-digit
						// fields, e.g. 9:00–12:00 and 14:30–18:00 give "09:00 - 12:00, 14:30 -
						// 18:00".
						for (OpenDayIntervall interval : slot.day.getIntervals()) {
							if (!first) {
								date += ", ";
							}

							first = false;
							date += FormatUtils.twoDigits(interval.getOpenHour()) + ":"
									+ FormatUtils.twoDigits(interval.getOpenMinute()) + " - "
									+ FormatUtils.twoDigits(interval.getCloseHour()) + ":"
									+ FormatUtils.twoDigits(interval.getCloseMinute());
						}
					}
				}
			}

			((TextView) view.findViewById(R.id.eventlist_item_date)).setText(date);

			BitmapWrapper image = PoiManager.loadPoiBitmap(poi, 57, 62);

			// A null bitmap leaves the image view as it was; because reuse requires the same POI
			// id, anything left there belongs to this POI.
			if (image != null) {
				((ManagedImageView) view.findViewById(R.id.eventlist_item_image))
						.setImageBitmap(image);
			}

			return view;
		}

		@Override
		public Object getItem() {
			return poi;
		}
	}
}
