/*
 * Runs a JavaFX window that collects the settings for a new map, saves them to user preferences,
 * draws a low-resolution preview on a canvas, and on "Generate Map" passes a filled MapDataSetup
 * to StartNewMapDialog and closes itself. callGenerateMapTask is the single entry point for both
 * previews and real generation, and almost every control's listener calls it. It takes one of
 * three paths: fill the grid with one terrain, run GenerateMapTask for a full world, or run
 * GenerateRegionTask with the adjacency table in terrainToProbabilities, which the region dialog
 * edits and can save to or load from a file. Each preview is stamped with a nanoTime value, and
 * updatePreview draws only the result whose stamp matches the latest request. start must build the
 * size pane before the preview pane, because getPreviewPane reads the projection that getSizePane
 * restores.
 */
package com.obvibex.ographer.ui.setup;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.io.FileSaveLoad;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.map.MapLogic;
import com.obvibex.ographer.map.MapProjection;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.task.GenerateMapTask;
import com.obvibex.ographer.task.GenerateRegionTask;
import com.obvibex.ographer.task.TerrainWizardTask;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.dialog.StartNewMapDialog;
import com.obvibex.ographer.ui.setup.SetupWorldRegionScreen.TerrainStyle;
import com.obvibex.ographer.ui.widget.FocusSpinner;
import com.obvibex.ographer.ui.widget.StyledDialog;
import com.obvibex.ographer.util.SafePreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Application;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Pair;

public class SetupScreen extends Application {

	/**
	 * Set in start and used by the listeners so that a real generation can close this window once
	 * the new map is open.
	 */
	private Stage primaryStage;

	private final Worldographer worldographer;

	/**
	 * Flat-map size in hexes and hex size in pixels. Their initial values are replaced by saved
	 * preferences in getSizePane, and callGenerateMapTask reads them on every call.
	 */
	private final Spinner<Integer> hexesWideSpinner = new FocusSpinner<>(1, 10000, 100);
	private final Spinner<Integer> hexesHighSpinner = new FocusSpinner<>(1, 10000, 50);
	private final Spinner<Double> hexWidthSpinner = new FocusSpinner<>(1.0, 100000.0, 46.18);
	private final Spinner<Double> hexHeightSpinner = new FocusSpinner<>(1.0, 100000.0, 40d);
	private final Spinner<Integer> triangleSizeSpinner = new FocusSpinner<>(1, 1000, 12);

	/**
	 * Starts at a random value on each launch. callGenerateMapTask never writes the seed to
	 * preferences, so reopening the window gives a new seed unless the user types one.
	 */
	private final Spinner<Integer> seedSpinner = new FocusSpinner<>(1, 1000000, (int) (Math.random() * 1000000));

	private final RadioButton oneTerrainButton = new RadioButton("All one terrain:");
	private final RadioButton genTerrainButton = new RadioButton("Generate terrain:");

	private final RadioButton isFullWorldButton = new RadioButton("Is a full world");
	private final RadioButton isRegionButton = new RadioButton("Is one region");

	/**
	 * These four strings are the choices in landFormsCombo. The selected one is saved under
	 * "landForm" and restored by string match in getTerrainPane.
	 */
	public static final String SMALL_ISLANDS = "Small Islands";
	public static final String SMALL_CONTINENTS = "Islands & Small Continents";
	public static final String CONTINENTS = "Continents & Some Islands";
	public static final String LARGE_CONTINENTS = "Mostly Large Continents";

	private final String[] landForms = new String[]{SMALL_ISLANDS, SMALL_CONTINENTS, CONTINENTS, LARGE_CONTINENTS};
	/**
	 * Percent sliders for world generation, each limited to 0..100. addWorldPaneRow overwrites
	 * their initial value with the saved preference.
	 */
	private final Spinner<Integer> landFrequencyCombo = new FocusSpinner<>(0, 100, 30);
	private final Spinner<Integer> mountainFrequencyCombo = new FocusSpinner<>(0, 100, 30);
	private final Spinner<Integer> vegetationFrequencyCombo = new FocusSpinner<>(0, 100, 30);
	private final Spinner<Integer> desertFrequencyCombo = new FocusSpinner<>(0, 100, 30);
	private final Spinner<Integer> swampFrequencyCombo = new FocusSpinner<>(0, 100, 30);
	private final Spinner<Integer> swampContinueFrequencyCombo = new FocusSpinner<>(0, 100, 30);
	private final Spinner<Integer> icyCombo = new FocusSpinner<>(0, 100, 30);
	private final Spinner<Integer> tropicalCombo = new FocusSpinner<>(0, 100, 30);
	/**
	 * The minimum is 1, so setup.numNations is at least 1.
	 */
	private final Spinner<Integer> numNationsCombo = new FocusSpinner<>(1, 100, 30);
	private final ComboBox<String> landFormsCombo = new ComboBox<>(FXCollections.observableArrayList(landForms));
	private final Spinner<Integer> clusterCombo = new FocusSpinner<>(0, 100, 50);
	private final CheckBox clusterDrift = new CheckBox("Allow Drift");

	private final ComboBox<HexOrientation> orientationCombo = new ComboBox<>();
	private final ComboBox<MapProjection> projectionCombo = new ComboBox<>();
	private final ComboBox<ViewLevel> viewLevelCombo = new ComboBox<>();
	/**
	 * When checked, updatePixelSizes overwrites the hex width and height each time the orientation
	 * or icon style changes.
	 */
	private final CheckBox useSuggestedPixelSizes = new CheckBox("Use Suggested Pixel Sizes:");

	/**
	 * The choices are the keys of Terrain.DEFAULT_TERRAIN. The selected name is used for
	 * one-terrain fills and is saved as "terrainGen".
	 */
	private final ComboBox<String> terrainCombo = new ComboBox<>(FXCollections.observableArrayList(Terrain.DEFAULT_TERRAIN.keySet()));

	private final ComboBox<TerrainStyle> terrainStyleCombo = new ComboBox<>(FXCollections.observableArrayList(TerrainStyle.Classic, TerrainStyle.Isometric));

	private final Canvas previewCanvas = new Canvas();
	/**
	 * getPreviewPane and the projection listener swap this text between the flat and icosahedral
	 * auto-preview limits.
	 */
	private final Label previewNoteLabel = new Label(" (Auto-updates if tiles wide & high are <= 200.)");
	/**
	 * Created in getPreviewPane and bound to the running task's message during previews, so it
	 * must exist before the first preview request.
	 */
	private Label previewStatusLabelx;

	SafePreferences prefs = new SafePreferences("com/obvibex/worldographer");
	/**
	 * Replaced on every callGenerateMapTask call and again by the task's result. updatePreview
	 * reads it to build the regional wizard preview.
	 */
	MapDataSetup setup = null;

	//Region generation stuff
	final List<Pair<String, Double[]>> terrainToProbabilities = new ArrayList<>();
	/**
	 * Controls of the region dialog. They are rebuilt each time the dialog opens, and loadSettings
	 * writes into them by row index, so they only match the rows of the most recently shown
	 * dialog.
	 */
	List<ComboBox<String>> regionTerrainTypeCombos = new ArrayList<>();
	/**
	 * Indexed [row][column]. Only the first ten columns of each row hold spinners; the eleventh
	 * value is shown as a label.
	 */
	FocusSpinner<Double>[][] regionTerrainPercentSpinners = null;
	Label regionLastColumnLabels[] = null;

	/**
	 * Stamp of the newest preview request. updatePreview discards any result whose stamp differs.
	 */
	long lastPreviewSent = 0;
	Task<Map> priorTask = null;

