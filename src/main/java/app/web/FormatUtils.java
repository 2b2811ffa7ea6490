package app.web;

import hu.miraria.guideathand.application.GuideAtHandApplication;

import java.text.DateFormatSymbols;
import java.text.Normalizer;
import java.util.Locale;

import localization.Localizer;

/**
 * Texts for distances, durations, months and numbers, and the normalized form of search texts.
 */
public class FormatUtils {

	private static final double FEET_PER_METRE = 3.28084;

	private static final int FEET_PER_MILE = 5280;

	/**
	 * The distance in the unit stored as "distance_unit": "mile" gives feet below a mile
	 * ("850 ft") and miles above ("1.4 mi"); anything else (also null) gives metres below a
	 * kilometre ("850 m") and kilometres above ("1.4 km").
	 */
	public static String formatDistance(int metres, String unit) {
		if ("mile".equals(unit)) {
			long feet = Math.round(metres * FEET_PER_METRE);
			return feet < FEET_PER_MILE ? feet + " ft"
					: String.format(Locale.US, "%.1f mi", feet / (double) FEET_PER_MILE);
		}
		return metres < 1000 ? metres + " m" : String.format(Locale.US, "%.1f km", metres / 1000.0);
	}

	/**
	 * A duration given in milliseconds as "h:mm:ss", e.g. 5,430,000 gives "1:30:30".
	 */
	public static String formatDuration(double millis) {
		long seconds = Math.round(millis / 1000);
		return seconds / 3600 + ":" + twoDigits((int) (seconds / 60 % 60)) + ":" + twoDigits((int) (seconds % 60));
	}

	/**
	 * The name of the month (0 is January, as Calendar.MONTH) in the app's language.
	 */
	public static String monthName(int month) {
		String language = GuideAtHandApplication.getInstance().getRegistrableSingleton(Localizer.class).getLanguage();
		return new DateFormatSymbols(Locale.forLanguageTag(language)).getMonths()[month];
	}

	/**
	 * Lower case without accents, as search texts are compared: "Múzeum" gives "muzeum".
	 */
	public static String normalize(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	/**
	 * The number with at least two digits: 7 gives "07".
	 */
	public static String twoDigits(int number) {
		return pad(String.valueOf(number), 2, '0');
	}

	/**
	 * The text padded on the left with c to length characters: ("5", 3, '0') gives "005".
	 */
	public static String pad(String text, int length, char c) {
		StringBuilder result = new StringBuilder(text);
		while (result.length() < length) {
			result.insert(0, c);
		}
		return result.toString();
	}

	/**
	 * The text cut to at most length characters, followed by "..." when it was cut.
	 */
	public static String truncate(String text, int length) {
		return text.length() <= length ? text : text.substring(0, length) + "...";
	}
}
