/*
 * Mutable voice entry of a POI whose id names its file. The no-argument constructor leaves id 0
 * and caption null until the setters run.
 */
package hu.miraria.guideathand.poi_module.model;

import java.io.Serializable;

/**
 * One of a POI's voices (file {@code <id>.gh}) with its caption.
 */
public class POIVoice implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String caption;

	public POIVoice() {
	}

	public POIVoice(int id, String caption) {
		this.id = id;
		this.caption = caption;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}
}
