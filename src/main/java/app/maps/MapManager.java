/*
 * Keeps the device's map catalogue in the maps.db SQLite database (tables maps, map_names and
 * bounds), syncs it from the maps.gh manifest, builds a list row per map and runs downloads.
 * Downloads are TileTask objects added to taskQueue and run one after another by the worker thread
 * from startWorker; activeTasks tracks them by map id so pauseMap can stop them, and their
 * listeners write the final state back. The state column is set to 0 when a download starts, 1
 * when paused or for an imported base map, 2 when complete and 3 for a listed map that is not on
 * the device. mapList caches getMaps, and row-changing methods such as pauseMap and deleteMap set
 * it to null to force a reload. Events go to the single MapEventListener, whose object also serves
 * as the Context for error dialogs.
 */
package app.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import config.AppConfig;
import core.ManagedResource;
import geo.GeoMath;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.guideathand_varmuzeum.R;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import localization.Localizer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.web.BitmapCache;
import app.web.StreamUtils;

public class MapManager implements ManagedResource {

	/**
	 * Pending downloads in FIFO order. UI-thread callers add to it and the worker removes from it,
	 * hence the synchronized list.
	 */
	private List<TileTask> taskQueue = Collections.synchronizedList(new ArrayList<TileTask>());
	private Thread worker = null;
	/**
	 * Row views keyed by map id. registerView fills it, clearViews empties it, and the downloaders
	 * receive it so they can update the row of the map they are loading.
	 */
	private Map<String, View> itemViews = new HashMap<String, View>();
	private MapEventListener listener = null;
	/**
	 * Started downloads by map id. Listener callbacks remove them on completion or error; pauseMap
	 * reads their progress.
	 */
	private Map<String, TileTask> activeTasks = Collections.synchronizedMap(new HashMap<String, TileTask>());
	private SQLiteDatabase db;
	private List<MapInfo> mapList = null;

	private GuideAtHandApplication app;

	public MapManager(GuideAtHandApplication application) {
		app = application;
		// The file is opened read-write without a create flag, so maps.db must already exist at
		// the data path.
		db = SQLiteDatabase.openDatabase(AppConfig.getDataPath("/maps.db"), null,
				SQLiteDatabase.OPEN_READWRITE);
		try{
			// SQLite rejects adding a column that already exists, so on later starts this throws
			// and the exception is ignored.
			db.execSQL("ALTER TABLE maps ADD COLUMN file VARCHAR(255) NULL");
		} catch (Exception e) {}
		try {
			// The manifest sync sits in the same try, so it runs only when this ALTER succeeds;
			// once map_date exists, the exception skips the sync.
			db.execSQL("alter table maps add column map_date int default 0;");
			this.syncMapsFromManifest();
		} catch(Exception e) {}
		// No worker is running right after construction, so rows still in state 0 from an earlier
		// process are set to paused (1) and can be resumed from their row.
		ContentValues local = new ContentValues();
		local.put("state", 1);
		db.update("maps", local, "state = ?", new String[] {"0"});
	}

	/**
	 * At most one worker runs at a time; tasks queued while it runs are picked up by the same
	 * loop. The worker clears its field under the same lock as this method and then looks at the
	 * queue again, so a task queued just as it ends still gets a worker.
	 */
	private synchronized void startWorker() {
		if (this.worker != null) {
			return;
		}
		this.worker = new Thread(new Runnable() {
			public void run() {
				while (!taskQueue.isEmpty()) {
					TileTask task = taskQueue.get(0);
					taskQueue.remove(0);
					task.run();
				}
				synchronized (MapManager.this) {
					worker = null;
					if (!taskQueue.isEmpty()) {
						startWorker();
					}
				}
			}
		});
		this.worker.start();
	}

