/*
 * Immutable serializable value object: two float scale factors plus an integer width and height,
 * fixed at construction and exposed through package-private getters.
 */
package com.drataza.lvgr;

import java.io.Serializable;

final class Dimensions implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the field layout stays
	 * the same.
	 */
	private static final long serialVersionUID = -3478698812346271139L;
	private final float scaleX;
	private final float scaleY;
	private final int width;
	private final int height;
	
	Dimensions(final float scaleX,final float scaleY,final int width,final int height) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.width = width;
		this.height = height;
	}
	final float getScaleX() {
		return scaleX;
	}
	
	final float getScaleY() {
		return scaleY;
	}
	
	final int getWidth() {
		return width;
	}
	
	final int getHeight() {
		return height;
	}
}
