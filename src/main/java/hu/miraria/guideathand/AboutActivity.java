package hu.miraria.guideathand;

/**
 * About screen, opened from the web pages' goto_about link.
 */
public class AboutActivity extends GAHActivity {
}
