package hu.miraria.guideathand.moments_module;

import hu.miraria.guideathand.GAHActivity;

/**
 * Moments list screen, opened from the web pages' goto_elmenylista link.
 */
public class MomentsActivity extends GAHActivity {
}
