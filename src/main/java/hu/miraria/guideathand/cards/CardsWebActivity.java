package hu.miraria.guideathand.cards;

import hu.miraria.guideathand.GAHActivity;

/**
 * Cards screen, opened from the web pages' goto_cards link.
 */
public class CardsWebActivity extends GAHActivity {
}
