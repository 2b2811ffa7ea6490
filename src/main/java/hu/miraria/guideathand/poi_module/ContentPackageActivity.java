package hu.miraria.guideathand.poi_module;

import hu.miraria.guideathand.GAHActivity;

/**
 * Content package screen, opened from the web pages' goto_contentpackages link.
 */
public class ContentPackageActivity extends GAHActivity {
}
