package hu.miraria.guideathand.bidl;

import hu.miraria.guideathand.GAHActivity;

/**
 * My collections screen, opened from the web pages' goto_mycollections link.
 */
public class CollectionsActivity extends GAHActivity {
}
