/*
 * Checks GeoMath's conversion of pixel coordinates at a zoom level into Web Mercator longitude and
 * latitude, at the world's edges, at its centre and around one known point's tile.
 */
package geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeoMathTest {

	@Test
	public void pixelsTurnIntoWebMercatorDegrees() {
		assertEquals(-180, GeoMath.pixelXToLongitude(0, 3), 1e-9);
		assertEquals(0, GeoMath.pixelXToLongitude(128 << 3, 3), 1e-9);
		// Multiplication binds tighter than the shift, so this is 768 << 1 = 1536, three quarters
		// of the 2048-pixel width at zoom 3, hence 90.
		assertEquals(90, GeoMath.pixelXToLongitude(3 * 256 << 1, 3), 1e-9);
		assertEquals(0, GeoMath.pixelYToLatitude(128, 0), 1e-9);
		assertEquals(85.0511287798, GeoMath.pixelYToLatitude(0, 5), 1e-9);
		assertEquals(-85.0511287798, GeoMath.pixelYToLatitude(256 << 5, 5), 1e-9);
		// The castle (47.4962 N, 19.0396 E) lies in tile 18117/11458 of zoom 15, large pixel numbers included.
		assertTrue(GeoMath.pixelXToLongitude(18117 * 256, 15) <= 19.0396);
		assertTrue(GeoMath.pixelXToLongitude(18118 * 256, 15) > 19.0396);
		assertTrue(GeoMath.pixelYToLatitude(11458 * 256, 15) >= 47.4962);
		assertTrue(GeoMath.pixelYToLatitude(11459 * 256, 15) < 47.4962);
	}
}
