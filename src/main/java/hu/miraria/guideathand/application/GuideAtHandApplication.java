/*
 * Owns process-wide state: the static instance, the AppConfig settings, a lazily filled service
 * registry and the activity in front. onCreate must keep its order: AppConfig fixes the data dir
 * paths, bundled assets are copied before missing databases are built from schema, and the content
 * config is read last so a bundled config.gh counts. The registry builds each service by
 * reflection on first request, and free() releases and forgets them all. DataCheck tracks the
 * resumed activity and asks a GAHActivity to handle missing content.
 */
package hu.miraria.guideathand.application;

import android.app.Activity;
import android.app.Application;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import config.AppConfig;
import core.ManagedResource;

import hu.miraria.guideathand.GAHActivity;

import localization.Localizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application: keeps the shared services and settings, installs the bundled assets into the
 * data dir and tells a resumed GAHActivity when the content data is missing.
 */
public class GuideAtHandApplication extends Application {

	/** The content config in the data dir: a JSON object of settings. */
	private static final String CONFIG_FILE = "config.gh";

	/**
	 * Set in onCreate, so getInstance returns null only before the application has been created.
	 */
	private static GuideAtHandApplication instance;

	private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

	private AppConfig settings;

	private Activity resumedActivity;

	public static GuideAtHandApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Must come first: it sets the data dir that every later step resolves paths against.
		settings = new AppConfig(this);
		copyAssets();
		// After copyAssets, so a bundled maps.db or pois.db is kept and only a missing one is
		// built from schema.
		createDatabase("maps.db");
		createDatabase("pois.db");
		loadConfig();
		registerActivityLifecycleCallbacks(new DataCheck());
	}

	/** The activity in front, or null. */
	public Activity getResumedActivity() {
		return resumedActivity;
	}

	public AppConfig getSettings() {
		return settings;
	}

	/**
	 * The service of the given class, made on first use through its public constructor taking
	 * this application (or a Context), else its no-argument one.
	 */
	public synchronized <T> T getRegistrableSingleton(Class<T> type) {
		// Synchronized, so two threads asking at once share one instance rather than each creating
		// one.
		Object service = services.get(type);
		if (service == null) {
			service = create(type);
			services.put(type, service);
		}
		return type.cast(service);
	}

	private Object create(Class<?> type) {
		try {
			for (Constructor<?> constructor : type.getConstructors()) {
				Class<?>[] parameters = constructor.getParameterTypes();
				// isInstance accepts Application, Context or this class as the parameter type,
				// e.g. PreferenceStore(Context) gets this application.
				if (parameters.length == 1 && parameters[0].isInstance(this)) {
					return constructor.newInstance(this);
				}
			}
			// Without a matching one-argument constructor a public no-argument one is required;
			// reflective failures become IllegalStateException.
			return type.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + type.getName(), e);
		}
	}

	/**
	 * Reads the content config (config.gh in the data dir) into the settings' properties; its
	 * "installed" value "1" sets AppConfig.installed. Without the file there are no properties.
	 */
	public void loadConfig() {
		Map<String, String> properties = new HashMap<String, String>();
		File file = new File(AppConfig.getDataPath(CONFIG_FILE));
		if (file.exists()) {
			try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				JsonObject config = JsonParser.parseReader(reader).getAsJsonObject();
				for (Map.Entry<String, JsonElement> entry : config.entrySet()) {
					JsonElement value = entry.getValue();
					// Strings and numbers become plain text, e.g. "installed": 1 gives "1"; arrays
					// and objects keep their JSON text.
					properties.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
				}
			} catch (IOException | RuntimeException e) {
				Log.e("GuideAtHandApplication", "Cannot read " + file, e);
			}
		}
		// Cleared and refilled in place, so holders of the properties map see the new values.
		settings.properties.clear();
		settings.properties.putAll(properties);
		AppConfig.installed = "1".equals(properties.get("installed"));
	}

	/**
	 * Clears the caches of every registered ManagedResource, then closes them, and forgets all
	 * registered services.
	 */
	public synchronized void free() {
		// A copy of the values is iterated, and all caches are cleared before any resource is
		// closed.
		List<Object> registered = new ArrayList<Object>(services.values());
		for (Object service : registered) {
			if (service instanceof ManagedResource) {
				((ManagedResource) service).clearCaches();
			}
		}
		for (Object service : registered) {
			if (service instanceof ManagedResource) {
				((ManagedResource) service).close();
			}
		}
		// Forgotten services are built anew by the next getRegistrableSingleton call.
		services.clear();
	}

	/**
	 * Empties the cache dir, where downloads keep their temporary files.
	 */
	public void clearTemp() {
		deleteContents(getCacheDir());
	}

	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		// listFiles returns null for a missing or unreadable dir, which ends this branch.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Children go first, since File.delete fails on a non-empty folder.
				deleteContents(file);
			}
			file.delete();
		}
	}

	/**
	 * Bytes free for the app on the file system of the data dir.
	 */
	public long getFreeStorageSpace() {
		return new File(AppConfig.getDataDirectory()).getUsableSpace();
	}

	public boolean isScreenReaderActive() {
		AccessibilityManager manager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
		// Both must hold: accessibility on and touch exploration, the screen-reader touch mode.
		return manager.isEnabled() && manager.isTouchExplorationEnabled();
	}

	/**
	 * Copies every top-level file of the bundled assets into the data dir unless it is there
	 * already; entries that cannot be opened as files (folders) are skipped.
	 */
	private void copyAssets() {
		AssetManager assets = getAssets();
		try {
			for (String name : assets.list("")) {
				File target = new File(AppConfig.getDataPath(name));
				if (target.exists()) {
					continue;
				}
				try (InputStream in = assets.open(name)) {
					// Files.copy would fail on an existing target, which the check above avoids; a
					// folder entry fails at open and is only logged.
					Files.copy(in, target.toPath());
				} catch (IOException e) {
					Log.i("GuideAtHandApplication", "Asset skipped: " + name);
				}
			}
		} catch (IOException e) {
			Log.e("GuideAtHandApplication", "Cannot list assets!", e);
		}
	}

	/**
	 * Creates a database of the data dir from its bundled schema (assets/schema/<name without
	 * .db>.sql) when it is missing.
	 */
	private void createDatabase(String name) {
		File file = new File(AppConfig.getDataPath(name));
		if (file.exists()) {
			return;
		}
		// maps.db reads schema/maps.sql; a missing schema asset is logged and no database file is
		// made.
		try (InputStream in = getAssets().open("schema/" + name.replace(".db", ".sql"))) {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
			for (String statement : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
				// The text after the last ";" is usually blank and is skipped here.
				if (!statement.trim().isEmpty()) {
					db.execSQL(statement);
				}
			}
			db.close();
		} catch (IOException e) {
			Log.e("GuideAtHandApplication", "Cannot create " + name, e);
		}
	}

	/**
	 * Calls onDataMissing() of a resumed GAHActivity when the index page of the current language
	 * (index_<lang>.html, which only a content download brings) is missing.
	 */
	private class DataCheck implements ActivityLifecycleCallbacks {

		@Override
		public void onActivityResumed(Activity activity) {
			resumedActivity = activity;
			// The file check runs on every resume of a GAHActivity, so once a download has brought
			// the page, onDataMissing is no longer called.
			if (activity instanceof GAHActivity) {
				String language = getRegistrableSingleton(Localizer.class).getLanguage();
				if (!new File(AppConfig.getDataPath("index_" + language + ".html")).exists()) {
					((GAHActivity) activity).onDataMissing();
				}
			}
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

		@Override
		public void onActivityStarted(Activity activity) {}

		@Override
		public void onActivityPaused(Activity activity) {
			// Only the same activity is cleared, so a newer resumedActivity is not dropped.
			if (resumedActivity == activity) {
				resumedActivity = null;
			}
		}

		@Override
		public void onActivityStopped(Activity activity) {}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

		@Override
		public void onActivityDestroyed(Activity activity) {}
	}
}
