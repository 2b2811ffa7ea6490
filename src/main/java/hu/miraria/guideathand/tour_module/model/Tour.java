/*
 * Carries only the tour's content package string, set once. DownloadActivity reads it to add the
 * tour's own package to the update list.
 */
package hu.miraria.guideathand.tour_module.model;

import java.io.Serializable;

/**
 * A tour handed to DownloadActivity, which appends the tour's own content package to the update list.
 */
public class Tour implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * For example, parts x, y and 1024 make the joined x@y for the download and a size of 1024
	 * bytes.
	 */
	private final String contentPackage;

	/**
	 * @param contentPackage the package as three '#'-separated parts: DownloadActivity joins the first two
	 *                       with '@' into the download URL and reads the third as the size in bytes; or null
	 */
	public Tour(String contentPackage) {
		this.contentPackage = contentPackage;
	}

	/**
	 * The tour's content package (see the constructor), or null when it has none.
	 */
	public String getContentPackage() {
		return contentPackage;
	}
}
