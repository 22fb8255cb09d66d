package com.obvibex.ographer.ui.dialog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/** The program's standard message, error, yes/no and input dialogs; all block until closed. */
public class StandardDialog {

	/**
	 * A message dialog. With expandableText, a "Show Details" part holds it below
	 * expandableLabel.
	 */
	public static void showDialog(Stage owner, String title, String header, String content, String expandableText, String expandableLabel) {
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		setup(alert, owner, title, header, content);
		// With a null expandableText no details part is added, and expandableLabel goes unused.
		if (expandableText != null) {
			alert.getDialogPane().setExpandableContent(details(expandableLabel, expandableText));
		}
		alert.showAndWait();
	}

	/**
	 * Without an owner the dialog gets no owner and no copied stylesheets.
	 */
	public static void showDialog(String title, String header, String content, String expandableText, String expandableLabel) {
		showDialog(null, title, header, content, expandableText, expandableLabel);
	}

	/** Tells the user that the named action needs an open map. */
	public static void showNoMapOpenDialog(Stage owner, String action) {
		// Passing null for the details means no "Show Details" part appears.
		showDialog(owner, "No Map Open", action + " needs a map.", "Open or create a map first, then try '" + action + "' again.", null, null);
	}

	public static void showNoMapOpenDialog(String action) {
		showNoMapOpenDialog(null, action);
	}

	/** An error dialog with the stack trace of e in its details part. */
	public static void showException(Stage owner, String title, String header, String content, String label, Throwable e) {
		Alert alert = new Alert(Alert.AlertType.ERROR);
		setup(alert, owner, title, header, content);
		StringWriter sw = new StringWriter();
		// The stack trace is written into a string so it can be shown in the read-only text area.
		// e must not be null.
		e.printStackTrace(new PrintWriter(sw));
		alert.getDialogPane().setExpandableContent(details(label, sw.toString()));
		alert.showAndWait();
	}

	/** Returns true only when the yes button is pressed; closing the dialog counts as no. */
	public static boolean showYesNoDialog(Stage owner, String title, String header, String content, String yes, String no) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		setup(alert, owner, title, header, content);
		ButtonType yesButton = new ButtonType(yes, ButtonBar.ButtonData.OK_DONE);
		// setAll replaces the confirmation alert's default buttons. Because of CANCEL_CLOSE,
		// closing the window returns the no button.
		alert.getButtonTypes().setAll(yesButton, new ButtonType(no, ButtonBar.ButtonData.CANCEL_CLOSE));
		Optional<ButtonType> result = alert.showAndWait();
		return result.isPresent() && result.get() == yesButton;
	}

	/** Returns the entered text, or null on Cancel. */
	public static String showTextInputDialog(String title, String header, String prompt, String initial) {
		TextInputDialog dialog = new TextInputDialog(initial);
		setup(dialog, null, title, header, prompt);
		// Cancel and closing the window both give an empty result and so return null. OK with an
		// empty field returns "", not null.
		return dialog.showAndWait().orElse(null);
	}

	public static void showInformationAlert(String title, String content) {
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		setup(alert, null, title, null, content);
		alert.showAndWait();
	}

	/** Shows any node (e.g. a read-only text area) with an OK button. */
	public static void showContentDialog(Stage owner, String title, String header, Node content) {
		Dialog<ButtonType> dialog = new Dialog<>();
		setup(dialog, owner, title, header, null);
		dialog.getDialogPane().setContent(content);
		dialog.getDialogPane().getButtonTypes().add(ButtonType.OK);
		dialog.showAndWait();
	}

	/** Owner and its scene's stylesheets are applied only when an owner is given. */
	private static void setup(Dialog<?> dialog, Stage owner, String title, String header, String content) {
		if (owner != null) {
			dialog.initOwner(owner);
			// A stage without a scene still becomes the owner; only the stylesheet copy is
			// skipped.
			if (owner.getScene() != null) {
				dialog.getDialogPane().getStylesheets().addAll(owner.getScene().getStylesheets());
			}
		}
		dialog.setTitle(title);
		dialog.setHeaderText(header);
		// showContentDialog passes null here and sets its own node as the pane content afterwards.
		if (content != null) {
			dialog.setContentText(content);
		}
	}

	private static Node details(String label, String text) {
		TextArea textArea = new TextArea(text);
		textArea.setEditable(false);
		textArea.setWrapText(true);
		// Vgrow lets the text area take the spare height when the details are expanded.
		VBox.setVgrow(textArea, Priority.ALWAYS);
		return new VBox(new Label(label), textArea);
	}
}
