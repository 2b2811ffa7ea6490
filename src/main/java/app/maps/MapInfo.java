package app.maps;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the maps table: state 0 downloading, 1 paused, 2 downloaded, 3 listed but not on the
 * device; size in bytes, progress in percent; the tile bounds it covers.
 */
public class MapInfo {

	private String id;
	private String name;
	private int state;
	private String icon;
	private int size;
	private String url;
	private boolean tileSet;
	private int progress;
	private final List<TileBounds> bounds = new ArrayList<TileBounds>();

	public MapInfo() {
	}

	public MapInfo(String id, String name, int state, String icon, int size, String url, boolean tileSet, int progress) {
		this.id = id;
		this.name = name;
		this.state = state;
		this.icon = icon;
		this.size = size;
		this.url = url;
		this.tileSet = tileSet;
		this.progress = progress;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isTileSet() {
		return tileSet;
	}

	public void setTileSet(boolean tileSet) {
		this.tileSet = tileSet;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	/** The live list; MapManager fills it from the bounds table. */
	public List<TileBounds> getBounds() {
		return bounds;
	}
}
