package hu.miraria.guideathand;

/**
 * Unlock code screen, opened from the web pages' goto_unlock link.
 */
public class UnlockActivity extends GAHActivity {
}
