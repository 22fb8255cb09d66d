/*
 * Builds a toolbar of map display controls (notes, GM-only visibility and glow, feature labels,
 * tag filters, grid, numbering and shadows) whose handlers write each choice into the current
 * MapUI and redraw. initViewOptionsControls must run before createViewOptionsBar or update, since
 * both dereference the controls it creates. createViewOptionsBar stores the MapUI, attaches
 * handlers and lays the controls out in four HBox groups inside a FlowPane. update and setMapUI
 * copy the map's current settings back into the controls. The checkbox, toggle and text handlers
 * do nothing while mapUI is null, and the grid and numbers choices are also saved to user
 * preferences.
 */
package com.obvibex.ographer.ui.toolbox;

import com.obvibex.ographer.io.FileSaveLoad;
import com.obvibex.ographer.io.LoadImage;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.dialog.ConfigureGridDialog;
import com.obvibex.ographer.ui.dialog.ConfigureTileNumbersDialog;

import java.util.prefs.Preferences;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

public class ViewOptions {

	/**
	 * Created with the object rather than in initViewOptionsControls; both its own listener and
	 * the note button handler pass its text to mapUI.setNoteFilter.
	 */
	final TextField noteFilter = new TextField("");

	//Toggles/check boxes
	public ToggleButton noteButton;//whether to show notes or not
	/**
	 * These stay null until initViewOptionsControls runs.
	 */
	private CheckBox showGridCB;
	private CheckBox showGMOnlyCB;
	private CheckBox showFeatureLabelsCB;
	private CheckBox showNumbersCB;
	private CheckBox showGlowGMOnlyCB;
	private CheckBox showDropShadowsCB;

	/**
	 * Each edit is passed to mapUI.setHideTags by the listener attached in createViewOptionsBar.
	 */
	private TextField hideTagsTF;  //hide any objects/terrain/effects with these tags
	private TextField showTagsTF;  // show ONLY objects/terrain/effects with these tags

	/**
	 * Assigned by setMapUI or createViewOptionsBar; until then every checkbox, toggle and text
	 * handler skips its work.
	 */
	private MapUI mapUI;

	/**
	 * Switches the controls to another map by reading its settings through update, so mapui must
	 * be non-null and the controls must already exist.
	 */
	public void setMapUI(MapUI mapui) {
		mapUI = mapui;
		update();
	}

	/**
	 * Creates the controls with tooltips only; createViewOptionsBar adds their handlers and update
	 * fills in their values.
	 */
	public void initViewOptionsControls() {
		noteFilter.setTooltip(new Tooltip("If text is entered here and the adjacent show notes checkbox is selected, then\n" +
				"the map only shows notes where the note's title contains the text in this field."));
		showGridCB = new CheckBox("Show ");
		showGridCB.setTooltip(new Tooltip("Toggles displaying the grid. Configure the grid by clicking the adjacent gear icon."));
		noteButton = new ToggleButton("Add/Edit/View ");
		noteButton.setTooltip(new Tooltip("When selected, click any of the note boxes on the map to view & edit it.\n" +
				"Add new notes by clicking anywhere on the map that doesn't yet have a note."));
		showGMOnlyCB = new CheckBox("Show ");
		showGMOnlyCB.setTooltip(new Tooltip("When selected, any features marked 'GM Only' are shown anyway.\n" +
				"When turned off, GM Only objects are not shown."));
		showGlowGMOnlyCB = new CheckBox("Glow ");
		showGlowGMOnlyCB.setTooltip(new Tooltip("When selected and GM Only is also checked, then GM Only map objects have a reddish glow."));

		showFeatureLabelsCB = new CheckBox("");
		showFeatureLabelsCB.setTooltip(new Tooltip("Show or hide labels associated with specific features."));

		hideTagsTF = new TextField();
		hideTagsTF.setTooltip(new Tooltip("Hide all notes that have tags with the text entered here."));
		showTagsTF = new TextField();
		showTagsTF.setTooltip(new Tooltip("Show only the notes that have tags with the text entered here."));

		showNumbersCB = new CheckBox("Numbers ");
		showNumbersCB.setTooltip(new Tooltip("Show the hex/square numbers on the map. Configure the numbering via the adjacent gear button."));

		showDropShadowsCB = new CheckBox("Shadows ");
		showDropShadowsCB.setTooltip(new Tooltip("Drop shadows can drastically affect display performance.  If your map has many\n" +
				"and you see poor performance, uncheck this until you need to display the shadows."));
	}


