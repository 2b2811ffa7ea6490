package hu.miraria.guideathand.moments_module;

import hu.miraria.guideathand.GAHActivity;

/**
 * Screen that edits a user's own POI, opened from the POI lists.
 */
public class CreatePoiActivity extends GAHActivity {
}
