/*
 * Tracks the device position in one shared volatile field. The constructor, when fine location is
 * granted, registers one listener with every enabled provider on the main looper and seeds the
 * field with the newest last-known position; after that, the listener overwrites the field on each
 * update. getLocation and its two aliases read the field once and fall back to the placeholder.
 * navigate hands a coordinate pair to whichever app handles geo: URIs.
 */
package hu.miraria.guideathand.gps_module;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import hu.miraria.guideathand.application.GuideAtHandApplication;

/**
 * The device position over LocationManager. Never null: without a fix it is a Location with accuracy 1000,
 * which the lists read as "no fix".
 */
public class GpsService {
	private static final float NO_FIX_ACCURACY = 1000f;
	private static final long MIN_UPDATE_MILLIS = 5000;
	private static final float MIN_UPDATE_METRES = 5f;

	private final Location noFix = new Location("none");
	/**
	 * Null until the first last-known position or update arrives. It is volatile because the
	 * listener writes it on the main looper while getters may read it from any thread.
	 */
	private volatile Location location;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location newLocation) {
			// Whichever provider reports last replaces the value, whatever its accuracy.
			location = newLocation;
		}
	};

	/**
	 * Starts position updates from every enabled provider when the app may use the precise location, and
	 * begins with the newest last known position.
	 */
	public GpsService(GuideAtHandApplication app) {
		// This is set before the permission check, so the placeholder carries accuracy 1000 even
		// when the constructor returns early.
		noFix.setAccuracy(NO_FIX_ACCURACY);

		if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Without the permission no updates are requested, so location stays null and
			// getLocation always returns noFix.
			return;
		}

		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

		// getProviders(true) lists only the providers enabled at this moment, and registration
		// happens only here.
		for (String provider : locationManager.getProviders(true)) {
			locationManager.requestLocationUpdates(provider, MIN_UPDATE_MILLIS, MIN_UPDATE_METRES, listener,
					Looper.getMainLooper());

			Location last = locationManager.getLastKnownLocation(provider);
			// Read once into a local, because the listener may already have set the field since
			// the registration above.
			Location current = location;

			// The position with the greater getTime wins. For example, a last fix with time 1000
			// from one provider loses to one with time 2000 from the next.
			if (last != null && (current == null || last.getTime() > current.getTime())) {
				location = last;
			}
		}
	}

	public Location getLocation() {
		Location current = location;
		// A single read of the volatile field keeps the null check and the return on the same
		// value.
		return current != null ? current : noFix;
	}

	public Location getLastLocation() {
		return getLocation();
	}

	public Location getCurrentLocation() {
		return getLocation();
	}

	/**
	 * Opens the navigation app (a geo: URI) at the given place.
	 */
	public void navigate(Context context, double latitude, double longitude) {
		String place = latitude + "," + longitude;
		// When no app handles geo: URIs, startActivity throws ActivityNotFoundException, which is
		// not caught here.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + place + "?q=" + place)));
	}
}