	/**
	 * True when any map not in state 3 has a bounds entry at this zoom whose inclusive range
	 * contains (x, y). For example, a bound of x 100..103 at zoom 15 covers x = 103 but not 104.
	 * It reads getMaps, so the cache must be cleared for a just-changed map to drop out.
	 */
	private boolean isTileCovered(int zoom, int x, int y) {
		MapInfo map;
		for (Iterator<MapInfo> iter = getMaps().iterator(); iter
				.hasNext();) {
			map = iter.next();
			if (map.getState() == 3) {
				continue;
			}
			for (TileBounds bounds : map.getBounds()) {
				if (bounds.getZoom() != zoom
						|| bounds.getMinX() > x
						|| x > bounds.getMaxX()
						|| bounds.getMinY() > y
						|| y > bounds.getMaxY()) {
					continue;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Every row whose id is missing from the manifest loses its rows in maps, map_names and
	 * bounds; this includes base rows made by importBaseMap unless the manifest lists their id.
	 * Only downloaded maps (state 2) first have their files removed through deleteMap.
	 */
	private void removeStaleMaps(JSONArray manifestArray) {
		Cursor csr = db.query("maps", null, null, null, null, null, null);
		while(csr.moveToNext()) {
			String id = csr.getString(0);
			boolean found = false;
			for(int i = 0; i < manifestArray.length(); ++i) {
				try {
					if(id.equals(manifestArray.getJSONObject(i).getString("id"))) {
						found = true;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if(!found) {
				// delete map from device
				if(2 == csr.getInt(2)) {
					// Columns are read by position in the same order getMaps uses: id, name,
					// state, icon, size, url, tile_set, progress.
					MapInfo map = new MapInfo(csr.getString(0), localizedName(csr.getString(0), csr.getString(1)), csr.getInt(2), csr.getString(3),
							csr.getInt(4), csr.getString(5), csr.getInt(6) == 1, csr.getInt(7) );
					this.deleteMap(map);
				}
				try {
					// For tile sets, deleteMap has already removed the maps row, and deleting a
					// missing row changes nothing.
					db.delete("maps", "id = ?", new String[] {id});
					db.delete("map_names", "id = ?", new String[] {id});
					db.delete("bounds", "id = ?", new String[] {id});
				} catch(Exception e) {
					e.printStackTrace();
				}

			}
		}
		csr.close();
	}

	/**
	 * Used by resume for tile-set maps. It sets state 0 and queues a TileDownloader that continues
	 * the map's download.
	 */
	private void resumeDownload(final MapInfo map) {
		ContentValues cv = new ContentValues();
		cv.put("state", 0);
		db.update("maps", cv, "id = ?", new String[] {map.getId()});
		TileDownloader td = new TileDownloader(map, app, itemViews, db,
				new TileDownloader.TileDownloadListener() {
					public void onComplete() {
						ContentValues cv = new ContentValues();
						cv.put("state", 2);
						db.update("maps", cv, "id = ?", new String[] {map.getId()});
						mapList = null;
						activeTasks.remove(map.getId());
						if(listener != null) {
							listener.onDownloadsChanged();
							listener.onMapListChanged();
						}
					}

					// A failed tile download is paused rather than reset. pauseMap runs before the
					// task is removed from activeTasks, so it can still save the task's progress
					// for a later resume.
					public void onError() {
						// map downloading is failed
						pauseMap(map.getId());
						mapList = null;
						activeTasks.remove(map.getId());
						if(listener != null) {
							listener.onDownloadsChanged();
							listener.onMapListChanged();
						}
						// The listener is cast to Context for the dialog, so the registered
						// MapEventListener must be a Context.
						new AlertDialog.Builder((Context) listener).setIcon(android.R.drawable.ic_dialog_alert)
								.setMessage("Hiba történt a térkép darabok letöltése közben!")
								.setPositiveButton("OK", null).show();
					}
				});
		td.resume();
		// Registered by map id so pauseMap can find this task and save its progress.
		activeTasks.put(map.getId(), td);
		taskQueue.add(td);
		mapList = null;
		startWorker();
		if(listener != null) listener.onMapListChanged();
	}

	/**
	 * Returns the map_names entry for the Localizer's current language, or defaultName (the
	 * maps.name column) when there is none.
	 */
	private String localizedName(String id, String defaultName) {
		Localizer localizer = GuideAtHandApplication.getInstance()
				.getRegistrableSingleton(Localizer.class);
		Cursor csr = db.query("map_names", new String[] {"name"},
				"id = ? and lang = ?",
				new String[] {id,
						localizer.getLanguage()}, null, null, null);
		if(csr.moveToNext()) {
			defaultName = csr.getString(0);
		}
		csr.close();
		return defaultName;
	}

	/**
	 * Sets state 1. If the map has an active task, its progress is saved and the task is paused.
	 * The task stays in activeTasks, and with no active task only the state changes.
	 */
	private void pauseMap(String id) {
		ContentValues cv = new ContentValues();
		cv.put("state", 1);
		TileTask task = activeTasks.get(id);
		if(task != null) {
			cv.put("progress", task.getProgress());
			task.pause();
		}
		db.update("maps", cv, "id = ?", new String[] {id});
		mapList = null;
	}

	public void setListener(MapEventListener mapEventListener) {
		this.listener = mapEventListener;
	}

	MapEventListener getListener() {
		return listener;
	}

	/**
	 * Adds one inflated row per map from getMaps to container and returns how many were added. Ids
	 * starting with "base" are skipped. Icons are decoded from the data path plus ".gh" once and
	 * then served from bitmapCache by icon name.
	 */
	public int addMapItems(final Activity activity, ViewGroup container, BitmapCache bitmapCache,
			final View.OnClickListener downloadClickListener, List<String> includeIds, boolean includeDownloaded) {
		final Localizer localizer = app.getRegistrableSingleton(Localizer.class);
		int addedItems = 0;
		Iterator<MapInfo> iterator;
		for( iterator = getMaps().iterator(); iterator.hasNext();) {
			final MapInfo map = iterator.next();
			if(map.getId().startsWith("base")) {
				continue;
			}
			// A non-null includeIds works as a filter: only ids in it get a row. With
			// includeDownloaded, downloaded ids are appended first, which changes the caller's
			// list.
			if(includeIds != null) {
				// A downloaded map is added to includeIds before the contains check, so it passes
				// the filter.
				if(includeDownloaded && map.getState() == 2) {
					includeIds.add(map.getId());
				}
				if(!includeIds.contains(map.getId())) {
					continue;
				}
			}
			View v = activity.getLayoutInflater().inflate(
					R.layout.maps_panel_list_item, null);
			((TextView) v.findViewById(R.id.maps_panel_list_item_title)).setText(
					map.getName());
			if (!bitmapCache.contains(map.getIcon())) {

				bitmapCache.put(
						map.getIcon(),
						BitmapFactory.decodeFile(AppConfig.getDataPath(map
								.getIcon() + ".gh")));
			}
			((ImageView) v.findViewById(R.id.maps_panel_list_item_icon))
			.setImageBitmap(bitmapCache.get(map
					.getIcon()));
			// A map that is not on the device (state 3) shows the download button wired below.
			if(map.getState() == 3) {
				v.findViewById(R.id.maps_panel_list_item_download).setVisibility(View.VISIBLE);
			}
			// One delete listener per row is shared by the delete buttons of the paused,
			// downloading and downloaded layouts.
			DeleteClickListener deleteListener = new DeleteClickListener(this, activity, localizer, map);
			// Paused: shows the saved progress, hides the size and offers resume or delete.
			if(map.getState() == 1) {
				v.findViewById(R.id.maps_panel_list_item_paused).setVisibility(
						View.VISIBLE);
				v.findViewById(R.id.maps_panel_list_item_progressbar).setVisibility(
						View.VISIBLE);
				((ProgressBar) v.findViewById(R.id.maps_panel_list_item_progressbar)).
				setProgress(map.getProgress());
				v.findViewById(R.id.maps_panel_list_item_size).setVisibility(View.GONE);
				v.findViewById(R.id.maps_panel_list_item_download_resume).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						resume(map);
						if(MapManager.this.listener != null)
							MapManager.this.listener.onMapListChanged();
					}

				});
				v.findViewById(R.id.maps_panel_list_item_download_resume_delete)
				.setOnClickListener(deleteListener);
			}
			// Downloading: shows the progress bar and offers pause or delete.
			if(map.getState() == 0) {
				v.findViewById(R.id.maps_panel_list_item_download_progress).setVisibility(
						View.VISIBLE);
				v.findViewById(R.id.maps_panel_list_item_size).setVisibility(View.GONE);
				v.findViewById(R.id.maps_panel_list_item_progressbar).setVisibility(
						View.VISIBLE);
				((ProgressBar) v.findViewById(R.id.maps_panel_list_item_progressbar)).
				setProgress(map.getProgress());

				v.findViewById(R.id.maps_panel_list_item_download_pause).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						pauseItem(map);
						if(MapManager.this.listener != null)
							MapManager.this.listener.onMapListChanged();
					}

				});
				v.findViewById(R.id.maps_panel_list_item_download_delete)
				.setOnClickListener(deleteListener);
			}
			// Downloaded: offers delete and a button that zooms and centres the map view on this
			// map.
			if(map.getState() == 2) {
				v.findViewById(R.id.maps_panel_list_item_downloaded).setVisibility(
						View.VISIBLE);
				v.findViewById(R.id.maps_panel_list_item_downloaded_delete).
				setOnClickListener(deleteListener);
				v.findViewById(R.id.maps_panel_list_item_downloaded_show).setOnClickListener
				(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Picks the bounds with the highest zoom. The strict > keeps the first of
						// equal zooms, and bounds only at zoom 0 leave tileBound null, so nothing
						// happens.
						TileBounds tileBound = null;
						int maxZoom = 0;
						for(TileBounds b: map.getBounds()) {
							if(b.getZoom() > maxZoom) {
								maxZoom = b.getZoom();
								tileBound = b;
							}
						}
						if(tileBound != null && MapManager.this.listener != null) {
							MapManager.this.listener.onZoomTo(maxZoom);
							// Turns the middle tile index into pixels at 256 per tile. For
							// example, minX 100 and maxX 103 give (203 / 2) * 256 = 101 * 256 =
							// 25856, the left edge of tile 101.
							int x = ((tileBound.getMaxX() + tileBound.getMinX()) / 2) * 256;
							int y = ((tileBound.getMaxY() + tileBound.getMinY()) / 2) * 256;
							double lng = GeoMath.pixelXToLongitude(x, maxZoom);
							double lat = GeoMath.pixelYToLatitude(y, maxZoom);
							MapManager.this.listener.onCenterTo(lat, lng);
						}
					}

				});
			}
			TextView textViewSize = ((TextView) v.findViewById(R.id.maps_panel_list_item_size));
			// Bytes to megabytes rounded to one decimal. For example, 1572864 bytes is 1.5 MB, so
			// 1.5 * 10 = 15, which rounds to 15, and 15 * 0.1 gives "(1.5 Mb)".
			double sizeMb = (Math.round(map.getSize() * 1.0 / 1024d / 1024d * 10d))
					* 0.1d;
			textViewSize.setText("("
					+ new DecimalFormat("#.#")
			.format(sizeMb) + " Mb)");
			// Sizes under about 0.05 MB round to 0 and hide the size text. For example, 40000
			// bytes gives 0.38, which rounds to 0.
			if(sizeMb == 0) {
				textViewSize.setVisibility(View.GONE);
			}
			container.addView(v);
			// Every row gets this handler, but the button is made visible only for state 3.
			v.findViewById(R.id.maps_panel_list_item_download).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startDownload(map);
					if(downloadClickListener != null) downloadClickListener.onClick(v);
				}
			});
			// Keyed by map id, so a later row for the same id replaces the earlier one.
			registerView(map.getId(), v);
			addedItems++;
		}
		return addedItems;
	}

	@Override
	public void close() {
		db.close();
	}

	public void clearViews() {
		itemViews.clear();
	}

	/**
	 * Downloads the whole map with ArchiveDownloader. resume also calls this for non-tile-set
	 * maps, so a paused archive download starts over.
	 */
	public void startDownload(final MapInfo map) {
		ContentValues cv = new ContentValues();
		cv.put("state", 0);
		db.update("maps", cv, "id = ?",
				new String[] { map.getId() });
		ArchiveDownloader ad = new ArchiveDownloader(
				map, app, itemViews, new TileDownloader.TileDownloadListener() {

					@Override
					public void onComplete() {
						ContentValues cv = new ContentValues();
						cv.put("state", 2);
						// Only urls ending in "db" record a file path, and findTilePath considers
						// only rows whose file is set.
						if(map.getUrl().endsWith("db")) {
							cv.put("file", AppConfig.mapsDir + "/" + map.getId() +".db");
						}
						db.update("maps", cv, "id = ?",
								new String[] { map.getId() });
						mapList = null;
						activeTasks.remove(map.getId());
						if(listener != null) {
							listener.onDownloadsChanged();
							listener.onMapListChanged();
						}
					}

					@Override
					public void onError() {
						// On failure deleteMap returns the map to state 3 and removes any files it
						// left.
						deleteMap(map);
						mapList = null;
						activeTasks.remove(map.getId());
						if(listener != null) {
							listener.onDownloadsChanged();
							listener.onMapListChanged();
						}
						new AlertDialog.Builder((Context) listener).setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage("Download error ...")
						.setPositiveButton("OK", null).show();
					}

				});
		taskQueue.add(ad);
		activeTasks.put(map.getId(), ad);
		mapList = null;
		startWorker();
		if (listener != null)
			listener.onMapListChanged();
	}

	/**
	 * Starts a download for each map whose id matches; an unknown id does nothing.
	 */
	public void startDownloadById(final String id) {
		for (MapInfo map : getMaps()) {
			if (map.getId().equals(id)) {
				startDownload(map);
			}
		}
	}

	/**
	 * Inserts a new tile-set map with a random UUID, state 0 and size 0, then queues a
	 * TileDownloader built from center and zoom.
	 */
	public void createMap(final String name, GAHGeoPoint center,
			int zoom) {

		ContentValues cv = new ContentValues();
		final String id = UUID.randomUUID().toString();
		cv.put("id", id);
		cv.put("name", name);
		cv.put("icon", "map");
		cv.put("size", 0);
		cv.put("state", 0);
		cv.put("tile_set", 1);
		db.insert("maps", "", cv);
		TileDownloader td = new TileDownloader (
				id, center, zoom, app, itemViews, db,
		new TileDownloader.TileDownloadListener() {
			public void onComplete() {
				ContentValues cv = new ContentValues();
				cv.put("state", 2);
				db.update("maps", cv, "id = ?",
						new String[] {id});
				mapList = null;
				activeTasks.remove(id);
				if(listener != null) {
					listener.onDownloadsChanged();
					listener.onMapListChanged();
				}
			}

			public void onError() {
				// map downloading is failed
				pauseMap(id);
				mapList = null;
				activeTasks.remove(id);
				if(listener != null) {
					listener.onDownloadsChanged();
					listener.onMapListChanged();
				}
				new AlertDialog.Builder((Context) listener).setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage("Hiba történt a térkép darabok letöltése közben!")
				.setPositiveButton("OK", null).show();
			}



		});
		td.start();
		activeTasks.put(id, td);
		taskQueue.add(td);
		mapList = null;
		startWorker();
		if(listener != null) listener.onMapListChanged();
	}

	/**
	 * Returns the file of a map that has a file and a bounds entry at this zoom containing (x, y)
	 * inclusively, preferring the largest map_date. Returns null when nothing matches or the query
	 * fails. Rows from importBaseMap get no map_date here, so any covering map with a positive
	 * date wins over them.
	 */
	public String findTilePath(long x, long y,
			int zoom) {
		String path = null;
		try {
			Cursor cursor = db.rawQuery(
					"select file from maps m, bounds b where m.id=b.id and zoom = ? "
							+ "and minx <= ? and maxx >= ? and miny <= ? and maxy >= ? "
							+ "and file IS NOT NULL order by map_date DESC LIMIT 1",
					new String[] { Integer.toString(zoom),
							Long.toString(x), Long.toString(x),
							Long.toString(y), Long.toString(y) });
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
			Log.i("MapManager", "TileDB path for " + x + " - " + y + " - " + zoom + ": " + path);
		}
		catch (Exception e) {
			e.printStackTrace();
			path = null;
		}
		return path;
	}

	/**
	 * Maps are ordered by state ascending, so downloading, paused, downloaded and not-on-device
	 * maps appear in that order.
	 */
	public List<MapInfo> getMaps() {
		if(mapList != null) return mapList;
		// While loading, mapList holds an empty placeholder. If something sets it to null
		// meanwhile, the list read here is returned but not cached (see below), so the next call
		// reloads.
		mapList = new ArrayList<MapInfo>();
		List<MapInfo> list = new ArrayList<MapInfo>();
		Cursor csr = db.query("maps", null, null, null, null, null, "state ASC");
		while(csr.moveToNext()) {
			MapInfo info = new MapInfo();
			info.setId(csr.getString(0));
			info.setName(localizedName(csr.getString(0), csr.getString(1)));
			info.setState(csr.getInt(2));
			info.setIcon(csr.getString(3));
			info.setSize(csr.getInt(4));
			info.setUrl(csr.getString(5));
			info.setTileSet(csr.getInt(6) == 1);
			info.setProgress(csr.getInt(7));
			// Bounds columns are read by position: zoom, minx, maxx, miny, maxy after the id.
			Cursor csr2 = db.query("bounds", null, "id = ?",
					new String[] {info.getId()}, null, null, null);
			while(csr2.moveToNext()) {
				TileBounds b = new TileBounds();
				b.setZoom(csr2.getInt(1));
				b.setMinX(csr2.getInt(2));
				b.setMaxX(csr2.getInt(3));
				b.setMinY(csr2.getInt(4));
				b.setMaxY(csr2.getInt(5));
				info.getBounds().add(b);
			}
			csr2.close();
			list.add(info);
		}
		csr.close();
		if(mapList != null) {
			mapList = list;
		}
		return list;
	}

	/**
	 * Same-package entry point used by the row pause button and DeleteTask.
	 */
	protected void pauseItem(MapInfo map) {
		pauseMap(map.getId());
	}



	/**
	 * Reads bounds.json from mapsDir, or else from the data directory's maps folder. It replaces
	 * the bounds of "base" and "base_" plus the region code with the file's entries, all stored
	 * under the region id.
	 */
	public void loadBaseBounds() {
		try {
			File f = new File(AppConfig.mapsDir + "/bounds.json");
			if(!f.exists()) {
				f = new File(AppConfig.getDataDirectory() + "maps/bounds.json");
				if(!f.exists())
					return;
			}
			db.delete("bounds", "id = ?", new String[] {"base"});
			db.delete("bounds", "id = ?", new String[] {"base_" + AppConfig.regionCode});
			byte[] buff = StreamUtils.readBytes(new FileInputStream(f));
			JSONObject boundsRoot = new JSONObject(new String(buff));
			JSONArray boundsArray = boundsRoot.getJSONArray("bounds");
			for(int i = 0;i < boundsArray.length(); ++i) {
				JSONObject json = boundsArray.getJSONObject(i);
				ContentValues cv = new ContentValues();
				cv.put("id", "base_" + AppConfig.regionCode);
				cv.put("zoom", json.getInt("zoom"));
				cv.put("minx", json.getInt("minx"));
				cv.put("maxx", json.getInt("maxx"));
				cv.put("miny", json.getInt("miny"));
				cv.put("maxy", json.getInt("maxy"));
				db.insert("bounds", "", cv);
			}
			// The file is deleted only after a full import, so it is applied once; on any error it
			// stays for the next call.
			f.delete();
		} catch(Exception e) {
			e.printStackTrace();
		}
		mapList = null;
	}

	public void syncMapsFromManifest() {
		try {
			loadBaseBounds();
			String filePath = AppConfig.getDataPath("maps.gh");
			String manifest = StreamUtils.readString(new FileInputStream(filePath));
			JSONArray mapsArray = new JSONObject(
					manifest).getJSONArray("maps");
			for(int i = 0 ; i < mapsArray.length(); ++i) {
				JSONObject mapObject = mapsArray.getJSONObject(i);
				String id = mapObject.getString("id");
				Cursor cursor = db.query("maps", new String[] {"map_date"},
						"id = ?", new String[] {id}, null, null, null);
				// A known id only has its map_date refreshed; its name, icon, url and bounds stay
				// as first stored.
				if(cursor.moveToNext()) {
					if(cursor.getInt(0) != mapObject.optInt("date", 0)) {
						ContentValues cv = new ContentValues();
						cv.put("map_date", mapObject.getInt("date"));
						db.update("maps", cv, "id = ?", new String[] {id});
					}
					cursor.close();
					continue;
				}
				cursor.close();
				ContentValues cv = new ContentValues();
				cv.put("id", mapObject.getString("id"));
				JSONArray nameArray = mapObject.getJSONArray("name");
				// The English name becomes the default name; with no "en" entry it stays empty.
				String name = "";
				for(int j = 0; j < nameArray.length(); ++j) {
					JSONObject nameObject = nameArray.getJSONObject(j);
					ContentValues cv2 = new ContentValues();
					cv2.put("id", mapObject.getString("id"));
					cv2.put("lang", nameObject.getString("lang"));
					cv2.put("name", nameObject.getString("value"));
					db.insert("map_names", "", cv2);
					if("en".equals(nameObject.getString("lang"))) {
						name = nameObject.getString("value");
					}
				}
				cv.put("name", name);

				cv.put("icon", mapObject.getString("icon"));
				cv.put("size", mapObject.getString("size"));
				cv.put("url", mapObject.getString("url"));
				cv.put("map_date", mapObject.optInt("date", 0));
				// New manifest entries start as not on the device.
				cv.put("state", 3);
				db.insert("maps", "", cv);
				JSONArray boundsArray = mapObject.getJSONArray("bounds");
				for(int j = 0; j < boundsArray.length(); ++j) {
					JSONObject boundObject = boundsArray.getJSONObject(j);
					ContentValues cv2 = new ContentValues();
					cv2.put("id", mapObject.getString("id"));
					cv2.put("zoom", boundObject.getInt("zoom"));
					cv2.put("minx", boundObject.getInt("minx"));
					cv2.put("maxx", boundObject.getInt("maxx"));
					cv2.put("miny", boundObject.getInt("miny"));
					cv2.put("maxy", boundObject.getInt("maxy"));
					db.insert("bounds", "", cv2);
				}
			}
			// Runs only after every entry was processed; an exception earlier skips the remaining
			// entries and this cleanup.
			removeStaleMaps(mapsArray);
		} catch(Exception e) {
			e.printStackTrace();
		}
		mapList = null;
	}

	/**
	 * Replaces the base map rows with ones built from an external tile database that has a tiles
	 * table with zoom, row and col columns.
	 */
	public void importBaseMap(String filePath) {
		try {
			db.delete("bounds", "id = ?", new String[] {"base"});
			db.delete("maps", "id = ?", new String[] {"base"});
			db.delete("bounds", "id = ?", new String[] {"base_" + AppConfig.regionCode});
			db.delete("maps", "id = ?", new String[] {"base_" + AppConfig.regionCode});
			SQLiteDatabase sdb = SQLiteDatabase.openDatabase(filePath, null,
					SQLiteDatabase.OPEN_READONLY);
			int minzoom = 0, maxzoom = 0;
			Cursor csr = sdb.rawQuery("select min(zoom) as minz, max(zoom) as maxz from tiles",
					new String[0]);
			if(csr.moveToNext()) {
				minzoom = csr.getInt(0);
				maxzoom = csr.getInt(1);
			}
			csr.close();
			// One bounds row per zoom from the lowest to the highest, with row giving the y range
			// and col the x range.
			for(int i = minzoom ; i <= maxzoom; ++i) {
				ContentValues cv = new ContentValues();
				cv.put("id", "base_" + AppConfig.regionCode);
				cv.put("zoom", i);
				csr = sdb.rawQuery("select min(row) as miny, max(row)"
						+ " as maxy, min(col) as minx, max(col) as maxx from tiles where zoom=?",
						new String[] {Integer.toString(i)});
				if(csr.moveToNext()) {
					cv.put("miny", csr.getLong(0));
					cv.put("maxy", csr.getLong(1));
					cv.put("minx", csr.getLong(2));
					cv.put("maxx", csr.getLong(3));
				}
				csr.close();
				db.insert("bounds", "", cv);
			}
			sdb.close();
			ContentValues cv = new ContentValues();
			cv.put("id", "base_" + AppConfig.regionCode);
			cv.put("name", "Base Map " + AppConfig.regionCode);
			// State 1 is not 3, so isTileCovered counts the base map, while addMapItems hides it
			// by its "base" prefix. mapList is not cleared here, so getMaps keeps any cached list
			// until another method clears it.
			cv.put("state", "1");
			cv.put("file", filePath);
			db.insert("maps", null, cv);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tile sets lose their row. Archive maps return to state 3, no longer count in findTilePath and
	 * lose their downloaded zip, which is named by the url's hashCode.
	 */
	public void deleteMap(MapInfo map) {
		if(map.isTileSet()) {
			db.delete("maps", "id = ?", new String[] {map.getId()});
		} else {
			ContentValues cv = new ContentValues();
			cv.put("state", 3);
			cv.putNull("file");
			db.update("maps", cv, "id = ?",
					new String[] {map.getId() });
			try {
				String fn = String.valueOf(map.getUrl().hashCode());
				File f = new File(app.getSettings().downloadDir + "/" + fn);
				if(f.exists()) f.delete();
			} catch(Exception e) {
				Log.e(MapManager.class.getName(), "Cannot delete downloaded map zip!");
			}
		}
		// The cache must be cleared before the tile loop below, so isTileCovered reloads without
		// this map, which now has state 3 or no row.
		mapList = null;
		// Same path that startDownload records for maps whose url ends in "db".
		File f = new File(AppConfig.mapsDir + "/" + map.getId() + ".db");

		if(f.exists()) {
			f.delete();
		} else {
			// remove only the tiles no other installed map still covers
			for(TileBounds b: map.getBounds()) {
				// Checks each tile in each bound. For example, x 100..103 and y 200..201 give 8
				// checks, each scanning all maps.
				for(int i = b.getMinX() ; i <= b.getMaxX(); ++i) {
					for(int j = b.getMinY(); j <= b.getMaxY(); ++j) {
						if(!isTileCovered(b.getZoom(), i, j)) {
							f = new File(AppConfig.mapsDir + "/" + b.getZoom() + "/" + i + "/" + j + ".png");
							try {
								f.delete();
								Log.i(MapManager.class.getName(), "delete tile: " + f.getAbsolutePath());
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Archive maps restart a full download, while tile sets continue where their TileDownloader
	 * stopped.
	 */
	protected void resume(MapInfo map) {
		if (!map.isTileSet()) {
			startDownload(map);
		} else {
			resumeDownload(map);
		}
	}

	/**
	 * The views stored here go to each downloader so progress updates reach the row for that map
	 * id.
	 */
	public void registerView(String key, View view) {
		itemViews.put(key, view);
	}
}
