package app.web;

import android.app.Activity;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Inflates layouts and applies their layout tags: a view whose android:tag is
 * "{w:235, h:18, marginLeft:75, marginTop:7, fontSize:16}" gets these sizes, given in pixels of a
 * 320 pixel wide reference screen, scaled to the width of the actual screen.
 */
public class ViewInflater {

	private static final float REFERENCE_WIDTH = 320f;

	public static View inflate(Activity activity, int layoutResId) {
		View view = activity.getLayoutInflater().inflate(layoutResId, null);
		applyLayout(activity, view);
		return view;
	}

	/**
	 * Applies the layout tags of the view and of every view below it.
	 */
	public static void applyLayout(Activity activity, View view) {
		Map<String, Float> spec = parseTag(view);
		if (spec != null) {
			applySpec(view, spec, scale(activity));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				applyLayout(activity, group.getChildAt(i));
			}
		}
	}

	/**
	 * Applies the text style of the view's layout tag (its fontSize) scaled to the screen.
	 */
	public static void applyStyle(Activity activity, TextView view) {
		Map<String, Float> spec = parseTag(view);
		if (spec != null && spec.containsKey("fontSize")) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, spec.get("fontSize") * scale(activity));
		}
	}

	/**
	 * The plain text of a localized text (which may hold HTML markup) for a content description.
	 */
	public static String toContentDescription(String text) {
		return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString();
	}

	private static float scale(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels / REFERENCE_WIDTH;
	}

	/**
	 * The values of a "{key:value, ...}" tag, or null when the view has no such tag.
	 */
	private static Map<String, Float> parseTag(View view) {
		Object tag = view.getTag();
		if (!(tag instanceof String) || !((String) tag).startsWith("{")) {
			return null;
		}
		String text = ((String) tag).trim();
		Map<String, Float> spec = new HashMap<String, Float>();
		for (String entry : text.substring(1, text.length() - 1).split(",")) {
			String[] pair = entry.split(":");
			spec.put(pair[0].trim(), Float.parseFloat(pair[1].trim()));
		}
		return spec;
	}

	private static void applySpec(View view, Map<String, Float> spec, float scale) {
		ViewGroup.LayoutParams current = view.getLayoutParams();
		ViewGroup.MarginLayoutParams params;
		if (current instanceof ViewGroup.MarginLayoutParams) {
			params = (ViewGroup.MarginLayoutParams) current;
		} else if (current != null) {
			params = new ViewGroup.MarginLayoutParams(current);
		} else {
			// A layout's root has no parameters yet: the defaults a list or column would give it.
			params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		for (Map.Entry<String, Float> entry : spec.entrySet()) {
			int px = Math.round(entry.getValue() * scale);
			switch (entry.getKey()) {
				case "w": params.width = px; break;
				case "h": params.height = px; break;
				case "marginLeft": params.leftMargin = px; break;
				case "marginTop": params.topMargin = px; break;
				case "marginRight": params.rightMargin = px; break;
				case "marginBottom": params.bottomMargin = px; break;
				case "fontSize":
					((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, entry.getValue() * scale);
					break;
			}
		}
		view.setLayoutParams(params);
	}
}
