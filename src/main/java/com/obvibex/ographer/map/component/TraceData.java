package com.obvibex.ographer.map.component;

import java.io.File;

import javafx.scene.image.Image;

/**
 * The underlay image traced over the map. Width and height are in hundreds of tiles, the top
 * left corner in tiles. A null image means no underlay.
 */
public class TraceData {
	private String imageFileName;
	private Image image;
	/**
	 * Fully opaque until a setup or the setter changes it.
	 */
	private double opacity = 1;
	private double width;
	private double height;
	private double topLeftX;
	private double topLeftY;

	/**
	 * Copies the setup's six values and loads its image file.
	 */
	public void apply(TraceDataSetup setup) {
		setImageFileName(setup.imageFileName);
		opacity = setup.opacity;
		width = setup.width;
		height = setup.height;
		topLeftX = setup.topLeftX;
		topLeftY = setup.topLeftY;
	}

	public Image getImage() {
		return image;
	}

	public String getImageFileName() {
		return imageFileName;
	}

	/**
	 * Also loads the image; a null name or a missing file leaves no image.
	 */
	public void setImageFileName(String imageFileName) {
		// The name is kept even when no image loads, so a non-null name can go with a null image.
		this.imageFileName = imageFileName;
		File f = imageFileName == null ? null : new File(imageFileName);
		// Image takes a URL string, hence the file: URI. isFile is also false for directories, so
		// they leave no image too.
		image = (f != null && f.isFile()) ? new Image(f.toURI().toString()) : null;
	}

	public double getOpacity() {
		return opacity;
	}

	public void setOpacity(double opacity) {
		this.opacity = opacity;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public double getTopLeftX() {
		return topLeftX;
	}

	public void setTopLeftX(double topLeftX) {
		this.topLeftX = topLeftX;
	}

	public double getTopLeftY() {
		return topLeftY;
	}

	public void setTopLeftY(double topLeftY) {
		this.topLeftY = topLeftY;
	}
}
