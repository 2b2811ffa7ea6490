/*
 * Converts degrees to rounded microdegree integers, measures haversine distance on a 6371 km
 * sphere, and maps web-mercator world pixels back to degrees.
 */
package geo;

/**
 * Coordinate helpers: fixed-point microdegrees (x longitude, y latitude), distances in metres and
 * web-mercator pixels of 256-pixel tiles.
 */
public final class GeoMath {
	private static final double MICRODEGREES = 1e6;
	private static final double EARTH_RADIUS_METRES = 6371000;
	private static final int TILE_SIZE = 256;

	private GeoMath() {
	}

	public static long longitudeToX(double longitude) {
		// Rounds to the nearest microdegree, e.g. 19.0402351 gives 19040235.
		return Math.round(longitude * MICRODEGREES);
	}

	public static long latitudeToY(double latitude) {
		return Math.round(latitude * MICRODEGREES);
	}

	/**
	 * Great-circle (haversine) distance in metres between (x1, y1) and (x2, y2), all in microdegrees.
	 */
	public static double distance(long x1, long y1, long x2, long y2) {
		double lat1 = Math.toRadians(y1 / MICRODEGREES);
		double lat2 = Math.toRadians(y2 / MICRODEGREES);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians((x2 - x1) / MICRODEGREES);

		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// One degree of latitude, 1000000 microdegrees, gives about 111195 m.
		return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(a));
	}

	/**
	 * Longitude in degrees of the world pixel column px at the zoom level.
	 */
	public static double pixelXToLongitude(int px, int zoom) {
		// At zoom 0 the world is 256 pixels wide, so px 128 gives 128/256*360-180 = 0°.
		return px / worldSize(zoom) * 360.0 - 180.0;
	}

	/**
	 * Latitude in degrees of the world pixel row py at the zoom level.
	 */
	public static double pixelYToLatitude(int py, int zoom) {
		double n = Math.PI - 2 * Math.PI * py / worldSize(zoom);
		// py 0 gives n = π and about 85.05°; the middle row gives n = 0 and 0°.
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	private static double worldSize(int zoom) {
		return (double) TILE_SIZE * (1L << zoom);
	}
}
