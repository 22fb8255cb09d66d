package com.obvibex.ographer.ui.widget;

import javafx.scene.control.Dialog;
import javafx.stage.Stage;

/** A Dialog owned by a stage, titled, and styled with the owner scene's stylesheets. */
public class StyledDialog<R> extends Dialog<R> {

	/**
	 * This constructor sets no owner, title or stylesheets, so the dialog keeps the JavaFX
	 * defaults.
	 */
	public StyledDialog() {
	}

	/**
	 * The first argument is always true at the call sites and is not read. The owner's
	 * stylesheets are copied, so theme changes made later do not reach an open dialog.
	 */
	public StyledDialog(boolean styled, Stage owner, String title) {
		// A null owner is accepted. It leaves the dialog unowned, and the null check below then
		// skips the stylesheets.
		initOwner(owner);
		setTitle(title);
		if (owner != null && owner.getScene() != null) {
			getDialogPane().getStylesheets().addAll(owner.getScene().getStylesheets());
		}
	}
}
