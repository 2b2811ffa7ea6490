package app.maps;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;

import config.AppConfig;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads a tile set map tile by tile into {@code <mapsDir>/<zoom>/<x>/<y>.png}, keeping its
 * progress in the maps table so that a paused download continues where it stopped.
 */
public class TileDownloader extends TileTask {

	/** Told on the main thread when every tile is down, or when one failed. */
	public interface TileDownloadListener {
		void onComplete();

		void onError();
	}

	/** The tile server: zoom, x, y. */
	static final String TILE_URL = "https://tiles.tourapp.example/%d/%d/%d.png";

	/** Tiles taken on each side of the centre tile of a new tile set. */
	private static final int RADIUS = 1;

	private final SQLiteDatabase db;
	private final TileDownloadListener listener;
	private final List<TileBounds> bounds;
	private GAHGeoPoint center;
	private int zoom;
	private int startIndex = 0;

	/** Continues the download of a listed tile set over its bounds. */
	public TileDownloader(MapInfo map, GuideAtHandApplication app, Map<String, View> itemViews, SQLiteDatabase db,
			TileDownloadListener listener) {
		super(map.getId(), itemViews);
		this.db = db;
		this.listener = listener;
		this.bounds = map.getBounds();
		this.progress = map.getProgress();
	}

	/** A new tile set around a point, at one zoom level. */
	public TileDownloader(String id, GAHGeoPoint center, int zoom, GuideAtHandApplication app, Map<String, View> itemViews,
			SQLiteDatabase db, TileDownloadListener listener) {
		super(id, itemViews);
		this.db = db;
		this.listener = listener;
		this.bounds = new ArrayList<TileBounds>();
		this.center = center;
		this.zoom = zoom;
	}

	/** Stores the tiles around the centre as the new map's bounds and starts from the first. */
	public void start() {
		int n = 1 << zoom;
		double lat = Math.toRadians(center.getLatitude());
		int x = (int) Math.floor((center.getLongitude() + 180) / 360 * n);
		int y = (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n);
		TileBounds b = new TileBounds();
		b.setZoom(zoom);
		b.setMinX(Math.max(0, x - RADIUS));
		b.setMaxX(Math.min(n - 1, x + RADIUS));
		b.setMinY(Math.max(0, y - RADIUS));
		b.setMaxY(Math.min(n - 1, y + RADIUS));
		bounds.add(b);
		ContentValues cv = new ContentValues();
		cv.put("id", mapId);
		cv.put("zoom", b.getZoom());
		cv.put("minx", b.getMinX());
		cv.put("maxx", b.getMaxX());
		cv.put("miny", b.getMinY());
		cv.put("maxy", b.getMaxY());
		db.insert("bounds", null, cv);
		startIndex = 0;
		setProgress(0);
	}

	/** Skips the tiles that the stored progress counts as done. */
	public void resume() {
		startIndex = progress * countTiles() / 100;
	}

	@Override
	public void run() {
		int total = countTiles();
		int index = 0;
		try {
			for (TileBounds b : bounds) {
				for (int x = b.getMinX(); x <= b.getMaxX(); x++) {
					for (int y = b.getMinY(); y <= b.getMaxY(); y++) {
						if (paused) {
							return;
						}
						if (index >= startIndex) {
							fetchTile(b.getZoom(), x, y);
							int percent = (index + 1) * 100 / total;
							if (percent != progress) {
								setProgress(percent);
							}
						}
						index++;
					}
				}
			}
		} catch (IOException e) {
			Log.e(TileDownloader.class.getName(), "Cannot download tiles of map " + mapId, e);
			handler.post(listener::onError);
			return;
		}
		handler.post(listener::onComplete);
	}

	/** Also stores the percent in the map's row of the maps table. */
	@Override
	protected void setProgress(int percent) {
		super.setProgress(percent);
		ContentValues cv = new ContentValues();
		cv.put("progress", percent);
		db.update("maps", cv, "id = ?", new String[] {mapId});
	}

	private int countTiles() {
		int count = 0;
		for (TileBounds b : bounds) {
			count += (b.getMaxX() - b.getMinX() + 1) * (b.getMaxY() - b.getMinY() + 1);
		}
		return count;
	}

	private void fetchTile(int zoom, int x, int y) throws IOException {
		File file = new File(AppConfig.mapsDir + "/" + zoom + "/" + x + "/" + y + ".png");
		file.getParentFile().mkdirs();
		URL url = new URL(String.format(Locale.ROOT, TILE_URL, zoom, x, y));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			try (InputStream in = connection.getInputStream()) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			connection.disconnect();
		}
	}
}
