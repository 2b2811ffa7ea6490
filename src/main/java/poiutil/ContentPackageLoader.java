/*
 * Scans the content directory on each call to load. A folder is kept when it holds at least one
 * file ending in _<lang>.gh. A ContentPackagePersistent is built for it from the folder name as id
 * and the number in its version file. The language is fixed at construction.
 */
package poiutil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import config.AppConfig;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.model.ContentPackagePersistent;

/**
 * Finds the content packages installed for a language: the numbered folders of AppConfig.CONTENT_DIRECTORY
 * that hold files of that language ({@code *_<lang>.gh}); a folder's "version" file gives its version.
 */
public class ContentPackageLoader {
	private final String language;

	public ContentPackageLoader(GuideAtHandApplication app, String language) {
		this.language = language;
	}

	/**
	 * The installed packages, or null when the content directory does not exist.
	 */
	public List<ContentPackagePersistent> load() throws IOException {
		File[] folders = new File(AppConfig.CONTENT_DIRECTORY).listFiles();

		if (folders == null) {
			return null;
		}

		final String suffix = "_" + language + ".gh";
		List<ContentPackagePersistent> packages = new ArrayList<ContentPackagePersistent>();

		for (File folder : folders) {
			// For example, with language hu, a folder holding x_hu.gh matches. An entry that is a
			// plain file lists as null and is skipped.
			String[] languageFiles = folder.list((dir, name) -> name.endsWith(suffix));

			if (languageFiles == null || languageFiles.length == 0) {
				continue;
			}

			// The folder name must be a number. A non-numeric folder that holds language files
			// throws NumberFormatException and ends the whole load.
			packages.add(new ContentPackagePersistent(Integer.parseInt(folder.getName()), readVersion(folder)));
		}

		return packages;
	}

	/**
	 * The number in the folder's "version" file; 0 when the folder has none.
	 */
	private static int readVersion(File folder) throws IOException {
		File versionFile = new File(folder, "version");

		if (!versionFile.exists()) {
			return 0;
		}

		// Surrounding whitespace, such as a trailing newline, is trimmed before parsing; any other
		// text throws NumberFormatException.
		return Integer.parseInt(new String(Files.readAllBytes(versionFile.toPath()), StandardCharsets.UTF_8).trim());
	}
}
