package com.obvibex.ographer.map;

import javafx.geometry.Point2D;

/**
 * A label's place and scale at one view level. The three curve points are null for a straight
 * label; otherwise the label follows the cubic Bézier from location through the two control
 * points to endPoint. The scale may be null: none set at that level (MapLabel falls back).
 */
public class LocationAndScale {
	Double scale;
	Point2D location;
	Point2D controlPoint1;
	Point2D controlPoint2;
	Point2D endPoint;

	/**
	 * The three curve points stay null, which marks the label as straight.
	 */
	public LocationAndScale(Double scale, Point2D location) {
		this.scale = scale;
		this.location = location;
	}

	/**
	 * The scale is a primitive here, so a curved label always starts with a non-null scale.
	 */
	public LocationAndScale(double scale, Point2D location, Point2D controlPoint1, Point2D controlPoint2, Point2D endPoint) {
		this(scale, location);
		this.controlPoint1 = controlPoint1;
		this.controlPoint2 = controlPoint2;
		this.endPoint = endPoint;
	}

	public Double getScale() {
		return scale;
	}

	/**
	 * Passing null clears the scale at this level, so MapLabel falls back just as for a scale
	 * never set.
	 */
	public void setScale(Double scale) {
		this.scale = scale;
	}

	public Point2D getLocation() {
		return location;
	}

	public void setLocation(Point2D location) {
		this.location = location;
	}

	public Point2D getControlPoint1() {
		return controlPoint1;
	}

	public void setControlPoint1(Point2D controlPoint1) {
		this.controlPoint1 = controlPoint1;
	}

	public Point2D getControlPoint2() {
		return controlPoint2;
	}

	public void setControlPoint2(Point2D controlPoint2) {
		this.controlPoint2 = controlPoint2;
	}

	public Point2D getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(Point2D endPoint) {
		this.endPoint = endPoint;
	}
}
