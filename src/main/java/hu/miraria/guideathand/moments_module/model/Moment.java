/*
 * Serializable record of one user moment, written by MomentManager inside its list, so its fields
 * and serialVersionUID define the format of moments.ser. Title and description start as "" and the
 * picture list starts empty. The location and picture directory stay null until they are set.
 */
package hu.miraria.guideathand.moments_module.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;

/**
 * A moment the user kept: a text (the ketosz page stores JSON in the description) at a place, with pictures.
 */
public class Moment implements Serializable {
	/**
	 * Changing this makes existing moments.ser files unreadable, and MomentManager then starts
	 * from an empty list.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String title = "";
	private String description = "";
	/**
	 * Null until saveMoment fills in the position for a new moment.
	 */
	private GAHGeoPoint location;
	private String pictureDir;
	/**
	 * setPictures replaces this reference rather than copying into it, and it accepts null.
	 */
	private List<MomentPicture> pictures = new ArrayList<MomentPicture>();

	/**
	 * 0 until MomentManager saves the moment for the first time.
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public GAHGeoPoint getLocation() {
		return location;
	}

	public void setLocation(GAHGeoPoint location) {
		this.location = location;
	}

	/**
	 * @param pictureDir the data-directory folder the picture files are in (e.g. "ketosz")
	 */
	public void setPictureDir(String pictureDir) {
		this.pictureDir = pictureDir;
	}

	public void setPictures(List<MomentPicture> pictures) {
		this.pictures = pictures;
	}
}
