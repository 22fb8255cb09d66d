/*
 * Builds a popup for setting up a new settlement-scale hex map, with its controls prefilled from
 * stored preferences. When the user clicks "Generate Map", it turns those choices into a
 * MapDataSetup and passes it to StartNewCityDialog. start assembles the window from getSizePane
 * (orientation, grid size, hex pixel size) and getSettlementGenPane (background, roads, coast,
 * river, walls, streets, vegetation). Both builders create or initialise controls that the
 * generate handler later reads, so both must run first. The handler fills the setup, writes the
 * choices back to the same preferences node and starts the city map. Unless a terrain background
 * was chosen, it then inserts a full-map background rectangle at the front of the setup's shape
 * list and closes the popup.
 */
package com.obvibex.ographer.ui.setup;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.map.MapLogic;
import com.obvibex.ographer.map.MapProjection;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.LabelStyle;
import com.obvibex.ographer.model.typesstyles.ShapeStyle;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.dialog.StartNewCityDialog;
import com.obvibex.ographer.ui.widget.FocusSpinner;
import com.obvibex.ographer.ui.widget.PopupStage;
import com.obvibex.ographer.util.SafePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Polygon;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

/**
 * Keeps every control as a field so the generate handler can read them after the two panes are
 * built; each instance is bound to the one app passed to the constructor.
 */
public class SetupCityScreen extends PopupStage {

    /**
     * Assigned in start and closed by the generate handler when it finishes; stays null until
     * start runs.
     */
    private Stage popupStage;
    private final Worldographer worldographer;

    //General controls
    private final Spinner<Integer> hexesWideSpinner = new FocusSpinner<>(1, 10000, 100);
    private final Spinner<Integer> hexesHighSpinner = new FocusSpinner<>(1, 10000, 50);
    /**
     * Hex pixel dimensions; while useSuggestedPixelSizes is checked, updatePixelSizes overwrites
     * them with the suggested pair for the chosen orientation.
     */
    private final Spinner<Double> hexWidthSpinner = new FocusSpinner<>(1.0, 100000.0, 46.18);
    private final Spinner<Double> hexHeightSpinner = new FocusSpinner<>(1.0, 100000.0, 40.0);
    private final Spinner<Integer> populationSpinner = new FocusSpinner<>(1, 10000000, 5000);
    private final Spinner<Integer> wallTowerSpinner = new FocusSpinner<>(1, 100, 8);
    private final Spinner<Integer> wallRadiusSpinner = new FocusSpinner<>(1, 1000, 15);

    private final CheckBox useSuggestedPixelSizes = new CheckBox("Use Suggested Pixel Sizes:");
    /**
     * Created in getSettlementGenPane rather than here, so they are null until that pane is built;
     * backgroundTerrainRB and backgroundTextureRB share a toggle group with a local colour button,
     * so at most one of the three is selected.
     */
    private RadioButton backgroundTerrainRB;
    private RadioButton backgroundTextureRB;
    private RadioButton roadTextureRB;

    /**
     * Lists the names from Terrain.DEFAULT_TERRAIN; its selection always becomes
     * setup.solidTerrain, but it only names each hex's Terrain when backgroundTerrainRB is
     * selected.
     */
    private final ComboBox<String> terrainCombo = new ComboBox<>(FXCollections.observableArrayList(
            Terrain.DEFAULT_TERRAIN.keySet()));
    private ComboBox<TextureType> backgroundTextureCombo;
    private ColorPicker backgroundColorPicker;

    private ComboBox<TextureType> roadTextureCombo;
    private ColorPicker roadColorPicker;

    /**
     * Twelve clock positions, with index 0 being 12:00, so a combo's selected index is the hour
     * position on a clock face: index 3 is 3:00.
     */
    final String[] clocks = new String[]{"12:00", "1:00", "2:00", "3:00", "4:00", "5:00", "6:00", "7:00", "8:00", "9:00", "10:00", "11:00"};
    private final ComboBox<String> mainRoad1StartCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
    private final ComboBox<String> mainRoad1EndCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
    private final ComboBox<String> mainRoad2StartCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
    private final ComboBox<String> mainRoad2EndCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
    private final Spinner<Double> windinessSpinner = new FocusSpinner<>(0.0, 5.0, 0.1);
    private final CheckBox makeMainRoadsPerpendicular = new CheckBox("Road 2 Perpendicular");
    private final ComboBox<String> coastStartCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
    private final ComboBox<String> coastEndCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
    private final CheckBox hasCoast = new CheckBox("Has Coast:");
    private final ComboBox<String> riverStartCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
    private final ComboBox<String> riverEndCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
    private final CheckBox hasRiver = new CheckBox("Has River:");
    private final CheckBox denseCB = new CheckBox("Dense Buildings");
    /**
     * Shown as "Building Road Distance" with a "(% tile)" unit label; saved and restored under the
     * extraPushBack key.
     */
    private final Spinner<Integer> extraPushBackSpinner = new FocusSpinner<>(0, 400, 20);

    private final CheckBox hasWall = new CheckBox("Has Wall: ");

