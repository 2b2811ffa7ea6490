/*
 * Serializable name holder, written to moments.ser inside a Moment's picture list.
 */
package hu.miraria.guideathand.moments_module.model;

import java.io.Serializable;

/**
 * A picture of a moment, named by its file name without the extension.
 */
public class MomentPicture implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;

	public void setName(String name) {
		this.name = name;
	}
}
