/*
 * Defines named text styles for map labels. Each style holds a font face, a fill colour, an
 * outline colour, a size, and bold and italic flags. Seven shared instances are built once and
 * registered in LABEL_STYLES. MapLabel looks up its style string in that map when it paints or
 * hit-tests, and on a match it uses the shared instance's settings instead of its own. The
 * instances are shared and mutable, so calling a setter on one changes every label that uses it.
 */
package com.obvibex.ographer.model;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.paint.Color;

public class LabelStyle {

	/**
	 * Preset styles. The constructor arguments are name, font face, fill colour, outline colour,
	 * scale percentage, bold and italic.
	 */
	public static LabelStyle VILLAGE = new LabelStyle("Village", "Arial", Color.DARKRED, Color.DARKRED, 40, false, false);
	public static LabelStyle CITY = new LabelStyle("City", "Arial", Color.DARKRED, Color.DARKRED, 40, false, false);
	public static LabelStyle PROVINCE = new LabelStyle("Province", "Times", Color.DARKRED, Color.DARKRED, 70, false, false);
	public static LabelStyle NATION = new LabelStyle("Nation", "Times", Color.DARKRED, Color.DARKRED, 80, false, false);
	public static LabelStyle GEOGRAPHY_MINOR = new LabelStyle("Geography Minor", "Times", Color.DARKRED, Color.DARKRED, 50, false, false);
	public static LabelStyle GEOGRAPHY = new LabelStyle("Geography", "Times", Color.DARKRED, Color.DARKRED, 70, false, false);
	public static LabelStyle GEOGRAPHY_MAJOR = new LabelStyle("Geography MAJOR", "Times", Color.DARKRED, Color.DARKRED, 80, false, false);

	
	
	/**
	 * Registry keyed by the exact strings that MapLabel compares its style field against. A label
	 * whose style is not a key here falls back to its own font fields.
	 */
	public static Map<String,LabelStyle> LABEL_STYLES = new HashMap<String,LabelStyle>();
	static{
		LABEL_STYLES.put("Village", VILLAGE);
		LABEL_STYLES.put("City", CITY);
		LABEL_STYLES.put("Province", PROVINCE);
		LABEL_STYLES.put("Nation", NATION);
		LABEL_STYLES.put("Geography Minor", GEOGRAPHY_MINOR);
		LABEL_STYLES.put("Geography", GEOGRAPHY);
		LABEL_STYLES.put("Geography Major", GEOGRAPHY_MAJOR);
	}
	
	
	private String name = "";
	private String fontFace = "";
	private Color color = null;
	private Color outlineColor = null;
	/**
	 * Font size as a percentage of the hex height. For example, 40 with a 60-pixel hex gives a
	 * 24-point font.
	 */
	private double scale = 20f;		//Percentage
	private boolean isBold = false;
	private boolean isItalic = false;
	
	public LabelStyle(String name, String fontFace, Color color, Color outlineColor, double scale, boolean isBold, boolean isItalic) {
		super();
		this.name = name;
		this.fontFace = fontFace;
		this.color = color;
		this.outlineColor = outlineColor;
		this.scale = scale;
		this.isBold = isBold;
		this.isItalic = isItalic;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getFontFace() {
		return fontFace;
	}
	public void setFontFace(String fontFace) {
		this.fontFace = fontFace;
	}

	public Color getColor() {
		return color;
	}
	public void setColor(Color color) {
		this.color = color;
	}

	public Color getOutlineColor() {
		return outlineColor;
	}
	public void setOutlineColor(Color outlineColor) {
		this.outlineColor = outlineColor;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}
	public boolean isBold() {
		return isBold;
	}
	public void setBold(boolean isBold) {
		this.isBold = isBold;
	}
	public boolean isItalic() {
		return isItalic;
	}
	public void setItalic(boolean isItalic) {
		this.isItalic = isItalic;
	}
	
	
	
}
