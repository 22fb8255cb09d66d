/*
 * Asks how many child-map tiles should span each parent-map tile and returns that ratio as an int
 * from 0 to 30, where 0 asks for the child level to be deleted. The dialog blocks in showAndWait
 * until it closes. If the user picks Cancel, the supplied view-level combo is set back to oldValue
 * and -1 is returned; otherwise the combo's current value is returned.
 */
package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.toolbox.ViewLevelBox;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class ChildMapNumTilesDialog {

	public int showChildMapNumTilesDialog(Worldographer worldographer, ViewLevel oldValue, ViewLevelBox viewLevelBox) {
		Dialog<ButtonType> numtilesdialog = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Worldographer Child Map Setup");
		numtilesdialog.setHeaderText("Select Number of Tiles");
		Label questionLabel = new Label("How many tiles across should the child map have per tile in the parent map?\n"
				+ "Select '0' to delete the map level that is a child to the current map level.\n\n"
				+ "WARNING!\n\n"
				+ "This feature can use up a lot of memory. If your World map level is 100x50 \n"
				+ "and you expand it 6:1, it will make a Continent level of 600x300. Then if you\n"
				+ "do 6:1 again to the Kingdom level you'll get 3600x1800. And if you do 6:1\n"
				+ "a 3rd time for the Province level you'll have 21600x10800 tiles.\n\n"
				+ "We recommend only having a map level of 10000+ tiles in either dimension \n"
				+ "if your computer has 32GB+ of memory (RAM, not HD space) and only having \n"
				+ "a map of 5000+ tiles in either dimension if your computer has 16+ GB.\n\n"
				+ "Finally, if you may be using very large maps, please save your map as a new\n"
				+ "filename then close & reload it because the load process is memory intensive\n"
				+ "and can take time. Saving to a new file lets you go back to the old file.\n\n"
				+ "These numbers are rough guidelines. You can try map sizes like these & larger\n"
				+ "but if preformance is poor or loading maps takes too long, fall back to the\n"
				+ "file with a smaller size.\n");
		// Options run from 0 to 30, so each value equals its index, and select(6) below preselects
		// a 6:1 ratio, matching the example in the warning text.
		Integer numbers[] = new Integer[] {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30};
		ComboBox<Integer> numtilescombo = new ComboBox<>(FXCollections.observableArrayList(numbers));
		numtilescombo.getSelectionModel().select(6);
		numtilescombo.setMinWidth(80);
		HBox hbox = new HBox();
		hbox.getChildren().add(questionLabel);
		hbox.getChildren().add(numtilescombo);
		numtilesdialog.getDialogPane().setContent(hbox);
		ButtonType ok = new ButtonType("OK");
		ButtonType cancel = new ButtonType("Cancel");
		numtilesdialog.getDialogPane().getButtonTypes().addAll(ok, cancel);

		Optional<ButtonType> result = numtilesdialog.showAndWait();
		// Only an explicit Cancel returns -1; OK and an empty result both fall through and return
		// the selected ratio.
		if (result.isPresent() && result.get() == cancel) {
			// Puts the toolbox view-level combo back on the level chosen before, so it does not
			// stay on the new level when setup is abandoned.
			viewLevelBox.viewLevelCombo.getSelectionModel().select(oldValue);
			return -1;
		}
		// Unboxes the chosen Integer; the list starts with a selection and the combo is not set
		// editable, so the user can only move it to another listed value.
		return numtilescombo.getSelectionModel().getSelectedItem();
	}
}
