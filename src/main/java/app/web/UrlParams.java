package app.web;

import java.util.HashMap;
import java.util.Map;

/**
 * The query parameters of a URL.
 */
public class UrlParams {

	/**
	 * The parameters after the "?" of url by name, with their values as written (not decoded); a
	 * name without "=" gets "". Empty when the url has no query.
	 */
	public static Map<String, String> parse(String url) {
		Map<String, String> params = new HashMap<String, String>();
		int start = url.indexOf('?');
		if (start < 0) {
			return params;
		}
		for (String pair : url.substring(start + 1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				params.put(pair, "");
			} else {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return params;
	}
}
