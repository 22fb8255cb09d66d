package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.data.CheckUtils;
import com.obvibex.ographer.io.FileSaveLoad;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Prompts for the "lik2025" key. Unlike the battlemat and city dialogs, it never checks a stored
 * key first, so the dialog always appears.
 */
public class OtherDialog {

	/**
	 * Asks for the 2025 license key until one passes the check or the user picks free mode. A
	 * refused key is not stored; the dialog comes back with an error line.
	 */
	public void showOtherDialog(Stage parentStage) {
		boolean hadError = false;
		while (true) {
			Dialog<ButtonType> d = new StyledDialog<>(true, parentStage, "License Key/Code");
			d.setHeaderText("Enter your license key/code");
			VBox vbox = new VBox();
			if (hadError) {
				vbox.getChildren().add(new Label("Your license key didn't work.  Double check 1's vs. L's and 0's vs O's."));
			}
			TextField tf = new TextField("");
			vbox.getChildren().add(new HBox(new Label("Enter key/code: "), tf));
			d.getDialogPane().setContent(vbox);
			ButtonType yes = new ButtonType("OK");
			// CANCEL_CLOSE makes closing the window count as this button.
			ButtonType no = new ButtonType("No (Free/Trial Mode)", ButtonBar.ButtonData.CANCEL_CLOSE);
			d.getDialogPane().getButtonTypes().addAll(yes, no);

			Optional<ButtonType> result = d.showAndWait();
			// Closing the window or picking free mode returns without touching UserPrefs.FULL, so
			// a value set earlier stays as it was.
			if (result.isEmpty() || result.get() != yes) {
				return;
			}
			// Trimming happens here, so applyKey receives the key without surrounding spaces.
			if (applyKey(tf.getText().trim())) {
				Alert alert = new Alert(Alert.AlertType.INFORMATION);
				alert.initOwner(parentStage);
				alert.setTitle("License Accepted");
				alert.setContentText("Your license key was accepted.\n\nThank you for supporting the many hours\nof development!\n");
				alert.showAndWait();
				return;
			}
			hadError = true;
		}
	}

	/**
	 * Stores the key as 'lik2025' and turns UserPrefs.FULL on only if CheckUtils.check2025Dates
	 * passes it; a refused key changes nothing. Returns whether the key passed.
	 */
	static boolean applyKey(String key) {
		if (!CheckUtils.check2025Dates(key)) {
			return false;
		}
		// The key is written only after the check has passed, so a refused key never overwrites
		// the one already stored.
		UserPrefs.PREFS.put("lik2025", key);
		FileSaveLoad.flushPrefs();
		UserPrefs.FULL = true;
		return true;
	}
}