	/**
	 * Fills the default region adjacency table with eleven rows, each holding eleven percentages
	 * that sum to 100. Value j of a row lines up with the j-th row's terrain as a column in the
	 * region dialog.
	 */
	public SetupScreen(Worldographer ms) {
		this.worldographer = ms;

		//Default adjacency chances per terrain; the last value is the remainder up to 100
		Double[] flatDesertRocky = {26.0, 10.0, 5.0,
				5.0, 5.0, 1.0,
				1.0, 1.0, 5.0,
				4.0, 37.0};
		// For example, this row's first ten values sum to 63, so the remainder stored last is 37.
		terrainToProbabilities.add(new Pair<>("Flat Desert Rocky", flatDesertRocky));

		Double[] flatDesertSandy = {10.0, 26.0, 5.0,
				5.0, 5.0, 1.0,
				1.0, 1.0, 5.0,
				4.0, 37.0};
		terrainToProbabilities.add(new Pair<>("Flat Desert Sandy", flatDesertSandy));

		Double[] flatGrassland = {4.0, 4.0, 26.0,
				6.0, 6.0, 4.0,
				4.0, 1.0, 3.0,
				3.0, 39.0};
		terrainToProbabilities.add(new Pair<>("Flat Grassland", flatGrassland));

		Double[] flatFarmland = {2.0, 2.0, 11.0,
				30.0, 5.0, 5.0,
				3.0, 3.0, 2.0,
				2.0, 35.0};
		terrainToProbabilities.add(new Pair<>("Flat Farmland", flatFarmland));

		Double[] flatForestDeciduous = {2.0, 2.0, 5.0,
				8.0, 18.0, 9.0,
				8.0, 7.0, 3.0,
				3.0, 35.0};
		terrainToProbabilities.add(new Pair<>("Flat Forest Deciduous", flatForestDeciduous));

		Double[] flatForestDeciduousHeavy = {2.0, 2.0, 5.0,
				7.0, 10.0, 14.0,
				8.0, 8.0, 3.0,
				3.0, 38.0};
		terrainToProbabilities.add(new Pair<>("Flat Forest Deciduous Heavy", flatForestDeciduousHeavy));

		Double[] hillsForestDeciduous = {3.0, 3.0, 5.0,
				5.0, 6.0, 6.0,
				16.0, 8.0, 8.0,
				6.0, 34.0};
		terrainToProbabilities.add(new Pair<>("Hills Forest Deciduous", hillsForestDeciduous));

		Double[] mountainsForestDeciduous = {3.0, 3.0, 5.0,
				5.0, 6.0, 6.0,
				8.0, 16.0, 6.0,
				8.0, 34.0};
		terrainToProbabilities.add(new Pair<>("Mountains Forest Deciduous", mountainsForestDeciduous));

		Double[] hills = {4.0, 4.0, 6.0,
				4.0, 4.0, 4.0,
				10.0, 6.0, 18.0,
				6.0, 34.0};
		terrainToProbabilities.add(new Pair<>("Hills", hills));

		Double[] mountains = {4.0, 4.0, 6.0,
				4.0, 4.0, 4.0,
				6.0, 10.0, 6.0,
				18., 34.0};
		terrainToProbabilities.add(new Pair<>("Mountains", mountains));

		Double[] waterOcean = {0.0, 0.0, .5,
				1.0, 1.0, 1.0,
				1.0, 1.0, 1.0,
				1.0, 92.5};
		// Ocean gives 7.5 percent to the first ten columns, leaving 92.5 for the last.
		terrainToProbabilities.add(new Pair<>("Water Ocean", waterOcean));

	}

	@Override
	public void start(Stage primaryStage) {
		// Builds the three panes in a fixed order (size, preview, terrain), because later panes
		// read controls that earlier ones initialise. Then it shows the window and asks for one
		// automatic preview.
		this.primaryStage = primaryStage;
		primaryStage.setTitle("Worldographer World/Kingdom Setup Screen");

		BorderPane border = new BorderPane();
		border.setPadding(new Insets(10, 12, 10, 10));

		//Left
		border.setLeft(getSizePane());

		//Center
		border.setCenter(getPreviewPane());

		//Right
		border.setRight(getTerrainPane());

		//Bottom
		final Button generateButton = new Button("Generate Map");
		// A non-preview call, which opens the new map and closes this window when generation
		// succeeds.
		generateButton.setOnAction((ActionEvent e) -> {
			callGenerateMapTask(primaryStage, false);//call another method as we will use in multiple places
		});

		final GridPane grid = new GridPane();
		grid.setAlignment(Pos.CENTER_RIGHT);
		grid.setHgap(5);
		grid.setVgap(5);
		grid.setPadding(new Insets(5, 5, 5, 5));
		grid.add(generateButton, 0, 1);
		border.setBottom(grid);

		//Put everything in a scrollable pane
		ScrollPane sp = new ScrollPane();
		sp.setContent(border);

		final Scene scene = new Scene(sp, 1024, 640);
		// Only prints the key and modifier states to standard output and has no other effect.
		scene.setOnKeyPressed((KeyEvent event) -> {
			System.out.println(event.getText() + " alt:" + event.isAltDown() + " shift:" + event.isShiftDown() + " control:" + event.isControlDown() + " shortcut:" + event.isShortcutDown());
		});

		primaryStage.setScene(scene);
		primaryStage.show();

		//Generate a preview on load
		callGenerateMapTask(primaryStage, true);//true=preview

	}

	/**
	 * Used by control listeners. Passing userInitiated=false lets the size limits below skip
	 * previews of large maps.
	 */
	private void callGenerateMapTask(Stage primaryStage, boolean preview) {
		callGenerateMapTask(primaryStage, preview, false);
	}

