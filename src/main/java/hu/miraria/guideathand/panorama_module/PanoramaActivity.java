package hu.miraria.guideathand.panorama_module;

import hu.miraria.guideathand.GAHActivity;

/**
 * Panorama screen of a POI, opened from the POI lists.
 */
public class PanoramaActivity extends GAHActivity {
}
