package hu.miraria.guideathand;

/**
 * Notification centre screen, opened from the web pages' goto_notificationcenter link.
 */
public class AlarmsActivity extends GAHActivity {
}
