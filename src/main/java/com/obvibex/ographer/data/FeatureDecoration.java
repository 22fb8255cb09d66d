package com.obvibex.ographer.data;

import javafx.scene.paint.Color;

/**
 * A short text or glyph drawn around a feature. The location is a compass angle in degrees
 * (0 = north, clockwise); null means none set.
 */
public class FeatureDecoration {
	private String text;
	private Color color;
	private Double location;

	/**
	 * The constructor takes a primitive double, so a new decoration always starts with a location;
	 * only setLocation can make it null.
	 */
	public FeatureDecoration(String text, Color color, double location) {
		this.text = text;
		this.color = color;
		this.location = location;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public Double getLocation() {
		return location;
	}

	public void setLocation(Double location) {
		this.location = location;
	}
}
