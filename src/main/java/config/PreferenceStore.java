/*
 * Keeps a String-keyed map of Serializable values in memory and mirrors it to preferences.dat. The
 * constructor loads the whole map once; each put rewrites the whole file, and all access is
 * synchronized on the store.
 */
package config;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Persistent map of Serializable values, kept in one serialized file in the app's files dir.
 */
public class PreferenceStore {

	private final File file;

	private HashMap<String, Serializable> values = new HashMap<String, Serializable>();

	/**
	 * Reads the values stored so far; a missing or unreadable file gives an empty store.
	 */
	@SuppressWarnings("unchecked")
	public PreferenceStore(Context context) {
		file = new File(context.getFilesDir(), "preferences.dat");
		if (file.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				// An unreadable file leaves the empty map, and the next put then overwrites that
				// file.
				values = (HashMap<String, Serializable>) in.readObject();
			} catch (IOException | ClassNotFoundException e) {
				Log.e("PreferenceStore", "Cannot read preferences!", e);
			}
		}
	}

	public synchronized boolean contains(String key) {
		return values.containsKey(key);
	}

	/**
	 * The stored value, or null when there is none.
	 */
	public synchronized Object get(String key) {
		return values.get(key);
	}

	/**
	 * The stored value, or def when there is none.
	 */
	public synchronized Object get(String key, Object def) {
		// Checked with containsKey, so a stored null is returned instead of def.
		return values.containsKey(key) ? values.get(key) : def;
	}

	/**
	 * Stores the value and writes the file at once.
	 */
	public synchronized void put(String key, Serializable value) {
		values.put(key, value);
		// The in-memory value stays even when the write fails, so it is lost only at the next
		// start.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(values);
		} catch (IOException e) {
			Log.e("PreferenceStore", "Cannot write preferences!", e);
		}
	}
}
