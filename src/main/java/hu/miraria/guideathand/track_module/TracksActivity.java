package hu.miraria.guideathand.track_module;

import hu.miraria.guideathand.GAHActivity;

/**
 * Track list screen, opened from the web pages' goto_moments link.
 */
public class TracksActivity extends GAHActivity {
}