	/**
	 * Builds a MapDataSetup from the controls, saves every setting to preferences, and either
	 * draws a preview or opens a new map. The task branches return immediately; their work
	 * continues on a background thread and finishes in setOnSucceeded, while the one-terrain
	 * branch finishes synchronously. The "Update Preview" button passes userInitiated=true to
	 * bypass the size limits.
	 */
	private void callGenerateMapTask(Stage primaryStage, boolean preview, boolean userInitiated) {
		//Skip automatic previews for large maps
		if (preview && !userInitiated) {
			// For example, a flat map of 250x50 hexes is skipped, and so is an icosahedral map
			// with a triangle size of 60. A user-initiated preview of either still runs.
			if ((MapProjection.FLAT.equals(projectionCombo.getValue()))
					&& (hexesWideSpinner.getValue() > 200 || hexesHighSpinner.getValue() > 400)) {
				return;
			} else if ((MapProjection.ICOSAHEDRAL.equals(projectionCombo.getValue()))
					&& (triangleSizeSpinner.getValue() > 50)) {
				return;
			}
		}

		if (priorTask != null) {
			System.out.println("killing prior");
			if (priorTask.isRunning()) {
				priorTask.cancel();
			}
			priorTask = null;
		}

		// The same stamp is stored in lastPreviewSent and in setup.sendTime, so when the result
		// comes back updatePreview can tell whether it is still the newest request.
		long sendTime = System.nanoTime();
		if (preview) {
			lastPreviewSent = sendTime;
		}
		// A flat map is sized [wide][high] in hexes. The first index is x throughout this class.
		Terrain t[][] = new Terrain[hexesWideSpinner.getValue()][hexesHighSpinner.getValue()];

		// An icosahedral map ignores the wide and high spinners. With a triangle size of 12 the
		// grid is (int)(12*5.5+2) = 68 wide and 12*3+1 = 37 high.
		if (projectionCombo.getValue().equals(MapProjection.ICOSAHEDRAL)) {
			int triangleSize = triangleSizeSpinner.getValue();
			//Icosahedral maps are sized from the triangle size
			t = new Terrain[(int) (triangleSize * 5.5 + 2)][(triangleSize) * 3 + 1];
		}

		setup = new MapDataSetup();
		// Every cell starts as "Empty", which the preview paints black. The loop bounds read t[0],
		// which relies on the spinner minimums of 1 so that the grid is never empty.
		for (int y = 0; y < t[0].length; y++) {
			for (int x = 0; x < t.length; x++) {
				t[x][y] = new Terrain("Empty", true);
			}
		}
		setup.sendTime = sendTime; //isn't checked unless it's a preview, so ok to set always
		// The grid is stored under the chosen view level, and the task results are read back with
		// the same level.
		setup.setTerrainByViewLevel(viewLevelCombo.getValue(), t);
		setup.hexWidth = hexWidthSpinner.getValue();
		setup.hexHeight = hexHeightSpinner.getValue();
		setup.hexOrientation = orientationCombo.getValue();
		setup.view.triangleSize = triangleSizeSpinner.getValue();
		setup.mapProjection = projectionCombo.getValue();
		setup.generateOneTerrain = genTerrainButton.isSelected();
		setup.solidTerrain = terrainCombo.getSelectionModel().getSelectedItem();
		setup.iconStyle = terrainStyleCombo.getSelectionModel().getSelectedItem();
		setup.numNations = numNationsCombo.getValue();

		//Save in user preferences for next time
		prefs.put("iconStyle", terrainStyleCombo.getSelectionModel().getSelectedItem().toString());

		// The value saved under "terrainGen" is the one-terrain name, or "Region" or "World" when
		// generating. getTerrainPane reads it back to pick the radio buttons.
		String terrain = terrainCombo.getSelectionModel().getSelectedItem();

		if (genTerrainButton.isSelected()) {
			if (isRegionButton.isSelected()) {
				terrain = "Region";
			} else {
				terrain = "World";
			}
		}

		prefs.put("terrainGen", terrain);

		// Numbers are saved as strings and parsed back with Integer.valueOf or Double.valueOf when
		// the panes are built. Saving happens on previews too, so the last adjusted values persist
		// even if no map is generated.
		prefs.put("landFrequency", "" + landFrequencyCombo.getValue());

		prefs.put("landForm", "" + landFormsCombo.getValue());
		prefs.put("clusterx", "" + clusterCombo.getValue());
		prefs.putBoolean("clusterDriftx", clusterDrift.isSelected());
		prefs.put("mtnFrequency", "" + mountainFrequencyCombo.getValue());
		prefs.put("vegFrequency", "" + vegetationFrequencyCombo.getValue());
		prefs.put("desertFrequency", "" + desertFrequencyCombo.getValue());
		prefs.put("swampFrequency", "" + swampFrequencyCombo.getValue());
		prefs.put("swampContinueFrequency", "" + swampContinueFrequencyCombo.getValue());
		prefs.put("icy", "" + icyCombo.getValue());
		prefs.put("tropical", "" + tropicalCombo.getValue());
		prefs.put("numNations", "" + numNationsCombo.getValue());

		// getSizePane picks ROWS only when this saved text equals "Rows Line Up", and COLUMNS
		// otherwise.
		prefs.put("hexOrientation", "" + orientationCombo.getValue());
		prefs.put("mapProjection", "" + projectionCombo.getSelectionModel().getSelectedItem());
		prefs.put("useSuggestedPixelSizes", "" + useSuggestedPixelSizes.isSelected());
		prefs.put("hexWidth", "" + hexWidthSpinner.getValue());
		prefs.put("hexHeight", "" + hexHeightSpinner.getValue());
		prefs.put("triangleSize", "" + triangleSizeSpinner.getValue());
		prefs.put("hexesWide", "" + hexesWideSpinner.getValue());
		prefs.put("hexesHigh", "" + hexesHighSpinner.getValue());
		// getSizePane matches this against "CONTINENT" and "KINGDOM" and otherwise falls back to
		// WORLD.
		prefs.put("initialView", "" + viewLevelCombo.getSelectionModel().getSelectedItem());

		if (genTerrainButton.isSelected()) {
			if (isRegionButton.isSelected()) {
				// The progress dialog is built in both modes but shown only for a real generation.
				// Its Cancel button is wired to cancel the task.
				Dialog<ButtonType> d = new StyledDialog<>();
				d.setTitle("Worldographer New Map");
				d.setHeaderText("Creating New Map");
				Label statusLabel = new Label("Creating Map");
				d.getDialogPane().setContent(statusLabel);
				ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
				d.getDialogPane().getButtonTypes().addAll(cancel);

				if (!preview) {
					d.show();
				}

				// Receives the live terrainToProbabilities list, so edits made in the region
				// dialog take effect on the next generation.
				GenerateRegionTask generatemaptask = new GenerateRegionTask(worldographer, setup, terrainToProbabilities, terrainStyleCombo.getSelectionModel().getSelectedItem(), viewLevelCombo.getValue());
				if (preview) {
					// The status label follows the task's progress messages while a preview runs.
					previewStatusLabelx.textProperty().bind(generatemaptask.messageProperty());
				}
				Button cancelb = (Button) d.getDialogPane().lookupButton(cancel);
				// An event filter runs before the dialog's own close handling, so the task is
				// cancelled as the dialog closes.
				cancelb.addEventFilter(ActionEvent.ACTION, event -> generatemaptask.cancel());

				// Task success handlers run on the JavaFX Application Thread, so this code can
				// safely update the canvas and open windows.
				generatemaptask.setOnSucceeded((WorkerStateEvent wse) -> {
					setup = generatemaptask.getValue();

					Terrain[][] generated;
					generated = setup.getTerrainByViewLevel(viewLevelCombo.getValue());

					if (preview) {
						updatePreview(setup.sendTime, generated);
					} else {
						// Stores the grid again under the view level, computes elevations, and
						// opens the new map before closing this setup window.
						setup.setTerrainByViewLevel(viewLevelCombo.getValue(), generated);
						MapLogic.setElevations(generated, orientationCombo.getValue());
						List<Feature> features = new ArrayList<>();
						setup.features = features;
						MapUI mapUI = new StartNewMapDialog().startNewMap(setup, worldographer);
						primaryStage.close();

						//Run the terrain wizard on the new map
						TerrainWizardTask trtask = new TerrainWizardTask(worldographer, mapUI.getController().getUndoRedoHandler(), mapUI.viewLevel, mapUI.getMapData().getTerrain(mapUI.viewLevel), true);
						if (preview) {
							previewStatusLabelx.textProperty().bind(generatemaptask.messageProperty());
						}

						// This is the same Cancel button; once the terrain wizard finishes, its
						// text changes to Close.
						Button cancelb1 = (Button) d.getDialogPane().lookupButton(cancel);
						trtask.addEventFilter(ActionEvent.ACTION, event -> trtask.cancel());

						// After the wizard has edited the new map's terrain, the map is redrawn to
						// show the changes.
						trtask.setOnSucceeded((WorkerStateEvent wse1) -> {
							if (preview) {
								updatePreview(setup.sendTime, generated);
							} else {
								//Redraw the map
								mapUI.draw();

								cancelb1.setText("Close");
							}

						});

						new Thread(trtask).start();
					}
				});

				// Starts generation off the UI thread. The caller returns at once, and the result
				// arrives through setOnSucceeded.
				new Thread(generatemaptask).start();

			} else {
				// Full-world generation. Every slider value, the land form, the cluster settings,
				// the preview flag and the seed are passed to GenerateMapTask.
				Dialog<ButtonType> d = new StyledDialog<>();
				d.setTitle("Worldographer New Map");
				d.setHeaderText("Creating New Map");
				Label statusLabel = new Label("Creating Map");
				d.getDialogPane().setContent(statusLabel);
				ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
				d.getDialogPane().getButtonTypes().addAll(cancel);

				if (!preview) {
					d.show();
				}

				GenerateMapTask generatemaptask = new GenerateMapTask(worldographer, setup, viewLevelCombo.getValue(), terrainStyleCombo.getSelectionModel().getSelectedItem(),
						landFrequencyCombo.getValue(), landFormsCombo.getValue(), clusterCombo.getValue(), clusterDrift.isSelected(), mountainFrequencyCombo.getValue(), vegetationFrequencyCombo.getValue(),
						desertFrequencyCombo.getValue(), swampFrequencyCombo.getValue(), swampContinueFrequencyCombo.getValue(), icyCombo.getValue(), tropicalCombo.getValue(), preview, seedSpinner.getValue(), new HashMap<>());
				if (preview) {
					previewStatusLabelx.textProperty().bind(generatemaptask.messageProperty());
				}

				Button cancelb = (Button) d.getDialogPane().lookupButton(cancel);
				cancelb.addEventFilter(ActionEvent.ACTION, event -> generatemaptask.cancel());

				generatemaptask.setOnSucceeded((WorkerStateEvent wse) -> {
					setup = generatemaptask.getValue();

					Terrain[][] generated;
					generated = setup.getTerrainByViewLevel(viewLevelCombo.getValue());

					if (preview) {
						updatePreview(setup.sendTime, generated);
					} else {
						setup.setTerrainByViewLevel(viewLevelCombo.getValue(), generated);
						MapLogic.setElevations(generated, orientationCombo.getValue());

						new StartNewMapDialog().startNewMap(setup, worldographer);

						primaryStage.close();
					}
					// Runs in both modes. In preview mode the dialog was never shown, so only the
					// button's text changes.
					cancelb.setText("Close");
				});

				new Thread(generatemaptask).start();
			}
		} else {
			//just filling everything in as one terrain
			for (int y = 0; y < t[0].length; y++) {
				// One-terrain mode replaces every "Empty" cell with the selected terrain name
				// synchronously, with no task and no progress dialog.
				for (int x = 0; x < t.length; x++) {
					t[x][y] = new Terrain(terrainCombo.getSelectionModel().getSelectedItem(), true);
				}
			}

			// Uses the stamp set earlier in this same call, so the stale check in updatePreview
			// always passes here.
			if (preview) {
				updatePreview(setup.sendTime, t);
			} else {
				setup.setTerrainByViewLevel(viewLevelCombo.getValue(), t);
				MapLogic.setElevations(t, orientationCombo.getValue());
				// Empty shape and feature lists are attached before the map opens.
				List<MapShape> shapes = new ArrayList<>();
				List<Feature> features = new ArrayList<>();
				setup.shapes = shapes;
				setup.features = features;
				new StartNewMapDialog().startNewMap(setup, worldographer);
				primaryStage.close();
			}
		}
	}

