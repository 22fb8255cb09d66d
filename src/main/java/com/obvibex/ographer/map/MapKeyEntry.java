package com.obvibex.ographer.map;

import javafx.scene.paint.Color;

/**
 * One row of the map key: a terrain, feature or shape shown with its label. Entries with an
 * order of 0 or less are not shown. A null colour means the type's own look is used.
 */
public class MapKeyEntry {
	/**
	 * Type and key are fixed once built. Label, order, colour and scale can change later.
	 */
	private final MapKeyType type;
	private final String key;
	private String label;
	private int order;
	private Color color;
	private int scale;

	/**
	 * Colour may be null, which getXMLString writes as the text null.
	 */
	public MapKeyEntry(MapKeyType type, String key, String label, int order, Color color, int scale) {
		this.type = type;
		this.key = key;
		this.label = label;
		this.order = order;
		this.color = color;
		this.scale = scale;
	}

	public MapKeyType getType() {
		return type;
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public String getXMLString() {
		// One line per entry inside <mapkey>:
		// <entry type="EE_TERRAIN|LL_FEATURE|SS_SHAPE" key="..." label="..." order="int" color="r,g,b,opacity|null" scale="int"/>
		// key and label are escaped with MapDataIO.toEscapedXML; colour parts are JavaFX doubles
		// from 0 to 1, as SaveMapTask writes the other map key colours; "null" means no colour.
		StringBuilder sb = new StringBuilder();
		// The type goes in through its string form and, unlike key and label, is not escaped.
		sb.append("<entry type=\"").append(type)
			.append("\" key=\"").append(MapDataIO.toEscapedXML(key))
			.append("\" label=\"").append(MapDataIO.toEscapedXML(label))
			.append("\" order=\"").append(order).append("\" color=\"");
		if (color != null) {
			sb.append(color.getRed()).append(",").append(color.getGreen()).append(",").append(color.getBlue()).append(",").append(color.getOpacity());
		} else {
			sb.append("null");
		}
		// Each entry ends with a newline, so entries inside <mapkey> sit one per line.
		sb.append("\" scale=\"").append(scale).append("\"/>\n");
		return sb.toString();
	}
}