	/**
	 * Update the controls from the current map's settings
	 */
	public void update() {
		// Filter and tag text come from MapUI itself, while the toggles come from its map data's
		// show settings. setText fires the text listeners only when the value changes, and they
		// write it straight back and redraw. setSelected does not fire the action handlers, so no
		// preferences are written here.
		noteFilter.setText(mapUI.getNoteFilter());
		showGMOnlyCB.setSelected(mapUI.getMapData().getShow().isGMOnly());
		showGlowGMOnlyCB.setSelected(mapUI.getMapData().getShow().isGMOnlyGlow());
		showFeatureLabelsCB.setSelected(mapUI.getMapData().getShow().isFeatureLabels());
		hideTagsTF.setText(mapUI.getHideTags());
		showTagsTF.setText(mapUI.getShowTags());
		showGridCB.setSelected(mapUI.getMapData().getShow().isGrid());
		showNumbersCB.setSelected(mapUI.getMapData().getShow().isGridNumbers());
		showDropShadowsCB.setSelected(mapUI.getMapData().getShow().isShadows());
	}


	/**
	 * The caller's ToggleGroup lets noteButton take part in its one-selected-at-a-time group, and
	 * parentStage owns the configure dialogs.
	 */
	public Node createViewOptionsBar(Stage parentStage, ToggleGroup toggleGroup, MapUI mapui) {
		mapUI = mapui;
		FlowPane flowWrapper = new FlowPane();
		flowWrapper.setPadding(new Insets(0, 0, 4, 0));
		flowWrapper.setHgap(4);
		flowWrapper.setAlignment(Pos.CENTER_LEFT);

		//--------- NOTES CHECKBOX SECTION -----------------------
		HBox noteFlow = new HBox(4);
		noteFlow.setAlignment(Pos.CENTER_LEFT); //Note this must be set on each HBox

		//Notes
		Label notesLabel = new Label("Notes: ");
		notesLabel.setTooltip(new Tooltip("If text is entered here and the adjacent show notes checkbox is selected, then\n" +
				"the map only shows notes where the note's title contains the text in this field."));
		// Makes a bold copy of the label's default font with the same family and size; f is reused
		// for every section heading.
		Font f = notesLabel.getFont();
		f = Font.font(f.getFamily(), FontWeight.BOLD, FontPosture.REGULAR, f.getSize());
		notesLabel.setFont(f);
		noteFlow.getChildren().add(notesLabel);

		// Toggling stores whether notes are shown and also reapplies the current filter text
		// before redrawing.
		noteButton.setOnAction(event -> {
			if (mapUI != null) {
				mapUI.getMapData().getShow().setNotes(noteButton.isSelected());
				mapUI.setNoteFilter(noteFilter.getText());
				mapUI.draw();
			}
		});

		noteButton.setToggleGroup(toggleGroup);
		noteFlow.getChildren().add(noteButton);

		Label filterLabel = new Label("Filter:");
		filterLabel.setTooltip(new Tooltip("If text is entered here and the adjacent show notes checkbox is selected, then\n" +
				"the map only shows notes where the note's title contains the text in this field."));
		noteFlow.getChildren().add(filterLabel);

		noteFilter.setMaxWidth(50);
		noteFlow.getChildren().add(noteFilter);
		// Runs on every edit, so each keystroke refilters the notes and redraws.
		noteFilter.textProperty().addListener((observable, oldValue, newValue) -> {
			if (mapUI != null) {
				mapUI.setNoteFilter(noteFilter.getText());
				mapUI.draw();
			}
		});


		//--------- GM ONLY SECTION -----------------------------

		HBox gmFlow = new HBox(4);
		gmFlow.setAlignment(Pos.CENTER_LEFT);

		Label gml = new Label("GM Only: ");
		gml.setTooltip(new Tooltip("When selected, any features marked 'GM Only' are shown anyway.\n" +
				"When turned off, GM Only objects are not shown."));
		gml.setFont(f);
		gmFlow.getChildren().add(gml);

		// Prints the current mapUI before the null check, then records the choice in the map's
		// show settings and redraws.
		showGMOnlyCB.setOnAction(event -> {
			System.out.println("showGMOnly:" + mapUI);
			if (mapUI != null) {
				mapUI.getMapData().getShow().setGMOnly(showGMOnlyCB.isSelected());
				mapUI.draw();
			}
		});

		showGlowGMOnlyCB.setOnAction(event -> {
			if (mapUI != null) {
				mapUI.getMapData().getShow().setGMOnlyGlow(showGlowGMOnlyCB.isSelected());
				mapUI.draw();
			}
		});

		showFeatureLabelsCB.setOnAction(event -> {
			if (mapUI != null) {
				mapUI.getMapData().getShow().setFeatureLabels(showFeatureLabelsCB.isSelected());
				mapUI.draw();
			}
		});

		gmFlow.getChildren().add(showGMOnlyCB);
		gmFlow.getChildren().add(showGlowGMOnlyCB);

		Label fl = new Label("Feature Labels: ");
		fl.setTooltip(new Tooltip("Show or hide labels associated with specific features."));
		fl.setFont(f);
		gmFlow.getChildren().add(fl);
		gmFlow.getChildren().add(showFeatureLabelsCB);

		//--------- TAG SECTION -----------------------------

		HBox tagsFlow = new HBox(4);
		tagsFlow.setAlignment(Pos.CENTER_LEFT);

		Label tagsLabel = new Label("Tags: ");
		tagsLabel.setFont(f);
		tagsFlow.getChildren().add(tagsLabel);

		Label hideTagsLabel = new Label("Hide Objs w/:");
		hideTagsLabel.setTooltip(new Tooltip("Hide all notes that have tags with the text entered here."));
		tagsFlow.getChildren().add(hideTagsLabel);

		hideTagsTF.setMaxWidth(55);
		// Runs on every change, including the text set by update, passing the new value to MapUI
		// and redrawing.
		hideTagsTF.textProperty().addListener((observable, oldValue, newValue) -> {
			if (mapUI != null) {
				mapUI.setHideTags(newValue);
				mapUI.draw();
			}
		});
		tagsFlow.getChildren().add(hideTagsTF);
		Label showTagsLabel = new Label("Show Only Objs w/:");
		showTagsLabel.setTooltip(new Tooltip("Show only the notes that have tags with the text entered here."));
		tagsFlow.getChildren().add(showTagsLabel);
		showTagsTF.setMaxWidth(55);
		// Same pattern as the hide field, but the text goes to setShowTags.
		showTagsTF.textProperty().addListener((observable, oldValue, newValue) -> {
			if (mapUI != null) {
				mapUI.setShowTags(newValue);
				mapUI.draw();
			}
		});
		tagsFlow.getChildren().add(showTagsTF);

		//-------- PREFERENCES SECTION ------------------------
		HBox gridFlow = new HBox(4);
		gridFlow.setAlignment(Pos.CENTER_LEFT);

		
		//----------GRID SECTION------------------
		Label gridLabel = new Label("Grid: ");
		gridLabel.setTooltip(new Tooltip("Toggles displaying the grid. Configure the grid by clicking the adjacent gear icon."));
		gridLabel.setFont(f);

		gridFlow.getChildren().add(gridLabel);

		showGridCB.setOnAction(event -> {
			if (mapUI != null) {
				mapUI.getMapData().getShow().setGrid(showGridCB.isSelected());
				// Besides the map's own setting, the choice is saved under the showGrid preference
				// key and flushed at once. update later overwrites the checkbox from the map's
				// setting.
				Preferences.userRoot().node("com/obvibex/worldographer2025").putBoolean("showGrid", showGridCB.isSelected());
				FileSaveLoad.flushPrefs();

				mapUI.draw();
			}
		});
		// Each click builds a new ConfigureGridDialog, and mapUI is read at click time, not when
		// the button is built.
		Button configureGridButton = new Button("", new ImageView(LoadImage.image("other_imgs/configure.png")));
		configureGridButton.setTooltip(new Tooltip("Change the color, width and other details of the grid."));
		configureGridButton.setPadding(new Insets(1, 1, 1, 1));
		configureGridButton.setOnAction(event -> new ConfigureGridDialog(mapUI).showConfigureGridDialog(parentStage));


		gridFlow.getChildren().add(showGridCB);
		gridFlow.getChildren().add(configureGridButton);

		// SHOW NUMBERS
		showNumbersCB.setSelected(Preferences.userRoot().node("com/obvibex/worldographer2025").getBoolean("showNumbers",true));
		
		// Before this handler the checkbox starts from the stored showNumbers preference, true
		// when the key is absent, until update replaces it with the map's setting. Toggling writes
		// both the map setting and the preference.
		showNumbersCB.setOnAction(event -> {
			if (mapUI != null) {
				mapUI.getMapData().getShow().setGridNumbers(showNumbersCB.isSelected());
				Preferences.userRoot().node("com/obvibex/worldographer2025").putBoolean("showNumbers", showNumbersCB.isSelected());
				FileSaveLoad.flushPrefs();
				mapUI.draw();
			}
		});
		Button configureNumberingButton  = new Button("", new ImageView(LoadImage.image("other_imgs/configure.png")));
		configureNumberingButton.setPadding(new Insets(1,1,1,1));
		configureNumberingButton.setTooltip(new Tooltip("Change the grid numbering."));
		// Unlike the grid dialog, this one receives mapUI when shown rather than when constructed.
		configureNumberingButton.setOnAction(event -> new ConfigureTileNumbersDialog().showConfigureTileNumbersDialog(parentStage, mapUI) );
		gridFlow.getChildren().add(showNumbersCB);
		gridFlow.getChildren().add(configureNumberingButton);
		
		
		gridFlow.getChildren().add(showDropShadowsCB);
		// Shadows are stored only in the map's settings, not in preferences.
		showDropShadowsCB.setOnAction(event -> {
			if (mapUI != null) {
				mapUI.getMapData().getShow().setShadows(showDropShadowsCB.isSelected());
				mapUI.draw();
			}
		});


		//put it all together
		flowWrapper.getChildren().add(noteFlow);
		flowWrapper.getChildren().add(gmFlow);
		flowWrapper.getChildren().add(tagsFlow);
		flowWrapper.getChildren().add(gridFlow);

		// Returns the FlowPane, which wraps the four groups onto further rows when the bar is too
		// narrow to hold them.
		return flowWrapper;
	}



}