	/**
	 * Draws a finished grid on the preview canvas, sized so the whole map fits while keeping the
	 * hex width-to-height ratio. For regional generation it then builds a hidden map from the
	 * grid, runs the terrain wizard on it, and redraws when the wizard finishes.
	 */
	private void updatePreview(long sendTime, Terrain[][] terrainGrid) {
		//disregard out of order (stale) previews
		System.out.println(sendTime + ":" + lastPreviewSent);
		// Several previews can be in flight at once. A result that arrives after a newer request
		// was sent has a stamp different from lastPreviewSent and is dropped.
		if (sendTime != lastPreviewSent) {
			return;
		}

		// The canvas is fixed at 400x400 by getPreviewPane.
		int canvasW = (int) previewCanvas.getWidth();
		int canvasH = (int) previewCanvas.getHeight();

		//Determine which to max out the size of the preview
		double tilew = 1.0 * canvasW / terrainGrid.length;
		// First the tiles are fitted to the canvas width. For 100x50 hexes of 46.18x40 pixels,
		// tilew = 400/100 = 4.0, tileh = 4*40/46.18 ≈ 3.46, and the total height ≈ 173 fits within
		// 400.
		double tileh = (tilew)
				* (hexHeightSpinner.getValue()) / (hexWidthSpinner.getValue());

		double height = (hexHeightSpinner.getValue())
				* (terrainGrid[0].length) * tilew / (hexWidthSpinner.getValue());
		// A tall grid overflows, so the tiles are fitted by row count instead. For 50x200 hexes,
		// the height is about 1386 > 400, so tileh = 400/200 = 2 and tilew = 2*46.18/40 ≈ 2.31.
		if (height > canvasH) {
			tileh = 1.0 * canvasW / terrainGrid[0].length;
			tilew = (tileh) * (hexWidthSpinner.getValue()) / (hexHeightSpinner.getValue());
		}

		// Final copies so that the wizard's success lambda can redraw with the same tile sizes.
		double finaltileh = tileh, finaltilew = tilew;
		// Draws the generated grid now, even for regional maps, so the user sees a result before
		// the wizard finishes.
		updatePreviewSub1(terrainGrid, canvasW, canvasH, tilew, tileh);

		//If regional, run the terrain wizard and redraw
		if (genTerrainButton.isSelected()) {
			// Regional previews open the grid as a map through startNewMap with the extra true
			// argument and run the terrain wizard on it.
			if (isRegionButton.isSelected()) {
				setup.setTerrainByViewLevel(viewLevelCombo.getValue(), terrainGrid);
				MapLogic.setElevations(terrainGrid, orientationCombo.getValue());
				List<Feature> features = new ArrayList<>();
				setup.features = features;

				MapUI mapUI = new StartNewMapDialog().startNewMap(setup, worldographer, true);

				TerrainWizardTask trtask = new TerrainWizardTask(worldographer, mapUI.getController().getUndoRedoHandler(), mapUI.viewLevel, mapUI.getMapData().getTerrain(mapUI.viewLevel), true);

				trtask.addEventFilter(ActionEvent.ACTION, event -> trtask.cancel());

				// When the wizard succeeds, the same terrainGrid is painted again with the tile
				// sizes of the first pass.
				trtask.setOnSucceeded((WorkerStateEvent wse1) -> {
					mapUI.getMapData().getTerrain(viewLevelCombo.getValue());
					updatePreviewSub1(terrainGrid, canvasW, canvasH, finaltilew, finaltileh);
				});

				new Thread(trtask).start();
			}
		}
	}

	/**
	 * Paints each cell of the grid as a solid rectangle of tilew by tileh, not as a hex shape.
	 */
	private void updatePreviewSub1(Terrain[][] terrainGrid, int canvasW, int canvasH, double tilew, double tileh) {
		GraphicsContext gc = previewCanvas.getGraphicsContext2D();
		// Clearing first stops an earlier, larger preview from showing around a smaller one.
		gc.clearRect(0, 0, canvasW, canvasH);

		int maxX = terrainGrid.length;
		int maxY = terrainGrid[0].length;
		for (int i = 0; i < maxX; i++) {
			// Because maxX is terrainGrid.length, x works out to i. Likewise y works out to j when
			// every column has maxY cells.
			int x = (int) (1.0 * maxX / (terrainGrid.length) * i);
			for (int j = 0; j < maxY; j++) {
				int y = (int) (1.0 * maxY / terrainGrid[i].length * j);
				// Color rules: "Empty" cells are black, icy cells are alice blue if the type name
				// contains "water" and white otherwise, and other cells use their own background
				// color or, if that is null, their type's background color.
				if (terrainGrid[x][y].getTypeName().equals("Empty")) {
					gc.setFill(Color.BLACK);
				} else {
					if (terrainGrid[x][y].isIcy()) {
						if (terrainGrid[x][y].getTypeName().toLowerCase().contains("water")) {
							gc.setFill(Color.ALICEBLUE);
						} else {
							gc.setFill(Color.WHITE);
						}
					} else {
						if (terrainGrid[x][y].getBackgroundColor() != null) {
							gc.setFill(terrainGrid[x][y].getBackgroundColor());
						} else {
							gc.setFill(terrainGrid[x][y].getType().getBgColor());
						}
					}
				}
				// For example, cell (3,2) with tiles of 4 by 3.46 is filled at (12, 6.92).
				gc.fillRect(x * tilew, y * tileh, tilew, tileh);
			}
		}
	}

	/**
	 * Builds the centre column: title, the "Update Preview" button, the status label and the
	 * canvas. It reads projectionCombo, so getSizePane must have set that combo first.
	 */
	private GridPane getPreviewPane() {
		final GridPane grid = new GridPane();
		grid.setAlignment(Pos.CENTER);
		grid.setHgap(5);
		grid.setVgap(5);
		grid.setPadding(new Insets(5, 5, 5, 5));
		grid.setAlignment(Pos.TOP_CENTER);

		//Title
		Label titlelabel = new Label("Preview");
		titlelabel.setFont(Font.font("Tahoma", FontWeight.NORMAL, 20));
		grid.add(titlelabel, 0, 0);

		HBox buttonBox = new HBox();
		final Button previewButton = new Button("Update Preview");
		// Sends userInitiated=true so that large maps, which automatic previews skip, can still be
		// previewed on demand.
		previewButton.setOnAction((ActionEvent e) -> {
			callGenerateMapTask(primaryStage, true, true);//call another method as we will use in multiple places	
		});

		buttonBox.getChildren().add(previewButton);
		// The note shows the icosahedral limit if the restored projection is icosahedral.
		if (projectionCombo.getValue().equals(MapProjection.ICOSAHEDRAL)) {
			previewNoteLabel.setText(" (Auto-updates if triangle side size <= 50.)");
		}
		buttonBox.getChildren().add(previewNoteLabel);

		grid.add(buttonBox, 0, 1);

		HBox statusBox = new HBox();
		statusBox.getChildren().add(new Label("Status: "));
		// This is the label that callGenerateMapTask binds to task messages.
		previewStatusLabelx = new Label("Not started.");
		statusBox.getChildren().add(previewStatusLabelx);
		grid.add(statusBox, 0, 2);

		// updatePreview derives its tile sizes from these dimensions.
		previewCanvas.setWidth(400);
		previewCanvas.setHeight(400);
		// Fills the canvas with alice blue until the first preview is drawn.
		previewCanvas.getGraphicsContext2D().setFill(Color.ALICEBLUE);
		previewCanvas.getGraphicsContext2D().fillRect(0, 0, previewCanvas.getWidth(), previewCanvas.getHeight());

		grid.add(previewCanvas, 0, 3);

		return grid;
	}

