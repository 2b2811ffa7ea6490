package hu.miraria.guideathand.howto_module;

import hu.miraria.guideathand.GAHActivity;

/**
 * How-to-use screen, opened from the web pages' goto_howto link.
 */
public class HowToUseActivity extends GAHActivity {
}
