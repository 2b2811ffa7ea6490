/*
 * Keeps the user's moments in memory, loaded lazily from moments.ser on first access and rewritten
 * in full after every save. createMoment builds a titled moment and passes it through saveMoment,
 * which assigns the id, fills in the position and persists the list; favourites are then handed to
 * PoiManager. A failed read yields an empty list, and a failed write is only logged, so the
 * in-memory list can hold moments the file lacks.
 */
package hu.miraria.guideathand.moments_module;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import config.AppConfig;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.gps_module.GpsService;
import hu.miraria.guideathand.moments_module.model.Moment;
import hu.miraria.guideathand.moments_module.model.MomentPicture;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;

/**
 * Keeps the user's moments as a serialized list in the data directory (moments.ser).
 */
public class MomentManager {
	private static final String FILE_NAME = "moments.ser";

	private final GuideAtHandApplication app;
	/**
	 * Null until the first getMoments call. After that, the same list is returned to callers and
	 * changed in place by saveMoment.
	 */
	private List<Moment> moments;

	public MomentManager(GuideAtHandApplication app) {
		this.app = app;
	}

	public List<Moment> getMoments() {
		if (moments == null) {
			moments = load();
		}

		return moments;
	}

	/**
	 * The moment with the id, or null.
	 */
	public Moment getMoment(int id) {
		for (Moment moment : getMoments()) {
			if (moment.getId() == id) {
				return moment;
			}
		}

		return null;
	}

	/**
	 * Saves a new moment titled with the text at the current position.
	 *
	 * @param favourite also marks the moment as a favourite
	 */
	public Moment createMoment(String text, boolean favourite) {
		Moment moment = new Moment();
		moment.setTitle(text);
		// Saved before the favourite step, so PoiManager receives a moment that already has its id
		// and location.
		saveMoment(moment, null, new ArrayList<MomentPicture>());

		if (favourite) {
			app.getRegistrableSingleton(PoiManager.class).addMomentFavorite(moment);
		}

		return moment;
	}

	/**
	 * Stores the moment with its pictures. A new moment (id 0) gets the next free id and, when it has no
	 * place yet, the current position.
	 *
	 * @param pictureDir the data-directory folder the picture files are in
	 */
	public void saveMoment(Moment moment, String pictureDir, List<MomentPicture> pictures) {
		List<Moment> all = getMoments();

		if (moment.getId() == 0) {
			// New ids are the highest existing id plus one. Existing ids 1 and 4 give 5, and an
			// empty list gives 1, so 0 is never assigned and keeps meaning "unsaved".
			int maxId = 0;

			for (Moment other : all) {
				maxId = Math.max(maxId, other.getId());
			}

			moment.setId(maxId + 1);

			if (moment.getLocation() == null) {
				// getLastLocation never returns null; without a fix the point is built from the
				// accuracy-1000 placeholder.
				moment.setLocation(new GAHGeoPoint(app.getRegistrableSingleton(GpsService.class).getLastLocation()));
			}

			// A moment with a non-zero id is not looked up or added. Its changes are written only
			// when it is the same instance the list holds.
			all.add(moment);
		}

		// Overwritten on every save, even with null.
		moment.setPictureDir(pictureDir);
		moment.setPictures(pictures);

		// Each save replaces the whole file with the complete list.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(AppConfig.getDataPath(FILE_NAME)))) {
			out.writeObject(new ArrayList<Moment>(all));
		} catch (IOException e) {
			Log.e(MomentManager.class.getName(), "Cannot save moments!", e);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Moment> load() {
		File file = new File(AppConfig.getDataPath(FILE_NAME));

		// A missing file, as on first use, gives an empty list.
		if (!file.exists()) {
			return new ArrayList<Moment>();
		}

		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			// The cast is unchecked, so the element types are not verified here.
			return (List<Moment>) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			Log.e(MomentManager.class.getName(), "Cannot read moments!", e);
			// An unreadable file also gives an empty list, and the next saveMoment overwrites it
			// with only the moments held in memory.
			return new ArrayList<Moment>();
		}
	}
}
