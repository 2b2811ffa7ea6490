/*
 * Copies the sample folders into the app's data directory, common first and then each language,
 * and reloads the config so the app sees the copied files; dataFile resolves names inside that
 * directory.
 */
package hu.miraria.guideathand;

import config.AppConfig;

import hu.miraria.guideathand.application.GuideAtHandApplication;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;

/**
 * Puts the sample content that the content stub serves into the data dir: stubs/server/content/common (files of
 * every language) and stubs/server/content/<lang> for each language asked for.
 */
public final class TestContent {

	private TestContent() {
	}

	public static GuideAtHandApplication install(String... languages) throws IOException {
		GuideAtHandApplication app = (GuideAtHandApplication) RuntimeEnvironment.getApplication();
		String[] folders = new String[languages.length + 1];
		// Common goes first so that a language file with the same relative path overwrites it.
		folders[0] = "common";
		System.arraycopy(languages, 0, folders, 1, languages.length);
		for (String folder : folders) {
			Path source = Paths.get("stubs/server/content", folder);
			try (Stream<Path> files = Files.walk(source)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					// The walk includes the source folder itself, whose relative path is empty, so
					// its target is the data directory, created if needed.
					Path target = Paths.get(AppConfig.getDataDirectory(), source.relativize(file).toString());
					if (Files.isDirectory(file)) {
						Files.createDirectories(target);
					} else {
						Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
		app.loadConfig();
		return app;
	}

	public static File dataFile(String name) {
		return new File(AppConfig.getDataPath(name));
	}
}
