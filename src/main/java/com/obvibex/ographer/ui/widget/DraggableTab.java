package com.obvibex.ographer.ui.widget;

import javafx.scene.control.Tab;

/** A map tab whose label text is the map's name. */
public class DraggableTab extends Tab {

	public DraggableTab(String text) {
		super(text);
	}

	/**
	 * The label text and the tab text are one and the same property.
	 */
	public String getLabelText() {
		return getText();
	}

	public void setLabelText(String text) {
		setText(text);
	}
}
