package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.task.GenerateEmpiresTask;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.widget.FocusSpinner;
import com.obvibex.ographer.ui.widget.StyledDialog;
import com.obvibex.ographer.undo.UndoActionGroup;
import com.obvibex.ographer.util.SafePreferences;

import java.util.Optional;
import java.util.Random;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;

/**
 * Generate > Rivers: asks for the number of rivers per 10000 tiles and the river style, then runs
 * the rivers step of GenerateEmpiresTask on the current view level as one undo group.
 */
public class GenerateRiversDialog {

	private final Worldographer worldographer;
	private final MapUI mapUI;

	/** Same node and keys as the rivers inputs of the world setup screen, so both share their last values. */
	SafePreferences prefs = new SafePreferences("com/obvibex/worldographer2025");

	public GenerateRiversDialog(Worldographer worldographer, MapUI mapUI) {
		this.worldographer = worldographer;
		this.mapUI = mapUI;
	}

	/**
	 * Only OK saves the settings and starts generation. Cancel or closing the dialog does nothing,
	 * unlike the settlement dialogs.
	 */
	public void showGenerateRiversDialog() {
		Dialog<ButtonType> dialog = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Generate Rivers");
		dialog.setHeaderText("Generate Rivers on the current map level.");

		Spinner<Integer> riverSpinner = new FocusSpinner<>(0, 100, 10);
		// The last saved count replaces the default of 10 when one was stored.
		riverSpinner.getValueFactory().setValue(prefs.getInt("riversNumber", 10));
		riverSpinner.setEditable(true);
		riverSpinner.setMaxWidth(70);

		String[] riverTypes = { "Features", "Shapes - Classic", "Shapes - Textured" };
		ComboBox<String> riverTypeCombo = new ComboBox<>(FXCollections.observableArrayList(riverTypes));
		// Falls back to "Shapes - Classic" when no type has been saved yet.
		riverTypeCombo.getSelectionModel().select(prefs.get("riversType", "Shapes - Classic"));

		GridPane grid = new GridPane();
		grid.setHgap(5);
		grid.setVgap(5);
		grid.setPadding(new Insets(5, 5, 5, 5));
		grid.add(new Label("Rivers #/10000 tiles:"), 0, 0);
		grid.add(riverSpinner, 1, 0);
		grid.add(new Label("River type:"), 0, 1);
		grid.add(riverTypeCombo, 1, 1);
		dialog.getDialogPane().setContent(grid);

		ButtonType okButton = new ButtonType("OK");
		ButtonType cancel = new ButtonType("Cancel");
		dialog.getDialogPane().getButtonTypes().addAll(okButton, cancel);
		Optional<ButtonType> result = dialog.showAndWait();

		if (result.isPresent() && result.get() == okButton) {
			// Settings are saved before the task runs, so they are kept even if generation fails.
			prefs.putInt("riversNumber", riverSpinner.getValue());
			prefs.put("riversType", riverTypeCombo.getValue());

			// Collects the changes the task makes. It is pushed onto the undo stack only on
			// success, so a failed run adds no undo entry.
			UndoActionGroup uag = new UndoActionGroup();
			// Second boolean true selects river generation; the count is a rate per 10000 tiles.
			GenerateEmpiresTask task = new GenerateEmpiresTask(false, true, false, false, false, worldographer, mapUI, null, uag, "", false, riverSpinner.getValue(), riverTypeCombo.getValue(), 0, null, false, mapUI.getMapData().getNotes(), 0, new Random(), 0, 0, false, false, false, false, null, null, 0);

			task.setOnSucceeded(event -> {
				mapUI.getController().getUndoRedoHandler().push(uag);
				mapUI.draw();
				worldographer.addStatus("Rivers generated.", false);
			});
			new Thread(task).start();
		}
	}
}
