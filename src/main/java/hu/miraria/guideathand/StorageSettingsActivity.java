package hu.miraria.guideathand;

/**
 * Storage settings screen, opened from the web pages' goto_storagemanager link.
 */
public class StorageSettingsActivity extends GAHActivity {
}
