/*
 * Serializable package entry with a fixed id and name. The enabled flag and version are mutable
 * and default to false and 0 until an installed copy sets them.
 */
package hu.miraria.guideathand.poi_module.model;

import java.io.Serializable;

/**
 * A content package of the localized contentpackages file; enabled (with its version) when installed.
 */
public class ContentPackage implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int id;
	private final String name;
	private boolean enabled;
	private int version;

	public ContentPackage(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
