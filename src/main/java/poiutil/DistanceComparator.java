/*
 * Orders ExtraPOIs by their GeoMath distance from a fixed position, given longitude first. Each
 * POI's location in degrees is converted with GeoMath.longitudeToX and latitudeToY before
 * measuring.
 */
package poiutil;

import java.util.Comparator;

import geo.GeoMath;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;

/**
 * Orders POIs nearest first from a position given in GeoMath microdegrees.
 */
public class DistanceComparator implements Comparator<ExtraPOI> {
	private final long longitude;
	private final long latitude;

	public DistanceComparator(long longitude, long latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	@Override
	public int compare(ExtraPOI lhs, ExtraPOI rhs) {
		return Double.compare(distanceTo(lhs), distanceTo(rhs));
	}

	private double distanceTo(ExtraPOI poi) {
		GAHGeoPoint location = poi.getLocation();
		return GeoMath.distance(GeoMath.longitudeToX(location.getLongitude()),
				GeoMath.latitudeToY(location.getLatitude()), longitude, latitude);
	}
}
