/*
 * Loads the saved track list the first time getTracks is called and keeps it cached for the life
 * of the instance. deleteTrack edits that cached list and then rewrites the whole file from it.
 * The file is read at most once per instance, so changes written to it later by other code are not
 * seen.
 */
package tracking;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import records.Track;

/**
 * Keeps the user's tracks as a serialized list in the app's files directory (tracks.ser).
 */
public class TrackManager {
	private final File file;
	/**
	 * Null until the first getTracks; load never returns null, so this is set only once.
	 */
	private List<Track> tracks;

	public TrackManager(GuideAtHandApplication app) {
		file = new File(app.getFilesDir(), "tracks.ser");
	}

	public List<Track> getTracks() {
		if (tracks == null) {
			tracks = load();
		}

		return tracks;
	}

	public void deleteTrack(int id) {
		Iterator<Track> iterator = getTracks().iterator();

		while (iterator.hasNext()) {
			// Every track with this id is removed, not just the first.
			if (iterator.next().getId() == id) {
				iterator.remove();
			}
		}

		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			// An ArrayList copy is written, so the file always holds an ArrayList whatever list
			// type load returned.
			out.writeObject(new ArrayList<Track>(tracks));
		} catch (IOException e) {
			Log.e(TrackManager.class.getName(), "Cannot save tracks!", e);
		}
	}

	@SuppressWarnings("unchecked")
	private List<Track> load() {
		if (!file.exists()) {
			return new ArrayList<Track>();
		}

		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (List<Track>) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			Log.e(TrackManager.class.getName(), "Cannot read tracks!", e);
			// A file that cannot be read also gives an empty list, and a later deleteTrack then
			// saves that empty list to the file.
			return new ArrayList<Track>();
		}
	}
}
