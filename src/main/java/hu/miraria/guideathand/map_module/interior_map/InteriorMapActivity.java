package hu.miraria.guideathand.map_module.interior_map;

import hu.miraria.guideathand.GAHActivity;

/**
 * Interior map screen of a POI, opened from the POI view.
 */
public class InteriorMapActivity extends GAHActivity {
}
