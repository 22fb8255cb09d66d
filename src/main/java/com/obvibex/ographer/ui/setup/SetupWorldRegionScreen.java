/*
 * Builds the popup window used to create a new map. It has a left column of size and projection
 * settings, a centre preview canvas with options for secondary generation, and a right column of
 * terrain-generation settings. Almost every control change calls callGenerateMapTask with
 * preview=true. That method copies the controls into a fresh MapDataSetup, writes them to
 * preferences, and then either fills one terrain directly or runs a world or region generation
 * task on a background thread. Each preview is stamped with System.nanoTime so that updatePreview
 * draws only the newest result. The Generate Map button runs the same method with preview=false,
 * which builds the real map through StartNewMapDialog, closes the stage and may start follow-up
 * tasks, while two modal dialogs edit the shared terrainToProbabilities list and the
 * worldTerrainTypeCombos that generation reads.
 */
package com.obvibex.ographer.ui.setup;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.information.Information;
import com.obvibex.ographer.io.FileSaveLoad;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.map.MapLogic;
import com.obvibex.ographer.map.MapProjection;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.LabelStyle;
import com.obvibex.ographer.model.typesstyles.ShapeStyle;
import com.obvibex.ographer.task.GenerateEmpiresTask;
import com.obvibex.ographer.task.GenerateMapTask;
import com.obvibex.ographer.task.GenerateRegionTask;
import com.obvibex.ographer.task.TerrainWizardTask;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.dialog.StandardDialog;
import com.obvibex.ographer.ui.dialog.StartNewMapDialog;
import com.obvibex.ographer.ui.widget.FocusSpinner;
import com.obvibex.ographer.ui.widget.PopupStage;
import com.obvibex.ographer.undo.UndoActionGroup;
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
import java.util.Random;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Pair;

/**
 * PopupStage subclass that holds every control as a field, so that callGenerateMapTask,
 * updatePreview and both settings dialogs can read the current values at any time. Nothing is laid
 * out until start(Stage) runs; before that, popupStage, coastsCombo and previewStatusLabelx are
 * still null.
 */
public class SetupWorldRegionScreen extends PopupStage {
    /**
     * Twenty-two rows of {terrain key, description}. Row i lines up with worldTerrainTypeCombos
     * entry i. Every key begins with the eight characters "Classic/", which the world dialog cuts
     * off with substring(8). Generation sends a substitution only for rows whose combo no longer
     * shows the key in column 0.
     */
    String[][] defaultTerrain = {
        {"Classic/Flat Desert Rocky","Desert is added late in the process."},
        {"Classic/Flat Desert Sandy","Slightly varying desert added late in the process."},
        {"Classic/Flat Grassland","Some farmland is replaced as clusters of grassland"},
        {"Classic/Flat Farmland","Land masses are added to the world as farmland"},
        {"Classic/Flat Forest Deciduous","Forest is placed after Mountains are determined."},
        {"Classic/Flat Forest Deciduous Heavy","Some forest new the center of forest clusters is made 'heavy'."},
        {"Classic/Hills Forest Deciduous","Forest placed on hills is forested hills (hills are generated earlier)."},
        {"Classic/Mountains Forest Deciduous","Forest placed on mountains (generated earlier) = forested mountains."},
        {"Classic/Flat Forest Jungle","Forest near the equator & depending on 'Tropical' setting = jungle."},
        {"Classic/Flat Forest Jungle Heavy","Heavy Forest = jungle if near the equator & 'Tropical' setting."},
        {"Classic/Hills Forest Jungle","Forested Hills =  jungle if near the equator & 'Tropical' setting"},
        {"Classic/Mountains Forest Jungle","Forested Mountains = jungle if near the equator & 'Tropical' setting"},
        {"Classic/Flat Forest Evergreen","Forest near the poles and depending on 'Icy' setting = evergreen."},
        {"Classic/Flat Forest Evergreen Heavy","Heavy Forest near the poles and depending on 'Icy' setting = evergreen."},
        {"Classic/Hills Forest Evergreen","Forested Hills near the poles and depending on 'Icy' setting = evergreen."},
        {"Classic/Mountains Forest Evergreen","Forested Mountains near the poles and depending on 'Icy' setting = evergreen."},
        {"Classic/Hills","When placing land, if masses overlap = hills.  Lines of hills are also added."},
        {"Classic/Mountains","When placing land, if land overlaps hills = mountains. More lines are adeded."},
        {"Classic/Flat Swamp","Some coastal forests are made swamp based on the 'Swamp' setting."},
        {"Classic/Flat Moor","Some icy/cold coastal forests are made into moors based on the 'Swamp' setting"},
        {"Classic/Other Badlands","A few hills are converted into badlands."},
        {"Classic/Water Ocean","The map starts as all ocean."},        
    };
    /**
     * Set in start. It is the stage every control listener hands to callGenerateMapTask, and that
     * method closes it after a real (non-preview) generation.
     */
    private Stage popupStage;
    private final Worldographer worldographer;
    /**
     * Flat-map size in tiles, limited to 1..10000 by the spinner factory. Automatic previews are
     * skipped once either value passes 1000; the Update Preview button still works.
     */
    private final Spinner<Integer> hexesWideSpinner = new FocusSpinner<>(1, 10000, 100);
    private final Spinner<Integer> hexesHighSpinner = new FocusSpinner<>(1, 10000,50);
    /**
     * The width-to-height ratio of these two spinners also shapes the preview tiles in
     * drawPreviewTerrain, so a 46.18 by 40 hex gives preview tiles about 1.15 times wider than
     * tall.
     */
    private final Spinner<Double> hexWidthSpinner = new FocusSpinner<>(1.0, 100000.0, 46.18);    //Height & Width in pixels of each hex
    private final Spinner<Double> hexHeightSpinner = new FocusSpinner<>(1.0, 100000.0, 40.0);
    /**
     * Used only for the icosahedral projection, where the terrain array is sized from it. A value
     * of 12 gives an array 68 wide and 37 high, and values above 50 stop automatic previews.
     */
    private final Spinner<Integer> triangleSizeSpinner = new FocusSpinner<>(1, 1000, 12);   //# Hexes per side            
    /**
     * Of the generation tasks built here, only the world task (GenerateMapTask) receives this
     * seed. The region task and the secondary empires task are built without it.
     */
    private final Spinner<Integer> seedSpinner = new FocusSpinner<>(1, 1000000, (int) (Math.random()*1000000));    //Random seed
    /**
     * oneTerrainButton and genTerrainButton share one ToggleGroup, and isFullWorldButton and
     * isRegionButton share another. Both groups are created in getTerrainPane.
     */
    private final RadioButton oneTerrainButton = new RadioButton("All one terrain:");
    private final RadioButton genTerrainButton = new RadioButton("Generate terrain:");
    private final RadioButton isFullWorldButton = new RadioButton("Is a full world");
    private final RadioButton isRegionButton = new RadioButton("Is one region");
    /**
     * Land-form labels that are shown in landFormsCombo and passed on as plain text to
     * GenerateMapTask. They are also stored under "landForm" and selected again by text when the
     * screen is rebuilt.
     */
    public static final String SMALL_ISLANDS = "Small Islands";
    public static final String SMALL_CONTINENTS = "Islands & Small Continents";
    public static final String CONTINENTS = "Continents & Some Islands";
    public static final String LARGE_CONTINENTS = "Mostly Large Continents";
    private final String[] landForms = {SMALL_ISLANDS, SMALL_CONTINENTS, CONTINENTS, LARGE_CONTINENTS};
    /**
     * Percent settings with a range of 0..100 that go to the world generation task. The starting
     * value of 30 is replaced by the stored preference when addWorldPaneRow places each spinner.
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
     * Limited to 1..100. It goes into setup.numNations and is also passed to GenerateEmpiresTask
     * as the nation count.
     */
    private final Spinner<Integer> numNationsCombo = new FocusSpinner<>(1, 100, 30);
    private final ComboBox<String> landFormsCombo = new ComboBox<>(FXCollections.observableArrayList(landForms));
    /**
     * Cluster percentage and drift flag for world generation; getTerrainPane replaces the starting
     * 50 with the stored "clusterx" value.
     */
    private final Spinner<Integer> clusterCombo = new FocusSpinner<>(0, 100, 50);
    private final CheckBox clusterDrift = new CheckBox("Allow Drift");
    private final ComboBox<HexOrientation> orientationCombo = new ComboBox<>();
    private final ComboBox<MapProjection> projectionCombo = new ComboBox<>();
    /**
     * The chosen level decides which slot of MapDataSetup holds the terrain, through
     * setTerrainByViewLevel and getTerrainByViewLevel. The label and shape styles are also built
     * for this level.
     */
    private final ComboBox<ViewLevel> viewLevelCombo = new ComboBox<>();    //Which map level does this project start at?
    /**
     * While checked, updatePixelSizes overwrites both hex-size spinners whenever the orientation
     * or icon style changes.
     */
    private final CheckBox useSuggestedPixelSizes = new CheckBox("Use Suggested Pixel Sizes:");
    /**
     * Lists the keys of Terrain.DEFAULT_TERRAIN. The selected name fills the whole map in the
     * all-one-terrain branch and is stored as the "terrainGen" preference.
     */
    private final ComboBox<String> terrainCombo = new ComboBox<>(FXCollections.observableArrayList(Terrain.DEFAULT_TERRAIN.keySet()));
    /**
     * Icon style passed to both generation tasks and read by updatePixelSizes. It is stored by
     * enum name under "iconStyle" on each generation call.
     */
    private final ComboBox<TerrainStyle> terrainStyleCombo = new ComboBox<>(FXCollections.observableArrayList(TerrainStyle.Classic, TerrainStyle.Isometric));

    //Preview area
    private final Canvas previewCanvas = new Canvas();
    /**
     * The projection listener and getPreviewPane swap this label between the flat-map and
     * icosahedral wording, so it always names the limit that callGenerateMapTask checks.
     */
    private final Label previewNoteLabel = new Label(" (Auto-updates if tiles wide & high <= 1000.)");

    /**
     * Read while the panes are built and written on every callGenerateMapTask call, previews
     * included. The screen therefore reopens with the last previewed settings even if no map was
     * generated.
     */
    SafePreferences prefs = new SafePreferences("com/obvibex/worldographer2025");

    /**
     * Replaced by a new MapDataSetup on each generation call, and replaced again by the task's
     * result when a background task succeeds. updatePreview's region drill-down also writes into
     * it.
     */
    MapDataSetup setup = null;
    /**
     * Eleven rows of eleven values. Row i's key is also the header of column i in the region
     * dialog; values 0..9 come from spinners, and value 10 is always recomputed as 100 minus their
     * sum. The list itself is handed to GenerateRegionTask, so dialog edits apply to the next
     * generation.
     */
    final List<Pair<String, Double[]>> terrainToProbabilities = new ArrayList<>();  //Terrain paired with the chance of each column's terrain being adjacent; the last value is the remainder
    /**
     * Both lists are cleared and refilled each time their dialog opens, and callGenerateMapTask
     * and saveSettings read them by row index.
     */
    List<ComboBox<String>> regionTerrainTypeCombos = new ArrayList<>();
    List<ComboBox<String>> worldTerrainTypeCombos = new ArrayList<>();
    /**
     * Stays null until the region dialog has been opened once. loadSettings(true) writes file
     * values through these spinners, so it depends on the dialog's controls.
     */
    FocusSpinner<Double>[][] regionTerrainPercentSpinners = null;
    Label[]regionLastColumnLabels = null;

    /**
     * coastsCombo is created in getPreviewPane, and callGenerateMapTask stores its value as a
     * preference. That means the preview pane must exist before any generation call.
     */
    CheckBox coastsCheckBox = new CheckBox("Generate Coasts:");
    ComboBox<String> coastsCombo; //Coasts type
    CheckBox seaCheckBox = new CheckBox("Convert Coastal Ocean Hexes to Sea");
    /**
     * When this box is unchecked, setup.numRivers is forced to 0 whatever the spinner shows.
     */
    CheckBox riverCheckBox = new CheckBox("Generate Rivers  #/10000 tiles:");
    private final Spinner<Integer> riverSpinner = new FocusSpinner<>(0, 100, 10);

