/*
 * Immutable latitude and longitude pair in degrees, built directly or taken from an Android
 * Location. Only the two coordinates are kept.
 */
package hu.miraria.guideathand.tour_module.model;

import android.location.Location;

import java.io.Serializable;

/**
 * A geographic position in degrees.
 */
public class GAHGeoPoint implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double latitude;
	private final double longitude;

	public GAHGeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Altitude, accuracy and time of the Location are not carried over.
	 */
	public GAHGeoPoint(Location location) {
		this(location.getLatitude(), location.getLongitude());
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