	/**
	 * Builds the left column of map-size controls. Each value is restored from preferences before
	 * its listener is attached, so building the pane does not start previews.
	 */
	private GridPane getSizePane() {
		final GridPane grid = new GridPane();
		grid.setAlignment(Pos.CENTER);
		grid.setHgap(5);
		grid.setVgap(5);
		grid.setPadding(new Insets(5, 5, 5, 5));
		grid.setAlignment(Pos.TOP_CENTER);

		//Title
		Label titlelabel = new Label("Map Attributes");
		titlelabel.setFont(Font.font("Tahoma", FontWeight.NORMAL, 20));
		grid.add(titlelabel, 0, 0, 2, 1);

		//Left Pane Definition
		Label orientationLabel = new Label("Hex Orientation:");
		orientationLabel.setTooltip(new Tooltip("Sets how the map's hexes will be lined up: either with the columns\n" + "looking orderly or the rowing lining up."));
		orientationCombo.setTooltip(new Tooltip("Sets how the map's hexes will be lined up: either with the columns\n" + "looking orderly or the rowing lining up."));
		orientationCombo.getItems().addAll(HexOrientation.COLUMNS, HexOrientation.ROWS);
		HexOrientation hor = HexOrientation.COLUMNS;
		// Stored by callGenerateMapTask as the orientation's text; any other text means COLUMNS.
		String ho = prefs.get("hexOrientation", "Columns Line Up");
		if ("Rows Line Up".equals(ho)) {
			hor = HexOrientation.ROWS;
		}
		orientationCombo.setValue(hor);
		// A new orientation can change the suggested pixel sizes, so the sizes are updated before
		// the preview is refreshed.
		orientationCombo.valueProperty().addListener((InvalidationListener) event -> {
			//Apply suggested sizes and refresh the preview
			updatePixelSizes();
			callGenerateMapTask(primaryStage, true);
		});
		grid.add(orientationLabel, 0, 1);
		grid.add(orientationCombo, 1, 1);

		// Only one of these sub-grids is shown at a time: hex counts for flat maps, triangle size
		// for icosahedral ones.
		final GridPane flatgrid = new GridPane();
		final GridPane isogrid = new GridPane();

		Label projectionLabel = new Label("Map Projection:");
		projectionLabel.setTooltip(new Tooltip("Will the map have a flat projection (most common, like a simple rectangle)\n" + "or will it be icosahedral (like a flattened out d20)."));
		projectionCombo.getItems().addAll(MapProjection.FLAT, MapProjection.ICOSAHEDRAL);
		MapProjection mpr = MapProjection.FLAT;
		String mprs = prefs.get("mapProjection", "Flat");
		if (mprs.equalsIgnoreCase("Icosahedral")) {
			mpr = MapProjection.ICOSAHEDRAL;
		}
		projectionCombo.setValue(mpr);
		// Swaps the visible sub-grid and the auto-preview note, then asks for a preview, which the
		// size limits may skip.
		projectionCombo.valueProperty().addListener((ChangeListener<MapProjection>) (ov, old, newp) -> {
			if (newp == MapProjection.FLAT) {
				grid.getChildren().remove(isogrid);
				grid.add(flatgrid, 0, 3, 2, 2);
				previewNoteLabel.setText(" (Auto-updates if tiles wide & high are <= 200.)");
			} else {
				grid.getChildren().remove(flatgrid);
				grid.add(isogrid, 0, 3, 2, 2);
				previewNoteLabel.setText(" (Auto-updates if triangle side size <= 50.)");
			}
			callGenerateMapTask(primaryStage, true);
		});
		grid.add(projectionLabel, 0, 2);
		grid.add(projectionCombo, 1, 2);

		flatgrid.setAlignment(Pos.CENTER);
		flatgrid.setHgap(10);
		flatgrid.setVgap(10);
		flatgrid.setPadding(new Insets(10, 10, 10, 10));

		Label wideLabel = new Label("Hexes Wide:");
		wideLabel.setTooltip(new Tooltip("The number of hexes wide to make the map. Pro users can expand this via Expand/Shrink\n" + "Columns/Rows on the Tools menu."));
		flatgrid.add(wideLabel, 0, 0);
		hexesWideSpinner.setTooltip(new Tooltip("The number of hexes wide to make the map. Pro users can expand this via Expand/Shrink\n" + "Columns/Rows on the Tools menu."));
		// parseInt throws on a stored value that is not a number. The stored values are written as
		// integers by callGenerateMapTask.
		hexesWideSpinner.getValueFactory().setValue(Integer.parseInt(prefs.get("hexesWide", "100")));
		hexesWideSpinner.valueProperty().addListener((InvalidationListener) event -> callGenerateMapTask(primaryStage, true));
		flatgrid.add(hexesWideSpinner, 1, 0);

		Label highLabel = new Label("Hexes High:");
		highLabel.setTooltip(new Tooltip("The number of hexes high to make the map. Pro users can expand this via Expand/Shrink\n" + "Columns/Rows on the Tools menu."));
		flatgrid.add(highLabel, 0, 1);
		hexesHighSpinner.setTooltip(new Tooltip("The number of hexes high to make the map. Pro users can expand this via Expand/Shrink\n" + "Columns/Rows on the Tools menu."));
		hexesHighSpinner.getValueFactory().setValue(Integer.parseInt(prefs.get("hexesHigh", "50")));
		hexesHighSpinner.valueProperty().addListener((InvalidationListener) event -> callGenerateMapTask(primaryStage, true));
		flatgrid.add(hexesHighSpinner, 1, 1);

		isogrid.setAlignment(Pos.CENTER);
		isogrid.setHgap(10);
		isogrid.setVgap(10);
		isogrid.setPadding(new Insets(10, 10, 10, 10));

		Label tsLabel = new Label("Triangle Side Size:");
		tsLabel.setTooltip(new Tooltip("The number of hexes each side of each triangle of the map. This can not be changed later."));
		isogrid.add(tsLabel, 0, 0);
		// Defaults to "12" when no triangle size has been saved.
		String ts = prefs.get("triangleSize", prefs.get("triangleSize", "12"));
		triangleSizeSpinner.setTooltip(new Tooltip("The number of hexes each side of each triangle of the map. This can not be changed later."));
		triangleSizeSpinner.getValueFactory().setValue(Integer.parseInt(ts));
		triangleSizeSpinner.valueProperty().addListener((InvalidationListener) event -> callGenerateMapTask(primaryStage, true));
		isogrid.add(triangleSizeSpinner, 1, 0);

		Label tshLabel = new Label("(# hexes per edge of each triangle section.)");
		isogrid.add(tshLabel, 0, 1, 2, 2);

		//Show the grid for the current projection
		grid.add(projectionCombo.getValue() == MapProjection.FLAT ? flatgrid : isogrid, 0, 3, 2, 3);

		Label widthLabel = new Label("Hex Width (pixels):");
		widthLabel.setTooltip(new Tooltip("Sets the number of pixels wide each hex will be. See below for size suggestions.\n" + "This value can always be changed when viewing the map to zoom in/out."));
		grid.add(widthLabel, 0, 6);
		hexWidthSpinner.setTooltip(new Tooltip("Sets the number of pixels wide each hex will be. See below for size suggestions.\n" + "This value can always be changed when viewing the map to zoom in/out."));
		// Double.valueOf accepts the text that callGenerateMapTask saved, such as "46.18".
		hexWidthSpinner.getValueFactory().setValue(Double.valueOf(prefs.get("hexWidth", "46.18")));
		hexWidthSpinner.setMinWidth(80);
		hexWidthSpinner.setMaxWidth(80);
		hexWidthSpinner.setEditable(true);
		hexWidthSpinner.valueProperty().addListener((InvalidationListener) event -> callGenerateMapTask(primaryStage, true));
		grid.add(hexWidthSpinner, 1, 6);

		Label heightLabel = new Label("Hex Height (pixels):");
		heightLabel.setTooltip(new Tooltip("Sets the number of pixels high each hex will be. See below for size suggestions.\n" + "This value can always be changed when viewing the map to zoom in/out."));
		grid.add(heightLabel, 0, 7);
		hexHeightSpinner.setTooltip(new Tooltip("Sets the number of pixels high each hex will be. See below for size suggestions.\n" + "This value can always be changed when viewing the map to zoom in/out."));
		hexHeightSpinner.getValueFactory().setValue(Double.valueOf(prefs.get("hexHeight", "40")));
		hexHeightSpinner.setMinWidth(80);
		hexHeightSpinner.setMaxWidth(80);
		hexHeightSpinner.setEditable(true);
		hexHeightSpinner.valueProperty().addListener((InvalidationListener) event -> callGenerateMapTask(primaryStage, true));
		grid.add(hexHeightSpinner, 1, 7);

		Label levelLabel = new Label("Initial View Level:");
		levelLabel.setTooltip(new Tooltip("Sets the view level of the map. Worldographer's pro version lets you switch a map between\n"
				+ "World, Continent, Kingdom, & Province levels. When switching, you can set the ratio of hexes\n"
				+ "between levels to 6:1 or any other way you'd like. If you like to world build top-down, start\n"
				+ "with a World level map. If you want to make just a campaign starting area, pick Kingdom for \n"
				+ "small region of 5 to 8 mile hexes (drill down to province later for 1 mile hexes if you wish."));

		// Only the world, continent and kingdom levels are offered here.
		viewLevelCombo.getItems().addAll(ViewLevel.WORLD, ViewLevel.CONTINENT, ViewLevel.KINGDOM);
		viewLevelCombo.setTooltip(new Tooltip("Sets the view level of the map. Worldographer's pro version lets you switch a map between\n"
				+ "World, Continent, Kingdom, & Province levels. When switching, you can set the ratio of hexes\n"
				+ "between levels to 6:1 or any other way you'd like. If you like to world build top-down, start\n"
				+ "with a World level map. If you want to make just a campaign starting area, pick Kingdom for \n"
				+ "small region of 5 to 8 mile hexes (drill down to province later for 1 mile hexes if you wish."));

		ViewLevel iv = ViewLevel.WORLD;
		String ivs = prefs.get("initialView", "WORLD");
		if (ivs.equals("CONTINENT")) {
			iv = ViewLevel.CONTINENT;
		}
		if (ivs.equals("KINGDOM")) {
			iv = ViewLevel.KINGDOM;
		}
		viewLevelCombo.setValue(iv);
		viewLevelCombo.valueProperty().addListener((InvalidationListener) event -> callGenerateMapTask(primaryStage, true));
		grid.add(levelLabel, 0, 8);
		grid.add(viewLevelCombo, 1, 8);

		useSuggestedPixelSizes.setSelected(Boolean.valueOf(prefs.get("useSuggestedPixelSizes", "true")));
		// Checking the box applies the suggested sizes at once. Unchecking it leaves the current
		// sizes unchanged.
		useSuggestedPixelSizes.setOnAction(event -> {
			updatePixelSizes();
		});
		useSuggestedPixelSizes.setTooltip(new Tooltip("If checked, the hex sizes change as describe below if you can the hex orientation or terrain icons."));
		grid.add(useSuggestedPixelSizes, 0, 9, 2, 1);

		Label tips1Label = new Label("* If using classic icons and columns orientation, use width\n"
				+ "   of 46.18 and height of 40.\n"
				+ "* If using classic icons and rows orient«ation, use width\n"
				+ "   of 40 and height of 46.18.\n"
				+ "* If using isometric icons and columns orientation, use width\n"
				+ "   of 86.5 and height of 50.\n"
				+ "* If using isometric icons and rows orientation, use width\n"
				+ "   of 75 and height of 56.25.\n"
				+ "* You can change the above while viewing the map.\n"
				+ "* If using an icosahedral projection, a hex orientation of\n"
				+ "   rows gives a more even map. If using columns, use a\n"
				+ "   triangle size that is a multiple of 4.");
		tips1Label.setStyle("-fx-font-size: 10px");
		grid.add(tips1Label, 0, 11, 2, 1);

		Label seedLabel = new Label("Random Seed:");
		seedLabel.setTooltip(new Tooltip("Number used to set up the random generator. If this same number is set as the seed and all other settings\n"
				+ "are the same, the map generated will be the same. Note: a new version of Worldographer may make changes\n" + "to the generator and then the same seed likely won't make the same map."));
		grid.add(seedLabel, 0, 15);
		seedSpinner.setMinWidth(80);
		seedSpinner.setMaxWidth(80);
		seedSpinner.setEditable(true);
		seedSpinner.setTooltip(new Tooltip("Number used to set up the random generator. If this same number is set as the seed and all other settings\n"
				+ "are the same, the map generated will be the same. Note: a new version of Worldographer may make changes\n"
				+ "to the generator and then the same seed likely won't make the same map."));
		// A new seed changes the world-generation result, so it refreshes the preview like the
		// other controls.
		seedSpinner.valueProperty().addListener((InvalidationListener) event -> callGenerateMapTask(primaryStage, true));
		grid.add(seedSpinner, 1, 15);

		return grid;
	}

