package hu.miraria.guideathand.map_module;

import hu.miraria.guideathand.GAHActivity;

/**
 * Map screen, opened with the mode extra (explore, one_poi, track).
 */
public class GAHMapActivity extends GAHActivity {
}
