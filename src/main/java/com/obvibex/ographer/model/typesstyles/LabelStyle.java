/*
 * Describes one named text style for map labels: font, fill, outline, scale, bold and italic,
 * background, drop shadow and line spacing. Static presets are shared instances, and
 * setupLabelStyles puts a subset chosen by view level into a caller's map. getXMLString writes a
 * style as a self-closing labelstyle element, and toString returns the same text.
 */
package com.obvibex.ographer.model.typesstyles;

import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapDataIO;

import java.util.Map;

import javafx.scene.paint.Color;

public class LabelStyle {

	/**
	 * These presets are shared, mutable objects, so calling a setter on one changes it in every
	 * map that setupLabelStyles filled.
	 */
	public static final LabelStyle STAR_SYSTEM = new LabelStyle("Star System",
			"Arial", Color.LIGHTGRAY, 0.0, null, 22.00, false, false, null, null, 0, 0);
	public static final LabelStyle ROOM = new LabelStyle("Room", "Arial",
			Color.BLACK, 0.0, null, 25.00, false, false, null, null, 0, 0);
	public static final LabelStyle BUILDING = new LabelStyle("Building",
			"Arial", Color.BLACK, 0.0, null, 25.00, false, false, null, null, 0, 0);
	public static final LabelStyle VILLAGE = new LabelStyle("Village", "Times",
			Color.BLACK, 0.0, null, 28.00, false, false, null, null, 0, 0);
	public static final LabelStyle CITY = new LabelStyle("City", "Times",
			Color.BLACK, 0.0, null, 33.00, false, false, null, null, 0, 0);
	public static final LabelStyle PROVINCE = new LabelStyle("Province",
			"Times", Color.BLACK, 1.0, Color.WHITE, 70.00, false, false, null, null, 0, 0);
	public static final LabelStyle NATION = new LabelStyle("Nation", "Times",
			Color.BLACK, 2.0, Color.WHITE, 80.00, true, false, null, null, 0, 0);
	public static final LabelStyle GEOGRAPHY_MINOR = new LabelStyle(
			"Geography Minor", "Arial", Color.DARKRED, 1.0, Color.WHITE, 50.00,
			false, false, null, null, 0, 0);
	public static final LabelStyle GEOGRAPHY = new LabelStyle("Geography", "Arial",
			Color.DARKRED, 2.0, Color.WHITE, 70.00, false, false, null, null, 0, 0);
	public static final LabelStyle GEOGRAPHY_MAJOR = new LabelStyle(
			"Geography Major", "Arial", Color.DARKRED, 2.0, Color.WHITE,
			80.00, false, false, null, null, 0, 0);

	private String name;
	private String fontFace;
	private Color color;
	private Color outlineColor;
	private double outlineSize;
	private double scale;
	private boolean isBold;
	private boolean isItalic;
	private Color backgroundColor;
	private Color dropShadowColor;
	private double dropShadowSpread;
	private double dropShadowRadius;
	private double lineSpacing = 1.0;
	
	/**
	 * outlineSize is unboxed, so passing null throws, while a null scale becomes 0. lineSpacing is
	 * not a parameter and starts at 1.0.
	 */
	public LabelStyle(String name, String fontFace, Color color,
			Double outlineSize, Color outlineColor, Double scale, boolean isBold, boolean isItalic,
			Color backgroundColor, Color dropShadowColor, double dropShadowRadius, double dropShadowSpread) {
		this.name = name;
		this.fontFace = fontFace;
		this.color = color;
		this.outlineSize = outlineSize;
		this.outlineColor = outlineColor;
		this.scale = (scale == null) ? 0 : scale;
		this.isBold = isBold;
		this.isItalic = isItalic;
		this.backgroundColor = backgroundColor;
		this.dropShadowColor = dropShadowColor;
		this.dropShadowRadius = dropShadowRadius;
		this.dropShadowSpread = dropShadowSpread;

	}

	/**
	 * Keys match the preset names. Entries with those keys are overwritten and other entries stay.
	 * Any level not tested here, null included, gets all seven world-scale presets.
	 */
	public static void setupLabelStyles(Map<String, LabelStyle> labelStyleMap, ViewLevel viewLevel) {
		if (viewLevel == ViewLevel.BATTLEMAT) {
			labelStyleMap.put("Room", ROOM);
			labelStyleMap.put("Building", BUILDING);

		}
		else if (viewLevel == ViewLevel.COSMIC) {
			labelStyleMap.put("Star System", STAR_SYSTEM);
		}
		else if (viewLevel == ViewLevel.SETTLEMENT) {
			labelStyleMap.put("City", CITY);
			labelStyleMap.put("Building", BUILDING);

		}
		else {
			labelStyleMap.put("Village", VILLAGE);
			labelStyleMap.put("City", CITY);
			labelStyleMap.put("Province", PROVINCE);
			labelStyleMap.put("Nation", NATION);
			labelStyleMap.put("Geography Minor", GEOGRAPHY_MINOR);
			labelStyleMap.put("Geography", GEOGRAPHY);
			labelStyleMap.put("Geography Major", GEOGRAPHY_MAJOR);
		}
	}