	/**
	 * Does nothing unless "Use Suggested Pixel Sizes" is checked. Otherwise it picks the width and
	 * height for the orientation and icon style, for example 86.5x50 for isometric columns or
	 * 40x46.18 for classic rows. Setting each spinner fires its listener, and each listener asks
	 * for a preview; the stale check keeps only the newest result.
	 */
	private void updatePixelSizes() {
		if (useSuggestedPixelSizes.isSelected()) {
			if (orientationCombo.getValue() == HexOrientation.COLUMNS) {
				if (terrainStyleCombo.getValue() == TerrainStyle.Isometric) {
					hexWidthSpinner.getValueFactory().setValue(86.50);
					hexHeightSpinner.getValueFactory().setValue(50d);
				} else {
					hexWidthSpinner.getValueFactory().setValue(46.18);
					hexHeightSpinner.getValueFactory().setValue(40d);
				}
			} else if (orientationCombo.getValue() == HexOrientation.ROWS) {
				if (terrainStyleCombo.getValue() == TerrainStyle.Isometric) {
					hexWidthSpinner.getValueFactory().setValue(75d);
					hexHeightSpinner.getValueFactory().setValue(56.25);
				} else {
					hexWidthSpinner.getValueFactory().setValue(40d);
					hexHeightSpinner.getValueFactory().setValue(46.18);
				}
			}
		}
	}

	/**
	 * Adds one labeled percent row to the world-settings grid. Callers pass Integer presets that
	 * match their Integer spinners.
	 */
	private void addWorldPaneRow(GridPane grid, String labelText, String toolTipText, Spinner spinner, int row, Object preset) {

		// The preset is set before the listener is attached, so restoring it does not start a
		// preview.
		spinner.getValueFactory().setValue(preset);
		spinner.setMaxWidth(60);
		spinner.valueProperty().addListener((InvalidationListener) event -> callGenerateMapTask(primaryStage, true));

		Label lfLabel = new Label(labelText);
		lfLabel.setTooltip(new Tooltip(toolTipText));
		grid.add(lfLabel, 0, row);
		spinner.setTooltip(new Tooltip(toolTipText));
		grid.add(spinner, 1, row);
		Label percentLabel = new Label("%");
		grid.add(percentLabel, 2, row);
	}

