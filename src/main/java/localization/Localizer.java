/*
 * Picks a language once in the constructor, from the strings files present in the data directory.
 * Texts are then served from a cached map that getString reloads when the language, the file's
 * path or its modification time changes. The language and the cache are shared under the object's
 * lock. setLanguage only changes the name; the next getString picks up the new file.
 */
package localization;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import config.AppConfig;
import config.PreferenceStore;

import hu.miraria.guideathand.application.GuideAtHandApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Localized texts of the current language, read from strings_<lang>.gh (a JSON object of key to
 * text) in the data dir.
 */
public class Localizer {

	private static final String PREFIX = "strings_";

	private static final String SUFFIX = ".gh";

	private String language;

	private Map<String, String> texts = new HashMap<String, String>();

	/** Path and modification time of the strings file the texts were read from. */
	private String loadedPath;

	private long loadedModified;

	/**
	 * Picks the stored default language if it has a strings file, else the device's language if it
	 * has one, else the first language that has one.
	 */
	public Localizer(GuideAtHandApplication app) {
		List<String> languages = getLanguages();
		Object stored = app.getRegistrableSingleton(PreferenceStore.class).get("default_language2");
		String device = Locale.getDefault().getLanguage();
		// The stored language must also have a file; if that file was removed, the choice falls
		// through to the device language.
		if (stored != null && languages.contains(stored)) {
			language = (String) stored;
		} else if (languages.contains(device)) {
			language = device;
		} else if (!languages.isEmpty()) {
			// With no strings file at all, the language stays null.
			language = languages.get(0);
		}
	}

	public synchronized String getLanguage() {
		return language;
	}

	public synchronized void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * The languages that have a strings file in the data dir, sorted.
	 */
	public List<String> getLanguages() {
		List<String> languages = new ArrayList<String>();
		String[] names = new File(AppConfig.getDataDirectory()).list();
		if (names != null) {
			for (String name : names) {
				if (name.startsWith(PREFIX) && name.endsWith(SUFFIX)) {
					// Strips the prefix and suffix, so strings_hu.gh gives hu.
					languages.add(name.substring(PREFIX.length(), name.length() - SUFFIX.length()));
				}
			}
		}
		// Sorting makes the constructor's last fallback the alphabetically first language.
		Collections.sort(languages);
		return languages;
	}

	/**
	 * The data path of <name>_<language>.gh.
	 */
	public synchronized String getPath(String name) {
		return AppConfig.getDataPath(name + "_" + language + SUFFIX);
	}

	/**
	 * The text for the key in the current language, or "" when there is none. The strings file is
	 * read again whenever the language or the file has changed.
	 */
	public synchronized String getString(String key) {
		File file = new File(getPath("strings"));
		// A missing file reports a lastModified of 0. It is loaded as empty once, and is not read
		// again until it appears with a new time.
		if (!file.getPath().equals(loadedPath) || file.lastModified() != loadedModified) {
			load(file);
		}
		String text = texts.get(key);
		return text == null ? "" : text;
	}

	private void load(File file) {
		// The path and time are recorded before reading, so a file that fails to parse is not
		// reread on every call, only after it changes.
		loadedPath = file.getPath();
		loadedModified = file.lastModified();
		// Starts from an empty map, so a missing or unreadable file leaves no texts from the
		// previous language.
		texts = new HashMap<String, String>();
		if (!file.exists()) {
			return;
		}
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			Map<String, String> read = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() {}.getType());
			// Gson gives null for an empty file; the empty map is kept in that case.
			if (read != null) {
				texts = read;
			}
		} catch (IOException | RuntimeException e) {
			Log.e("Localizer", "Cannot read " + file, e);
		}
	}
}
