package hu.miraria.guideathand.tour_module;

import hu.miraria.guideathand.GAHActivity;

/**
 * Walk list screen, opened from the web pages' goto_walks and goto_walk links.
 */
public class TourListActivity extends GAHActivity {
}
