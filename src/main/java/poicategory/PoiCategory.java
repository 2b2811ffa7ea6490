/*
 * Holds one category's fields as a loader sets them. Three static fields, shared by all
 * categories, record the sight category id and the main event category. Several fields are read
 * under other names: ordered through hasFixedPois, hasChildren through hasSubcategories, group
 * through getGroupTitle, and showFavoriteButton through showsFavouriteButton. A new category
 * starts with 0, null or false in every field.
 */
package poicategory;

import java.util.ArrayList;
import java.util.List;

import hu.miraria.guideathand.poi_module.PoiManager;

/**
 * A POI category of the categories file (or one of PoiManager's built-in ones), with the ids of its fixed POIs.
 */
public class PoiCategory {
	/** The category the content-package sights are filed under (the file's "sight_category"). */
	public static int sightCategoryId;
	/** The main event category; 2, the built-in event category, until a file names one. */
	public static int mainEventCategoryId = 2;
	/** The built-in event category once a file names the main event category, else null. */
	public static PoiCategory mainEventCategory;

	private int id;
	private String name;
	private int parentId;
	private int pictureId;
	private boolean isDefault;
	private boolean hideFromTimeline;
	private boolean showFavoriteButton;
	private boolean ordered;
	private boolean hasChildren;
	private String group;
	/**
	 * Final and filled through getPoiIds in the order of adding; when hasFixedPois is true, this
	 * order is the category's listing order.
	 */
	private final List<Integer> poiIds = new ArrayList<Integer>();

	/**
	 * @param manager the PoiManager that loads the category
	 */
	public PoiCategory(PoiManager manager) {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 0 for a top-level category.
	 */
	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public int getPictureId() {
		return pictureId;
	}

	public void setPictureId(int pictureId) {
		this.pictureId = pictureId;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public void setHideFromTimeline(boolean hideFromTimeline) {
		this.hideFromTimeline = hideFromTimeline;
	}

	public boolean showsFavouriteButton() {
		return showFavoriteButton;
	}

	public void setShowFavoriteButton(boolean showFavoriteButton) {
		this.showFavoriteButton = showFavoriteButton;
	}

	/**
	 * Whether the category lists its own POIs (getPoiIds) in their order.
	 */
	public boolean hasFixedPois() {
		return ordered;
	}

	public void setOrdered(boolean ordered) {
		this.ordered = ordered;
	}

	public boolean hasSubcategories() {
		return hasChildren;
	}

	public void setHasChildren(boolean hasChildren) {
		this.hasChildren = hasChildren;
	}

	public String getGroupTitle() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public List<Integer> getPoiIds() {
		return poiIds;
	}
}
