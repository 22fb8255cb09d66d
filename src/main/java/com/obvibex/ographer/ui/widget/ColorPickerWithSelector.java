package com.obvibex.ographer.ui.widget;

import javafx.scene.Node;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * A ColorPicker with an eyedropper toggle beside it. While the toggle is on, the main window's
 * next map click samples the screen colour into the picker and turns the toggle off.
 */
public class ColorPickerWithSelector {
	private final ColorPicker colorPicker;
	private final ToggleButton selectorButton = new ToggleButton();
	private final HBox box;

	public ColorPickerWithSelector(ColorPicker colorPicker) {
		this.colorPicker = colorPicker;
		// The icon is looked up by its Ikonli code, not loaded from a file.
		selectorButton.setGraphic(new FontIcon("mdi2e-eyedropper"));
		selectorButton.setTooltip(new Tooltip("Pick a color from the map: turn on, then click the map."));
		// The picker comes first and sits left of the toggle, with 2 pixels between them.
		box = new HBox(2, colorPicker, selectorButton);
	}

	public Node getNode() {
		return box;
	}

	/**
	 * Callers attach the behaviour to this toggle. This class builds it but never reads its state.
	 */
	public ToggleButton getSelectorButton() {
		return selectorButton;
	}

	public ColorPicker getColorPicker() {
		return colorPicker;
	}

	/** Limits the whole row; the row shrinks the picker to leave room for the toggle. */
	public void setMaxWidth(double width) {
		box.setMaxWidth(width);
		// The picker gets the same limit as the row, so it never asks for more than the row can
		// hold.
		colorPicker.setMaxWidth(width);
	}
}