    /**
     * The stored buildingLabels preference is restored by selecting whichever of these strings
     * matches it, defaulting to Name.
     */
    public final static String[] buildingLabelOptions = new String[]{"Name", "Coordinate", "Name & Coord", "None"};
    private final ComboBox<String> buildingLabelCombo = new ComboBox<>(FXCollections.observableArrayList(buildingLabelOptions));
    /**
     * Offers every LAYOUTS constant; the selection is persisted by constant name.
     */
    private final ComboBox<LAYOUTS> streetLayoutCombo = new ComboBox<>(FXCollections.observableArrayList(LAYOUTS.values()));
    /**
     * Built in getSettlementGenPane with its starting value read straight from preferences, unlike
     * the spinners above that are created here and set later.
     */
    private Spinner<Integer> numStreetsSpinner;
    private final Spinner<Integer> skipChanceSpinner = new FocusSpinner<>(1, 100, 15);
    private final Spinner<Double> streetDistanceSpinner = new FocusSpinner<>(1.0, 100.0, 4.0);
    private final Spinner<Integer> deciduousSpinner = new FocusSpinner<>(0, 100, 20);
    private final Spinner<Integer> evergreenSpinner = new FocusSpinner<>(0, 100, 5);
    private final Spinner<Integer> tropicalSpinner = new FocusSpinner<>(0, 100, 0);

    /**
     * Filled in getSizePane with COLUMNS and ROWS; its value drives updatePixelSizes, the
     * elevation call and the background rectangle arithmetic.
     */
    private final ComboBox<HexOrientation> orientationCombo = new ComboBox<>();
    /**
     * Its selection is saved under mapProjection, while the setup itself is always given
     * MapProjection.FLAT.
     */
    private final ComboBox<MapProjection> projectionCombo = new ComboBox<>();

    //Prefs stuff
    SafePreferences prefs = new SafePreferences("com/obvibex/worldographer2025");
    /**
     * Created in getSettlementGenPane; its state becomes city.dontGenerate and is saved under the
     * dontGenerate key.
     */
    CheckBox blankMapCheckBox;


    /**
     * Only records the app; the window and its controls are set up later in start.
     */
    public SetupCityScreen(final Worldographer app) {
        super();
        worldographer = app;
    }