    CheckBox empiresCheckBox = new CheckBox("Generate Empires");
    /**
     * Maximum settlements per empire, limited to 0..1000. The distance spinner is a plain Spinner
     * limited to 2..10 and made editable in getPreviewPane.
     */
    private final Spinner<Integer> empireSizeSpinner = new FocusSpinner<>(0,1000, 25);
    private final Spinner<Integer> distanceBetweenFeaturesSpinner = new Spinner<>(2, 10, 3);
    private CheckBox empiresOneColorCheckBox = new CheckBox("All one color?");
    private ColorPicker empiresColorPicker = new ColorPicker(Color.DARKRED);
    private CheckBox empiresTranslucencyCheckbox = new CheckBox("Translucent Fill");
    CheckBox roadsCheckBox = new CheckBox("Generate Roads");
    ColorPicker roadsColorPicker = new ColorPicker(Color.color(0.1, 0.1, 0.1));
    /**
     * Road styles, matched by text in callGenerateMapTask. "Curves" and "Fractal-ish" each set
     * their own task flag, and "Straight" sets neither.
     */
    String[] lineOptions = { "Straight", "Fractal-ish", "Curves" };
    ComboBox<String> roadStyleOptionsComboBox = new ComboBox<>(FXCollections.observableArrayList(lineOptions));
    CheckBox roadsVillagesCheckBox = new CheckBox("Villages/Forts");
    CheckBox roadsRuinsCheckBox = new CheckBox("Ruins");
    ColorPicker roadsSecondaryColorPicker = new ColorPicker(Color.TAN);

    CheckBox hexCrawlCheckBox = new CheckBox("Generate Hex Crawl ");
    /**
     * Whole-number percents; they are divided by 100.0 before being handed to GenerateEmpiresTask,
     * so the defaults of 15 and 2 become 0.15 and 0.02.
     */
    private final Spinner<Integer> hexCrawlLandChanceeSpinner = new FocusSpinner<>(0, 100, 15);
    private final Spinner<Integer> hexCrawlWaterChanceeSpinner = new FocusSpinner<>(0, 100, 2);

    /**
     * River type labels whose selected text goes straight into setup.riverType.
     */
    String[] riverTypes = { "Features", "Shapes - Classic", "Shapes - Textured" };
    private final ComboBox<String> riverTypeCombo = new ComboBox<>(FXCollections.observableArrayList(riverTypes));

    /**
     * System.nanoTime value of the most recent preview request. updatePreview draws a result only
     * when that result's stamp equals this value exactly.
     */
    long lastPreviewSent = 0;
    Task<Map> priorTask = null;     //Prior task to cancel before starting another

    /**
     * The two terrain icon sets. Each one picks a different pair of suggested pixel sizes in
     * updatePixelSizes, and the choice is saved by its enum name.
     */
    public enum TerrainStyle {
        Classic, Isometric
    }

    /**
     * Only fills the default region probability table; the window itself is built later in start.
     * Each array follows the column order of the eleven terrains added here, so index i of every
     * row refers to the terrain added i-th.
     */
    public SetupWorldRegionScreen(Worldographer worldographer) {
        this.worldographer = worldographer;
        
        // The ten editable chances here add up to 26+10+5+5+5+1+1+1+5+4 = 63, and the last value,
        // 37, is the remainder that brings the row to 100.
        Double[] d1 = {26.0,10.0,5.0,5.0,5.0,1.0,1.0,1.0,5.0,4.0,37.0};  //Flat Desert Rocky default chance
        terrainToProbabilities.add(new Pair<>("Classic/Flat Desert Rocky",d1));
        Double[] d2 = {10.0,26.0,5.0,5.0,5.0,1.0,1.0,1.0,5.0,4.0,37.0}; // Flat Desert Sandy default chance
        terrainToProbabilities.add(new Pair<>("Classic/Flat Desert Sandy",d2));
        Double[] d3 = {4.0,4.0,26.0,6.0,6.0,4.0,4.0,1.0,3.0,3.0,39.0}; // Flat Grassland default chance
        terrainToProbabilities.add(new Pair<>("Classic/Flat Grassland",d3));
        Double[] d4 = {2.0,2.0,11.0,30.0,5.0,5.0,3.0,3.0,2.0,2.0,35.0}; // Flat Farmland default chance 
        terrainToProbabilities.add(new Pair<>("Classic/Flat Farmland",d4));
        Double[] d5 = {2.0,2.0,5.0,8.0,18.0,9.0,8.0,7.0,3.0,3.0,35.0}; // Flat Forest Deciduous default chance
        terrainToProbabilities.add(new Pair<>("Classic/Flat Forest Deciduous",d5));
        Double[] d6 = {2.0,2.0,5.0,7.0,10.0,14.0,8.0,8.0,3.0,3.0,38.0}; // Flat Forest Deciduous Heavy default chance
        terrainToProbabilities.add(new Pair<>("Classic/Flat Forest Deciduous Heavy",d6));
        Double[] d7 = {3.0,3.0,5.0,5.0,6.0,6.0,16.0,8.0,8.0,6.0,34.0}; // Hills Forest Deciduous default chance
        terrainToProbabilities.add(new Pair<>("Classic/Hills Forest Deciduous",d7));
        Double[] d8 = {3.0,3.0,5.0,5.0,6.0,6.0,8.0,16.0,6.0,8.0,34.0}; // Mountains Forest Deciduous default chance
        terrainToProbabilities.add(new Pair<>("Classic/Mountains Forest Deciduous",d8));
        Double[] d9 = {4.0,4.0,6.0,4.0,4.0,4.0,10.0,6.0,18.0,6.0,34.0}; // Hills default chance
        terrainToProbabilities.add(new Pair<>("Classic/Hills",d9));
        Double[] d10 = {4.0,4.0,6.0,4.0,4.0,4.0,6.0,10.0,6.0,18.0,34.0}; // Mountains default chance
        terrainToProbabilities.add(new Pair<>("Classic/Mountains",d10));
        // The ocean row's editable chances add up to 0.5 plus seven 1.0 values, which is 7.5, so
        // its remainder is 92.5.
        Double[] d11 = {0.0,0.0,0.5,1.0,1.0,1.0,1.0,1.0,1.0,1.0,92.5}; // Water Ocean default chance
        terrainToProbabilities.add(new Pair<>("Classic/Water Ocean",d11));
    }

    /**
     * Builds the three panes, shows the stage and then requests the first preview.
     */
    public void start(Stage popStage) {
        this.popupStage = popStage;
        popupStage.setTitle("Worldographer World/Kingdom Setup Screen");

        BorderPane border = new BorderPane();
        border.setPadding(new Insets(4, 4, 4, 4));
        // getSizePane must run first because it gives projectionCombo a value. getPreviewPane
        // calls equals on that value, and it would be null if the order were swapped.
        border.setLeft(getSizePane());
        // This call creates coastsCombo. callGenerateMapTask reads that combo unconditionally, so
        // no generation request can succeed before this line has run.
        border.setCenter(getPreviewPane());
        border.setRight(getTerrainPane());

        Button generateButton = new Button("Generate Map");
        // preview=false sends the same settings down the map-creation path instead of into the
        // canvas.
        generateButton.setOnAction(event -> callGenerateMapTask(popupStage, false));

        GridPane grid = new GridPane();
        grid.setAlignment(Pos.CENTER_RIGHT);
        grid.setPadding(new Insets(5, 5, 5, 5));
        grid.add(generateButton, 0, 1);

        border.setBottom(grid);

        ScrollPane sp = new ScrollPane();       //Small resolutions require scrolling :(
        sp.setContent(border);
        sp.setFitToWidth(true);
        sp.setFitToHeight(true);

        setLocationAndPopup(sp, worldographer, popupStage);

        //Do initial preview update
        callGenerateMapTask(popupStage, true);
    }

    /**
     * Entry point for automatic previews from control listeners; userInitiated=false lets the size
     * limits below skip previews for large maps.
     */
    private void callGenerateMapTask(Stage primaryStage, boolean preview) {
        callGenerateMapTask(primaryStage, preview, false);
    }

