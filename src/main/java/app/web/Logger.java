package app.web;

import android.util.Log;

/**
 * Writes the errors of one class to the Android log under its name.
 */
public class Logger {

	private final String tag;

	public Logger(String tag) {
		this.tag = tag;
	}

	public void error(String message, Exception e) {
		Log.e(tag, message, e);
	}
}