    /**
     * Lays out the two panes and the generate button, then hands the scroll pane to
     * setLocationAndPopup. The pane builders run here before any click is possible, which matters
     * because they create fields the handler dereferences.
     */
    @Override
    public void start(final Stage popStage) {
        popupStage = popStage;

        popupStage.setTitle("Worldographer City/Town/Village Setup Screen");
        final ScrollPane sp = new ScrollPane();
        final BorderPane borderPane = new BorderPane();
        borderPane.setPadding(new Insets(1, 1, 1, 1));
        borderPane.setLeft(getSizePane());
        borderPane.setRight(getSettlementGenPane());

        final Button generateButton = new Button("Generate Map");
        // Runs in a fixed order: build terrain, fill the setup, save preferences, start the city
        // map, then add the background shape and close.
        generateButton.setOnAction(e -> {

            // Default name given to every hex unless the terrain background is chosen. The same
            // value is saved as solidTerrain, so a texture or colour background stores "Border
            // Only" rather than the combo's choice.
            String ter = "Border Only";
            if (backgroundTerrainRB.isSelected()) {
                ter = terrainCombo.getSelectionModel().getSelectedItem();
            }
            // Indexed [x][y]: the outer length is the width in hexes and t[0].length the height,
            // which the loops below rely on. For 100 by 50 this makes 5000 cells, each given its
            // own Terrain instance rather than one shared object.
            final Terrain[][] t = new Terrain[hexesWideSpinner.getValue()][hexesHighSpinner.getValue()];
            final MapDataSetup setup = new MapDataSetup();
            for (int y = 0; y < t[0].length; y++) {
                for (int x = 0; x < t.length; x++) {
                    t[x][y] = new Terrain(ter, true);
                }
            }
            worldographer.addStatus("Terrain created.");
            setup.setTerrainByViewLevel(ViewLevel.SETTLEMENT, t);
            setup.hexWidth = hexWidthSpinner.getValue();
            setup.hexHeight = hexHeightSpinner.getValue();
            setup.hexOrientation = orientationCombo.getValue();
            setup.mapProjection = MapProjection.FLAT;
            setup.generateOneTerrain = true;
            // Read from the combo even when the terrain radio is not selected, so it can differ
            // from the name given to each hex above.
            setup.solidTerrain = terrainCombo.getSelectionModel().getSelectedItem();
            setup.notes = new HashSet<>();
            setup.numNations = 1; //TODO: What to set this at? What does it do later?

            // Fresh label and shape style maps are filled for the settlement view level and handed
            // to the setup, so no style map is reused between runs.
            final Map<String, LabelStyle> labelStyleMap = new HashMap<>();
            LabelStyle.setupLabelStyles(labelStyleMap, ViewLevel.SETTLEMENT);
            setup.labelStyles = labelStyleMap;

            final Map<String, ShapeStyle> shapeStyleMap = new HashMap<>();
            ShapeStyle.setupShapeStyles(shapeStyleMap, ViewLevel.SETTLEMENT);
            setup.shapeStyles = shapeStyleMap;
            worldographer.addStatus("Label & shape styles created.");

            setup.city.population = populationSpinner.getValue();
            setup.city.dense = denseCB.isSelected();
            setup.city.extraPushBack = extraPushBackSpinner.getValue();
            setup.city.hasCoast = hasCoast.isSelected();
            setup.city.coastStart = coastStartCombo.getSelectionModel().getSelectedIndex();
            setup.city.coastEnd = coastEndCombo.getSelectionModel().getSelectedIndex();
            setup.city.hasRiver = hasRiver.isSelected();
            setup.city.riverStart = riverStartCombo.getSelectionModel().getSelectedIndex();
            setup.city.riverEnd = riverEndCombo.getSelectionModel().getSelectedIndex();
            // Road endpoints pass the clock label string, such as "3:00", whereas coast and river
            // above pass the combo index.
            setup.city.mainRoad1Start = mainRoad1StartCombo.getSelectionModel().getSelectedItem();
            setup.city.mainRoad1End = mainRoad1EndCombo.getSelectionModel().getSelectedItem();
            setup.city.mainRoad2Start = mainRoad2StartCombo.getSelectionModel().getSelectedItem();
            setup.city.mainRoad2End = mainRoad2EndCombo.getSelectionModel().getSelectedItem();
            setup.city.mainRoadsPerpendicular = makeMainRoadsPerpendicular.isSelected();
            setup.city.windiness = windinessSpinner.getValue();
            setup.city.skipChance = skipChanceSpinner.getValue();
            setup.city.streetDistance = streetDistanceSpinner.getValue();
            setup.city.streetLayout = streetLayoutCombo.getSelectionModel().getSelectedItem();
            setup.city.buildingLabels = buildingLabelCombo.getSelectionModel().getSelectedItem();
            setup.city.numStreets = numStreetsSpinner.getValue();
            setup.city.hasWall = hasWall.isSelected();
            setup.city.wallTowers = wallTowerSpinner.getValue();
            setup.city.wallRadius = wallRadiusSpinner.getValue();
            setup.city.dontGenerate = blankMapCheckBox.isSelected();
            setup.city.deciduous = deciduousSpinner.getValue();
            setup.city.tropical = tropicalSpinner.getValue();
            setup.city.evergreen = evergreenSpinner.getValue();
            // Texture is checked first, then terrain, and anything else yields color; bgTexture
            // and bgColor are copied regardless of which type is chosen.
            setup.city.bgType = (backgroundTextureRB.isSelected() ? "texture" : (backgroundTerrainRB.isSelected() ? "terrain" : "color"));
            setup.city.bgTexture = backgroundTextureCombo.getValue();
            setup.bgColor = backgroundColorPicker.getValue();

            // Same pattern for roads with only two choices: texture if that button is selected,
            // otherwise color.
            setup.city.roadtype = (roadTextureRB.isSelected() ? "texture" : "color");
            setup.city.roadtexture = roadTextureCombo.getValue();
            setup.city.roadcolor = roadColorPicker.getValue();

            worldographer.addStatus("Data setup complete.");

            // Preferences are written before the map is started, so an exception later in the
            // handler still leaves these choices saved. The orientation is saved in its string
            // form; on restore, getSizePane only recognises the exact text "Rows Line Up".
            prefs.put("hexOrientation", "" + orientationCombo.getValue());
            prefs.put("mapProjection", "" + projectionCombo.getSelectionModel().getSelectedItem());
            prefs.put("useSuggestedPixelSizes", "" + useSuggestedPixelSizes.isSelected());
            prefs.put("hexWidth", "" + hexWidthSpinner.getValue());
            prefs.put("hexHeight", "" + hexHeightSpinner.getValue());
            prefs.put("solidTerrain", ter);
            prefs.putInt("population", populationSpinner.getValue());
            prefs.putBoolean("dense", denseCB.isSelected());
            prefs.putInt("extraPushBack", extraPushBackSpinner.getValue());
            prefs.putBoolean("hasCoast", hasCoast.isSelected());
            // Combo positions are saved as indices, which the pane builder passes straight back to
            // select(int).
            prefs.putInt("coastStart", coastStartCombo.getSelectionModel().getSelectedIndex());
            prefs.putInt("coastEnd", coastEndCombo.getSelectionModel().getSelectedIndex());
            prefs.putBoolean("hasRiver", hasRiver.isSelected());
            prefs.putInt("riverStart", riverStartCombo.getSelectionModel().getSelectedIndex());
            prefs.putInt("riverEnd", riverEndCombo.getSelectionModel().getSelectedIndex());
            prefs.putInt("mainRoad1Start", mainRoad1StartCombo.getSelectionModel().getSelectedIndex());
            prefs.putInt("mainRoad1End", mainRoad1EndCombo.getSelectionModel().getSelectedIndex());
            prefs.putInt("mainRoad2Start", mainRoad2StartCombo.getSelectionModel().getSelectedIndex());
            prefs.putInt("mainRoad2End", mainRoad2EndCombo.getSelectionModel().getSelectedIndex());
            prefs.putBoolean("mainRoadsPerpendicular", makeMainRoadsPerpendicular.isSelected());
            prefs.putDouble("windiness", windinessSpinner.getValue());
            prefs.putInt("skipChance", skipChanceSpinner.getValue());
            prefs.putDouble("streetDistance", streetDistanceSpinner.getValue());
            // Saved with name() so that LAYOUTS.valueOf can turn it back into the constant on the
            // next open.
            prefs.put("streetLayout", streetLayoutCombo.getSelectionModel().getSelectedItem().name());
            prefs.put("buildingLabels", buildingLabelCombo.getSelectionModel().getSelectedItem());
            prefs.putInt("numStreets", numStreetsSpinner.getValue());
            prefs.putBoolean("hasWall", hasWall.isSelected());
            prefs.putInt("wallTowers", wallTowerSpinner.getValue());
            prefs.putInt("wallRadius", wallRadiusSpinner.getValue());
            prefs.putBoolean("dontGenerate", blankMapCheckBox.isSelected());
            prefs.putInt("deciduous", deciduousSpinner.getValue());
            prefs.putInt("tropical", tropicalSpinner.getValue());
            prefs.putInt("evergreen", evergreenSpinner.getValue());
            prefs.put("bgtype", (backgroundTextureRB.isSelected() ? "texture" : (backgroundTerrainRB.isSelected() ? "terrain" : "color")));
            // Saved via getType; the pane builder restores it by looking this string up as a key
            // of TextureType.ALL_TEXTURES.
            prefs.put("bgtexture", backgroundTextureCombo.getValue().getType());
            // Stored as "r,g,b", each channel a double from 0.0 to 1.0, which the pane builder
            // splits on commas and parses back; opacity is not saved and is restored as 1.0.
            prefs.put("bgcolor", backgroundColorPicker.getValue().getRed() + "," + backgroundColorPicker.getValue().getGreen() + "," + backgroundColorPicker.getValue().getBlue());
            prefs.put("roadtype", (roadTextureRB.isSelected() ? "texture" : "color"));
            prefs.put("roadtexture", roadTextureCombo.getValue().getType());
            prefs.put("roadcolor", roadColorPicker.getValue().getRed() + "," + roadColorPicker.getValue().getGreen() + "," + roadColorPicker.getValue().getBlue());
            // Saved as strings because getSizePane reads them with prefs.get and Integer.parseInt.
            prefs.put("hexesWide", "" + hexesWideSpinner.getValue());
            prefs.put("hexesHigh", "" + hexesHighSpinner.getValue());
            prefs.put("initialView", "" + ViewLevel.SETTLEMENT);
            worldographer.addStatus("Preferences stored.");

            // The same array is handed to setTerrainByViewLevel above, stored here as
            // settlementTerrain and passed to MapLogic.setElevations with the chosen orientation,
            // all before the dialog starts the map.
            setup.settlementTerrain = t;
            MapLogic.setElevations(t, orientationCombo.getValue());
            // Empty lists assigned to the setup; the background shape below is inserted into this
            // same shapes list object after startNewCityMap has been called.
            final List<MapShape> shapes = new ArrayList<>();
            final List<Feature> features = new ArrayList<>();
            setup.shapes = shapes;
            setup.features = features;

            worldographer.addStatus("Starting city map.");
            // Receives the filled setup and the app. Every field of the setup is assigned above
            // this call; the only later change is the background insertion into the shapes list.
            new StartNewCityDialog().startNewCityMap(setup, worldographer);

            // A full-map rectangle is only built for texture or colour backgrounds; with a terrain
            // background the hexes themselves provide it.
            if (!backgroundTerrainRB.isSelected()) {
                final Polygon bgpoly = new Polygon();
                // Starts at 300 per hex on each axis, then adjusts for how hexes interlock. For
                // 100 by 50 hexes, COLUMNS gives a width of 30000 × 3/4 + 75 = 22575 and a height
                // of 15000 + 150 = 15150. ROWS gives a width of 30000 + 150 = 30150 and a height
                // of 15000 × 3/4 + 75 = 11325. Any other orientation value leaves 30000 by 15000.
                double width = 300 * (hexesWideSpinner.getValue());
                double height = 300 * (hexesHighSpinner.getValue());
                if (orientationCombo.getValue() == HexOrientation.COLUMNS) {
                    width = ((3.0 * width) / 4.0) + (1.5 * 50);
                    height = height + (3 * 50); //Extra 1/2 is for top/bottom
                } else if (orientationCombo.getValue() == HexOrientation.ROWS) {
                    width = width + (3 * 50); //Extra 1/2 is for left/right
                    height = ((height * 3.0) / 4.0) + (1.5 * 50);
                }
                // Four corners clockwise from the origin, forming an axis-aligned rectangle over
                // the computed map area.
                bgpoly.getPoints().addAll(0.0, 0.0, width, 0.0, width, height, 0.0, height);
                // The "Below All" layer is looked up from the app's current map data, which is
                // read here, after startNewCityMap has run.
                final MapShape bg = new MapShape(ViewLevel.SETTLEMENT, ViewLevel.SETTLEMENT, bgpoly, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false, "background", 0.0, 0.0, 0.0, 0.0, true, true, true, true,
                        Worldographer.getMapUI().getMapData().getMapLayer("Below All"));
                // Zero stroke so the rectangle draws no outline along the map edge.
                bgpoly.setStrokeWidth(0.0);
                if (backgroundTextureRB.isSelected()) {
                    // The texture is recorded on the MapShape, and the next lines also paint it
                    // directly onto the polygon.
                    bg.setFillTexture(backgroundTextureCombo.getValue());
                    // With proportional set to false, the anchor and size are absolute pixels, so
                    // the icon repeats as 50 by 25 tiles starting from the polygon's origin.
                    final ImagePattern newtexture = new ImagePattern(backgroundTextureCombo.getValue().getIcon(), 0, 0, 50, 25, false);
                    bgpoly.setFill(newtexture);
                } else {
                    bgpoly.setFill(backgroundColorPicker.getValue());
                }
                shapes.add(0, bg); //Set to index 0 (AKA calls it first) to always be in the background

                worldographer.addStatus("background Shape created.");
            }

            // Reached only when every earlier step returns normally; an exception thrown above
            // leaves the popup open.
            popupStage.close();
        });
        final HBox buttons = new HBox();
        buttons.setAlignment(Pos.CENTER);
        buttons.getChildren().add(generateButton);
        borderPane.setBottom(buttons);
        sp.setContent(borderPane);

        //render popup
        super.setLocationAndPopup(sp, worldographer, popupStage);
    }