    /**
     * Collects every control value into a new MapDataSetup and persists them to preferences. It
     * then takes one of three paths: a region task, a world task, or an all-one-terrain map built
     * directly on the calling thread. With preview=true the result goes to updatePreview;
     * otherwise a real map is opened through StartNewMapDialog and the stage is closed, either
     * straight away or when the follow-up task finishes.
     */
    private void callGenerateMapTask(Stage primaryStage, boolean preview, boolean userInitiated) {
        // Only automatic previews are limited. A flat map of 1200 by 50 or an icosahedral triangle
        // size of 60 returns here without doing anything, while the Update Preview button passes
        // userInitiated=true and still renders them.
        if (preview && !userInitiated) {
            if (MapProjection.FLAT.equals(projectionCombo.getValue())
               && (hexesWideSpinner.getValue() > 1000 || hexesHighSpinner.getValue() > 1000)) {
                return;
            }
            if (MapProjection.ICOSAHEDRAL.equals(projectionCombo.getValue())
               && triangleSizeSpinner.getValue() > 50) {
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

        // Every preview request overwrites lastPreviewSent with its own stamp. A slower, earlier
        // preview that finishes after a newer request therefore fails updatePreview's equality
        // check and is discarded.
        long sendTime = System.nanoTime();
        if (preview) {
            lastPreviewSent = sendTime;
        }
        // The array is indexed [x][y], so the first dimension is the width; every later loop and
        // drawPreviewTerrain rely on that order.
        Terrain[][] t = new Terrain[hexesWideSpinner.getValue()][hexesHighSpinner.getValue()]; //Flat map

        if (projectionCombo.getValue().equals(MapProjection.ICOSAHEDRAL)) {
            //For icosahedral, set up the size of the 2d 'unwound' map needed
            int triangleSize = triangleSizeSpinner.getValue();
            // The (int) cast truncates the width. A triangle size of 12 gives 68 by 37, and 13
            // gives (int) 73.5 = 73 wide by 40 high.
            t = new Terrain[(int) (triangleSize * 5.5 + 2)][triangleSize * 3 + 1];
        }
        setup = new MapDataSetup();
        // Every cell is filled with an "Empty" terrain so that no cell is null. Cells still
        // holding "Empty" are drawn black in the preview.
        for (int y = 0; y < t[0].length; y++) {
            for (int x = 0; x < t.length; x++) {
                t[x][y] = new Terrain("Empty", true);  //Placeholder until terrain is set below
            }
        }
        // The stamp travels with the setup; the success handlers read setup.sendTime back from the
        // task's result and pass it to updatePreview.
        setup.sendTime = sendTime;

        // The placeholder grid is stored under the chosen view level before the tasks start, and
        // the tasks read it from there.
        setup.setTerrainByViewLevel(viewLevelCombo.getValue(), t);
        setup.hexWidth = (double) hexWidthSpinner.getValue();     //Height & Width in pixels of each hex
        setup.hexHeight = (double) hexHeightSpinner.getValue();
        setup.hexOrientation = orientationCombo.getValue();
        setup.view.triangleSize = (int) triangleSizeSpinner.getValue();  //# Hexes per side            
        setup.mapProjection = projectionCombo.getValue();

        // generateOneTerrain simply mirrors genTerrainButton. It is true when terrain will be
        // generated, not when the single-terrain option is chosen.
        setup.generateOneTerrain = genTerrainButton.isSelected();
        setup.solidTerrain = terrainCombo.getSelectionModel().getSelectedItem();
        setup.iconStyle = terrainStyleCombo.getSelectionModel().getSelectedItem();
        setup.numNations = numNationsCombo.getValue();
        setup.riverType = riverTypeCombo.getValue();
        // Unchecked boxes make these fields 0 and null, so later stages see rivers and coasts as
        // switched off even though the spinner and combo still hold values.
        setup.numRivers = (riverCheckBox.isSelected()) ? riverSpinner.getValue() : 0;
        setup.coastType = (coastsCheckBox.isSelected()) ? coastsCombo.getSelectionModel().getSelectedItem() : null;

        // Everything from here to the end of the preference block is saved on each call, automatic
        // previews included. A preference is therefore updated as soon as any preview runs, not
        // only when a map is created.
        prefs.put("iconStyle", terrainStyleCombo.getSelectionModel().getSelectedItem().toString());
        // Saves "Region" or "World" when generating and otherwise the single terrain's name.
        // getTerrainPane reads this value back to choose the radio buttons and the terrain combo.
        String terrain = terrainCombo.getSelectionModel().getSelectedItem();
        if (genTerrainButton.isSelected()) {
            if (isRegionButton.isSelected()) {
                terrain = "Region";
            } else {
                terrain = "World";
            }
        }
        prefs.put("terrainGen", terrain);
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
        prefs.put("hexOrientation", "" + orientationCombo.getValue());
        prefs.put("mapProjection", "" + projectionCombo.getSelectionModel().getSelectedItem());
        prefs.put("useSuggestedPixelSizes", "" + useSuggestedPixelSizes.isSelected());
        prefs.put("hexWidth", "" + hexWidthSpinner.getValue());
        prefs.put("hexHeight", "" + hexHeightSpinner.getValue());
        prefs.put("triangleSize", "" + triangleSizeSpinner.getValue());
        prefs.put("hexesWide", "" + hexesWideSpinner.getValue());
        prefs.put("hexesHigh", "" + hexesHighSpinner.getValue());
        prefs.put("initialView", "" + viewLevelCombo.getSelectionModel().getSelectedItem());
        prefs.put("coastType", coastsCombo.getValue());

        prefs.putBoolean("coastsChecked", coastsCheckBox.isSelected());
        prefs.putBoolean("coastsConvertOceans", seaCheckBox.isSelected());
        prefs.putBoolean("riverChecked", riverCheckBox.isSelected());
        prefs.putInt("riversNumber", riverSpinner.getValue());
        prefs.put("riversType", riverTypeCombo.getValue());
        prefs.putBoolean("empiresChecked", empiresCheckBox.isSelected());
        prefs.putInt("empiresNum", empireSizeSpinner.getValue());
        prefs.putBoolean("empiresOneColorChecked", empiresOneColorCheckBox.isSelected());   //single empire color? (or random)
        prefs.putBoolean("empiresTranslucencyChecked", empiresTranslucencyCheckbox.isSelected());
        prefs.put("empireColor", empiresColorPicker.getValue().toString());    //set color
        prefs.putInt("empireFeatureDistances", distanceBetweenFeaturesSpinner.getValue());  //Min distance between empire features
        prefs.putBoolean("hexCrawlChecked", hexCrawlCheckBox.isSelected());
        prefs.putInt("hexCrawlLandChance", hexCrawlLandChanceeSpinner.getValue());
        prefs.putInt("hexCrawlWaterChance", hexCrawlWaterChanceeSpinner.getValue());

        prefs.putBoolean("roadsGenCheckbox", roadsCheckBox.isSelected());
        prefs.put("roadsColor", roadsColorPicker.getValue().toString());       //set color
        prefs.put("roadStyle", roadStyleOptionsComboBox.getValue ());
        prefs.putBoolean("villagesRoadsCheckbox", roadsVillagesCheckBox.isSelected());
        prefs.putBoolean("ruinsRoadsCheckbox", roadsRuinsCheckBox.isSelected());
        prefs.put("roadsSecondaryColor", roadsSecondaryColorPicker.getValue().toString());    //set color

        // Three exclusive branches: a region task, a world task, or an immediate fill with the
        // single chosen terrain.
        if (genTerrainButton.isSelected()) {    //If not, the all-one-terrain map is built below
            if(isRegionButton.isSelected()) {
                //Custom Kingdom generation
                GenerateRegionTask generateRegionTask = new GenerateRegionTask(worldographer, setup,
                            terrainToProbabilities, terrainStyleCombo.getSelectionModel().getSelectedItem(), viewLevelCombo.getValue());        
                // The status label is bound only for previews, and binding again replaces the
                // earlier binding, so the label always follows the newest preview task.
                if (preview) {
                    previewStatusLabelx.textProperty().bind(generateRegionTask.messageProperty());
                }
                // JavaFX runs a Task's succeeded handler on the application thread, so the UI and
                // the setup field can be touched safely here. setup is replaced by the task's
                // result before its terrain is read.
                generateRegionTask.setOnSucceeded(event -> {
                    setup = generateRegionTask.getValue();                    
                    Terrain[][] t1 = setup.getTerrainByViewLevel(viewLevelCombo.getValue());

                    // The stamp carried by the returned setup decides whether this preview is
                    // still the newest.
                    if (preview) {
                        updatePreview(setup.sendTime, t1);
                    } else {    //Build the terrain, shape, & style lists and create the map, then close the new map screen and start the wizard
                        //Initialize a new, populated labelStyle & shapeStyle
                        Map<String, LabelStyle> labelStyleMap = new HashMap<>();
                        // Fresh label and shape style maps are built for the chosen view level and
                        // attached to the setup before the map is created from it.
                        LabelStyle.setupLabelStyles(labelStyleMap, viewLevelCombo.getValue());
                        setup.labelStyles = labelStyleMap;

                        Map<String, ShapeStyle> shapeStyleMap = new HashMap<>();
                        ShapeStyle.setupShapeStyles(shapeStyleMap, viewLevelCombo.getValue());
                        setup.shapeStyles = shapeStyleMap;
                        
                        setup.setTerrainByViewLevel(viewLevelCombo.getValue(), t1);

                        setup.setTerrainByViewLevel(viewLevelCombo.getValue(), t1);
                        // Elevations are set on the generated grid before startNewMap builds the
                        // map from the setup.
                        MapLogic.setElevations(t1, orientationCombo.getValue());
                        List<Feature> features = new ArrayList<>();   //No features from File->New Dialog
                        setup.features = features;
                        // The MapUI returned here supplies the undo handler, view level and
                        // terrain that the terrain wizard works on.
                        MapUI mapUI = new StartNewMapDialog().startNewMap(setup, worldographer);

                        // The setup window closes before the wizard starts, so the wizard runs
                        // against the newly opened map.
                        primaryStage.close();
                        // Runs the wizard on the new map's terrain at its view level, using that
                        // map's undo/redo handler, on its own thread started below.
                        TerrainWizardTask trtask = new TerrainWizardTask(worldographer, mapUI.getController().getUndoRedoHandler(), mapUI.viewLevel,
                                mapUI.getMapData().getTerrain(mapUI.viewLevel), true);

                        if (preview) {
                            previewStatusLabelx.textProperty().bind(generateRegionTask.messageProperty());
                        }                                     
                        // An ActionEvent fired at the task reaches this filter and cancels the
                        // wizard.
                        trtask.addEventFilter(ActionEvent.ACTION, filterEvent -> {
                            //If user hits 'cancel' just do drawing now
                            trtask.cancel();
                        });
                        // When the wizard finishes, the new map is redrawn so that its changes
                        // become visible.
                        trtask.setOnSucceeded(e -> {
                            if (preview) {
                                updatePreview(setup.sendTime, t1);
                            } else {
                                mapUI.draw();
                            }
                        });
                        (new Thread(trtask)).start();                    
                    }
                });
                (new Thread(generateRegionTask)).start();
            } else {
                //Custom world generation
                //Get the information about which terrain replacements to make if actually generating the map via preview or generation option
                //Keyed by default terrain, value is the chosen replacement
                Map<String,String> terrainSubstitutions = new HashMap<>();
                // Compares each world-dialog combo with its default key and keeps only the rows
                // that differ. For example, changing the "Classic/Flat Swamp" row adds one entry
                // keyed by that name. If the dialog was never opened, the list is empty and no
                // substitutions are sent.
                for (int i = 0; i < worldTerrainTypeCombos.size(); i++) {
                    if(!worldTerrainTypeCombos.get(i).getSelectionModel().getSelectedItem().equals(defaultTerrain[i][0])) {
                        terrainSubstitutions.put(defaultTerrain[i][0], worldTerrainTypeCombos.get(i).getSelectionModel().getSelectedItem());
                    }
                }
                
                // The world task receives every frequency setting, the preview flag and the seed,
                // along with the substitution map built above.
                GenerateMapTask generatemaptask = new GenerateMapTask(worldographer, setup,
                            viewLevelCombo.getValue(), terrainStyleCombo.getSelectionModel().getSelectedItem(),
                            landFrequencyCombo.getValue(), landFormsCombo.getValue(), clusterCombo.getValue(), clusterDrift.isSelected(),
                            mountainFrequencyCombo.getValue(), vegetationFrequencyCombo.getValue(),
                            desertFrequencyCombo.getValue(), swampFrequencyCombo.getValue(),
                            swampContinueFrequencyCombo.getValue(), icyCombo.getValue(), tropicalCombo.getValue(), preview,
                            seedSpinner.getValue(), terrainSubstitutions);  //Passes in the terrainSubstitutions map if the user was playing with default replacements

                if (preview) {
                    previewStatusLabelx.textProperty().bind(generatemaptask.messageProperty());
                }
                generatemaptask.setOnSucceeded(event -> {
                    // Disables the shared cancel button of the main window once the world task has
                    // finished.
                    worldographer.getCancelButton().setDisable(true);
                    setup = generatemaptask.getValue();
                    Terrain[][] generatedTerrain = setup.getTerrainByViewLevel(viewLevelCombo.getValue());

                    // A preview only redraws the canvas (if it is still the newest). Otherwise
                    // styles and elevations are prepared and the real map is opened.
                    if (preview) {
                        updatePreview(setup.sendTime, generatedTerrain);
                    } else {
                        Map<String, LabelStyle> labelStyleMap = new HashMap<>();
                        LabelStyle.setupLabelStyles(labelStyleMap, viewLevelCombo.getValue());
                        setup.labelStyles = labelStyleMap;

                        Map<String, ShapeStyle> shapeStyleMap = new HashMap<>();
                        ShapeStyle.setupShapeStyles(shapeStyleMap, viewLevelCombo.getValue());
                        setup.shapeStyles = shapeStyleMap;

                        setup.setTerrainByViewLevel(viewLevelCombo.getValue(), generatedTerrain);
                        MapLogic.setElevations(generatedTerrain, orientationCombo.getValue());
                        MapUI mapUI = new StartNewMapDialog().startNewMap(setup, worldographer);

                        // If none of the five secondary-generation boxes is checked, the window
                        // closes at once; otherwise it stays open until the empires task succeeds.
                        if ((!coastsCheckBox.isSelected() && !riverCheckBox.isSelected() && !empiresCheckBox.isSelected() && !hexCrawlCheckBox.isSelected() && !roadsCheckBox.isSelected())) {
                            primaryStage.close(); //close if nothing else is to be done
                        } else {
                            //Generate secondary items via the Secondary Generate task
                            UndoActionGroup uag = new UndoActionGroup();
                            // Looks for an Information entry named "Nations" and takes its
                            // children. If several match, the last one wins, and nations stays
                            // null when there is no information list or no match.
                            List<Information> infos = mapUI.getMapData().getInformation();
                            List<Information> nations = null;
                            if (infos != null) {
                                for (Information info : infos) {
                                    if ("Nations".equals(info.getName())) {
                                        nations = info.children;
                                    }
                                }
                            }

                            worldographer.addStatus("Generating empires...", false);

                            //Each secondary generation step only runs for Pro users
                            GenerateEmpiresTask task;
                            // Each of the five feature flags is combined with UserPrefs.FULL. When
                            // that is false, the task still runs with every flag false and the
                            // window still closes when it succeeds. The road style text is turned
                            // into the curves and fractal flags, the hex-crawl percents are
                            // divided by 100, and the empire colour is null unless "All one
                            // color?" is checked.
                            task = new GenerateEmpiresTask(UserPrefs.FULL && coastsCheckBox.isSelected(),
                                    UserPrefs.FULL && riverCheckBox.isSelected(), UserPrefs.FULL && empiresCheckBox.isSelected(),
                                    UserPrefs.FULL && hexCrawlCheckBox.isSelected(), UserPrefs.FULL && roadsCheckBox.isSelected(),
                                    worldographer, mapUI, nations, uag, coastsCombo.getSelectionModel().getSelectedItem(),
                                    seaCheckBox.isSelected(), setup.numRivers, setup.riverType,
                                    numNationsCombo.getValue(),empiresOneColorCheckBox.isSelected() ? empiresColorPicker.getValue() : null,
                                    false,//Overwrite current nations?
                                    mapUI.getMapData().getNotes(),
                                    empireSizeSpinner.getValue(), new Random(),
                                    hexCrawlLandChanceeSpinner.getValue()/100.0, hexCrawlWaterChanceeSpinner.getValue()/100.0,
                                    roadsVillagesCheckBox.isSelected(), roadsRuinsCheckBox.isSelected(),
                                    "Curves".equals(roadStyleOptionsComboBox.getSelectionModel().getSelectedItem()),
                                    "Fractal-ish".equals(roadStyleOptionsComboBox.getSelectionModel().getSelectedItem()),
                                    roadsColorPicker.getValue(), roadsSecondaryColorPicker.getValue(),
                                    distanceBetweenFeaturesSpinner.getValue());
                            // The setup window closes only after the secondary task succeeds; if
                            // the task fails or is cancelled, it stays open.
                            task.setOnSucceeded(s -> {
                                task.updateMessage("Generation complete.");
                                primaryStage.close(); //close when done with pro features
                            });
                            (new Thread(task)).start();
                        }
                    }
                });
                (new Thread(generatemaptask)).start();
            }
        } else {    //Blank 'All one terrain' map code
            // The all-one-terrain path starts no task. It overwrites every placeholder with a new
            // Terrain of the selected type and finishes synchronously on the calling thread.
            for (int y = 0; y < t[0].length; y++) {
                for (int x = 0; x < t.length; x++) {
                    t[x][y] = new Terrain(terrainCombo.getSelectionModel().getSelectedItem(), true);
                }
            }
            // sendTime and lastPreviewSent were both set a moment ago in this same call, so this
            // preview always passes updatePreview's stamp check.
            if (preview) {
                updatePreview(setup.sendTime, t);
            } else {
                Map<String, LabelStyle> labelStyleMap = new HashMap<>();
                LabelStyle.setupLabelStyles(labelStyleMap, viewLevelCombo.getValue());
                setup.labelStyles = labelStyleMap;

                Map<String, ShapeStyle> shapeStyleMap = new HashMap<>();
                ShapeStyle.setupShapeStyles(shapeStyleMap, viewLevelCombo.getValue());
                setup.shapeStyles = shapeStyleMap;

                setup.setTerrainByViewLevel(viewLevelCombo.getValue(), t);
                MapLogic.setElevations(t, orientationCombo.getValue());
                // A blank map starts with empty shape and feature lists instead of null ones.
                List<MapShape> shapes = new ArrayList<>();    //No shapes
                List<Feature> features = new ArrayList<>();   //No features from File->New Dialog
                setup.shapes = shapes;
                setup.features = features;
                new StartNewMapDialog().startNewMap(setup, worldographer);

                // The window closes as soon as the map has been opened, because no follow-up task
                // runs for a single-terrain map.
                primaryStage.close();
            }
        }
    }

    //t may not be the terrain map to display -- if creating a preview that is a region, this just draws the background icons,
    //but the regional version (1 map level down) would draw labels and stuff
    private void updatePreview(long sendTime, Terrain[][] t) {
        System.out.println(sendTime + ":" + lastPreviewSent);
        // Example: requests stamped A and then B leave lastPreviewSent = B. If A's result arrives
        // later, A != B, so it returns without drawing and B's result is the only one shown.
        if (sendTime != lastPreviewSent) {
            return;     //If this outdated preview has been updated, end work
        }

        //Draw stuff
        drawPreviewTerrain(t);
        // For region previews, the grid is also turned into a map in the background: a full setup
        // is prepared, a map is built with the three-argument startNewMap, the terrain wizard runs
        // on it, and the canvas is repainted with the wizard's output.
        if (genTerrainButton.isSelected() && isRegionButton.isSelected()) {  //Bit of a performance/quality hit, but drills down options to one more level for preview purposes
            setup.setTerrainByViewLevel(viewLevelCombo.getValue(), t);
            MapLogic.setElevations(t, orientationCombo.getValue());
            List<Feature> features = new ArrayList<>();   //No features from File->New Dialog
            setup.features = features;
            //Initialize a new, populated labelStyle
            Map<String, LabelStyle> labelStyleMap = new HashMap<>();
            LabelStyle.setupLabelStyles(labelStyleMap, viewLevelCombo.getValue());
            setup.labelStyles = labelStyleMap;
            //Initialize a new, populated shapeStyleMap
            Map<String, ShapeStyle> shapeStyleMap = new HashMap<>();
            ShapeStyle.setupShapeStyles(shapeStyleMap, viewLevelCombo.getValue());
            setup.shapeStyles = shapeStyleMap;
            // The map built here exists only to give the wizard a MapUI and terrain to work on for
            // this preview.
            MapUI mapUI = new StartNewMapDialog().startNewMap(setup, worldographer, true);

            TerrainWizardTask trtask = new TerrainWizardTask(worldographer, mapUI.getController().getUndoRedoHandler(), mapUI.viewLevel,
                    mapUI.getMapData().getTerrain(mapUI.viewLevel), true);
            trtask.addEventFilter(ActionEvent.ACTION, event -> {
                //If user hits 'cancel' just do drawing now
                trtask.cancel();
            });
            // The second draw reads the terrain from the wizard's map at the view level chosen in
            // viewLevelCombo, not the grid passed in.
            trtask.setOnSucceeded(event -> {
                Terrain[][] previewTerrain = mapUI.getMapData().getTerrain(viewLevelCombo.getValue());
                drawPreviewTerrain(previewTerrain);
            });
            (new Thread(trtask)).start();
        }
    }

    /**
     * Paints one filled rectangle per tile, scaled so that the whole grid fits the canvas and
     * keeps the hex width-to-height ratio. It draws flat rectangles, not hexagon outlines or
     * icons.
     */
    private void drawPreviewTerrain(Terrain[][] t) {
        //Fit the tiles to the canvas, keeping the hex width/height ratio
        int canvasW = (int) previewCanvas.getWidth();
        int canvasH = (int) previewCanvas.getHeight();
        // Example with a 400 by 200 canvas and 46.18 by 40 hexes: a 100 by 50 grid gives tilew 4.0
        // and tileh about 3.46, and the height-based tileh2 4.0 and tilew2 about 4.62 are both
        // larger, so the width-based size is kept.
        double tilew = 1.0 * canvasW / t.length;
        double tileh = tilew * hexHeightSpinner.getValue() / hexWidthSpinner.getValue();
        //Get ratio of height depending on canvas size
        double tileh2 = (1.0 * canvasH / t[0].length);
        double tilew2 = tileh2 * hexWidthSpinner.getValue() / hexHeightSpinner.getValue();
        //Whichever one creates smaller tiles is used
        if (tileh2 < tileh || tilew2 < tilew) {
            tilew = tilew2;
            tileh = tileh2;
        }

        GraphicsContext gc = previewCanvas.getGraphicsContext2D();
        // The whole canvas is cleared first, so any area outside the grid becomes transparent
        // instead of keeping the earlier preview or the initial fill.
        gc.clearRect(0, 0, canvasW, canvasH);

        int maxX = t.length;
        int maxY = t[0].length;
        System.out.println("drawing preview tilew:" + tilew + " tileh:" + tileh);
        for (int i = 0; i < maxX; i++) {
            // Because maxX is taken from t.length, the factor is 1.0 here and x equals i, so every
            // column is drawn exactly once.
            int x = (int) ((1.0 * maxX / t.length) * i); //Spread out as far as t[][] allows
            for (int j = 0; j < maxY; j++) {
                // The factor uses the current column's own length, so for the rectangular grids
                // built in this file y equals j.
                int y = (int) ((1.0 * maxY / t[i].length) * j); //Spread out as far as t[][] allows
                // The checks run in a fixed order: "Empty" placeholders first, then icy terrain
                // (pale blue when its type name contains "water", white otherwise), then the
                // tile's own background colour, and finally the colour of its terrain type.
                if ((t[x][y].getTypeName().equals("Empty"))) { //transparent/black hexes shouldn't be loaded, but are often used as buffers in the map
                    gc.setFill(Color.BLACK);
                } else if (t[x][y].isIcy()) {
                    //Icy water is drawn pale blue, any other icy terrain white
                    if (t[x][y].getTypeName().toLowerCase().contains("water")) {
                        gc.setFill(Color.ALICEBLUE);
                    } else {
                        gc.setFill(Color.WHITE);
                    }
                } else if (t[x][y].getBackgroundColor() != null) {
                    gc.setFill(t[x][y].getBackgroundColor());
                } else {
                    gc.setFill(t[x][y].getType().getBgColor()); //Fall back on the maptype's base color
                }
                // Each tile is placed at its column and row multiplied by the tile size, starting
                // at the canvas's top-left corner.
                gc.fillRect(x * tilew, y * tileh, tilew, tileh);
            }
        }
    }

    /**
     * Created by getPreviewPane and later bound to a running task's message property, so it shows
     * the progress text of the newest preview.
     */
    private Label previewStatusLabelx;
    /**
     * Builds the preview column: a manual preview button, the status label, a fixed 400 by 200
     * canvas and the secondary-generation options. Each option is restored from preferences, and
     * the coasts combo is created here.
     */
    private GridPane getPreviewPane() {
        GridPane grid = new GridPane();

        grid.setHgap(3);
        grid.setVgap(3);
        grid.setPadding(new Insets(3, 3, 3, 3));
        grid.setAlignment(Pos.TOP_CENTER);

        Label titlelabel = new Label("Preview");
        titlelabel.setFont(Font.font("Tahoma", FontWeight.NORMAL, 20));
        grid.add(titlelabel, 0, 0, 3, 1);

        HBox buttonBox = new HBox();
        Button previewButton = new Button("Update Preview");
        // Passes userInitiated=true, so this button draws previews that the automatic size limits
        // would skip.
        previewButton.setOnAction(event -> callGenerateMapTask(popupStage, true, true));
        buttonBox.getChildren().add(previewButton);
        // Calls equals on projectionCombo's value, so getSizePane must already have given that
        // combo a value.
        if(projectionCombo.getValue().equals(MapProjection.ICOSAHEDRAL)) {
            
            previewNoteLabel.setText(" (Auto-updates if triangle side size <= 50.)");
        }
        buttonBox.getChildren().add(previewNoteLabel);
        grid.add(buttonBox, 0, 1, 3, 1);

        //Current status
        HBox statusBox = new HBox();
        statusBox.getChildren().add(new Label("Status: "));
        previewStatusLabelx = new Label("Not started.");
        statusBox.getChildren().add(previewStatusLabelx);
        grid.add(statusBox, 0, 2, 3, 1);

        //The preview image grid        
        // Paint background
        previewCanvas.setWidth(400);
        previewCanvas.setHeight(200);
        previewCanvas.getGraphicsContext2D().setFill(Color.ALICEBLUE);
        previewCanvas.getGraphicsContext2D().fillRect(0, 0, previewCanvas.getWidth(), previewCanvas.getHeight());

        grid.add(previewCanvas, 0, 3, 3, 1);
        
        String[] options = { "Isometric coast features (adds water)", "Classic coasts features (adds water)", "Colored coast shapes (adds land)" };
        // If any registered feature type name contains "water edge" but not "blue" (ignoring
        // case), a fourth option is offered, and coast features of that name become selectable.
        boolean haveRingLordWaterEdges = false;
        for (String fname : Feature.featureTypes.keySet()) {
            if (fname.toLowerCase().contains("water edge") && !fname.toLowerCase().contains("blue")) {
                haveRingLordWaterEdges = true;
                break;
            }
        }
        if (haveRingLordWaterEdges) {
            String[] opts2 = { "Isometric coast features (adds water)", "Classic coasts features (adds water)", 
                "Ring Lord coasts features (adds water)", "Colored coast shapes (adds land)" };
            options = opts2;
        }
        
        coastsCombo = new ComboBox<>(FXCollections.observableArrayList(options));
        // A stored value containing "shapess" is replaced with the current shapes option text so
        // that the stored choice matches a list item.
        String coast = prefs.get("coastType", "Colored coast shapes (adds land)");
        if (coast.contains("shapess")) {
            coast = "Colored coast shapes (adds land)";
        }
        coastsCombo.getSelectionModel().select(coast);
        coastsCombo.setMaxWidth(270);
        coastsCheckBox.setSelected(prefs.getBoolean("coastsChecked", false));
        HBox coastsRow = new HBox(coastsCheckBox, coastsCombo);
        coastsRow.setAlignment(Pos.CENTER_LEFT);
        grid.add(coastsRow, 0, 4, 3, 1);
        seaCheckBox.setSelected(prefs.getBoolean("coastsConvertOceans", false));
        HBox seaRow = new HBox(new Label("     "), seaCheckBox);
        grid.add(seaRow, 0, 5,3,1);
        riverCheckBox.setSelected(prefs.getBoolean("riverChecked", false));
        grid.add(riverCheckBox, 0, 6);
        // The stored river count goes back into the spinner, defaulting to 10 when nothing is
        // stored.
        riverSpinner.getValueFactory().setValue(prefs.getInt("riversNumber", 10));
        riverSpinner.setMaxWidth(70);
        grid.add(riverSpinner, 1, 6);
        grid.add(riverTypeCombo, 2, 6);
        riverTypeCombo.setMaxWidth(120);
        riverTypeCombo.getSelectionModel().select(prefs.get("riversType", "Shapes - Classic"));

        empiresCheckBox.setSelected(prefs.getBoolean("empiresChecked", false));
        empireSizeSpinner.setMaxWidth(70);
        Label maxSettlements = new Label(" Max #Settlements/Empire:");
        empireSizeSpinner.getValueFactory().setValue(prefs.getInt("empiresNum", 20));
        HBox empiresRow = new HBox(empiresCheckBox, maxSettlements, empireSizeSpinner);
        empiresRow.setAlignment(Pos.CENTER_LEFT);
        maxSettlements.setAlignment(Pos.CENTER);
        grid.add(empiresRow, 0, 7,3,1);
        //User-set distance between cities/towns & other features, defaults to 3
        distanceBetweenFeaturesSpinner.getValueFactory().setValue(UserPrefs.PREFS.getInt("empireFeatureDistances", 3));
        distanceBetweenFeaturesSpinner.setEditable(true);
        distanceBetweenFeaturesSpinner.setMaxWidth(60);
        HBox empiresRow2 = new HBox(new Label("       Distance Between Cities/Towns/Etc. :"), distanceBetweenFeaturesSpinner);
        empiresRow2.setAlignment(Pos.CENTER_LEFT);
        grid.add(empiresRow2, 0, 8,3,1);
        
        empiresOneColorCheckBox.setSelected(prefs.getBoolean("empiresOneColorChecked", false));
        // Color.valueOf reads back the text that callGenerateMapTask stored from Color.toString.
        // JavaFX writes that text as 0x-prefixed hex, which valueOf accepts.
        empiresColorPicker.setValue(Color.valueOf(prefs.get("empireColor", "#b80000")));
        empiresTranslucencyCheckbox.setSelected(prefs.getBoolean("empiresTranslucencyChecked", false));
        HBox empiresColorRow = new HBox(new Label("     "), empiresOneColorCheckBox, empiresColorPicker, empiresTranslucencyCheckbox);
        empiresColorRow.setAlignment(Pos.CENTER_LEFT);
        grid.add(empiresColorRow, 0, 9,3,1);

        hexCrawlLandChanceeSpinner.setMaxWidth(70);
        hexCrawlWaterChanceeSpinner.setMaxWidth(70);
        hexCrawlCheckBox.setSelected(prefs.getBoolean("hexCrawlChecked", false));
        // The stored whole-number percents go back into the spinners, with defaults of 15 for land
        // and 2 for water.
        hexCrawlLandChanceeSpinner.getValueFactory().setValue(prefs.getInt("hexCrawlLandChance", 15));
        hexCrawlWaterChanceeSpinner.getValueFactory().setValue(prefs.getInt("hexCrawlWaterChance", 2));
        HBox hexCrawlRow = new HBox(hexCrawlCheckBox
               , new Label("  Land:"), hexCrawlLandChanceeSpinner, new Label("% Water:"), hexCrawlWaterChanceeSpinner, new Label("%"));
        hexCrawlRow.setAlignment(Pos.CENTER_LEFT);
        grid.add(hexCrawlRow, 0, 10,3,1);

        roadsCheckBox.setSelected(prefs.getBoolean("roadsGenCheckbox", false));
        roadsColorPicker.setValue(Color.valueOf(prefs.get("roadsColor", "#1a1a1a")));
        // The road style is selected by its stored text, which must match one of lineOptions.
        roadStyleOptionsComboBox.getSelectionModel().select(prefs.get("roadStyle", "Fractal-ish"));
        roadsColorPicker.setMaxWidth(90);
        roadsSecondaryColorPicker.setMaxWidth(90);
        roadStyleOptionsComboBox.setMaxWidth(100);
        HBox roadsRow = new HBox(roadsCheckBox, new Label(" Color:"), roadsColorPicker, new Label(" Style:"), 
                roadStyleOptionsComboBox);
        roadsRow.setAlignment(Pos.CENTER_LEFT);
        grid.add(roadsRow, 0, 11,3,1);
        roadsVillagesCheckBox.setSelected(prefs.getBoolean("villagesRoadsCheckbox", false));
        roadsRuinsCheckBox.setSelected(prefs.getBoolean("ruinsRoadsCheckbox", false));
        roadsSecondaryColorPicker.setValue(Color.valueOf(prefs.get("roadsSecondaryColor", "#d2b48c")));
        HBox roadsVillageRow = new HBox(new Label("     Include: "), roadsVillagesCheckBox, roadsRuinsCheckBox, 
                roadsSecondaryColorPicker);
        roadsVillageRow.setAlignment(Pos.CENTER_LEFT);
        grid.add(roadsVillageRow, 0, 12,3,1);
        Label note = new Label("These can be used via the Generate menu when a map is open.\n"
                + "Auto-generating coasts/rivers/crawls/roads are Pro features.");        
        HBox noteRow = new HBox(note);
        noteRow.setAlignment(Pos.CENTER);
        grid.add(noteRow, 0, 13,3,1);
        
        return grid;
    }

    /**
     * Builds the left column of orientation, projection, tile counts, pixel sizes, view level,
     * seed and the two reset/configure buttons. Each control is restored from preferences before
     * its listener is attached, so building the pane does not start previews.
     */
    private GridPane getSizePane() {
        GridPane grid = new GridPane();

        grid.setAlignment(Pos.CENTER);
        grid.setAlignment(Pos.TOP_CENTER);

        Label titlelabel = new Label("Map Attributes");
        titlelabel.setFont(Font.font("Tahoma", FontWeight.NORMAL, 20));
        grid.add(titlelabel, 0, 0, 2, 1);

        Label orientationLabel = new Label("Hex Orientation:");
        orientationLabel.setTooltip(new Tooltip("Sets how the map's hexes will be lined up: either with the columns\n"
                + "looking orderly or the rowing lining up."));
        orientationCombo.setTooltip(new Tooltip("Sets how the map's hexes will be lined up: either with the columns\n"
                + "looking orderly or the rowing lining up."));
        orientationCombo.getItems().addAll(HexOrientation.COLUMNS, HexOrientation.ROWS);
        HexOrientation hor = HexOrientation.COLUMNS;
        // Any stored value other than "Rows Line Up" leads to COLUMNS.
        String ho = prefs.get("hexOrientation", "Columns Line Up");
        if ("Rows Line Up".equals(ho)) {
            hor = HexOrientation.ROWS;
        }
        orientationCombo.setValue(hor);
        // The pixel sizes are updated first. If they change, the spinner listeners start previews
        // of their own, and only the last preview, stamped by the call below, gets drawn.
        orientationCombo.valueProperty().addListener((InvalidationListener) event -> {
            updatePixelSizes();
            callGenerateMapTask(popupStage, true);
        });
        grid.add(orientationLabel, 0, 1);
        grid.add(orientationCombo, 1, 1);

        GridPane flatgrid = new GridPane();
        GridPane isogrid = new GridPane();
        
        Label projectionLabel = new Label("Map Projection:");
        projectionLabel.setTooltip(new Tooltip("Will the map have a flat projection (most common, like a simple rectangle)\n"
                + "or will it be icosahedral (like a flattened out d20)."));
        projectionCombo.getItems().addAll(MapProjection.FLAT, MapProjection.ICOSAHEDRAL);
        MapProjection mpr = MapProjection.FLAT;
        String mprs = prefs.get("mapProjection", "Flat");
        if (mprs.equalsIgnoreCase("Icosahedral")) {
            mpr = MapProjection.ICOSAHEDRAL;
        }
        projectionCombo.setValue(mpr);
        // Swaps the flat size grid and the triangle-size grid in the same grid area, updates the
        // preview note to the matching limit and starts a preview.
        projectionCombo.valueProperty().addListener((ChangeListener<MapProjection>) (obs, oldValue, newValue) -> {
            if (newValue == MapProjection.FLAT) {
                grid.getChildren().remove(isogrid);
                grid.add(flatgrid, 0, 3, 2, 2);
                previewNoteLabel.setText(" (Auto-updates if tiles wide & high <= 1000.)");
            } else {
                grid.getChildren().remove(flatgrid);
                grid.add(isogrid, 0, 3, 2, 2);
                previewNoteLabel.setText(" (Auto-updates if triangle side size <= 50.)");
            }
            callGenerateMapTask(popupStage, true);
        });
        grid.add(projectionLabel, 0, 2);
        grid.add(projectionCombo, 1, 2);
        
        flatgrid.setAlignment(Pos.CENTER);
                
        Label wideLabel = new Label("Hexes Wide:");
        wideLabel.setTooltip(new Tooltip("The number of hexes wide to make the map. Pro users can expand this via Expand/Shrink\n"
                + "Columns/Rows on the Tools menu."));
        flatgrid.add(wideLabel, 0, 0);
        hexesWideSpinner.setTooltip(new Tooltip("The number of hexes wide to make the map. Pro users can expand this via Expand/Shrink\n"
                + "Columns/Rows on the Tools menu."));
        // The stored counts are parsed as integers; a stored value that is not a number would make
        // Integer.parseInt throw here while the pane is being built.
        hexesWideSpinner.getValueFactory().setValue(Integer.parseInt(prefs.get("hexesWide", "100")));
        hexesWideSpinner.valueProperty().addListener((InvalidationListener) event -> callGenerateMapTask(popupStage, true));
        flatgrid.add(hexesWideSpinner, 1, 0);

        Label highLabel = new Label("Hexes High:");
        highLabel.setTooltip(new Tooltip("The number of hexes high to make the map. Pro users can expand this via Expand/Shrink\n"
                + "Columns/Rows on the Tools menu."));
        flatgrid.add(highLabel, 0, 1);
        hexesHighSpinner.setTooltip(new Tooltip("The number of hexes high to make the map. Pro users can expand this via Expand/Shrink\n"
                + "Columns/Rows on the Tools menu."));
        hexesHighSpinner.getValueFactory().setValue(Integer.parseInt(prefs.get("hexesHigh", "50")));
        hexesHighSpinner.valueProperty().addListener((InvalidationListener) event -> callGenerateMapTask(popupStage, true));
        flatgrid.add(hexesHighSpinner, 1, 1);       
       
        isogrid.setAlignment(Pos.CENTER);
 
        Label tsLabel = new Label("Triangle Side Size:");
        tsLabel.setTooltip(new Tooltip("The number of hexes each side of each triangle of the map. This can not be changed later."));
        isogrid.add(tsLabel, 0, 0);
        // The "triangleSize" key is looked up twice, so when it is missing the fallback is simply
        // "12".
        String ts = prefs.get("triangleSize", prefs.get("triangleSize", "12"));
        triangleSizeSpinner.setTooltip(new Tooltip("The number of hexes each side of each triangle of the map. This can not be changed later."));
        triangleSizeSpinner.getValueFactory().setValue(Integer.parseInt(ts));
        triangleSizeSpinner.valueProperty().addListener((InvalidationListener) event -> callGenerateMapTask(popupStage, true));
       isogrid.add(triangleSizeSpinner, 1, 0);

        Label tshLabel = new Label("(# hexes per edge of each triangle section.)");
        isogrid.add(tshLabel,0,1,2,2);
        // Shows the sub-grid that matches the restored projection when the pane first appears.
        grid.add(projectionCombo.getValue() == MapProjection.FLAT ? flatgrid : isogrid, 0, 3, 2, 3);

        Label widthLabel = new Label("Hex Width (pixels):");
        widthLabel.setTooltip(new Tooltip("Sets the number of pixels wide each hex will be. See below for size suggestions.\n"
                + "This value can always be changed when viewing the map to zoom in/out."));
        grid.add(widthLabel, 0, 6);
        hexWidthSpinner.setTooltip(new Tooltip("Sets the number of pixels wide each hex will be. See below for size suggestions.\n"
                + "This value can always be changed when viewing the map to zoom in/out."));
        hexWidthSpinner.getValueFactory().setValue(Double.parseDouble(prefs.get("hexWidth", "46.18")));    //Height & Width in pixels of each hex
        hexWidthSpinner.setMinWidth(80);
        hexWidthSpinner.setMaxWidth(80);
        hexWidthSpinner.setEditable(true);
        hexWidthSpinner.valueProperty().addListener((InvalidationListener) event ->         callGenerateMapTask(popupStage, true));
        grid.add(hexWidthSpinner, 1, 6);

        Label heightLabel = new Label("Hex Height (pixels):");
        heightLabel.setTooltip(new Tooltip("Sets the number of pixels high each hex will be. See below for size suggestions.\n"
                + "This value can always be changed when viewing the map to zoom in/out."));
        grid.add(heightLabel, 0, 7);
        hexHeightSpinner.setTooltip(new Tooltip("Sets the number of pixels high each hex will be. See below for size suggestions.\n"
                + "This value can always be changed when viewing the map to zoom in/out."));
        hexHeightSpinner.getValueFactory().setValue(Double.parseDouble(prefs.get("hexHeight", "40")));    //Height & Width in pixels of each hex
        hexHeightSpinner.setMinWidth(80);
        hexHeightSpinner.setMaxWidth(80);
        hexHeightSpinner.setEditable(true);
        hexHeightSpinner.valueProperty().addListener((InvalidationListener) event -> callGenerateMapTask(popupStage, true));
        grid.add(hexHeightSpinner, 1, 7);

        Label levelLabel = new Label("Initial View Level:");
        levelLabel.setTooltip(new Tooltip("Sets the view level of the map. Worldographer's pro version lets you switch a map between\n"
                + "World, Continent, Kingdom, & Province levels. When switching, you can set the ratio of hexes\n"
                + "between levels to 6:1 or any other way you'd like. If you like to world build top-down, start\n"
                + "with a World level map. If you want to make just a campaign starting area, pick Kingdom for \n"
                + "small region of 5 to 8 mile hexes (drill down to province later for 1 mile hexes if you wish."));
        // Only three levels are offered at creation time, so the Province level cannot be chosen
        // here.
        viewLevelCombo.getItems().addAll(ViewLevel.WORLD, ViewLevel.CONTINENT, ViewLevel.KINGDOM);
        viewLevelCombo.setTooltip(new Tooltip("Sets the view level of the map. Worldographer's pro version lets you switch a map between\n"
                + "World, Continent, Kingdom, & Province levels. When switching, you can set the ratio of hexes\n"
                + "between levels to 6:1 or any other way you'd like. If you like to world build top-down, start\n"
                + "with a World level map. If you want to make just a campaign starting area, pick Kingdom for \n"
                + "small region of 5 to 8 mile hexes (drill down to province later for 1 mile hexes if you wish."));
        ViewLevel iv = ViewLevel.WORLD;
        // Only the exact texts "CONTINENT" and "KINGDOM" change the level; anything else,
        // including a missing value, leaves WORLD.
        String ivs = prefs.get("initialView", "WORLD");
        if (ivs.equals("CONTINENT")) {
            iv = ViewLevel.CONTINENT;
        }
        if (ivs.equals("KINGDOM")) {
            iv = ViewLevel.KINGDOM;
        }
        viewLevelCombo.setValue(iv);
        viewLevelCombo.valueProperty().addListener((InvalidationListener) event -> callGenerateMapTask(popupStage, true));
        grid.add(levelLabel, 0, 8);
        grid.add(viewLevelCombo, 1, 8);

        // The flag is stored as the text "true" or "false" and read back with
        // Boolean.parseBoolean, so any other text counts as unchecked.
        useSuggestedPixelSizes.setSelected(Boolean.parseBoolean(prefs.get("useSuggestedPixelSizes","true")));
        // Checking the box applies the suggested sizes at once, while unchecking it leaves the
        // current values in place.
        useSuggestedPixelSizes.setOnAction(event -> {
            updatePixelSizes();
        });
        useSuggestedPixelSizes.setTooltip(new Tooltip("If checked, the hex sizes change as describe below if you can the hex orientation or terrain icons."));
        grid.add(useSuggestedPixelSizes, 0, 9, 2, 1);
        Label tips1Label = new Label("* If using classic icons and columns orientation, use width\n" + 
                "   of 46.18 and height of 40.\n" + 
                "* If using classic icons and rows orient«ation, use width\n" + 
                "   of 40 and height of 46.18.\n" + 
                "* If using isometric icons and columns orientation, use width\n" + 
                "   of 86.5 and height of 50.\n" + 
                "* If using isometric icons and rows orientation, use width\n" + 
                "   of 75 and height of 56.25.\n" + 
                "* You can change the above while viewing the map.\n" + 
                "* If using an icosahedral projection, a hex orientation of\n"
                + "   rows gives a more even map. If using columns, use a\n"
                + "   triangle size that is a multiple of 4.");
        tips1Label.setStyle("-fx-font-size: 10px");
        grid.add(tips1Label, 0, 11, 2, 1);

        Label seedLabel = new Label("Random Seed:");
        seedLabel.setTooltip(new Tooltip("Number used to set up the random generator. If this same number is set as the seed and all other settings\n"
                + "are the same, the map generated will be the same. Note: a new version of Worldographer may make changes\n"
                + "to the generator and then the same seed likely won't make the same map."));
        grid.add(seedLabel, 0, 15);
        seedSpinner.setMinWidth(100);
        seedSpinner.setMaxWidth(100);
        seedSpinner.setEditable(true);
        seedSpinner.setTooltip(new Tooltip("Number used to set up the random generator. If this same number is set as the seed and all other settings\n"
                + "are the same, the map generated will be the same. Note: a new version of Worldographer may make changes\n"
                + "to the generator and then the same seed likely won't make the same map."));
        seedSpinner.valueProperty().addListener((InvalidationListener) event -> {
            //Note: this will make a new preview
            callGenerateMapTask(popupStage, true);
        });
        grid.add(seedSpinner, 1, 15);

        Button configureTerrainButton = new Button("Configure Terrain Used");
        configureTerrainButton.setOnAction(event -> showWorldTerrainSettingsDialog());
        grid.add(configureTerrainButton, 0, 16, 2, 1);

        Button resetDefaultsButton = new Button("Reset Map Size & Terrain Defaults");
        resetDefaultsButton.setOnAction(event -> resetDefaults());
        grid.add(resetDefaultsButton, 0, 17, 2, 1);

        return grid;
    }

    /**
     * Applies one of four suggested size pairs: columns with classic icons 46.18 by 40, columns
     * with isometric icons 86.5 by 50, rows with classic icons 40 by 46.18, and rows with
     * isometric icons 75 by 56.25. It does nothing when the box is unchecked or no orientation is
     * set. Each size that actually changes fires that spinner's listener, which requests a
     * preview.
     */
    private void updatePixelSizes() {
        if (useSuggestedPixelSizes.isSelected() == true) {
            if (orientationCombo.getValue() == HexOrientation.COLUMNS) {
                if (terrainStyleCombo.getValue() == TerrainStyle.Isometric) {
                    hexWidthSpinner.getValueFactory().setValue(86.5);
                    hexHeightSpinner.getValueFactory().setValue(50.0);
                } else {
                    hexWidthSpinner.getValueFactory().setValue(46.18);
                    hexHeightSpinner.getValueFactory().setValue(40.0);
                }                    
            } else if (orientationCombo.getValue() == HexOrientation.ROWS) {
                if (terrainStyleCombo.getValue() == TerrainStyle.Isometric) {
                    hexWidthSpinner.getValueFactory().setValue(75.0);
                    hexHeightSpinner.getValueFactory().setValue(56.25);
                } else {
                    hexWidthSpinner.getValueFactory().setValue(40.0);
                    hexHeightSpinner.getValueFactory().setValue(46.18);
                }
            }
        }
    }

    /**
     * Places a labelled percent row and sets the preset before attaching the listener, so
     * restoring preferences during construction does not start a preview. The raw Spinner type
     * lets one helper serve every Integer spinner, with the preset passed in as an Object.
     */
    private void addWorldPaneRow(GridPane grid, String labelText, String toolTipText, Spinner spinner, int row, Object preset) {
        spinner.getValueFactory().setValue(preset);
        spinner.setMaxWidth(80);
        spinner.setMaxHeight(12);
        spinner.valueProperty().addListener((InvalidationListener) event -> callGenerateMapTask(popupStage, true));
        Label lfLabel = new Label(labelText);
        lfLabel.setTooltip(new Tooltip(toolTipText));
        grid.add(lfLabel, 0, row);
        spinner.setTooltip(new Tooltip(toolTipText));
        grid.add(spinner, 1, row);
        Label percentLabel = new Label("%");
        grid.add(percentLabel, 2, row);
    }

    /**
     * Puts the world-generation and size controls back to fixed values. Every spinner or combo
     * that actually changes fires its listener, so this can start several previews in a row, and
     * the timestamp check keeps only the last result. The seed, icon style, triangle size and
     * secondary options are left alone.
     */
    private void resetDefaults() {
        //World Settings
        genTerrainButton.setSelected(true);
        isFullWorldButton.setSelected(true);
        landFrequencyCombo.getValueFactory().setValue(30);
        landFormsCombo.getSelectionModel().select(LARGE_CONTINENTS);
        mountainFrequencyCombo.getValueFactory().setValue(30);
        vegetationFrequencyCombo.getValueFactory().setValue(35);
        desertFrequencyCombo.getValueFactory().setValue(25);
        swampFrequencyCombo.getValueFactory().setValue(5);
        swampContinueFrequencyCombo.getValueFactory().setValue(40);
        icyCombo.getValueFactory().setValue(20);
        tropicalCombo.getValueFactory().setValue(15);
        clusterCombo.getValueFactory().setValue(70);
        clusterDrift.setSelected(false);
        numNationsCombo.getValueFactory().setValue(10);
        orientationCombo.getSelectionModel().select(HexOrientation.COLUMNS);
        projectionCombo.getSelectionModel().select(MapProjection.FLAT);
        useSuggestedPixelSizes.setSelected(true);
        hexWidthSpinner.getValueFactory().setValue(46.18);
        hexHeightSpinner.getValueFactory().setValue(40.0);
        hexesHighSpinner.getValueFactory().setValue(100);
        hexesWideSpinner.getValueFactory().setValue(200);
        viewLevelCombo.getSelectionModel().select(ViewLevel.WORLD);
    }

    //Creates the Terrain Gen Pane
    private GridPane getTerrainPane() {
        // Builds the right column: the single-terrain and generate-terrain choices, world percent
        // settings, land forms, clustering, nation count and icon style. Each is restored from
        // preferences.
        GridPane grid = new GridPane();

        grid.setAlignment(Pos.CENTER);
        grid.setAlignment(Pos.TOP_CENTER);

        // Holds "World", "Region" or the name of a single terrain, which is the same mapping
        // callGenerateMapTask uses when it saves "terrainGen".
        String oneterrain = prefs.get("terrainGen", "World");
        Integer landFreq = Integer.parseInt(prefs.get("landFrequency", "30"));
        String landForm = prefs.get("landForm", "Mostly Large Continents");

        Integer mtnFreq = Integer.parseInt(prefs.get("mtnFrequency", "30"));
        Integer vegFreq = Integer.parseInt(prefs.get("vegFrequency", "35"));
        Integer desertFreq = Integer.parseInt(prefs.get("desertFrequency", "25"));
        Integer swampFreq = Integer.parseInt(prefs.get("swampFrequency", "5"));
        Integer swampContinueFreq = Integer.parseInt(prefs.get("swampContinueFrequency", "40"));
        Integer icy = Integer.parseInt(prefs.get("icy", "20"));
        Integer tropical = Integer.parseInt(prefs.get("tropical", "15"));
        //Setup Radio Buttons
        ToggleGroup tggroup = new ToggleGroup();

        Label scenetitle = new Label("Terrain Generation");
        scenetitle.setFont(Font.font("Tahoma", FontWeight.NORMAL, 20));
        grid.add(scenetitle, 0, 0, 2, 1);
        grid.add(oneTerrainButton, 0, 1, 1, 1);
        oneTerrainButton.setToggleGroup(tggroup);
        oneTerrainButton.setOnAction(event -> callGenerateMapTask(popupStage, true));
        // "Blank" is chosen before the action handler is attached, so this first selection does
        // not start a preview.
        terrainCombo.getSelectionModel().select("Blank");
        terrainCombo.setMaxWidth(170);
        terrainCombo.setOnAction(event -> callGenerateMapTask(popupStage, true));
        grid.add(terrainCombo, 1, 1, 2, 1);

        //Generate terrain?
        grid.add(genTerrainButton, 0, 3, 2, 1);
        genTerrainButton.setToggleGroup(tggroup);
        genTerrainButton.setOnAction(event -> callGenerateMapTask(popupStage, true));

        //Radio buttons inner grid (for indenting & size)
        GridPane innergrid2 = new GridPane();
        innergrid2.setAlignment(Pos.CENTER);

        innergrid2.add(isRegionButton, 0, 0, 1, 1);
        Button regionConfigButton = new Button("Configure");
        innergrid2.add(regionConfigButton, 1, 0);
        // Opens the region probability dialog, whose edits change terrainToProbabilities directly.
        regionConfigButton.setOnAction(event -> showRegionSettingsDialog());
        innergrid2.add(isFullWorldButton, 0, 1, 2, 1);
        ToggleGroup wrgroup = new ToggleGroup(); //world/region group
        isRegionButton.setToggleGroup(wrgroup);
        isRegionButton.setOnAction(event -> callGenerateMapTask(popupStage, true));
        isFullWorldButton.setToggleGroup(wrgroup);
        isFullWorldButton.setSelected(true);
        isFullWorldButton.setOnAction(event -> callGenerateMapTask(popupStage, true));

        //Select the default user choice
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

        //Multi-use row.  Note that the first row objects are w/ the radio button code above
        addWorldPaneRow(innergrid2, "Land Frequency", "Traget percentage of the map that will be land.", landFrequencyCombo, 2, landFreq);
        addWorldPaneRow(innergrid2, "Mountain/Hill Frequency", "Target percentage of the land that will be hills or mountains.", mountainFrequencyCombo, 3, mtnFreq);
        addWorldPaneRow(innergrid2, "Vegetation Frequency", "Target percentage of the land that will be forests.", vegetationFrequencyCombo, 4, vegFreq);
        addWorldPaneRow(innergrid2, "Desert Frequency", "Target percentage of the non hill/mountain/forest land that will be desert.", desertFrequencyCombo, 5, desertFreq);
        addWorldPaneRow(innergrid2, "Coastal Forest -> Swamp", "Chance that a coastal forest will be turned into swamp or moors.", swampFrequencyCombo, 6, swampFreq);
        addWorldPaneRow(innergrid2, "     Swamp Continues", "Chance that forest near a swamp/moor becomes swamp/moor .", swampContinueFrequencyCombo, 7, swampContinueFreq);
        addWorldPaneRow(innergrid2, "Icy", "What percentage of the planet is icy.", icyCombo, 8, icy);
        addWorldPaneRow(innergrid2, "Tropical", "What percentage of the planet is tropical.", tropicalCombo, 9, tropical);        
        grid.add(innergrid2, 0, 4, 2, 7);

        Label landrFormlabel = new Label("Land Forms:");
        landrFormlabel.setTooltip(new Tooltip("Goal for the resulting map, but depends on the factors above.\n"
                + "Ex: A 'Small Islands' map may look like a large contient if the Land Frequency is relatively high."));
        grid.add(landrFormlabel, 0, 11);
        landFormsCombo.getSelectionModel().select(landForm);
        landFormsCombo.setMaxWidth(160);
        landFormsCombo.setTooltip(new Tooltip("Goal for the resulting map, but depends on the factors above.\n"
                + "Ex: A 'Small Islands' map may look like a large contient if the Land Frequency is relatively high."));
        landFormsCombo.valueProperty().addListener((InvalidationListener) event -> callGenerateMapTask(popupStage, true));
        grid.add(landFormsCombo, 1, 11);

        Label clusterlabel = new Label("Cluster:");
        clusterlabel.setTooltip(new Tooltip("When starting new islands/landmasses, this controls if the system should take the closer\n"
                + "of two options to the original landmass (or original landmass if 'Allow Drift' is off."));
        grid.add(clusterlabel, 0, 12);

        HBox clusterBox = new HBox();
        clusterCombo.setMaxWidth(70);
        // Uses the stored "clusterx" value, or 70 when nothing is stored, replacing the field's
        // starting value of 50.
        clusterCombo.getValueFactory().setValue(Integer.parseInt(prefs.get("clusterx", "70")));
        clusterBox.getChildren().add(clusterCombo);
        clusterCombo.setTooltip(new Tooltip("When starting new islands/landmasses, this controls if the system should take the closer\n"
                + "of two options to the original landmass (or original landmass if 'Allow Drift' is off."));
        clusterCombo.valueProperty().addListener((InvalidationListener) event -> callGenerateMapTask(popupStage, true));
        clusterBox.getChildren().add(new Label("%  "));
        clusterBox.getChildren().add(clusterDrift);
        clusterDrift.setSelected(prefs.getBoolean("clusterDriftx", false));
        clusterDrift.setTooltip(new Tooltip("When starting new islands/landmasses and clustering, should it use the original\n"
                + "landmass location (if checked) or use the previous landmass location."));
        grid.add(clusterBox, 1, 12);
        clusterDrift.setOnAction(event -> callGenerateMapTask(popupStage, true));

        Label nationslabel = new Label("# Nations:");
        nationslabel.setTooltip(new Tooltip("Number of nations to create in the World Info (on the Data menu)--you can add/edit/delete\n"
                + "them there. Also used for Generate Nations/Empires on the Generate menu."));

        grid.add(nationslabel, 0, 13);
        numNationsCombo.setMaxWidth(70);
        numNationsCombo.getValueFactory().setValue(Integer.parseInt(prefs.get("numNations", "10")));
        numNationsCombo.setTooltip(new Tooltip("Number of nations to create in the World Info (on the Data menu)--you can add/edit/delete\n"
                + "them there. Also used for Generate Nations/Empires on the Generate menu."));
        grid.add(numNationsCombo, 1, 13);

        Label terrainstylelabel = new Label("Terrain Icons:");
        terrainstylelabel.setTooltip(new Tooltip("Sets the initial set of icons to use. Classic: flat/simple icons similar to those popular\n"
                + "in the 1980s; Isometric: semi-realistic isometric icons similar to 2000s strategy games."));
        grid.add(terrainstylelabel, 0, 14);
        // A missing or unrecognised value falls back to Classic; only the exact text "Isometric"
        // selects the other set.
        String iconStyleString = prefs.get("iconStyle", null);
        TerrainStyle ts = TerrainStyle.Classic;
        if ("Isometric".equals(iconStyleString)) {
            ts = TerrainStyle.Isometric;
        }        
        terrainStyleCombo.getSelectionModel().select(ts);
        terrainStyleCombo.setTooltip(new Tooltip("Sets the initial set of icons to use. Classic: flat/simple icons similar to those popular\n"
                + "in the 1980s; Isometric: semi-realistic isometric icons similar to 2000s strategy games."));
        grid.add(terrainStyleCombo, 1, 14);
        // Changing the icon style updates the suggested pixel sizes and then requests a preview.
        terrainStyleCombo.valueProperty().addListener((InvalidationListener) event -> {
            updatePixelSizes();
            callGenerateMapTask(popupStage, true);
        });

        return grid;
    }

    /**
     * Shows a modal grid with one row and one column per entry of terrainToProbabilities. Column 0
     * holds each row's terrain combo, grid columns 1 to 10 hold spinners for values 0 to 9, and
     * column 11 holds a label with the remainder value 10, which sits under the eleventh terrain's
     * header. Every edit writes into the shared arrays at once.
     */
    private void showRegionSettingsDialog() {
        Dialog d = new Dialog();
        d.getDialogPane().setMinSize(1080,600);
        d.setTitle("Region Setttings");
        d.setHeaderText("Each field is the percentage chance the row's terrain will have the column's terrain adjacent to it.");
        //The Adjacent Terrain Percentage Grid(for indenting & size)
        GridPane grid = new GridPane();
        grid.setHgap(5); //spacing between columns
        grid.setVgap(10); //spacing between rows
        grid.setPadding(new Insets(5, 5, 5, 5)); //an Inset for the data :Top Right Bottom Left

        grid.add(new Label("Terrain"),0,1);
        Label[] columnLabels = new Label[terrainToProbabilities.size()];
        for (int i = 0; i< terrainToProbabilities.size(); i++) {
            String key = terrainToProbabilities.get(i).getKey();
            // Headers are shortened: the prefix up to the first slash is removed, then a leading
            // "Flat" becomes "F". So "Classic/Flat Forest Deciduous" turns into "F Forest
            // Deciduous". A key that starts with a slash keeps its slash.
            int slashIndex = key.indexOf('/');
            if(slashIndex > 0) {
                key = key.substring(slashIndex+1);
            }
            if(key.startsWith("Flat ")) {
                key = "F" + key.substring(4);
            }

            columnLabels[i]  = new Label(key);
            columnLabels[i].setTooltip(new Tooltip(key));   //If long, we'll want tooltip for sure
            columnLabels[i].setMaxWidth(75);
            columnLabels[i].setMinWidth(75);
            grid.add(columnLabels[i],i+1,1);
        }

        // Sized from the first row's length, so every row must be as long as row 0; with 11
        // values, columns 0 to 9 receive spinners.
        regionTerrainPercentSpinners = new FocusSpinner[terrainToProbabilities.size()][terrainToProbabilities.get(0).getValue().length];
        regionLastColumnLabels = new Label[terrainToProbabilities.size()];
        regionTerrainTypeCombos.clear();    //Only the combos of this dialog are kept
        for (int i = 0; i< terrainToProbabilities.size(); i++) {
            final int ii = i;
            
            ComboBox<String> terraintypecombo =new ComboBox<>(FXCollections.observableArrayList(Terrain.DEFAULT_TERRAIN.keySet()));
            regionTerrainTypeCombos.add(terraintypecombo);
            terraintypecombo.getSelectionModel().select(terrainToProbabilities.get(i).getKey());
            // Changing row ii's terrain replaces its pair with one using the new key but the same
            // probability array, and renames column ii's header the same way the headers above are
            // shortened.
            terraintypecombo.valueProperty().addListener((ChangeListener<String>) (obs, oldValue, newValue) -> {
                terrainToProbabilities.set(ii, new Pair<>(newValue, terrainToProbabilities.get(ii).getValue()));
                String key = newValue;
                int slashIndex = key.indexOf('/');
                if(slashIndex > 0) {
                    key = key.substring(slashIndex+1);
                }
                if(key.startsWith("Flat ")) {
                    key = "F" + key.substring(4);
                }
                columnLabels[ii].setText(key);
                columnLabels[ii].setTooltip(new Tooltip(key));
            });

            grid.add(terraintypecombo,0,i+2);

            // The loop stops one value short, so value 10 never gets a spinner and is shown only
            // as the computed label.
            for (int j = 0; j < terrainToProbabilities.get(i).getValue().length-1; j++) {    //Subtract 1 because we're leaving out the last column which will be calculated from the sum of the other percentages
                regionTerrainPercentSpinners[i][j] = new FocusSpinner<>(0.0,100.0, terrainToProbabilities.get(i).getValue()[j]);
                final int jj = j;
                // Each change writes the new value, adds up values 0 to 9 and then either rejects
                // or accepts it. Using the first default row, raising value 0 from 26 to 50 gives
                // a total of 87 and a remainder of 13, while raising it to 70 gives 107 and is
                // rejected.
                regionTerrainPercentSpinners[i][j].valueProperty().addListener((ChangeListener<Double>) (obs, oldValue, newValue) -> {
                    System.err.println(terrainToProbabilities.size() + " setting region:" + ii + ":" + jj + ":" + oldValue + ":" + newValue);
                    terrainToProbabilities.get(ii).getValue()[jj] = newValue;
                    //Recompute the last column as the remainder of the other values
                    double subtotal = 0;
                    for (int k = 0; k < terrainToProbabilities.get(ii).getValue().length -1; k++) {
                        subtotal = subtotal + terrainToProbabilities.get(ii).getValue()[k];
                    }
                    // Setting the spinner back to oldValue fires this listener again. That second
                    // pass finds the total within 100 and recomputes the remainder label.
                    if(subtotal > 100.0) {
                        //We have more then 100% terrain so reset the value to 'old' since that'd make it less
                        terrainToProbabilities.get(ii).getValue()[jj] = oldValue;
                        regionTerrainPercentSpinners[ii][jj].getValueFactory().setValue(oldValue);
                    } else {
                        // Index 10 is the last value of an 11-value row, so the remainder always
                        // lands in that slot and its label.
                        terrainToProbabilities.get(ii).getValue()[10] = 100 - subtotal;
                        regionLastColumnLabels[ii].setText(""+terrainToProbabilities.get(ii).getValue()[10]);                                
                    }
                });
                regionTerrainPercentSpinners[i][j].setMaxWidth(75);
                regionTerrainPercentSpinners[i][j].setMinWidth(75);
                grid.add(regionTerrainPercentSpinners[i][j],j+1,i+2);
            }
            regionLastColumnLabels[i] = new Label("" + terrainToProbabilities.get(i).getValue()[10]);
            grid.add(regionLastColumnLabels[i],11,i+2);
        }

        // Both buttons pass true, so files are read and written in the region format of
        // key=comma-separated values.
        Button loadSettingsButton = new Button("Load Settings");
        loadSettingsButton.setOnAction(event -> loadSettings(true));
        grid.add(loadSettingsButton,3, terrainToProbabilities.size()+2,2,1);
        Button saveSettingsButton = new Button("Save Settings");
        saveSettingsButton.setOnAction(event -> saveSettings(true));
        grid.add(saveSettingsButton,5, terrainToProbabilities.size()+2,2,1);

        d.getDialogPane().setContent(grid);
        // The only button is an OK marked as cancel-close; the edits were already written into the
        // shared arrays, so closing the dialog keeps them.
        ButtonType buttonTypeCancel = new ButtonType("OK", ButtonBar.ButtonData.CANCEL_CLOSE);
        d.getDialogPane().getButtonTypes().setAll(buttonTypeCancel);
        d.showAndWait();
    }

    /**
     * Shows one editable, filterable combo per defaultTerrain row. Opening it again clears
     * worldTerrainTypeCombos and rebuilds every combo with its default selected, so earlier
     * customisations are dropped unless they are reloaded from a file.
     */
    private void showWorldTerrainSettingsDialog() {
        Dialog d = new Dialog();
        d.getDialogPane().setPrefSize(1000,600);
        d.setTitle("World Terrain Setttings");
        d.setHeaderText("Change the terrain used from the original/classic set");

        BorderPane borderPane = new BorderPane();
        //The Terrain Replacement Grid (for indenting & size)
        GridPane grid = new GridPane();
        
        //Scroll pane so all the rows fit
        ScrollPane sp = new ScrollPane(grid);
        borderPane.setCenter(sp);
        
        grid.setHgap(5); //spacing between columns
        grid.setVgap(5); //spacing between rows
        grid.setPadding(new Insets(5, 5, 5, 5)); //an Inset for the data :Top Right Bottom Left

        grid.add(new Label("You can change the terrain used for world generaion on this screen.\n"
                + "Note: 'Is full world' must be checked (on the main new World/Kingdom Setup Screen) for these to be used.\n"
                + "      Also note changing these defaults will cause the conversion to an isometric map to fail."),0,0,3,1);
        
        grid.add(new Label("Default Terrain"),0,1);
        grid.add(new Label("Customized Terrain"),1,1);
        grid.add(new Label("Description"),2,1);
        worldTerrainTypeCombos.clear();    //Keep one combo per default terrain row
        for (int i = 0; i< defaultTerrain.length; i++) {
            // Every defaultTerrain key starts with the eight-character "Classic/", so substring(8)
            // shows only the terrain name.
            Label nameLabel = new Label(defaultTerrain[i][0].substring(8));
           nameLabel.setMinWidth(180);
           nameLabel.setMaxWidth(180);
            grid.add(nameLabel,0,i+2);

            ComboBox<String> terraintypecombo =new ComboBox<>();
            List<String> list = new ArrayList<>(Terrain.DEFAULT_TERRAIN.keySet());
            ObservableList<String> observableList = FXCollections.observableArrayList(list);
            // The predicate that always returns true starts with the full terrain list visible.
            FilteredList<String> filteredItems = new FilteredList<>(observableList, p -> true);

            //Filter the items as the user types in the editor
            terraintypecombo.getEditor().textProperty().addListener((obs, oldValue, newValue) -> {
                TextField editor = terraintypecombo.getEditor();
                String selected = terraintypecombo.getSelectionModel().getSelectedItem();

                Platform.runLater(() -> {
                    if (selected == null || !selected.equals(editor.getText())) {
                        filteredItems.setPredicate(item -> {
                            if (item.toUpperCase().contains(newValue.toUpperCase())) {
                                return true;
                            } else {
                                return false;
                            }
                        });
                    }
                });
            });

            terraintypecombo.setItems(filteredItems);
            terraintypecombo.setMaxWidth(270);
           terraintypecombo.setMinWidth(270);
            // The default key is selected before the combo becomes editable. callGenerateMapTask
            // compares the selected item with that same key to decide whether a substitution is
            // needed.
            terraintypecombo.getSelectionModel().select(defaultTerrain[i][0]);
            terraintypecombo.setEditable(true);
            worldTerrainTypeCombos.add(terraintypecombo);
            grid.add(new Label(defaultTerrain[i][1]),2,i+2);
            grid.add(terraintypecombo,1,i+2);
        }
        
        GridPane bottomGrid = new GridPane();
        bottomGrid.setHgap(5); //spacing between columns
        bottomGrid.setVgap(5); //spacing between rows
        bottomGrid.setPadding(new Insets(5, 5, 5, 5)); //an Inset for the data :Top Right Bottom Left
                
        //the true pulls up the region settings, false is world
        Button loadSettingsButton = new Button("Load Settings");
        loadSettingsButton.setOnAction(event -> loadSettings(false));
        bottomGrid.add(loadSettingsButton,1,0,1,1);
        Button saveSettingsButton = new Button("Save Settings");
        saveSettingsButton.setOnAction(event -> saveSettings(false));
        bottomGrid.add(saveSettingsButton,2,0,1,1);
        borderPane.setBottom(bottomGrid);

        d.getDialogPane().setContent(borderPane);

        ButtonType buttonTypeCancel = new ButtonType("OK", ButtonBar.ButtonData.CANCEL_CLOSE);
        d.getDialogPane().getButtonTypes().setAll(buttonTypeCancel);
        d.showAndWait();

    }

    /**
     * Reads a text file of key=value lines chosen by the user, skipping blank lines. In region
     * mode it replaces terrainToProbabilities, and in world mode it selects combos by key. It
     * relies on the matching dialog's controls existing, and each line must contain '='; a region
     * value that is not a number throws NumberFormatException, which the IOException handler does
     * not catch.
     */
    public void loadSettings(boolean isRegion) {
        FileChooser fc = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Properties (*.properties)", "*.properties");
        fc.getExtensionFilters().add(extFilter);
        File d = FileSaveLoad.getLastUsedDir();
        if (d != null) {
            fc.setInitialDirectory(d);
        }
        File f = fc.showOpenDialog(null);
        if (f != null) {            
            try {
                if(isRegion) {
                    // The list is emptied before reading, so a failure part-way through leaves
                    // only the rows read so far.
                    terrainToProbabilities.clear();
                }
                FileReader fr = new FileReader(f);
                BufferedReader br = new BufferedReader(fr);
                List<String> lines = new ArrayList<>();
                String line = br.readLine();
                List<String> errorList = new ArrayList<>();
                int linecount = 0;
                while (line != null) {                     
                    // Blank lines skip the increment at the end of the loop, so linecount counts
                    // only real lines and stays aligned with the dialog's row indices.
                    if (!line.trim().equals("")) {
                        lines.add(line);
                    } else {
                        line = br.readLine();
                        continue;
                    }
                    if(isRegion) {
                        // The key is the text before the first '=', and the values after it are
                        // split on commas and parsed as doubles.
                        String key = line.substring(0,line.indexOf('='));
                        String vals = line.substring(line.indexOf("=")+1);
                        String[] valsArray = vals.split(",");
                        Double[] valDoubles = new Double[valsArray.length];
                        for (int i = 0; i < valsArray.length; i++) {
                            valDoubles[i] = Double.valueOf(valsArray[i]);
                        }
                        terrainToProbabilities.add(new Pair<>(key,valDoubles));
                        for (int i = 0; i < valsArray.length; i++) {
                            // Setting each spinner fires its listener, which writes into the pair
                            // just added and recomputes value 10 whenever the spinner's value
                            // actually changes. The file's own last value is therefore usually
                            // replaced.
                            if(i != valsArray.length-1) {   //don't set the last one, it'll be automatically tallied from the rest
                                regionTerrainPercentSpinners[linecount][i].getValueFactory().setValue(valDoubles[i]);
                            }                            
                        }
                        // Selecting the row's combo fires its listener, which rebuilds that pair
                        // with the same array and renames the column header.
                        regionTerrainTypeCombos.get(linecount).getSelectionModel().select(key);
                    } else {
                        //world terrain to terrain type
                        String key = line.substring(0,line.indexOf('='));
                        String val = line.substring(line.indexOf("=")+1);
                        // A value that is missing from Terrain.terrainTypes is recorded as an
                        // error and its row is left unchanged. A valid value whose key matches no
                        // defaultTerrain row is ignored without an error.
                        if(!Terrain.terrainTypes.containsKey(val)) {
                            errorList.add(val + " not found.");
                        } else {
                            for (int i = 0; i < defaultTerrain.length; i++) {
                                if(key.equals(defaultTerrain[i][0])) {
                                    worldTerrainTypeCombos.get(i).getSelectionModel().select(val);
                                }
                            }                            
                        }
                    }
                    line = br.readLine();
                    linecount++;
                }
                worldographer.addStatus("Loaded " + (isRegion?"region":"world") + " terrain settings successfully. TerrainToProbabilities size:" + terrainToProbabilities.size(),false);
                if(errorList.size() > 0) {
                    //There were some errors, notify user
                    String details = "";
                    // The error messages are joined with newlines into the details text of a
                    // single dialog.
                    for (int i = 0; i < errorList.size(); i++) {
                        if(i != 0) {
                            details = details + "\n";
                        }
                        details = details + errorList.get(i);
                    }
                    StandardDialog.showDialog(worldographer.getPrimaryStage(), "Load Settings", 
                            "Load Settings Errors", "Some of the terrain properties weren't set correctly. "
                                    + "Show details for more information.", 
                            details,null);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }    

    /**
     * Writes the format that loadSettings reads. Region lines look like "Classic/Flat Desert
     * Rocky=26.0,10.0,...,37.0", with each Double written by string concatenation, while world
     * lines pair each defaultTerrain key with its combo's selection. Lines are separated by "\n"
     * with none at the end.
     */
    public void saveSettings(boolean isRegion) {
        FileChooser fc = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Properties (*.properties)", "*.properties");
        fc.getExtensionFilters().add(extFilter);

        File d = FileSaveLoad.getLastUsedDir();
        if (d != null) {
            fc.setInitialDirectory(d);
        }
        File f = fc.showSaveDialog(null);

        if (f != null) {
            String out = "";
            if(isRegion) {
                for (int i = 0; i < terrainToProbabilities.size(); i++) {
                    if (i!= 0) out += "\n";
                    String key = terrainToProbabilities.get(i).getKey();

                    out += key + "=";

                    Double[] vals = terrainToProbabilities.get(i).getValue();
                    for (int j = 0; j < vals.length; j++) {
                        if (j != 0) out += ",";
                        out += vals[j];
                    }
                }
            } else {    //world settings
                for (int i = 0; i < defaultTerrain.length; i++) {
                    if (i != 0) out += "\n";
                    // Reads worldTerrainTypeCombos by row index, so the world dialog must have
                    // built its combos before this runs.
                    out += defaultTerrain[i][0] + "=" + worldTerrainTypeCombos.get(i).getSelectionModel().getSelectedItem();
                }
            }
            //Write the text to file
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(f);
                // The writer uses the platform's default character encoding. It is flushed so its
                // buffered text reaches the stream before the stream is closed.
                OutputStreamWriter w = new OutputStreamWriter(fos);
                w.write(out);
                w.flush();
                fos.close();
                worldographer.addStatus("Saved " + (isRegion?"region":"world") + " terrain settings successfully",false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the stage set in start; it is null if start has not run.
     */
    public Stage getPopupStage() {
        return popupStage;
    }
}
