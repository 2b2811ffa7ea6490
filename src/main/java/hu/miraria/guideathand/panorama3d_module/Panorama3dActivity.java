package hu.miraria.guideathand.panorama3d_module;

import hu.miraria.guideathand.GAHActivity;

/**
 * 3D panorama screen of a POI, opened from the POI lists.
 */
public class Panorama3dActivity extends GAHActivity {
}
