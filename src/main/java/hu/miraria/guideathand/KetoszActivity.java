package hu.miraria.guideathand;

/**
 * Browser screen of the bundled ketosz pages, opened from the web pages' goto_moment link.
 */
public class KetoszActivity extends BrowserActivity {
}
