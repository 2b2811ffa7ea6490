package hu.miraria.guideathand.foretaste_module;

import hu.miraria.guideathand.GAHActivity;

/**
 * Foretaste screen, opened from the web pages' goto_taster link.
 */
public class ForetasteActivity extends GAHActivity {
}
