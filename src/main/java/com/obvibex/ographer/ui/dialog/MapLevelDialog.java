package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * Asks which scaled map level to generate from, to generate, or to delete.
 */
public class MapLevelDialog {
	/** The scaled map levels, largest first; generating works between neighbours in this list. */
	private static final ViewLevel[] LEVELS = {ViewLevel.WORLD, ViewLevel.CONTINENT, ViewLevel.KINGDOM, ViewLevel.PROVINCE};

	private final Worldographer worldographer;

	public MapLevelDialog(Worldographer worldographer) {
		this.worldographer = worldographer;
	}

	/**
	 * With a null base, asks which existing level to generate from; otherwise asks which
	 * neighbour of base (one level up or down) to make. There is no Cancel: closing the window
	 * returns the preselected first choice, as the callers always go on.
	 */
	public ViewLevel showGenerateMapLevelDialog(ViewLevel base) {
		List<ViewLevel> levels = new ArrayList<>();
		String question;
		if (base == null) {
			levels = existingLevels();
			question = "Generate the new map level from which existing level?";
		} else {
			// For example, KINGDOM is index 2, which offers CONTINENT and PROVINCE, while WORLD
			// offers only CONTINENT. A base outside LEVELS gives -1 and so offers nothing.
			int i = List.of(LEVELS).indexOf(base);
			if (i > 0) {
				levels.add(LEVELS[i - 1]);
			}
			if (i >= 0 && i < LEVELS.length - 1) {
				levels.add(LEVELS[i + 1]);
			}
			question = "Which map level should be made from the " + base.getName() + " level?";
		}
		ComboBox<ViewLevel> combo = ask("Generate Map Level", question, levels, false);
		// An empty list leaves the combo without a selection, so this returns null.
		return combo.getValue();
	}

	/** Asks which existing level to delete; returns null on Cancel. */
	public ViewLevel showDeleteMapLevelDialog() {
		ComboBox<ViewLevel> combo = ask("Delete Map Level", "Which map level do you wish to delete?", existingLevels(), true);
		return combo == null ? null : combo.getValue();
	}

	/** The scaled levels that have terrain in the open map. */
	private List<ViewLevel> existingLevels() {
		// The levels come from the current map UI, not from the worldographer field.
		MapData mapData = Worldographer.getMapUI().getMapData();
		List<ViewLevel> levels = new ArrayList<>();
		for (ViewLevel vl : LEVELS) {
			if (mapData.getTerrain(vl) != null) {
				levels.add(vl);
			}
		}
		return levels;
	}

	/**
	 * Shows the levels in a combo box with the first one selected. Returns the combo box, or null
	 * when cancellable and not closed with OK.
	 */
	private ComboBox<ViewLevel> ask(String title, String question, List<ViewLevel> levels, boolean cancellable) {
		Dialog<ButtonType> d = new StyledDialog<>(true, worldographer.getPrimaryStage(), title);
		d.setHeaderText(title);
		ComboBox<ViewLevel> combo = new ComboBox<>(FXCollections.observableArrayList(levels));
		// If the list is empty, selectFirst selects nothing.
		combo.getSelectionModel().selectFirst();
		d.getDialogPane().setContent(new HBox(5, new Label(question), combo));
		d.getDialogPane().getButtonTypes().add(ButtonType.OK);
		if (cancellable) {
			d.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
		}

		Optional<ButtonType> result = d.showAndWait();
		// A dialog that can't be cancelled always returns the combo, however it was closed.
		if (cancellable && (result.isEmpty() || result.get() != ButtonType.OK)) {
			return null;
		}
		return combo;
	}
}
