/*
 * Base holder of a playback source's POI screen; null means no screen shows it, which
 * ActivePlayer.stop sets.
 */
package audio;

import hu.miraria.guideathand.poi_module.POIViewActivity;

/** Something that plays through the voice player, with the POI screen that shows it (or null). */
public class PlaybackHost {

	private POIViewActivity activity;

	public POIViewActivity getActivity() {
		return activity;
	}

	public void setActivity(POIViewActivity activity) {
		this.activity = activity;
	}
}
