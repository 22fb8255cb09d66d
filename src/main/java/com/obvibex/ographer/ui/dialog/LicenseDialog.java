package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.io.FileSaveLoad;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

/** The end user licence: accepted once at start, viewable from the Help menu. */
public class LicenseDialog {
	/** Preferences key remembering that this OS user accepted the licence. */
	static final String AGREED_KEY = "useragreed2025";

	/** Placeholder terms; the real licence text is not in the source tree. */
	static final String LICENSE_HTML = "<h3>End User License Agreement</h3>"
			+ "<p>By installing or using this software you agree to these terms. If you do not agree, "
			+ "do not use the software.</p>"
			+ "<p>1. License. You may install and use the software on computers you own or control. "
			+ "You may not sell, rent or redistribute the software itself.</p>"
			+ "<p>2. Your maps. Maps and other content you make with the software are yours.</p>"
			+ "<p>3. Paid features. Some features need a license key. Do not share or publish keys.</p>"
			+ "<p>4. No warranty. The software is provided \"as is\", without warranty of any kind. "
			+ "The authors are not liable for any damage or loss of data from its use.</p>"
			+ "<p>5. Termination. This license ends if you break these terms; you must then stop using "
			+ "and remove the software.</p>";

	/**
	 * Asks once per OS user to accept the licence. Declining, or closing the dialog, exits the
	 * program; acceptance is stored and flushed at once.
	 */
	public void showLicenseDialog(Stage parentStage) {
		// A missing preference reads as false, so the dialog appears until acceptance has been
		// stored.
		if (UserPrefs.PREFS.getBoolean(AGREED_KEY, false)) {
			return;
		}
		Dialog<ButtonType> d = new StyledDialog<>(true, parentStage, "Confirm End User License");
		d.setHeaderText("Do you accept the End User License?");
		d.getDialogPane().setContent(licenseView());
		ButtonType yes = new ButtonType("Yes");
		ButtonType no = new ButtonType("No");
		d.getDialogPane().getButtonTypes().addAll(yes, no);

		Optional<ButtonType> result = d.showAndWait();
		// Closing the window gives an empty result, which is handled exactly like choosing No.
		if (result.isPresent() && result.get() == yes) {
			UserPrefs.PREFS.putBoolean(AGREED_KEY, true);
			FileSaveLoad.flushPrefs();
		} else {
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.initOwner(parentStage);
			alert.setTitle("License Declined");
			alert.setContentText("Sorry, to use the software you must accept the license.\nThe software will exit once you click 'OK'.");
			alert.showAndWait();
			// This only runs after the alert is dismissed, because showAndWait blocks until then.
			System.exit(0);
		}
	}

	/** Shows the licence text with an OK button. */
	public void viewLicense(Stage parentStage) {
		Dialog<ButtonType> d = new StyledDialog<>(true, parentStage, "End User License");
		d.setHeaderText("End User License");
		d.getDialogPane().setContent(licenseView());
		d.getDialogPane().getButtonTypes().add(ButtonType.OK);
		d.showAndWait();
	}

	/**
	 * A new WebView is built for each dialog because a JavaFX node can sit in only one parent at a
	 * time.
	 */
	private WebView licenseView() {
		WebView view = new WebView();
		// The dialog opens at 550x550 but can be shrunk down to 300x300.
		view.setMinSize(300, 300);
		view.setPrefSize(550, 550);
		view.getEngine().loadContent(LICENSE_HTML);
		return view;
	}
}
