package hu.miraria.guideathand;

/**
 * Partner offers screen, opened from the web pages' goto_partner link.
 */
public class VodafoneAjanlatokActivity extends GAHActivity {
}
