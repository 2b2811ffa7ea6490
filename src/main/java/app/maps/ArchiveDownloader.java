package app.maps;

import android.util.Log;
import android.view.View;

import config.AppConfig;

import hu.miraria.guideathand.application.GuideAtHandApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a map as one archive into the download folder, named by its URL's hash. A {@code .db}
 * archive becomes {@code <mapsDir>/<id>.db}; a zip is unpacked into {@code <mapsDir>} as
 * {@code <zoom>/<x>/<y>.png}. A pause drops the download; it restarts from the beginning.
 */
public class ArchiveDownloader extends TileTask {

	private final MapInfo map;
	private final GuideAtHandApplication app;
	private final TileDownloader.TileDownloadListener listener;

	public ArchiveDownloader(MapInfo map, GuideAtHandApplication app, Map<String, View> itemViews,
			TileDownloader.TileDownloadListener listener) {
		super(map.getId(), itemViews);
		this.map = map;
		this.app = app;
		this.listener = listener;
	}

	@Override
	public void run() {
		File dir = new File(app.getSettings().downloadDir);
		File archive = new File(dir, String.valueOf(map.getUrl().hashCode()));
		try {
			dir.mkdirs();
			if (!fetch(archive)) {
				return;
			}
			new File(AppConfig.mapsDir).mkdirs();
			if (map.getUrl().endsWith("db")) {
				Files.move(archive.toPath(), new File(AppConfig.mapsDir, map.getId() + ".db").toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			} else {
				unzip(archive);
			}
		} catch (IOException e) {
			Log.e(ArchiveDownloader.class.getName(), "Cannot download map " + map.getId(), e);
			handler.post(listener::onError);
			return;
		}
		handler.post(listener::onComplete);
	}

	/** Downloads the archive with its progress; false when paused before the end. */
	private boolean fetch(File archive) throws IOException {
		URL url = new URL(map.getUrl());
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			long total = connection.getContentLengthLong() > 0 ? connection.getContentLengthLong() : map.getSize();
			long done = 0;
			byte[] buffer = new byte[8192];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(archive)) {
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (paused) {
						return false;
					}
					out.write(buffer, 0, n);
					done += n;
					int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
					if (percent != progress) {
						setProgress(percent);
					}
				}
			}
		} finally {
			connection.disconnect();
		}
		return true;
	}

	private void unzip(File archive) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(AppConfig.mapsDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
