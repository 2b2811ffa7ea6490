/*
 * Holds the app's configuration as two kinds of state: static flavor constants and folder paths,
 * and per-instance content settings and icons. The constructor, run by the application before
 * anything else, fills the static folder paths. Before it has run, getDataDirectory returns null
 * and getDataPath gives a path starting with "null". GuideAtHandApplication.loadConfig refills
 * properties from the content config.
 */
package config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand_varmuzeum.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import imaging.BitmapWrapper;
import poicategory.PoiCategory;

/**
 * The app's configuration: flavor constants and folders (static) and the settings of the content
 * config with the shared icons (one instance, made by the application at start).
 */
public class AppConfig {

	/** Object set of this flavor, as listed in the "objectsets" of maps.gh. */
	public static final String OBJECT_SET_ID = "1";

	public static final String APP_ID = "100";

	public static final String regionCode = "hu";

	/** Whether the first-run flag is kept per object set and language. */
	public static boolean PER_SET_FIRST_RUN = false;

	/** Review page of a POI: poi id, language, review row id, callback scheme. */
	public static final String reviewUrlFormat = "https://tourapp.example/poi_review?id=%d&lang=%s&rowid=%d&schema=%s";

	/** Set from the content config ("installed": "1"). */
	public static boolean installed = false;

	public static boolean imageZoomEnabled = true;

	public static boolean originalImageAlertShown = false;

	public static BitmapWrapper videoIcon;

	/** Content packages, one numbered folder each. */
	public static String CONTENT_DIRECTORY;

	public static String mapsDir;

	/** Full-size pictures downloaded on demand, named <picture id>.jpg. */
	public static String originalImagesPath;

	private static String dataDirectory;

	/** String settings of the content config. */
	public final Map<String, String> properties = new HashMap<String, String>();

	/** Downloaded map archives. */
	public final String downloadDir;

	/** Files written for sharing, such as e-mail attachments. */
	public final String storagePath;

	public final BitmapWrapper favouriteIcon;

	public final BitmapWrapper noFavouriteIcon;

	/**
	 * Sets the folders under the app's files dir (creating them) and loads the shared icons.
	 */
	public AppConfig(Context context) {
		String filesDir = context.getFilesDir().getAbsolutePath();
		// Ends in "/", so getDataPath can append a plain file name, e.g. "config.gh" gives
		// <files>/content/config.gh.
		dataDirectory = filesDir + "/content/";
		CONTENT_DIRECTORY = dataDirectory + "packages";
		originalImagesPath = dataDirectory + "originals";
		mapsDir = filesDir + "/maps";
		downloadDir = filesDir + "/download";
		storagePath = filesDir + "/storage";
		// mkdirs also makes missing parents, such as content/ for packages; its result is ignored,
		// so an existing folder is no error.
		for (String dir : new String[] {CONTENT_DIRECTORY, originalImagesPath, mapsDir, downloadDir, storagePath}) {
			new File(dir).mkdirs();
		}

		favouriteIcon = new BitmapWrapper(BitmapFactory.decodeResource(context.getResources(), R.drawable.favorite_on));
		noFavouriteIcon = new BitmapWrapper(BitmapFactory.decodeResource(context.getResources(), R.drawable.favorite_off));
		// videoIcon is static, so each new AppConfig replaces it for all users.
		videoIcon = new BitmapWrapper(BitmapFactory.decodeResource(context.getResources(), R.drawable.picturebox_video));
	}

	/**
	 * The content data folder, ending in "/".
	 */
	public static String getDataDirectory() {
		return dataDirectory;
	}

	/**
	 * Plain concatenation: no separator is added and the name is not checked.
	 */
	public static String getDataPath(String name) {
		return dataDirectory + name;
	}

	/**
	 * The picture of the category (the data file <picture id>.gh), or null when the category or
	 * its picture is missing.
	 */
	public BitmapWrapper getCategoryIcon(int categoryId) {
		// Resolved through the application's service registry, so PoiManager is created on first
		// use.
		PoiCategory category = GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class)
				.getCategoryById(categoryId);
		if (category == null) {
			return null;
		}
		// decodeFile returns null for a missing or unreadable file, which maps to a null result.
		Bitmap bitmap = BitmapFactory.decodeFile(getDataPath(category.getPictureId() + ".gh"));
		return bitmap == null ? null : new BitmapWrapper(bitmap);
	}
}