	/**
	 * Builds the right column: the one-terrain or generate choice, the world sliders, land forms,
	 * cluster, nations and icon style. Saved values are restored here before their listeners are
	 * attached.
	 */
	private GridPane getTerrainPane() {
		final GridPane grid = new GridPane();
		grid.setAlignment(Pos.CENTER);
		grid.setHgap(5);
		grid.setVgap(5);
		grid.setPadding(new Insets(5, 5, 5, 5));
		grid.setAlignment(Pos.TOP_CENTER);

		// Each of these defaults applies only when the key has never been saved.
		String oneterrain = prefs.get("terrainGen", "World");
		Integer landFreq = Integer.valueOf(prefs.get("landFrequency", "30"));
		String landForm = prefs.get("landForm", "Mostly Large Continents");
		Integer mtnFreq = Integer.valueOf(prefs.get("mtnFrequency", "40"));
		Integer vegFreq = Integer.valueOf(prefs.get("vegFrequency", "50"));
		Integer swampFreq = Integer.valueOf(prefs.get("swampFrequency", "5"));
		Integer swampContinueFreq = Integer.valueOf(prefs.get("swampContinueFrequency", "40"));
		Integer icy = Integer.valueOf(prefs.get("icy", "20"));
		Integer tropical = Integer.valueOf(prefs.get("tropical", "15"));

		// Makes "All one terrain" and "Generate terrain" mutually exclusive.
		ToggleGroup tggroup = new ToggleGroup();

		//Top Pane Definition
		Label scenetitle = new Label("Terrain Generation");
		scenetitle.setFont(Font.font("Tahoma", FontWeight.NORMAL, 20));
		grid.add(scenetitle, 0, 0, 2, 1);

		//One terrain piece up top
		grid.add(oneTerrainButton, 0, 1, 2, 1);
		oneTerrainButton.setToggleGroup(tggroup);
		oneTerrainButton.setOnAction((ActionEvent) -> {
			callGenerateMapTask(primaryStage, true);
		});

		final GridPane innergrid = new GridPane();
		innergrid.setAlignment(Pos.CENTER);
		innergrid.setHgap(3);
		innergrid.setVgap(3);
		innergrid.setPadding(new Insets(3, 3, 3, 3));

		// "Blank" is the default, replaced below when preferences name a terrain.
		terrainCombo.getSelectionModel().select("Blank");
		terrainCombo.setMaxWidth(170);
		terrainCombo.setOnAction((ActionEvent e) -> {
			callGenerateMapTask(primaryStage, true);
		});
		innergrid.add(terrainCombo, 0, 0);
		grid.add(innergrid, 0, 2, 2, 1);

		genTerrainButton.setToggleGroup(tggroup);
		genTerrainButton.setOnAction((ActionEvent) -> {
			callGenerateMapTask(primaryStage, true);
		});

		grid.add(genTerrainButton, 0, 3, 2, 1);

		final GridPane innergrid2 = new GridPane();
		innergrid2.setAlignment(Pos.CENTER);
		innergrid2.setHgap(5);
		innergrid2.setVgap(5);
		innergrid2.setPadding(new Insets(3, 3, 3, 3));

		innergrid2.add(isRegionButton, 0, 0, 1, 1);
		Button regionConfigButton = new Button("Configure");
		innergrid2.add(regionConfigButton, 1, 0);
		regionConfigButton.setOnAction((ActionEvent event) -> {
			showRegionSettingsDialog();
		});
		innergrid2.add(isFullWorldButton, 0, 1, 2, 1);

		ToggleGroup wrgroup = new ToggleGroup();
		isRegionButton.setToggleGroup(wrgroup);
		isRegionButton.setOnAction((ActionEvent) -> {
			callGenerateMapTask(primaryStage, true);
		});

		isFullWorldButton.setToggleGroup(wrgroup);
		isFullWorldButton.setSelected(true);
		isFullWorldButton.setOnAction((ActionEvent) -> {
			callGenerateMapTask(primaryStage, true);
		});

		// Reverses the terrainGen value written by callGenerateMapTask. Any other text is treated
		// as a one-terrain name and selected in the combo.
		if (oneterrain.equals("World") || oneterrain.equals("Region")) {
			genTerrainButton.setSelected(true);
			if (oneterrain.equals("World")) {
				isFullWorldButton.setSelected(true);
			} else {
				isRegionButton.setSelected(true);
			}
		} else {
			oneTerrainButton.setSelected(true);
			terrainCombo.getSelectionModel().select(oneterrain);
		}

		// Rows 2 to 9 of the inner grid sit below the region and world radio buttons in rows 0 and
		// 1.
		addWorldPaneRow(innergrid2, "Land Frequency", "Traget percentage of the map that will be land.", landFrequencyCombo, 2, landFreq);
		addWorldPaneRow(innergrid2, "Mountain/Hill Frequency", "Target percentage of the land that will be hills or mountains.", mountainFrequencyCombo, 3, mtnFreq);
		addWorldPaneRow(innergrid2, "Vegetation Frequency", "Target percentage of the land that will be forests.", vegetationFrequencyCombo, 4, vegFreq);
		addWorldPaneRow(innergrid2, "Desert Frequency", "Target percentage of the non hill/mountain/forest land that will be desert.", desertFrequencyCombo, 5, vegFreq);
		addWorldPaneRow(innergrid2, "Coastal Forest -> Swamp", "Chance that a coastal forest will be turned into swamp or moors.", swampFrequencyCombo, 6, swampFreq);
		addWorldPaneRow(innergrid2, "     Swamp Continues", "Chance that forest near a swamp/moor becomes swamp/moor .", swampContinueFrequencyCombo, 7, swampContinueFreq);
		addWorldPaneRow(innergrid2, "Icy", "What percentage of the planet is icy.", icyCombo, 8, icy);
		addWorldPaneRow(innergrid2, "Tropical", "What percentage of the planet is tropical.", tropicalCombo, 9, tropical);

		grid.add(innergrid2, 0, 4, 2, 7);

		Label landrFormlabel = new Label("Land Forms:");
		landrFormlabel.setTooltip(new Tooltip("Goal for the resulting map, but depends on the factors above.\nEx: A 'Small Islands' map may look like a large contient if the Land Frequency is relatively high."));
		grid.add(landrFormlabel, 0, 11);
		// Selection is by exact string, so a stored land form must match one of the four constants
		// to be chosen.
		landFormsCombo.getSelectionModel().select(landForm);
		landFormsCombo.setTooltip(new Tooltip("Goal for the resulting map, but depends on the factors above.\nEx: A 'Small Islands' map may look like a large contient if the Land Frequency is relatively high."));
		landFormsCombo.valueProperty().addListener((InvalidationListener) event -> callGenerateMapTask(primaryStage, true));
		grid.add(landFormsCombo, 1, 11);

		Label clusterlabel = new Label("Cluster:");
		clusterlabel.setTooltip(new Tooltip("When starting new islands/landmasses, this controls if the system should take the closer\nof two options to the original landmass (or original landmass if 'Allow Drift' is off."));
		grid.add(clusterlabel, 0, 12);

		HBox clusterBox = new HBox();
		clusterCombo.setMaxWidth(60);
		// Restored under the key "clusterx", the same key callGenerateMapTask saves to.
		clusterCombo.getValueFactory().setValue(Integer.valueOf(prefs.get("clusterx", "70")));
		clusterBox.getChildren().add(clusterCombo);
		clusterCombo.setTooltip(new Tooltip("When starting new islands/landmasses, this controls if the system should take the closer\nof two options to the original landmass (or original landmass if 'Allow Drift' is off."));
		clusterCombo.valueProperty().addListener((InvalidationListener) event -> callGenerateMapTask(primaryStage, true));
		clusterBox.getChildren().add(new Label("%  "));
		clusterBox.getChildren().add(clusterDrift);
		clusterDrift.setSelected(prefs.getBoolean("clusterDriftx", false));
		clusterDrift.setTooltip(new Tooltip("When starting new islands/landmasses and clustering, should it use the original\nlandmass location (if checked) or use the previous landmass location."));
		grid.add(clusterBox, 1, 12);
		clusterDrift.setOnAction((ActionEvent) -> {
			callGenerateMapTask(primaryStage, true);
		});

		Label nationslabel = new Label("# Nations:");
		nationslabel.setTooltip(new Tooltip("Number of nations to create in the World Info (on the Data menu)--you can add/edit/delete\n"
				+ "them there. Also used for Generate Nations/Empires on the Generate menu."));
		grid.add(nationslabel, 0, 13);
		// No listener is attached, so changing the nation count does not refresh the preview; it
		// only goes into setup.numNations.
		numNationsCombo.getValueFactory().setValue(Integer.parseInt(prefs.get("numNations", "10")));
		numNationsCombo.setTooltip(new Tooltip("Number of nations to create in the World Info (on the Data menu)--you can add/edit/delete\n"
				+ "them there. Also used for Generate Nations/Empires on the Generate menu."));
		numNationsCombo.setMaxWidth(60);
		grid.add(numNationsCombo, 1, 13);

		Label terrainstylelabel = new Label("Terrain Icons:");
		terrainstylelabel.setTooltip(new Tooltip("Sets the initial set of icons to use. Classic: flat/simple icons similar to those popular\n"
				+ "in the 1980s; Isometric: semi-realistic isometric icons similar to 2000s strategy games."));
		grid.add(terrainstylelabel, 0, 14);

		// A missing key gives null, which leaves the style at Classic.
		String iconStyleString = prefs.get("iconStyle", null);
		TerrainStyle ts = TerrainStyle.Classic;
		if ("Isometric".equals(iconStyleString)) {
			ts = TerrainStyle.Isometric;
		}
		terrainStyleCombo.getSelectionModel().select(ts);
		terrainStyleCombo.setTooltip(new Tooltip("Sets the initial set of icons to use. Classic: flat/simple icons similar to those popular\n"
				+ "in the 1980s; Isometric: semi-realistic isometric icons similar to 2000s strategy games."));
		grid.add(terrainStyleCombo, 1, 14);
		// Like the orientation listener, this updates the suggested pixel sizes before refreshing
		// the preview.
		terrainStyleCombo.valueProperty().addListener((InvalidationListener) event -> {
			//Apply suggested sizes and refresh the preview
			updatePixelSizes();
			callGenerateMapTask(primaryStage, true);
		});

		return grid;
	}

	/**
	 * Shows the editable adjacency table built from terrainToProbabilities. Each row has a terrain
	 * chooser, ten percent spinners and a read-only remainder. Edits write straight into the
	 * shared arrays, so they apply to the next region generation without any confirm step.
	 */
	private void showRegionSettingsDialog() {

		Dialog d = new Dialog();
		d.setTitle("Region Setttings");
		d.setHeaderText("Each field is the percentage chance the row's terrain will have the column's terrain adjacent to it.");

		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(5, 5, 5, 5));

		grid.add(new Label("Terrain"), 0, 1);

		// Column headers are the row terrains in list order, and each row chooser renames its
		// matching header.
		Label[] columnLabels = new Label[terrainToProbabilities.size()];
		//regions
		for (int i = 0; i < terrainToProbabilities.size(); i++) {
			columnLabels[i] = new Label(terrainToProbabilities.get(i).getKey());
			columnLabels[i].setMaxWidth(60);
			grid.add(columnLabels[i], i + 1, 1);
		}

		// The column count comes from the first row's array, eleven with the defaults.
		regionTerrainPercentSpinners = new FocusSpinner[terrainToProbabilities.size()][terrainToProbabilities.get(0).getValue().length];
		regionLastColumnLabels = new Label[terrainToProbabilities.size()];
		// Cleared so that index i of the combo list is row i of this dialog, which loadSettings
		// relies on.
		regionTerrainTypeCombos.clear();