    /**
     * Builds the left column: orientation, grid size, hex pixel size and the suggestion toggle,
     * each initialised from preferences. Both the orientation listener and the checkbox action
     * route through updatePixelSizes.
     */
    private GridPane getSizePane() {

        final GridPane grid = new GridPane();

        grid.setAlignment(Pos.CENTER);
        grid.setHgap(3);
        grid.setVgap(3);
        grid.setPadding(new Insets(3));
        // Replaces the CENTER alignment set a few lines above.
        grid.setAlignment(Pos.TOP_CENTER);

        final Label titlelabel = new Label("Map Attributes");
        titlelabel.setFont(Font.font("Tahoma", FontWeight.NORMAL, 20));
        grid.add(titlelabel, 0, 0, 2, 1);

        final Label orientationLabel = new Label("Hex Orientation:");
        orientationLabel.setMinWidth(100);
        orientationCombo.getItems().addAll(HexOrientation.COLUMNS, HexOrientation.ROWS);
        HexOrientation hor = HexOrientation.COLUMNS;
        // Only the exact string "Rows Line Up" selects ROWS; a missing key, the default or any
        // other stored text gives COLUMNS.
        final String ho = prefs.get("hexOrientation", "Columns Line Up");
        if ("Rows Line Up".equals(ho)) {
            hor = HexOrientation.ROWS;
        }
        orientationCombo.setValue(hor); //Columns by default
        orientationCombo.setMinWidth(100);
        // Registered after setValue, so restoring the saved orientation does not reset the saved
        // pixel sizes when the popup opens.
        orientationCombo.valueProperty().addListener(event -> {
            updatePixelSizes();
        });
        grid.add(orientationLabel, 0, 1);
        grid.add(orientationCombo, 1, 1);

        final GridPane orientgrid = new GridPane();

        orientgrid.setAlignment(Pos.CENTER);
        orientgrid.setHgap(0);
        orientgrid.setVgap(0);
        orientgrid.setPadding(new Insets(0, 0, 0, 0));
        orientgrid.setAlignment(Pos.TOP_CENTER);
        // A JavaFX node has only one parent, so adding the label and combo here moves them out of
        // grid. They end up inside orientgrid, which spans both columns at row 1.
        orientgrid.add(orientationLabel, 0, 1);
        orientgrid.add(orientationCombo, 1, 1);

        grid.add(orientgrid, 0, 1, 2, 1);

        final Label wideLabel = new Label("Hexes Wide:");
        grid.add(wideLabel, 0, 3);
        hexesWideSpinner.setMaxWidth(80.0);
        // Integer.parseInt throws NumberFormatException if the stored text is not an integer; the
        // handler saves these as plain integer strings.
        hexesWideSpinner.getValueFactory().setValue(Integer.parseInt(prefs.get("hexesWide", "100")));
        grid.add(hexesWideSpinner, 1, 3);

        final Label highLabel = new Label("Hexes High:");
        grid.add(highLabel, 0, 4);
        hexesHighSpinner.setMaxWidth(80.0);
        hexesHighSpinner.getValueFactory().setValue(Integer.parseInt(prefs.get("hexesHigh", "50")));
        grid.add(hexesHighSpinner, 1, 4);

        final Label widthLabel = new Label("Hex Width (pixels):");
        grid.add(widthLabel, 0, 6);
        // Double.valueOf parses the stored string; the 46.18 by 40 default is the columns pair
        // that updatePixelSizes also uses.
        hexWidthSpinner.getValueFactory().setValue(Double.valueOf(prefs.get("hexWidth", "46.18")));
        hexWidthSpinner.setMinWidth(80.0);
        hexWidthSpinner.setMaxWidth(80.0);
        hexWidthSpinner.setEditable(true);
        grid.add(hexWidthSpinner, 1, 6);

        final Label heightLabel = new Label("Hex Height (pixels):");
        grid.add(heightLabel, 0, 7);
        hexHeightSpinner.getValueFactory().setValue(Double.valueOf(prefs.get("hexHeight", "40")));
        hexHeightSpinner.setMinWidth(80.0);
        hexHeightSpinner.setMaxWidth(80.0);
        hexHeightSpinner.setEditable(true);
        grid.add(hexHeightSpinner, 1, 7);

        // setOnAction fires only on user clicks, not on setSelected, so restoring this state does
        // not overwrite the restored pixel sizes.
        useSuggestedPixelSizes.setSelected(Boolean.parseBoolean(prefs.get("useSuggestedPixelSizes", "true")));
        useSuggestedPixelSizes.setOnAction(event -> {
            updatePixelSizes();
        });
        grid.add(useSuggestedPixelSizes, 0, 8, 2, 1);

        final Label tipsLabel = new Label("Suggestions:");
        grid.add(tipsLabel, 0, 9, 2, 1);
        final Label tips1Label = new Label("* For true hexagons and columns orientation,\n   use width of 46.18 and height of 40.\n* For true hexagons and rows orientation,\n   use with of 40 and height of 46.18.\n* You can change these while viewing.");
        tips1Label.setStyle("-fx-font-size: 10px");
        grid.add(tips1Label, 0, 10, 2, 1);

        return grid;
    }

