/*
 * Wraps HttpURLConnection for the app. get and post form-encode a parameter map with encode and
 * read the whole answer as text through readAnswer. download streams a response body into a file
 * in 8 KB chunks. Every connection is disconnected in a finally block once it has been read. The
 * application is kept only to reach the connectivity service in isOnline.
 */
package statistics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.web.StreamUtils;

import hu.miraria.guideathand.application.GuideAtHandApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The app's HTTP client: form-encoded GET and POST requests answered with text, and file
 * downloads. Failures, including HTTP error answers, throw IOException.
 */
public class StatisticsSender {

	/**
	 * Told the number of bytes of each chunk as it arrives.
	 */
	public interface ProgressListener {
		void onProgress(long byteCount);
	}

	private final GuideAtHandApplication app;

	public StatisticsSender(GuideAtHandApplication app) {
		this.app = app;
	}

	/**
	 * Whether the device has a connected active network.
	 */
	public boolean isOnline() {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// With no active network the info is null, which counts as offline.
		return network != null && network.isConnected();
	}

	/**
	 * The answer to url with params appended as its query.
	 */
	public String get(String url, Map<String, String> params) throws IOException {
		String query = encode(params);
		// Joins with & when the URL already has a query, so p?a=1 with b=2 becomes p?a=1&b=2; an
		// empty map leaves the URL unchanged.
		String full = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
		return readAnswer((HttpURLConnection) new URL(full).openConnection());
	}

	/**
	 * The answer to params posted to url as a form.
	 */
	public String post(String url, Map<String, String> params) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		// Output must be enabled before getOutputStream is called.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// Closing the stream ends the request body before the answer is read.
		try (OutputStream out = connection.getOutputStream()) {
			out.write(encode(params).getBytes(StandardCharsets.UTF_8));
		}
		return readAnswer(connection);
	}

	/**
	 * Saves what url answers into file, telling listener (when not null) of each chunk.
	 */
	public void download(String url, File file, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The input stream opens first and throws IOException on an HTTP error status, so the file
		// is created only after the server has answered successfully.
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				if (listener != null) {
					// Reports the size of each chunk, not the running total; a listener must add
					// the sizes up itself.
					listener.onProgress(read);
				}
			}
		} finally {
			connection.disconnect();
		}
	}

	private static String readAnswer(HttpURLConnection connection) throws IOException {
		try {
			// An HTTP error status makes getInputStream throw, which is how error answers become
			// IOException.
			return StreamUtils.readString(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		// Parameters follow the map's iteration order, which for a HashMap is not the order they
		// were put in.
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			// Keys and values are encoded as UTF-8 form data, so a space becomes + and an & inside
			// a value becomes %26.
			query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		return query.toString();
	}
}
