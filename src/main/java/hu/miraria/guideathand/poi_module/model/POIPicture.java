/*
 * Immutable picture entry of a POI, set once in the constructor. The id names its image file, the
 * caption is shown with it, and a non-null video marks it as a video.
 */
package hu.miraria.guideathand.poi_module.model;

import java.io.Serializable;

/**
 * A picture of a POI (file {@code <id>.gh}), optionally standing for a video.
 */
public class POIPicture implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int id;
	private final String caption;
	private final String video;

	public POIPicture(int id, String caption, String video) {
		this.id = id;
		this.caption = caption;
		this.video = video;
	}

	public int getId() {
		return id;
	}

	public String getCaption() {
		return caption;
	}

	/**
	 * The video the picture opens, or null for a plain picture.
	 */
	public String getVideoUrl() {
		return video;
	}
}
