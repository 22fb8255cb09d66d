/*
 * Shows a Yes/No dialog asking whether to recolor an exported map to classic blue, with a spinner
 * for the blue threshold from 0 to 1 in steps of 0.1, starting at 0.7.
 */
package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.widget.FocusSpinner;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;

public class BlueColorShiftDialog {
	/**
	 * Returns the spinner value only when Yes is pressed; No or closing the dialog returns -1,
	 * which lies outside the spinner's 0 to 1 range.
	 */
	public double promptForBlueColorShift(Worldographer worldographer) {
		Dialog<ButtonType> dialog = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Recolor Exported Map");
		dialog.setHeaderText("Recolor Exported Map (Select No to Not Recolor)");
		dialog.setContentText("Convert the exported map to classic blue?");

		HBox box = new HBox();
		box.getChildren().add(new Label("Blue color threshold (higher number = more colors become blue): "));

		Spinner<Double> bluespinner = new FocusSpinner<>(0.0, 1.0, 0.7, 0.1);
		box.getChildren().add(bluespinner);

		dialog.getDialogPane().setContent(box);

		ButtonType okButton = new ButtonType("Yes");
		ButtonType cancel = new ButtonType("No");
		dialog.getDialogPane().getButtonTypes().addAll(okButton, cancel);

		Optional<ButtonType> result =dialog.showAndWait();

		if (result.isPresent()) {
			if (result.get() == okButton) {
				return bluespinner.getValue();
			}
		}
		return -1;
	}}