		for (int i = 0; i < terrainToProbabilities.size(); i++) {
			final int ii = i;

			ComboBox<String> terraintypecombo = new ComboBox<>(FXCollections.observableArrayList(Terrain.DEFAULT_TERRAIN.keySet()));
			regionTerrainTypeCombos.add(terraintypecombo);
			terraintypecombo.getSelectionModel().select(terrainToProbabilities.get(i).getKey());
			// Replaces the pair with a new key but the same probability array, so the row's
			// numbers are kept.
			terraintypecombo.valueProperty().addListener((ChangeListener<String>) (ov, oldValue, newValue) -> {
				//update region terrain set
				terrainToProbabilities.set(ii, new Pair<>(newValue, terrainToProbabilities.get(ii).getValue()));
				columnLabels[ii].setText(newValue); //also update column label so easier to see
			});
			grid.add(terraintypecombo, 0, i + 2);

			// Stops one short of the array length; the last value is always derived, never edited
			// directly.
			for (int j = 0; j < terrainToProbabilities.get(i).getValue().length - 1; j++) {
				regionTerrainPercentSpinners[i][j] = new FocusSpinner<>(0.0, 100.0, terrainToProbabilities.get(i).getValue()[j]);
				final int jj = j;
				// Writes the new value into the row's array first, then checks the total of the
				// ten editable values.
				regionTerrainPercentSpinners[i][j].valueProperty().addListener((ChangeListener<Double>) (obs, oldValue, newValue) -> {
					//update region terrain set
					terrainToProbabilities.get(ii).getValue()[jj] = newValue;

					//If sum > 100, then prevent it, otherwise set the remainder in the last column
					double subtotal = 0;
					for (int k = 0; k < terrainToProbabilities.get(ii).getValue().length - 1; k++) {
						subtotal += terrainToProbabilities.get(ii).getValue()[k];
					}
					// For example, raising Flat Desert Rocky's first value from 26 to 90 makes the
					// subtotal 127, so the value reverts to 26. Resetting the spinner fires this
					// listener again with 26, which restores the remainder of 37.
					if (subtotal > 100.0) {
						terrainToProbabilities.get(ii).getValue()[jj] = oldValue;
						regionTerrainPercentSpinners[ii][jj].getValueFactory().setValue(oldValue);
					} else { //Update the total
						// For example, raising the same value from 26 to 30 gives a subtotal of
						// 67, so the last value becomes 33 and its label is updated.
						terrainToProbabilities.get(ii).getValue()[10] = 100.0 - subtotal;
						regionLastColumnLabels[ii].setText("" + terrainToProbabilities.get(ii).getValue()[10]);
					}
				});
				regionTerrainPercentSpinners[i][j].setMaxWidth(60);
				grid.add(regionTerrainPercentSpinners[i][j], j + 1, i + 2);
			}

			//Last column, not settable
			regionLastColumnLabels[i] = new Label("" + terrainToProbabilities.get(i).getValue()[10]);
			// Column 11 follows the ten spinner columns, which start at column 1.
			grid.add(regionLastColumnLabels[i], 11, i + 2);
		}

		Button loadSettingsButton = new Button("Load Settings");
		loadSettingsButton.setOnAction((ActionEvent event) -> {
			loadSettings();
		});
		// Load and Save read and write the whole table, using the format produced by saveSettings.
		grid.add(loadSettingsButton, 3, terrainToProbabilities.size() + 2, 2, 1);

		Button saveSettingsButton = new Button("Save Settings");
		saveSettingsButton.setOnAction((ActionEvent event) -> {
			saveSettings();
		});
		grid.add(saveSettingsButton, 5, terrainToProbabilities.size() + 2, 2, 1);

		d.getDialogPane().setContent(grid);
		// The only button. Edits are already live, so closing the dialog just dismisses it.
		ButtonType buttonTypeCancel = new ButtonType("OK", ButtonBar.ButtonData.CANCEL_CLOSE);
		d.getDialogPane().getButtonTypes().setAll(buttonTypeCancel);

		// Blocks until the dialog is closed. loadSettings can run from within it because the row
		// controls exist while it is open.
		d.showAndWait();

	}

	/**
	 * Replaces the adjacency table with rows read from a chosen file and pushes the values into
	 * the open dialog's controls. Each non-blank line becomes one row. Only the first ten values
	 * of a row go into spinners; the remainder is recomputed by the spinner listeners.
	 */
	public void loadSettings() {
		FileChooser fc = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Properties (*.properties)", "*.properties");
		fc.getExtensionFilters().add(extFilter);
		// Starts in the application's last used directory when one is known.
		File d = FileSaveLoad.getLastUsedDir();
		if (d != null) {
			fc.setInitialDirectory(d);
		}
		File f = fc.showOpenDialog(null);

		if (f != null) {
			try {
				FileReader fr = new FileReader(f);
				BufferedReader br = new BufferedReader(fr);
				List<String> lines = new ArrayList<>();
				//data of first line is one set, second line has other, etc
				terrainToProbabilities.clear();
				// terrainToProbabilities was cleared just before this line, so the pair added for
				// each line sits at index linecount, the same index as the dialog row and combo it
				// updates.
				String line = br.readLine();
				int linecount = 0;
				while (line != null) {
					// Blank or whitespace-only lines are skipped and do not use up a row index.
					if (!line.trim().equals("")) {
						lines.add(line);
					} else {
						line = br.readLine();
						continue;
					}

					//parse
					String key = line.substring(0, line.indexOf('='));
					// The key is the text before the first '=', and the values are the
					// comma-separated numbers after it, for example "Hills=4.0,4.0,6.0,...,34.0".
					String vals = line.substring(line.indexOf("=") + 1);
					String[] valsArray = vals.split(",");
					Double[] valDoubles = new Double[valsArray.length];
					for (int i = 0; i < valsArray.length; i++) {
						valDoubles[i] = Double.valueOf(valsArray[i]);
					}
					// The pair is added before the spinners are set, because each spinner's
					// listener reads and updates terrainToProbabilities at its row index.
					terrainToProbabilities.add(new Pair<>(key, valDoubles));
					for (int i = 0; i < valsArray.length; i++) {
						if (i != (valsArray.length - 1)) { //don't overwrite the last column
							// Setting a spinner runs its listener, which writes the value into the
							// new array and recomputes the remainder label.
							regionTerrainPercentSpinners[linecount][i].getValueFactory().setValue(valDoubles[i]);
						}
					}
					// Selecting the key runs the chooser's listener, which renames the row's pair
					// and its column header.
					regionTerrainTypeCombos.get(linecount).getSelectionModel().select(key);
					linecount++;
					line = br.readLine();
				}

				System.out.println("Loaded terrain settings successfully. terrainToProbabilities size:" + terrainToProbabilities.size());
			} catch (IOException e) {
				// The list was already cleared, so an I/O failure partway through leaves only the
				// rows read before it.
				e.printStackTrace();
			}

		}
	}

	/**
	 * Writes the table to a chosen file, one "terrain=v1,...,v11" line per row, including the
	 * remainder value. loadSettings reads the same format.
	 */
	public void saveSettings() {
		FileChooser fc = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Properties (*.properties)", "*.properties");
		fc.getExtensionFilters().add(extFilter);
		File d = FileSaveLoad.getLastUsedDir();
		if (d != null) {
			fc.setInitialDirectory(d);
		}
		File f = fc.showSaveDialog(null);
		boolean success = false;

		if (f != null) {
			// Lines are separated by "\n" with no trailing newline, and numbers are written in
			// Double's text form, such as "26.0".
			String out = "";
			for (int i = 0; i < terrainToProbabilities.size(); i++) {
				if (i != 0) {
					out += "\n";
				}
				String key = terrainToProbabilities.get(i).getKey();
				out += key + "=";
				Double[] vals = terrainToProbabilities.get(i).getValue();
				for (int j = 0; j < vals.length; j++) {
					if (j != 0) {
						out += ",";
					}
					out += vals[j];
				}
			}
			FileOutputStream fos = null;
			try {
				// The writer uses the platform's default character set. Failures are only printed.
				fos = new FileOutputStream(f);
				OutputStreamWriter w = new OutputStreamWriter(fos);
				w.write(out);
				w.flush();
				fos.close();
				System.out.println("Saved terrain settings successfully");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Access primary stage
	 *
	 * @return primaryStage
	 */
	public Stage getPrimaryStage() {
		return primaryStage;
	}

	/**
	 * Builds an SVG path shape with the "svg" style class and inline fill and hover-fill style
	 * values.
	 */
	private static SVGPath createPath(String d, String fill, String hoverFill) {
		final SVGPath path = new SVGPath();
		path.getStyleClass().add("svg");
		path.setContent(d);
		path.setStyle("-fill:" + fill + ";-hover-fill:" + hoverFill + ";");
		return path;
	}

}
