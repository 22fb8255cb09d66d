package com.obvibex.ographer.ui;

import static com.obvibex.ographer.FxTestSupport.fx;
import static com.obvibex.ographer.FxTestSupport.menuItem;
import static com.obvibex.ographer.FxTestSupport.press;
import static com.obvibex.ographer.ui.MapJobSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obvibex.ographer.FxTestSupport;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.Note;

import javafx.geometry.Point2D;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Note tool, Features F. Note, Data > World Info. */
class NotesWorldBookJobsTest {
	static Worldographer w;
	static MapUI ui;

	@BeforeAll
	static void open() throws Exception {
		w = FxTestSupport.startProgram();
		ui = newMap(w, 30, 20, "Classic/Flat Grassland");
	}

	@AfterAll
	static void close() throws Exception {
		// Turns the Note tool off if a test left it on, so the dialogs and the map can be closed
		// without a stray click opening a note.
		fx(() -> {
			if (w.viewOptions.noteButton.isSelected())
				w.viewOptions.noteButton.fire();
		});
		FxTestSupport.closeDialogs();
		closeMap(ui);
	}

	/** With Notes Add/Edit/View on, a map click opens the note dialog; Save adds the note, a later click there edits it. */
	@Test
	void noteToolAddsAndReopensNote() throws Exception {
		// The button toggles the tool: this press turns it on, and the press at the end of the
		// test turns it off.
		fx(() -> w.viewOptions.noteButton.fire());
		Point2D p = fx(() -> tile(ui, 5, 5));
		// A new note's window has the bare "Note:" title. Once saved, the same tile reopens it
		// titled with the note's name.
		withWindow(() -> click(ui, p), "Note:", root -> {
			find(root, TextField.class, t -> "Title".equals(t.getPromptText())).setText("Old Mill");
			press(root, "Save");
		});
		Note n = fx(() -> ui.getMapData().getNotes().stream().filter(x -> "Old Mill".equals(x.getTitle())).findFirst().orElse(null));
		assertNotNull(n);
		withWindow(() -> click(ui, p), "Note: Old Mill", root -> press(root, "Close"));
		fx(() -> w.viewOptions.noteButton.fire());
	}

	/** F. Note on a selected structure feature opens a generated note tied to the feature, one table view per note table. */
	@Test
	void featureNoteIsGenerated() throws Exception {
		Feature f = selectedTavern(9, 9);
		withWindow(() -> find(panel(w, "Features"), javafx.scene.control.Button.class, b -> "F. Note".equals(b.getText())).fire(),
				"Note:", root -> {
					// The generated note is found by its parent being the feature. It exists once
					// the dialog is open, so it is looked up inside the callback.
					Note n = ui.getMapData().getNotes().stream().filter(x -> x.getParent() == f).findFirst().orElseThrow();
					assertTrue(n.getDetails().contains("Medieval Tavern"));
					// The dialog shows one table view per entry in the note's table data.
					assertEquals(n.getTableData().size(), findAll(root, TableView.class, t -> true).size());
					press(root, "Close");
				});
		// Sets the filter back to Classic, because selectedTavern switched it to Structure.
		fx(() -> w.featuresToolbox.featureFilterComboBox.getSelectionModel().select("Classic"));
	}

	/** In a feature's note, Add Row then Close leaves the note's tables as they were. */
	@Test
	void featureNoteCloseDropsAddedRow() throws Exception {
		Feature f = selectedTavern(12, 12);
		withWindow(() -> find(panel(w, "Features"), javafx.scene.control.Button.class, b -> "F. Note".equals(b.getText())).fire(),
				"Note:", root -> {
					Note n = ui.getMapData().getNotes().stream().filter(x -> x.getParent() == f).findFirst().orElseThrow();
					// Row count of the first table before Add Row is pressed.
					int rows = n.getTableData().values().iterator().next().getData().size();
					find(root, javafx.scene.control.Button.class, b -> "Add Row".equals(b.getText())).fire();
					press(root, "Close");
					assertEquals(rows, n.getTableData().values().iterator().next().getData().size());
				});
		fx(() -> w.featuresToolbox.featureFilterComboBox.getSelectionModel().select("Classic"));
	}

	/** Places a tavern on tile (i, j) and leaves it the only selected object, with no note of its own yet. */
	private static Feature selectedTavern(int i, int j) throws Exception {
		return fx(() -> {
			w.featuresToolbox.featureFilterComboBox.getSelectionModel().select("Structure");
			// Rebuilds the feature buttons for the new filter, so placeFeature can find a
			// Structure type.
			w.featuresToolbox.updateFeatureButtons();
			Feature placed = placeFeature(w, ui, ft -> ft.getTypeName().startsWith("Structure/") && ft.getTypeName().contains("Tavern"), i, j);
			ui.getCurrentObjects().clear();
			ui.getCurrentObjects().add(placed);
			// Removes any note already tied to the feature, so F. Note has to generate a new one.
			ui.getMapData().getNotes().removeIf(n -> n.getParent() == placed);
			return placed;
		});
	}

	/** Data > World Info opens the information tree of the map. */
	@Test
	void worldInfoShowsInformationTree() throws Exception {
		MenuItem item = menuItem("World Info");
		withWindow(item::fire, "World Information", root -> {
			TreeView<?> tree = find(root, TreeView.class, t -> true);
			assertEquals(ui.getMapData().getInformation().size(), tree.getRoot().getChildren().size());
			// The tree must not be empty, so the size check above cannot pass as zero equals zero.
			assertFalse(tree.getRoot().getChildren().isEmpty());
			root.getScene().getWindow().hide();
		});
	}
}
