/*
 * Stores the settings for numbering text: font name, style, color and size, plus position,
 * ordering, zero padding, first column and row, and a separator string. The constructor sets the
 * enum and color fields and the field initializers set the rest. apply overwrites every field from
 * another instance, so an edited copy can be committed in a single call.
 */
package com.obvibex.ographer.map.component;

import javafx.scene.paint.Color;

public class NumberingData {
	private String fontName = "Arial";
	private FontStyle fontStyle;
	private Color fontColor;
	private int fontSize = 20;
	private NumberPosition position;
	private OrderNumbers order;
	//How to pre-pad 0s
	private PrePadNums prePadNums;
	private int firstColumn = 0;
	private int firstRow = 0;
	private String separator = ".";

	public enum NumberPosition {TOP, BOTTOM, MIDDLE};
	public enum FontStyle {PLAIN, BOLD, ITALIC};
	public enum OrderNumbers {COL_ROW, ROW_COL};
	/**
	 * toString returns the label, and each label gives sample numbers showing the padding that
	 * constant names.
	 */
	public enum PrePadNums {
		NO("None"),
		ZERO("10s digit (07, 72, 652)"),
		DOUBLE_ZERO("100s digit (007, 072, 652)"),
		TRIPLE_ZERO("1000s digit (0007, 0072, 0652)");

		private final String name;

		private PrePadNums(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	};

	/**
	 * Starts as plain black text at the bottom, column before row, padded as DOUBLE_ZERO; font
	 * size 20, first column and row 0 and the "." separator come from the field initializers.
	 */
	public NumberingData() {
		fontStyle = FontStyle.PLAIN;
		fontColor = Color.BLACK;
		position = NumberPosition.BOTTOM;
		order = OrderNumbers.COL_ROW;
		prePadNums = PrePadNums.DOUBLE_ZERO;
	}

	public String getFontName() {
		return fontName;
	}
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
	public Color getFontColor() {
		return fontColor;
	}
	public void setFontColor(Color fontColor) {
		this.fontColor = fontColor;
	}
	public FontStyle getFontStyle() {
		return fontStyle;
	}
	public void setFontStyle(FontStyle fontStyle) {
		this.fontStyle = fontStyle;
	}
	public int getFontSize() {
		return fontSize;
	}
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}
	public OrderNumbers getOrder() {
		return order;
	}
	public void setOrder(OrderNumbers order) {
		this.order = order;
	}
	public PrePadNums getPrePadNums() {
		return prePadNums;
	}
	public void setPrePadNums(PrePadNums prePadNums) {
		this.prePadNums = prePadNums;
	}
	
	public NumberPosition getPosition() {
		return position;
	}
	public void setPosition(NumberPosition position) {
		this.position = position;
	}
	public int getFirstColumn() {
		return firstColumn;
	}
	public void setFirstColumn(int firstColumn) {
		this.firstColumn = firstColumn;
	}
	public int getFirstRow() {
		return firstRow;
	}
	public void setFirstRow(int firstRow) {
		this.firstRow = firstRow;
	}
	public String getSeparator() {
		return separator;
	}
	public void setSeparator(String separator) {
		this.separator = separator;
	}

	/**
	 * Copies all ten fields one by one, with no checks. A null setup throws NullPointerException.
	 * Color and String references are shared with setup rather than duplicated, and passing this
	 * object itself leaves it unchanged.
	 */
	public void apply(NumberingData setup) {
		fontName = setup.getFontName();
		fontColor = setup.getFontColor();
		fontSize = setup.getFontSize();
		fontStyle = setup.getFontStyle();
		firstColumn = setup.getFirstColumn();
		firstRow = setup.getFirstRow();
		order = setup.getOrder();
		position = setup.getPosition();
		prePadNums = setup.getPrePadNums();
		separator = setup.getSeparator();
	}
}
