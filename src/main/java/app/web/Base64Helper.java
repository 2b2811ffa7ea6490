package app.web;

import android.util.Base64;

/**
 * Base64 text of binary data.
 */
public class Base64Helper {

	/**
	 * Standard Base64 alphabet with padding, on one line.
	 */
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
