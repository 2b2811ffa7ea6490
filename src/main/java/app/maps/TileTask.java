package app.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import hu.miraria.guideathand_varmuzeum.R;

import java.util.Map;

/**
 * A map download run by MapManager's worker thread. Its progress (percent) shows in the map's row;
 * pause makes run stop at the next step.
 */
public abstract class TileTask implements Runnable {

	protected final String mapId;
	protected final Map<String, View> itemViews;
	protected final Handler handler = new Handler(Looper.getMainLooper());
	protected volatile boolean paused = false;
	protected volatile int progress = 0;

	protected TileTask(String mapId, Map<String, View> itemViews) {
		this.mapId = mapId;
		this.itemViews = itemViews;
	}

	public int getProgress() {
		return progress;
	}

	public void pause() {
		paused = true;
	}

	/** Keeps the new percent and shows it in the map's row, if it has one, on the main thread. */
	protected void setProgress(final int percent) {
		progress = percent;
		handler.post(() -> {
			View row = itemViews.get(mapId);
			if (row != null) {
				((ProgressBar) row.findViewById(R.id.maps_panel_list_item_progressbar)).setProgress(percent);
			}
		});
	}
}
