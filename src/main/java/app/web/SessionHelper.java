package app.web;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import hu.miraria.guideathand_varmuzeum.R;

/**
 * The picture gallery of the POI view, which keeps its position while the user stays with the
 * POI (for example across a rotation) until reset() when leaving it.
 */
public class SessionHelper {

	private static int position = 0;

	/**
	 * Shows the adapter's pictures in the layout's slider_gallery at the kept position and keeps
	 * every later selection.
	 */
	public void initGallery(Activity activity, SpinnerAdapter adapter) {
		Gallery gallery = (Gallery) activity.findViewById(R.id.slider_gallery);
		gallery.setAdapter(adapter);
		if (position < adapter.getCount()) {
			gallery.setSelection(position);
		}
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int selected, long id) {
				position = selected;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	public static void reset() {
		position = 0;
	}
}
