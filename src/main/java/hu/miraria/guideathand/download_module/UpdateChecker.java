/*
 * Talks to the update server in two steps: fetchList sends the object set, app version and
 * installed content version and returns the non-blank answer lines, and download then installs one
 * listed package. A download writes the zip to a temporary file in the cache dir, reports each
 * chunk to the progress listener, unpacks it over the target folder and deletes the temporary file
 * on every path. cancel() sets a volatile flag that the download loop checks between chunks, so it
 * may be called from another thread.
 */
package hu.miraria.guideathand.download_module;

import android.content.pm.PackageManager;
import android.util.Log;

import config.AppConfig;

import hu.miraria.guideathand.application.GuideAtHandApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import statistics.StatisticsSender;

/**
 * Gets the list of content packages to download from the update server (lines
 * {@code url#size#target}) and installs a package: its zip is downloaded and unpacked into the
 * data dir (target 0) or into content package folder N (target 6_N).
 */
public class UpdateChecker {

	/** The update server; the given parameters go in its query. */
	static final String UPDATE_URL = "https://tourapp.example/get_updates";

	/** The server's whole answer when this app version gets no more content. */
	static final String INVALID_VERSION = "invalid_version";

	/** Connect and read timeout of a package download, ms. */
	private static final int TIMEOUT = 30000;

	/** The packages to download, one {@code url#size#target} entry each. */
	public static class TaskList {
		public String[] entries = new String[0];
	}

	/** Told when a package's download starts, and when its zip is down and gets unpacked. */
	public interface TaskListener {
		void onStarted();

		void onFinished(File file);
	}

	private final GuideAtHandApplication app;
	private final String version;
	private volatile boolean cancelled = false;

	public UpdateChecker(GuideAtHandApplication app) {
		this.app = app;
		try {
			// The versionName of the installed app is sent with every list request.
			version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Asks the server which packages to download, sending the parameters with the object set, the app
	 * version and the content version of the installed content config (for updates, only newer packages).
	 */
	public TaskList fetchList(HashMap<String, String> params) throws IOException, InvalidVersionException {
		Map<String, String> query = new HashMap<String, String>(params);
		query.put("objectSetId", AppConfig.OBJECT_SET_ID);
		query.put("version", version);
		query.put("content_version", app.getSettings().properties.get("content_version"));
		StringBuilder url = new StringBuilder(UPDATE_URL);
		char separator = '?';
		for (Map.Entry<String, String> p : query.entrySet()) {
			// Null values are left out, e.g. content_version when the content config has none.
			if (p.getValue() != null) {
				// HashMap order decides the parameter order; the separator is '?' only for the
				// first kept pair.
				url.append(separator).append(URLEncoder.encode(p.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
				separator = '&';
			}
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
		List<String> lines = new ArrayList<String>();
		try {
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
			}
			try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					// The marker anywhere in the answer aborts the whole list.
					if (INVALID_VERSION.equals(line)) {
						throw new InvalidVersionException("Version " + version + " is no longer served");
					}
					if (!line.isEmpty()) {
						lines.add(line);
					}
				}
			}
		} finally {
			// Disconnect runs even when the status check or the marker throws.
			c.disconnect();
		}
		TaskList list = new TaskList();
		list.entries = lines.toArray(new String[0]);
		return list;
	}

	/**
	 * Downloads one package zip into the cache dir (emptied by clearTemp) and unpacks it into its target folder.
	 * Returns false when it failed or was cancelled. Progress reports the bytes of each chunk read.
	 */
	public boolean download(String url, int target, String lang, String walkId, int packageId,
			StatisticsSender.ProgressListener progress, TaskListener listener) {
		// Reset per call, so a cancel() made before this call has no effect.
		cancelled = false;
		// Only target 6 picks content folder <packageId>; any other value, such as 0, unpacks into
		// the data dir.
		File targetDir = target == 6
				? new File(AppConfig.CONTENT_DIRECTORY, String.valueOf(packageId))
				: new File(AppConfig.getDataDirectory());
		File zipFile = null;
		try {
			// Gets a unique name in the cache dir; clearTemp removes any file left behind.
			zipFile = File.createTempFile("update", ".zip", app.getCacheDir());
			if (listener != null) {
				listener.onStarted();
			}
			if (!fetch(url, zipFile, progress)) {
				zipFile.delete();
				return false;
			}
			if (listener != null) {
				// Called before unpacking, while the zip file still exists.
				listener.onFinished(zipFile);
			}
			unzip(zipFile, targetDir);
			zipFile.delete();
			return true;
		} catch (IOException e) {
			Log.e(UpdateChecker.class.getName(), "Cannot install package " + url, e);
			if (zipFile != null) {
				zipFile.delete();
			}
			return false;
		}
	}

	/**
	 * Stops the package download in flight at its next chunk (or read timeout); the caller's thread
	 * does not wait for the network.
	 */
	public void cancel() {
		cancelled = true;
	}

	private boolean fetch(String url, File file, StatisticsSender.ProgressListener progress) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(TIMEOUT);
		c.setReadTimeout(TIMEOUT);
		try {
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
			}
			byte[] buffer = new byte[8192];
			try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				int n;
				while ((n = in.read(buffer)) != -1) {
					// Checked after each read, so a cancel stops within one 8192-byte chunk or one
					// 30 s read timeout.
					if (cancelled) {
						return false;
					}
					out.write(buffer, 0, n);
					if (progress != null) {
						progress.onProgress(n);
					}
				}
			}
			// A cancel during the last read still counts as failure.
			return !cancelled;
		} catch (IOException e) {
			// An IO error after a cancel gives false; any other IO error reaches download, which
			// logs it.
			if (cancelled) {
				return false;
			}
			throw e;
		} finally {
			c.disconnect();
		}
	}

	private static void unzip(File zipFile, File targetDir) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				// Entry names are resolved under targetDir, e.g. img/a.jpg becomes
				// <targetDir>/img/a.jpg.
				File file = new File(targetDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					// Copies only the current entry's bytes and replaces an existing file, so
					// updates overwrite older content.
					Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
