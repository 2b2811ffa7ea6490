package hu.miraria.guideathand.poi_module;

import hu.miraria.guideathand.GAHActivity;

/**
 * Plain POI list screen, opened from the category list's order switch.
 */
public class POIListActivity extends GAHActivity {
}