    /**
     * Does nothing while the suggestion box is unchecked, leaving custom sizes alone. Otherwise
     * COLUMNS gets 46.18 wide by 40 high and ROWS the same pair swapped, e.g. switching to ROWS
     * turns 46.18 by 40 into 40 by 46.18.
     */
    private void updatePixelSizes() {
        if (useSuggestedPixelSizes.isSelected()) {
            if (orientationCombo.getValue() == HexOrientation.COLUMNS) {
                hexWidthSpinner.getValueFactory().setValue(46.18);
                hexHeightSpinner.getValueFactory().setValue(40.0);
            } else if (orientationCombo.getValue() == HexOrientation.ROWS) {
                hexWidthSpinner.getValueFactory().setValue(40.0);
                hexHeightSpinner.getValueFactory().setValue(46.18);
            }
        }
    }

    /**
     * Builds the right column and assigns the fields left empty at declaration: both radio
     * buttons, the texture combos, the colour pickers, numStreetsSpinner and blankMapCheckBox. It
     * must therefore run before the generate handler. Controls are initialised from preferences,
     * with random clock positions as defaults where nothing is stored.
     */
    private GridPane getSettlementGenPane() {

        final GridPane grid = new GridPane();

        grid.setHgap(3);
        grid.setVgap(3);
        grid.setPadding(new Insets(3));

        final Label scenetitle = new Label("Settlement Generation");
        scenetitle.setFont(Font.font("Tahoma", FontWeight.NORMAL, 20));
        grid.add(scenetitle, 0, 0, 4, 1);

        blankMapCheckBox = new CheckBox("Blank Map (place roads/buildings/etc. later)");
        blankMapCheckBox.setTooltip(new Tooltip("Check this if you wish to generate the city by placing everything by hand or using the \n"
            + "'Generate' menu --which appears after you start a city/village."));
        blankMapCheckBox.setSelected(prefs.getBoolean("dontGenerate", Boolean.FALSE));
        grid.add(blankMapCheckBox, 0, 1);

        final ToggleGroup group = new ToggleGroup();
        backgroundTerrainRB = new RadioButton("Background Terrain: ");
        backgroundTerrainRB.setMinWidth(140);
        backgroundTextureRB = new RadioButton("Texture: ");
        backgroundTextureRB.setMinWidth(70);
        final RadioButton backgroundColorRB = new RadioButton("Color: ");
        backgroundColorRB.setMinWidth(65);

        backgroundTerrainRB.setToggleGroup(group);
        backgroundTextureRB.setToggleGroup(group);
        backgroundColorRB.setToggleGroup(group);
        // With no stored value texture is chosen; any stored text other than texture or terrain
        // selects the colour button.
        if (prefs.get("bgtype", "texture").equals("texture")) {
            backgroundTextureRB.setSelected(true);
        } else if (prefs.get("bgtype", "texture").equals("terrain")) {
            backgroundTerrainRB.setSelected(true);
        } else {
            backgroundColorRB.setSelected(true);
        }
        final HBox bgbox1 = new HBox();
        bgbox1.getChildren().add(backgroundTerrainRB);
        // Selects by terrain name, using the value the handler saved under solidTerrain.
        terrainCombo.getSelectionModel().select(prefs.get("solidTerrain", "ISO Cols Other Grass"));
        bgbox1.getChildren().add(terrainCombo);
        grid.add(bgbox1, 0, 2);

        final HBox bgbox2 = new HBox();
        bgbox2.setAlignment(Pos.CENTER_LEFT);
        final Label orlabel = new Label("     or ");
        orlabel.setMinWidth(30);
        bgbox2.getChildren().add(orlabel);
        bgbox2.getChildren().add(backgroundTextureRB);
        // This one list backs both the background and the road texture combos.
        final ObservableList<TextureType> texturesList = FXCollections.observableArrayList(TextureType.ALL_TEXTURES.values());
        backgroundTextureCombo = new ComboBox<>(texturesList);
        backgroundTextureCombo.setMaxWidth(180.0);

        // Looks the stored name up as a key of TextureType.ALL_TEXTURES, the same string the
        // handler saved via getType.
        final String tt = prefs.get("bgtexture", "Forest Floor");
        backgroundTextureCombo.getSelectionModel().select(TextureType.ALL_TEXTURES.get(tt));
        bgbox2.getChildren().add(backgroundTextureCombo);
        bgbox2.getChildren().add(new Label(" or "));

        // A default or saved colour string is parsed the same way: three comma-separated channels,
        // trimmed, each from 0 to 1, with full opacity added. A string with fewer than three parts
        // throws ArrayIndexOutOfBoundsException.
        final String[] colorstr = prefs.get("bgcolor", "0.659,0.753,0.459").split(",");
        final Color color = new Color(Float.parseFloat(colorstr[0].trim()), Float.parseFloat(colorstr[1].trim()), Float.parseFloat(colorstr[2].trim()), 1.0);
        backgroundColorPicker = new ColorPicker(color);
        bgbox2.getChildren().add(backgroundColorRB);
        bgbox2.getChildren().add(backgroundColorPicker);
        grid.add(bgbox2, 0, 3);

        final HBox populationBox = new HBox();
        populationBox.setAlignment(Pos.CENTER_LEFT);
        populationBox.getChildren().add(new Label("Population: "));
        denseCB.setSelected(prefs.getBoolean("dense", Boolean.FALSE));
        populationBox.getChildren().add(denseCB);

        populationSpinner.getValueFactory().setValue(prefs.getInt("population", 5000));
        populationSpinner.setMinWidth(50);
        populationBox.getChildren().add(populationSpinner);
        grid.add(populationBox, 0, 4);

        final HBox epbox = new HBox();
        final Label buildingRoadDistanceLabel = new Label("Building Road Distance: ");
        epbox.setAlignment(Pos.CENTER_LEFT);
        epbox.getChildren().add(buildingRoadDistanceLabel);
        extraPushBackSpinner.getValueFactory().setValue(prefs.getInt("extraPushBack", 20));
        extraPushBackSpinner.setMaxWidth(70);
        epbox.getChildren().add(extraPushBackSpinner);
        final Label percentTile = new Label("(% tile) ");
        epbox.getChildren().add(percentTile);

        final Label labelsLabel = new Label(" Labels: ");
        epbox.getChildren().add(labelsLabel);
        buildingLabelCombo.getSelectionModel().select(prefs.get("buildingLabels", "Name"));
        epbox.getChildren().add(buildingLabelCombo);

        grid.add(epbox, 0, 5);

        final HBox coastBox = new HBox();
        coastBox.setAlignment(Pos.CENTER_LEFT);
        hasCoast.setSelected(prefs.getBoolean("hasCoast", Boolean.FALSE));
        // Random defaults are used only when no coast positions are stored. The start is 0 to 11
        // and the end is the start plus 0 to 11, wrapped with % 12, so the end may equal the
        // start. For example, start 9 plus 5 gives 14 % 12 = 2, which is 2:00.
        final int cstart = (int) (Math.random() * 12.0);
        final int cend = (cstart + (int) (Math.random() * 12.0)) % 12;
        coastStartCombo.getSelectionModel().select(prefs.getInt("coastStart", cstart));
        coastEndCombo.getSelectionModel().select(prefs.getInt("coastEnd", cend));
        coastBox.getChildren().add(hasCoast);
        coastBox.getChildren().add(new Label(" Coast Begin & End: "));
        coastBox.getChildren().add(coastStartCombo);
        coastBox.getChildren().add(coastEndCombo);
        grid.add(coastBox, 0, 6);

        final HBox riverBox = new HBox();
        riverBox.setAlignment(Pos.CENTER_LEFT);
        hasRiver.setSelected(prefs.getBoolean("hasRiver", Boolean.FALSE));
        final int rstart = (int) (Math.random() * 12.0);
        // The river end lies 3 to 8 positions after the start, wrapping past 12:00. For example,
        // start 10 with offset 3 + 2 gives 15 % 12 = 3, which is 3:00.
        final int rend = (rstart + 3 + (int) (Math.random() * 6.0)) % 12;
        riverStartCombo.getSelectionModel().select(prefs.getInt("riverStart", rstart));
        riverEndCombo.getSelectionModel().select(prefs.getInt("riverEnd", rend));
        riverBox.getChildren().add(hasRiver);
        riverBox.getChildren().add(new Label(" River Begin & End: "));
        riverBox.getChildren().add(riverStartCombo);
        riverBox.getChildren().add(riverEndCombo);
        grid.add(riverBox, 0, 7);

        final HBox roadBox = new HBox();
        roadBox.setAlignment(Pos.CENTER_LEFT);
        // Road 1 starts between 0 and 5 and ends 4 to 7 positions later, wrapped. Road 2 starts 2
        // to 4 positions after road 1 without wrapping, which stays within 2 to 9, and ends 4 to 7
        // positions after its own start. Example: a road 1 start of 5 with offset 4 + 3 ends at 12
        // % 12 = 0, which is 12:00. Road 2 then starts at 5 + 2 + 2 = 9 and, with offset 4 + 1,
        // ends at 14 % 12 = 2.
        final int mainroad1start = (int) (Math.random() * 6.0);
        final int mainroad1end = (mainroad1start + 4 + (int) (Math.random() * 4.0)) % 12;
        final int mainroad2start = mainroad1start + 2 + (int) (Math.random() * 3.0);
        final int mainroad2end = (mainroad2start + 4 + (int) (Math.random() * 4.0)) % 12;
        roadBox.getChildren().add(new Label("Main Road 1 Begin & End: "));
        mainRoad1StartCombo.getSelectionModel().select(prefs.getInt("mainRoad1Start", mainroad1start));
        mainRoad1EndCombo.getSelectionModel().select(prefs.getInt("mainRoad1End", mainroad1end));
        roadBox.getChildren().add(mainRoad1StartCombo);
        roadBox.getChildren().add(mainRoad1EndCombo);
        final Label windynessLabel = new Label(" Windy-ness: ");
        roadBox.getChildren().add(windynessLabel);
        windynessLabel.setAlignment(Pos.CENTER_LEFT);

        windinessSpinner.getValueFactory().setValue(prefs.getDouble("windiness", 0.1));
        windinessSpinner.setMaxWidth(75);
        roadBox.getChildren().add(windinessSpinner);
        grid.add(roadBox, 0, 8);

        final HBox road2Box = new HBox();
        road2Box.setAlignment(Pos.CENTER_LEFT);
        road2Box.getChildren().add(new Label("Main Road 2 Begin & End: "));
        mainRoad2StartCombo.getSelectionModel().select(prefs.getInt("mainRoad2Start", mainroad2start));
        mainRoad2EndCombo.getSelectionModel().select(prefs.getInt("mainRoad2End", mainroad2end));
        road2Box.getChildren().add(mainRoad2StartCombo);
        road2Box.getChildren().add(mainRoad2EndCombo);
        makeMainRoadsPerpendicular.setSelected(prefs.getBoolean("mainRoadsPerpendicular", false));
        road2Box.getChildren().add(new Label(" "));
        road2Box.getChildren().add(makeMainRoadsPerpendicular);
        grid.add(road2Box, 0, 9);

        final HBox roadColorTextureBox = new HBox();
        roadColorTextureBox.setAlignment(Pos.CENTER_LEFT);

        final ToggleGroup rgroup = new ToggleGroup();
        roadTextureRB = new RadioButton("Road Texture: ");
        final RadioButton roadColorRB = new RadioButton("Color:");
        roadColorRB.setAlignment(Pos.CENTER_LEFT);
        roadColorRB.setMinWidth(65);

        roadTextureRB.setToggleGroup(rgroup);
        roadColorRB.setToggleGroup(rgroup);
        // Any stored road type other than texture selects the colour button.
        if (prefs.get("roadtype", "texture").equals("texture")) {
            roadTextureRB.setSelected(true);
        } else {
            roadColorRB.setSelected(true);
        }
        roadColorTextureBox.getChildren().add(roadTextureRB);
        roadTextureCombo = new ComboBox<>(texturesList);

        // Looked up in TextureType.ALL_TEXTURES the same way as the background texture, using the
        // string saved under roadtexture.
        final String rtt = prefs.get("roadtexture", "Cobblestone Light");
        roadTextureCombo.getSelectionModel().select(TextureType.ALL_TEXTURES.get(rtt));

        roadColorTextureBox.getChildren().add(roadTextureCombo);
        roadColorTextureBox.getChildren().add(new Label(" or "));
        roadColorTextureBox.getChildren().add(roadColorRB);

        // Parsed with the same three-channel rule as the background colour, defaulting to a dark
        // grey at full opacity.
        final String[] rcolorstr = prefs.get("roadcolor", "0.2,0.2,0.2").split(",");
        final Color rcolor = new Color(Float.parseFloat(rcolorstr[0].trim()), Float.parseFloat(rcolorstr[1].trim()), Float.parseFloat(rcolorstr[2].trim()), 1.0);
        roadColorPicker = new ColorPicker(rcolor);

        roadColorTextureBox.getChildren().add(roadColorPicker);
        grid.add(roadColorTextureBox, 0, 10);

        final HBox wallbox = new HBox();
        wallbox.setAlignment(Pos.CENTER_LEFT);
        hasWall.setSelected(prefs.getBoolean("hasWall", Boolean.FALSE));
        wallbox.getChildren().add(hasWall);
        final Label numtowers = new Label("#Towers:");
        wallbox.getChildren().add(numtowers);

        wallTowerSpinner.getValueFactory().setValue(prefs.getInt("wallTowers", 8));
        wallTowerSpinner.setMaxWidth(70);
        wallbox.getChildren().add(wallTowerSpinner);
        final Label towerradius = new Label(" Radius (#hexes):");
        wallbox.getChildren().add(towerradius);

        // The tower count and radius spinners are restored even when hasWall is unchecked, and all
        // three values are copied into the city settings on generate.
        wallRadiusSpinner.getValueFactory().setValue(prefs.getInt("wallRadius", 15));
        wallbox.getChildren().add(wallRadiusSpinner);
        wallRadiusSpinner.setMaxWidth(70);

        grid.add(wallbox, 0, 11);

        final HBox streetLayoutBox = new HBox();
        streetLayoutBox.setAlignment(Pos.CENTER_LEFT);
        streetLayoutBox.getChildren().add(new Label("Street Layout: "));
        // valueOf needs the stored text to be an exact LAYOUTS constant name, or it throws
        // IllegalArgumentException; the default Random is one.
        streetLayoutCombo.getSelectionModel().select(LAYOUTS.valueOf(prefs.get("streetLayout", "Random")));
        streetLayoutCombo.setMinWidth(100);
        streetLayoutBox.getChildren().add(streetLayoutCombo);

        // The initial value comes from the numStreets preference, or 150 if none is stored, and is
        // passed straight into the constructor.
        numStreetsSpinner = new FocusSpinner<>(1, 10000, prefs.getInt("numStreets", 150));
        final Label numStreetsLabel = new Label(" # Streets:");
        streetLayoutBox.getChildren().add(numStreetsLabel);
        numStreetsSpinner.setMaxWidth(75);
        numStreetsSpinner.setMinWidth(75);
        streetLayoutBox.getChildren().add(numStreetsSpinner);

        final Label skipChanceLabel = new Label(" Skip %:");
        streetLayoutBox.getChildren().add(skipChanceLabel);
        skipChanceSpinner.setMaxWidth(70);
        skipChanceSpinner.setMinWidth(70);
        skipChanceSpinner.getValueFactory().setValue(prefs.getInt("skipChance", 15));
        streetLayoutBox.getChildren().add(skipChanceSpinner);

        final Label distanceLabel = new Label(" Distance:");
        streetLayoutBox.getChildren().add(distanceLabel);
        streetDistanceSpinner.setMaxWidth(70);
        streetDistanceSpinner.setMinWidth(70);
        streetDistanceSpinner.getValueFactory().setValue(prefs.getDouble("streetDistance", 4.0));
        streetLayoutBox.getChildren().add(streetDistanceSpinner);

        grid.add(streetLayoutBox, 0, 12);

        // Each vegetation percentage is restored from its own key and copied unchanged into the
        // city settings on generate.
        final HBox vegetationBox = new HBox();
        vegetationBox.setAlignment(Pos.CENTER_LEFT);
        vegetationBox.getChildren().add(new Label("Vegetation %: "));
        final Label decLabel = new Label("Deciduous:");
        decLabel.setMinWidth(70);
        vegetationBox.getChildren().add(decLabel);
        deciduousSpinner.setMinWidth(70);
        deciduousSpinner.setMaxWidth(70);
        deciduousSpinner.getValueFactory().setValue(prefs.getInt("deciduous", 20));
        vegetationBox.getChildren().add(deciduousSpinner);
        final Label everLabel = new Label(" Evergreen:");
        everLabel.setMinWidth(70);
        vegetationBox.getChildren().add(everLabel);
        evergreenSpinner.setMinWidth(70);
        evergreenSpinner.setMaxWidth(70);
        evergreenSpinner.getValueFactory().setValue(prefs.getInt("evergreen", 5));
        vegetationBox.getChildren().add(evergreenSpinner);
        final Label tropLabel = new Label(" Tropical:");
        tropLabel.setMinWidth(60);
        vegetationBox.getChildren().add(tropLabel);
        tropicalSpinner.setMinWidth(70);
        tropicalSpinner.setMaxWidth(70);
        tropicalSpinner.getValueFactory().setValue(prefs.getInt("tropical", 0));
        vegetationBox.getChildren().add(tropicalSpinner);

        grid.add(vegetationBox, 0, 13);

        return grid;
    }

    /**
     * Returns the stage given to start, or null if start has not run yet.
     */
    public Stage getPrimaryStage() {
        return popupStage;
    }

    /**
     * Constant names are what preferences store for the street layout, so renaming or removing one
     * makes an older saved value fail in LAYOUTS.valueOf when the popup is next opened.
     */
    public enum LAYOUTS {Branching, Haphazard, Ordered, Very_Ordered, Square, Pentagon, Hexagon, Heptagon, Octagon, Nonagon, Decagon, Random}
}
