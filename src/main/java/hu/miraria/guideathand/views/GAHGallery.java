/*
 * Adds no behavior to Gallery. Its two-argument constructor is the one that layout inflation
 * calls.
 */
package hu.miraria.guideathand.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/** The picture slider of the POI screens, a Gallery inflated from their layouts. */
public class GAHGallery extends Gallery {

	public GAHGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
