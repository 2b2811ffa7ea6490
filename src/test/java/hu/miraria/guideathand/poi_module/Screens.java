/*
 * Drives the app's screens under Robolectric as a user would. followMenuLink builds MainActivity,
 * hands a URL to the menu WebView's client and returns the intent that this started. open then
 * builds the target activity from that intent, and rows, titles and tap read and click its list.
 * idle advances the paused main looper by 200 ms after each step, so work the screens posted in
 * the meantime runs before the next assertion. gpsFix and allowLocation prepare location before a
 * screen or PoiManager is loaded.
 */
package hu.miraria.guideathand.poi_module;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import hu.miraria.guideathand.MainActivity;
import hu.miraria.guideathand_varmuzeum.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the list screens as a user does: a link of the menu page, then the screen it starts.
 */
final class Screens {

	private Screens() {
	}

	static void idle() {
		// Advances the main looper's fake clock by 200 ms and runs the tasks that fall due within
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/**
	 * Grants the location permission and turns GPS on, without a fix yet.
	 */
	static LocationManager allowLocation() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return manager;
	}

	/**
	 * A GPS fix at the place.
	 */
	static void gpsFix(double latitude, double longitude) {
		LocationManager manager = allowLocation();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// The accuracy is 10 metres, and the time is set to now so the fix is current.
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		// Robolectric records this as the provider's last known location and hands it to any
		// listeners already registered.
		shadowOf(manager).simulateLocation(location);
	}

	/**
	 * The intent that the menu page's link starts.
	 */
	static Intent followMenuLink(String url) {
		// setup() takes the activity through create, start and resume; idle then lets the menu
		// page's posted work run before the WebView is looked up.
		MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		WebView page = menu.findViewById(R.id.main_wv_panel);
		// The client is called directly instead of loading the page. getNextStartedActivity takes
		// the next started intent off the queue, or null if the link started nothing; open asserts
		// that it is not null.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		return shadowOf(menu).getNextStartedActivity();
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertNotNull(intent);
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * The objects the list's rows stand for, once the list has an adapter (waits for lists built off the
	 * main thread).
	 */
	static List<Object> rows(ListView list) throws InterruptedException {
		// Waits up to 100 rounds of 20 ms real time (about 2 s), idling the looper each round so
		// that an adapter set from a background thread is delivered. If none arrives, getAdapter
		// stays null and the loop below fails.
		for (int n = 0; n < 100 && list.getAdapter() == null; n++) {
			Thread.sleep(20);
			idle();
		}
		ListAdapter adapter = list.getAdapter();
		List<Object> rows = new ArrayList<Object>();
		for (int n = 0; n < adapter.getCount(); n++) {
			rows.add(adapter.getItem(n));
		}
		return rows;
	}

	/**
	 * Category rows give their name and POI rows their title; any other row object, such as a date
	 * header, gives the fixed word "date".
	 */
	static String title(Object row) {
		return row instanceof poicategory.PoiCategory ? ((poicategory.PoiCategory) row).getName()
				: row instanceof hu.miraria.guideathand.poi_module.model.POI
						? ((hu.miraria.guideathand.poi_module.model.POI) row).getTitle() : "date";
	}

	static List<String> titles(ListView list) throws InterruptedException {
		List<String> titles = new ArrayList<String>();
		for (Object row : rows(list)) {
			titles.add(title(row));
		}
		return titles;
	}

	static Intent tap(Activity activity, ListView list, int position) {
		// A fresh row view comes from the adapter, and the position doubles as the item id. The
		// returned intent is null if the click started no activity.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return shadowOf(activity).getNextStartedActivity();
	}
}
