/*
 * Immutable serializable pair of a package id and its installed version; neither value is
 * range-checked.
 */
package hu.miraria.guideathand.poi_module.model;

import java.io.Serializable;

/**
 * An installed content package as found on disk: its id and version.
 */
public class ContentPackagePersistent implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int id;
	private final int version;

	public ContentPackagePersistent(int id, int version) {
		this.id = id;
		this.version = version;
	}

	public int getId() {
		return id;
	}

	public int getVersion() {
		return version;
	}
}
