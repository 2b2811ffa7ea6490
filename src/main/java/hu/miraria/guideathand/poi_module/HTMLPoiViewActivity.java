/*
 * Adds to POIViewActivity only a static auto-play flag, shared by every instance.
 */
package hu.miraria.guideathand.poi_module;

/**
 * POI view of a POI with an HTML page, with its own voice auto-play flag.
 */
public class HTMLPoiViewActivity extends POIViewActivity {

	public static boolean autoPlay = true;
}
