/*
 * Turns a Date into its calendar day in local time.
 */
package util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The day of a date as "yyyy-MM-dd" (the key of the POI statistics rows).
 */
public final class DateFormatter {
	private DateFormatter() {
	}

	public static String format(Date date) {
		// A new formatter on each call, because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
	}
}