	/**
	 * A style without a name returns an empty string and so drops out of the output. Colors are
	 * written as red, green, blue and opacity from 0 to 1, so Color.BLACK gives "0.0,0.0,0.0,1.0",
	 * and a missing color is written as the text "null".
	 */
	public String getXMLString() {
		if (name == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<labelstyle name=\"").append(MapDataIO.toEscapedXML(name)).append("\" fontFace=\"").append(MapDataIO.toEscapedXML(fontFace))
				.append("\" scale=\"").append(scale).append("\" isBold=\"").append(isBold)
				.append("\" isItalic=\"").append(isItalic).append("\" ");
		if (getColor() != null) {
			sb.append(" color=\"").append(getColor().getRed()).append(",")
					        .append(getColor().getGreen()).append(",")
					        .append(getColor().getBlue()).append(",")
					        .append(getColor().getOpacity()).append("\" ");
		} else {
			sb.append(" color=\"null\" ");
		}
		if (getBackgroundColor() != null) {
			sb.append(" backgroundColor=\"").append(getBackgroundColor().getRed()).append(",")
					        .append(getBackgroundColor().getGreen()).append(",")
					        .append(getBackgroundColor().getBlue()).append(",")
					        .append(getBackgroundColor().getOpacity()).append("\" ");
		} else {
			sb.append(" backgroundColor=\"null\" ");
		}



		if (getOutlineColor() != null) {
			// outlineSize is written in both branches, even when there is no outline color.
			sb.append(" outlineSize=\"").append(getOutlineSize())
					.append("\" outlineColor=\"")
					        .append(getOutlineColor().getRed()).append(",")
					        .append(getOutlineColor().getGreen()).append(",")
					        .append(getOutlineColor().getBlue()).append(",")
					        .append(getOutlineColor().getOpacity()).append("\" ");
		} else {
			sb.append(" outlineSize=\"").append(getOutlineSize())
					.append("\" outlineColor=\"null\" ");
		}



		if (getDropShadowColor() != null) {
			sb.append(" dropShadowColor=\"" + dropShadowColor.getRed() + ","
					+ dropShadowColor.getGreen() + "," + dropShadowColor.getBlue() + ","
					+ dropShadowColor.getOpacity() + "\" dropShadowRadius=\"" + dropShadowRadius +
					"\" dropShadowSpread=\"" + dropShadowSpread + "\" ");
		} else {
			// With no shadow color, radius and spread are written as 0, whatever the fields hold.
			sb.append(" dropShadowColor=\"null\" dropShadowRadius=\"0\" dropShadowSpread=\"0\" ");
		}

		// The default spacing of 1.0 is left out of the output.
		if (lineSpacing != 1.0) {
			sb.append(" lineSpacing=\"").append(lineSpacing).append("\" ");
		}

		sb.append(" />\n");
		return sb.toString();
	}

	public String toString() {
		return getXMLString();
	}

	public double getLineSpacing() {return lineSpacing;}
	public void setLineSpacing(double lineSpacing) {this.lineSpacing = lineSpacing;}
	public String getName() {return name;}
	public void setName(String name) {this.name = name;}
	public String getFontFace() {return fontFace;}
	public void setFontFace(String fontFace) {this.fontFace = fontFace;}
	public Color getColor() {return color;}
	public void setColor(Color color) {this.color = color;}
	public Color getOutlineColor() {return outlineColor;}
	public void setOutlineColor(Color outlineColor) {this.outlineColor = outlineColor;}
	public double getOutlineSize() {return outlineSize;}
	public void setOutlineSize(double outlineSize) {this.outlineSize = outlineSize;}
	public Color getBackgroundColor() {return backgroundColor;}
	public void setBackgroundColor(Color backgroundColor) {this.backgroundColor = backgroundColor;}

	public Color getDropShadowColor() {return dropShadowColor;}
	public void setDropShadowColor(Color dropShadowColor) {this.dropShadowColor = dropShadowColor;}
	public double getDropShadowSpread() {return dropShadowSpread;}
	public void setDropShadowSpread(double dropShadowSpread) {this.dropShadowSpread = dropShadowSpread;}
	public double getDropShadowRadius() {return dropShadowRadius;}
	public void setDropShadowRadius(double dropShadowRadius) {this.dropShadowRadius = dropShadowRadius;}

	public double getScale() {return scale;}
	public void setScale(double scale) {this.scale = scale;}
	public boolean isBold() {return isBold;}
	public void setBold(boolean isBold) {this.isBold = isBold;}
	public boolean isItalic() {return isItalic;}
	public void setItalic(boolean isItalic) {this.isItalic = isItalic;}
}
