/*
 * Presents the settlement-map generation steps (coast, river, main roads, wall, streets,
 * buildings, vegetation) as JavaFX dialogs and starts the matching generation task. Each handler
 * follows the same path: stop if no map is open, ask for confirmation when the view level is not
 * SETTLEMENT, collect options in a modal dialog, copy them into a fresh MapDataSetup's city
 * fields, then hand that setup and a CITYGEN step to launchTask. launchTask runs a
 * GenerateCityTask on its own thread, wires the application's cancel button to it, and redraws the
 * map when the task is cancelled or succeeds. The road dialogs take their defaults from a user
 * Preferences node but never write to it. createBuildingsPane builds the per-structure controls
 * for the buildings dialog and fills two maps that the handler reads after OK.
 */
package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.typesstyles.FeatureType;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.task.GenerateCityTask;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.setup.SetupCityScreen;
import com.obvibex.ographer.ui.widget.FocusSpinner;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.collections.FXCollections;
import javafx.concurrent.WorkerStateEvent;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

/**
 * Holds no state of its own beyond the application reference, so handlers can run in any order and
 * each builds its own dialog and MapDataSetup. Generation progress and results live in
 * GenerateCityTask and the map data.
 */
public class CityGeneratorUI {

    /**
     * Main application window; supplies the primary stage that owns the dialogs, the MapUI being
     * generated into, toolboxes and the shared cancel button.
     */
    private final Worldographer worldographer;

    public CityGeneratorUI(Worldographer worldographer) {
        this.worldographer = worldographer;
    }
    /**
     * Restricted feature which generates a coastline for a city map
     */
    public void handleGenCoastMI() {
        // The coast step is the only handler gated as a whole on UserPrefs.FULL; without it, only
        // an informational dialog is shown and nothing is generated.
        if (UserPrefs.FULL) {
            // With no map data there is nothing to generate into, so the user is told and the
            // handler returns before any dialog or task is created.
            if (worldographer.getMapUI().getMapData() == null) {
                StandardDialog.showNoMapOpenDialog(this.worldographer.getPrimaryStage(), "Generate Settlement Coast");
                return;
            }

            // On non-settlement views the step is still allowed: the confirmation only explains
            // its purpose, and choosing OK continues to the options dialog.
            if (worldographer.getMapUI().viewLevel != ViewLevel.SETTLEMENT) {
                //Ask user to confirm non-settlement map
                Dialog<ButtonType> dialog = new StyledDialog<ButtonType>(true, this.worldographer.getPrimaryStage(), "Generate Settlement Coast");
                dialog.setHeaderText("Generate Settlement Coast is used for City/Village/Settlement maps.");
                dialog.setContentText("This feature is the first step of making a city or village or settlement map.");

                ButtonType okButton = new ButtonType("OK");
                ButtonType cancelButton = new ButtonType("Cancel");
                dialog.getDialogPane().getButtonTypes().addAll(okButton, cancelButton);

                Optional<ButtonType> result = dialog.showAndWait();

                // Only the Cancel button aborts; any other result, including an empty one, falls
                // through and continues.
                if (result.isPresent() && result.get() == cancelButton) {
                    return;
                }
            }

            //Request user choices: coastline Start/End Points
            final Dialog<ButtonType> dialog = new StyledDialog<ButtonType>(true, this.worldographer.getPrimaryStage(), "Generate Settlement Coast");
            dialog.setHeaderText("Select the start and end clock positions of the coastline:");

            final GridPane grid = new GridPane();
            grid.setAlignment(Pos.CENTER);
            grid.setHgap(5);
            grid.setVgap(5);
            grid.setPadding(new Insets(5, 5, 5, 5));
            grid.setAlignment(Pos.TOP_CENTER);

            // The array index equals the clock position, so index 0 is "12:00", index 3 is "3:00"
            // and index 11 is "11:00"; the main-roads dialog relies on this when it selects by
            // index.
            final String[] clocks = {"12:00", "1:00", "2:00", "3:00", "4:00", "5:00", "6:00", "7:00", "8:00", "9:00", "10:00", "11:00"};

            final ComboBox<String> coastStartCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
            coastStartCombo.getSelectionModel().select("12:00");
            final ComboBox<String> coastEndCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
            coastEndCombo.getSelectionModel().select("4:00");

            grid.add(new Label("Coast Begin & End:"), 1, 4);
            grid.add(coastStartCombo, 2, 4);
            grid.add(coastEndCombo, 3, 4);

            dialog.getDialogPane().setContent(grid);

            final ButtonType okButton = new ButtonType("OK");
            final ButtonType cancelButton = new ButtonType("Cancel");
            dialog.getDialogPane().getButtonTypes().addAll(okButton, cancelButton);

            final Optional<ButtonType> result = dialog.showAndWait();

            if (result.isPresent() && result.get() == cancelButton) {
                return;
            }

            // A new setup is built for each run, so only the coast fields set below carry the
            // user's choices into the task.
            final MapDataSetup setup = new MapDataSetup();

            String start = coastStartCombo.getValue();
            // The hour is the text before the colon, e.g. "4:00" gives "4" and then 4, and "11:00"
            // gives 11.
            int startint = Integer.parseInt(start.substring(0, start.indexOf(":")));
            // "12:00" parses to 12 and is stored as 0, so the start position uses 0 for the top of
            // the clock.
            if (startint == 12) {
                startint = 0;
            }

            String end = coastEndCombo.getValue();
            int endint = Integer.parseInt(end.substring(0, end.indexOf(":")));
            // hasCoast is set alongside the positions so the task sees that a coast was requested.
            setup.city.hasCoast = true;
            setup.city.coastStart = startint;
            setup.city.coastEnd = endint;

            // The COAST step tells GenerateCityTask which part of the city to build from this
            // setup.
            launchTask(setup, GenerateCityTask.CITYGEN.COAST);
        } else {
            //Not unlocked
            StandardDialog.showDialog(this.worldographer.getPrimaryStage(), "Pro Feature", "Generate Settlement Coast is only available if using a City/Settlement Pro version license.",
                    "Sorry, some features are reserved for our Pro/paid version. \nIf you find the software useful, considering unlocking these special features and supporting \nthe many hours of work to create Worldographer with a Pro license. \nSee www.mapmaker-app.example for details.\n"
                    , null, "");
        }
    }

    /**
     * Asks user to choose river details, then runs task to create a river on a settlement map
     */
    public void handleGenRiverMI() {
        // Unlike the coast step, river generation is not gated on UserPrefs.FULL; it only needs an
        // open map.
        if (worldographer.getMapUI().getMapData() == null) {
            StandardDialog.showNoMapOpenDialog(this.worldographer.getPrimaryStage(), "Generate Settlement River");
            return;
        }

        if (worldographer.getMapUI().viewLevel != ViewLevel.SETTLEMENT) {
            //Ask user to confirm
            final Dialog<ButtonType> dialog = new StyledDialog<ButtonType>(true, this.worldographer.getPrimaryStage(), "Generate Settlement River");
            dialog.setHeaderText("Generate Settlement River is used for City/Village/Settlement maps.");
            dialog.setContentText("This feature is an early step of making a city or village or settlement map.");

            final ButtonType okButton = new ButtonType("OK");
            final ButtonType cancelButton = new ButtonType("Cancel");
            dialog.getDialogPane().getButtonTypes().addAll(okButton, cancelButton);

            final Optional<ButtonType> result = dialog.showAndWait();

            if (result.isPresent() && result.get() == cancelButton) {
                return;
            }
        }

        final Dialog<ButtonType> dialog = new StyledDialog<ButtonType>(true, this.worldographer.getPrimaryStage(), "Generate Settlement River");
        dialog.setHeaderText("Select the start and end clock positions of the coastline:");

        final GridPane grid = new GridPane();
        grid.setAlignment(Pos.CENTER);
        grid.setHgap(5);
        grid.setVgap(5);
        grid.setPadding(new Insets(5, 5, 5, 5));
        grid.setAlignment(Pos.TOP_CENTER);

        final String[] clocks = {"12:00", "1:00", "2:00", "3:00", "4:00", "5:00", "6:00", "7:00", "8:00", "9:00", "10:00", "11:00"};

        final ComboBox<String> riverStartCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
        riverStartCombo.getSelectionModel().select("12:00");
        final ComboBox<String> riverEndCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
        riverEndCombo.getSelectionModel().select("4:00");

        grid.add(new Label("River Begin & End:"), 1, 4);
        grid.add(riverStartCombo, 2, 4);
        grid.add(riverEndCombo, 3, 4);

        dialog.getDialogPane().setContent(grid);

        final ButtonType okButton = new ButtonType("OK");
        final ButtonType cancelButton = new ButtonType("Cancel");
        dialog.getDialogPane().getButtonTypes().addAll(okButton, cancelButton);

        final Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get() == cancelButton) {
            return;
        }

        // As with the coast, start and end are parsed from the "h:00" text, with a start of
        // "12:00" stored as 0; e.g. "12:00" to "4:00" becomes riverStart 0 and riverEnd 4.
        final MapDataSetup setup = new MapDataSetup();

        String start = riverStartCombo.getValue();
        int startint = Integer.parseInt(start.substring(0, start.indexOf(":")));
        if (startint == 12) {
            startint = 0;
        }

        String end = riverEndCombo.getValue();
        int endint = Integer.parseInt(end.substring(0, end.indexOf(":")));
        setup.city.hasRiver = true;
        setup.city.riverStart = startint;
        setup.city.riverEnd = endint;

        // Runs the RIVER step with hasRiver and the two clock positions as its input.
        launchTask(setup, GenerateCityTask.CITYGEN.RIVER);
    }

    /**
     * Runs a task to create main roads on a settlement map
     */
    public void handleGenMainRoadsMI() {
        if (worldographer.getMapUI().getMapData() == null) {
            StandardDialog.showNoMapOpenDialog(this.worldographer.getPrimaryStage(), "Generate Main Roads");
            return;
        }

        if (worldographer.getMapUI().viewLevel != ViewLevel.SETTLEMENT) {
            //Ask user to confirm
            final Dialog<ButtonType> dialog = new StyledDialog<ButtonType>(true, this.worldographer.getPrimaryStage(), "Generate Main Roads");
            dialog.setHeaderText("Generate Main Roads is used for City/Village/Settlement maps.");
            dialog.setContentText("This feature an early step of making a city or village or settlement map.");

            final ButtonType okButton = new ButtonType("OK");
            final ButtonType cancelButton = new ButtonType("Cancel");
            dialog.getDialogPane().getButtonTypes().addAll(okButton, cancelButton);

            final Optional<ButtonType> result = dialog.showAndWait();

            if (result.isPresent() && result.get() == cancelButton) {
                return;
            }
        }

        final Dialog<ButtonType> dialog = new StyledDialog<ButtonType>(true, this.worldographer.getPrimaryStage(), "Generate Main Roads");
        dialog.setHeaderText("Select the start and end clock positions of the two Main Roads:");

        final GridPane grid = new GridPane();
        grid.setAlignment(Pos.CENTER);
        grid.setHgap(5);
        grid.setVgap(5);
        grid.setPadding(new Insets(5, 5, 5, 5));
        grid.setAlignment(Pos.TOP_CENTER);

        final String[] clocks = {"12:00", "1:00", "2:00", "3:00", "4:00", "5:00", "6:00", "7:00", "8:00", "9:00", "10:00", "11:00"};

        final ComboBox<String> mainRoad1StartCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
        final ComboBox<String> mainRoad1EndCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
        final ComboBox<String> mainRoad2StartCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
        final ComboBox<String> mainRoad2EndCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
        // Windy-ness is a fractional value taken as a Double and copied unchanged into
        // setup.city.windiness.
        final Spinner<Double> windinessSpinner = new FocusSpinner<>(0.0d, 1.0d, 0.1d);
        final CheckBox makeMainRoadsPerpendicular = new CheckBox("Road 2 Perpendicular");

        // Road 1 starts somewhere from 12:00 to 5:00 and ends 4 to 7 hours further round, wrapped
        // by %12; e.g. start 3 with a random add of 2 gives (3+4+2)%12 = 9, that is 3:00 to 9:00.
        int mainroad1start = (int)(Math.random() *6); //0-5 (12:00-5:00)
        int mainroad1end = (mainroad1start + 4 + (int)(Math.random() *4))%12; //4-7 hours away, roughly opposite
        // Road 2 starts 2 to 4 hours after road 1 and needs no wrap: the largest case is 5+2+2 =
        // 9, still a valid index; its end is wrapped the same way as road 1's, e.g. start 9 with
        // add 3 gives (9+4+3)%12 = 4.
        int mainroad2start = mainroad1start + 2 + (int)(Math.random()*3); //2-4 hours radius away
        int mainroad2end = (mainroad2start + 4 + (int)(Math.random()*4))%12; //4-7 hours away, roughly opposite

        grid.add(new Label("Main Road 1:"), 0, 6);
        // Selection is by index into the clock list, so the random hour numbers above map straight
        // to their labels.
        mainRoad1StartCombo.getSelectionModel().select(mainroad1start);
        mainRoad1EndCombo.getSelectionModel().select(mainroad1end);

        HBox mainroad1box = new HBox();
        mainroad1box.getChildren().add(mainRoad1StartCombo);
        mainroad1box.getChildren().add(mainRoad1EndCombo);
        grid.add(mainroad1box, 1, 6);

        HBox windinessbox = new HBox();
        windinessbox.getChildren().add(new Label("Windy-ness:"));
        windinessbox.getChildren().add(windinessSpinner);
        grid.add(windinessbox, 2, 6, 2, 1);

        grid.add(new Label("Main Road 2:"), 0, 7);
        mainRoad2StartCombo.getSelectionModel().select(mainroad2start);
        mainRoad2EndCombo.getSelectionModel().select(mainroad2end);

        HBox mainroad2box = new HBox();
        mainroad2box.getChildren().add(mainRoad2StartCombo);
        mainroad2box.getChildren().add(mainRoad2EndCombo);
        grid.add(mainroad2box, 1, 7);

        grid.add(makeMainRoadsPerpendicular, 2,7, 2,1);

        final ToggleGroup rgroup = new ToggleGroup();
        final RadioButton roadTextureRB = new RadioButton("Road Texture:");
        final RadioButton roadColorRB = new RadioButton("Color:");

        roadTextureRB.setToggleGroup(rgroup);
        roadColorRB.setToggleGroup(rgroup);

        // Road defaults come from this user preference node; the dialog reads "roadtype",
        // "roadtexture" and "roadcolor" but never stores the new choices back.
        final Preferences prefs = Preferences.userRoot().node("com/obvibex/worldographer2025");
        // Any stored road type other than "texture" selects the Color radio button; with no stored
        // value, Texture is selected.
        if (prefs.get("roadtype", "texture").equals("texture")) {
            roadTextureRB.setSelected(true);
        } else {
            roadColorRB.setSelected(true);
        }

        grid.add(roadTextureRB, 0, 8);

        final ComboBox<TextureType> roadTextureCombo = new ComboBox<>(worldographer.shapesToolbox.texturesList);

        String rtt = prefs.get("roadtexture", "Cobblestone Light");
        // The stored texture name, or "Cobblestone Light" when none is stored, is looked up in
        // TextureType.ALL_TEXTURES and that object is selected in the toolbox's texture list.
        roadTextureCombo.getSelectionModel().select(TextureType.ALL_TEXTURES.get(rtt));
        grid.add(roadTextureCombo, 1, 8);

        grid.add(roadColorRB, 2, 8);

        // A stored colour is a comma-separated "r,g,b" string of 0-1 fractions, e.g.
        // "0.5,0.4,0.3"; with nothing stored, light gray is used.
        String rcolorstr = prefs.get("roadcolor", null);
        Color rcolor = Color.LIGHTGRAY;
        if (rcolorstr != null) {
            String[] colorstrs = rcolorstr.split(",");
            rcolor = Color.color(Double.valueOf(colorstrs[0]), Double.valueOf(colorstrs[1]), Double.valueOf(colorstrs[2]));
        }
        final ColorPicker roadColorPicker = new ColorPicker(rcolor);
        grid.add(roadColorPicker, 3, 8);

        dialog.getDialogPane().setContent(grid);

        final ButtonType okButton = new ButtonType("OK");
        final ButtonType cancelButton = new ButtonType("Cancel");
        dialog.getDialogPane().getButtonTypes().addAll(okButton, cancelButton);

        final Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get() == cancelButton) {
            return;
        }

        final MapDataSetup setup = new MapDataSetup();
        // Main road ends are passed as the selected "h:00" strings, unlike the coast and river
        // steps, which convert to integers here.
        setup.city.mainRoad1Start = mainRoad1StartCombo.getValue();
        setup.city.mainRoad2Start = mainRoad2StartCombo.getValue();
        setup.city.mainRoad1End= mainRoad1EndCombo.getValue();
        setup.city.mainRoad2End = mainRoad2EndCombo.getValue();
        setup.city.mainRoadsPerpendicular = makeMainRoadsPerpendicular.isSelected();
        setup.city.windiness = windinessSpinner.getValue();

        // Both the texture and the colour are always copied; roadtype records which radio button
        // was selected.
        setup.city.roadtype = roadTextureRB.isSelected() ? "texture" : "color";
        setup.city.roadtexture = roadTextureCombo.getValue();
        setup.city.roadcolor = roadColorPicker.getValue();

        // Runs the MAINROADS step with the road endpoints, windiness, perpendicular flag and road
        // appearance.
        launchTask(setup, GenerateCityTask.CITYGEN.MAINROADS);
    }

    /**
     * Asks user to choose options, then runs the task to create a wall on a settlement Map
     */
    public void handleGenWallMI() {
        if (worldographer.getMapUI().getMapData() == null) {
            StandardDialog.showNoMapOpenDialog(this.worldographer.getPrimaryStage(), "Generate Wall");
            return;
        }

        if (worldographer.getMapUI().viewLevel != ViewLevel.SETTLEMENT) {
            //Ask user to confirm
            final Dialog<ButtonType> dialog = new StyledDialog<ButtonType>(true, this.worldographer.getPrimaryStage(), "Generate Wall");
            dialog.setHeaderText("Generate Wall is used for City/Village/Settlement maps.");
            dialog.setContentText("This feature an early optional step of making a city or village or settlement map.");

            final ButtonType okButton = new ButtonType("OK");
            final ButtonType cancelButton = new ButtonType("Cancel");
            dialog.getDialogPane().getButtonTypes().addAll(okButton, cancelButton);

            final Optional<ButtonType> result = dialog.showAndWait();

            if (result.isPresent() && result.get() == cancelButton) {
                return;
            }
        }

        final Dialog<ButtonType> dialog = new StyledDialog<ButtonType>(true, this.worldographer.getPrimaryStage(), "Generate Wall");
        dialog.setHeaderText("Select the number of towers and radius of the wall:");

        final GridPane grid = new GridPane();
        grid.setAlignment(Pos.CENTER);
        grid.setHgap(5);
        grid.setVgap(5);
        grid.setPadding(new Insets(5, 5, 5, 5));
        grid.setAlignment(Pos.TOP_CENTER);

        final Label numTowers = new Label("#Towers:");
        // Tower count and radius are the only wall options; the radius is labelled in tiles.
        final Spinner<Integer> wallTowerSpinner = new FocusSpinner<>(1, 100, 8);
        final Spinner<Integer> wallRadiusSpinner = new FocusSpinner<>(1, 1000, 15);

        grid.add(numTowers, 0, 7);
        grid.add(wallTowerSpinner, 1, 7);

        grid.add(new Label("Radius (#tiles):"), 0, 8);
        grid.add(wallRadiusSpinner, 1, 8);

        dialog.getDialogPane().setContent(grid);

        final ButtonType okButton = new ButtonType("OK");
        final ButtonType cancelButton = new ButtonType("Cancel");

        dialog.getDialogPane().getButtonTypes().addAll(okButton, cancelButton);

        final Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get() == cancelButton) {
            return;
        }

        // hasWall marks the request, and the two spinner values become wallTowers and wallRadius.
        final MapDataSetup setup = new MapDataSetup();
        setup.city.hasWall = true;
        setup.city.wallTowers = wallTowerSpinner.getValue();
        setup.city.wallRadius = wallRadiusSpinner.getValue();

        launchTask(setup, GenerateCityTask.CITYGEN.WALL);
    }

    public void handleGenStreetsMI() {
        if (worldographer.getMapUI().getMapData() == null) {
            StandardDialog.showNoMapOpenDialog(this.worldographer.getPrimaryStage(), "Generate Streets");
            return;
        }

        if (worldographer.getMapUI().viewLevel != ViewLevel.SETTLEMENT) {
            //Ask user to confirm
            final Dialog<ButtonType> dialog = new StyledDialog<ButtonType>(true, this.worldographer.getPrimaryStage(), "Generate Streets");
            dialog.setHeaderText("Generate Streets is used for City/Village/Settlement maps.");
            dialog.setContentText("This feature a key step of making a city or village or settlement map.");

            final ButtonType okButton = new ButtonType("OK");
            final ButtonType cancelButton = new ButtonType("Cancel");
            dialog.getDialogPane().getButtonTypes().addAll(okButton, cancelButton);

            final Optional<ButtonType> result = dialog.showAndWait();

            if (result.isPresent() && result.get() == cancelButton) {
                return;
            }
        }

        final Dialog<ButtonType> dialog = new StyledDialog<ButtonType>(true, this.worldographer.getPrimaryStage(), "Generate Streets");
        dialog.setHeaderText("Select the settings for generating streets:");

        final GridPane grid = new GridPane();
        grid.setAlignment(Pos.CENTER);
        grid.setHgap(5);
        grid.setVgap(5);
        grid.setPadding(new Insets(5, 5, 5, 5));
        grid.setAlignment(Pos.TOP_CENTER);

        // Layout choices are all values of SetupCityScreen.LAYOUTS, with Random preselected.
        grid.add(new Label("Street Layout:"), 0, 1, 2, 1);
        final ComboBox<SetupCityScreen.LAYOUTS> streetLayoutCombo = new ComboBox<>(FXCollections.observableArrayList(SetupCityScreen.LAYOUTS.values()));
        streetLayoutCombo.getSelectionModel().select(SetupCityScreen.LAYOUTS.Random);
        grid.add(streetLayoutCombo, 2, 1, 2, 1);

        final Spinner<Integer> numStreetsSpinner = new FocusSpinner<>(1, 10000, 150);
        grid.add(new Label("Number of Streets:"), 0, 3, 2, 1);
        grid.add(numStreetsSpinner, 2, 3, 2, 1);

        grid.add(new Label("Skip %:"), 0, 4, 2, 1);
        final Spinner<Integer> skipChanceSpinner = new FocusSpinner<>(1, 100, 15);
        grid.add(skipChanceSpinner, 2, 4, 2, 1);

        final Label distanceLabel = new Label("Distance Between Streets:");
        distanceLabel.setMinWidth(65);
        grid.add(distanceLabel, 0, 5, 2, 1);
        final Spinner<Double> streetDistanceSpinner = new FocusSpinner<>(1.0d, 100.0d, 4d);
        streetDistanceSpinner.setMaxWidth(70);
        streetDistanceSpinner.setMinWidth(70);
        grid.add(streetDistanceSpinner, 2, 5, 2, 1);

        final ToggleGroup rgroup = new ToggleGroup();
        final RadioButton roadTextureRB = new RadioButton("Road Texture:");
        final RadioButton roadColorRB = new RadioButton("Color:");

        roadTextureRB.setToggleGroup(rgroup);
        roadColorRB.setToggleGroup(rgroup);

        final Preferences prefs = Preferences.userRoot().node("com/obvibex/worldographer2025");
        if (prefs.get("roadtype", "texture").equals("texture")) {
            roadTextureRB.setSelected(true);
        } else {
            roadColorRB.setSelected(true);
        }

        grid.add(roadTextureRB, 0, 8);

        final ComboBox<TextureType> roadTextureCombo = new ComboBox<>(worldographer.shapesToolbox.texturesList);

        String rtt = prefs.get("roadtexture", "Cobblestone Light");
        roadTextureCombo.getSelectionModel().select(TextureType.ALL_TEXTURES.get(rtt));
        grid.add(roadTextureCombo, 1, 8);

        grid.add(roadColorRB, 2, 8);

        String rcolorstr = prefs.get("roadcolor", null);
        Color rcolor = Color.LIGHTGRAY;
        if (rcolorstr != null) {
            String[] colorstrs = rcolorstr.split(",");
            rcolor = Color.color(Double.valueOf(colorstrs[0]), Double.valueOf(colorstrs[1]), Double.valueOf(colorstrs[2]));
        }
        final ColorPicker roadColorPicker = new ColorPicker(rcolor);
        grid.add(roadColorPicker, 3, 8);

        dialog.getDialogPane().setContent(grid);

        final ButtonType okButton = new ButtonType("OK");
        final ButtonType cancelButton = new ButtonType("Cancel");
        dialog.getDialogPane().getButtonTypes().addAll(okButton, cancelButton);

        final Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get() == cancelButton) {
            return;
        }

        final MapDataSetup setup = new MapDataSetup();
        // The street options are copied field by field; the road appearance follows the same
        // texture or colour choice and preference defaults as the main-roads dialog.
        setup.city.streetLayout = streetLayoutCombo.getSelectionModel().getSelectedItem();
        setup.city.numStreets = numStreetsSpinner.getValue();
        setup.city.skipChance = skipChanceSpinner.getValue();

        setup.city.roadtype = roadTextureRB.isSelected() ? "texture" : "color";
        setup.city.roadtexture = roadTextureCombo.getValue();
        setup.city.roadcolor = roadColorPicker.getValue();

        // streetDistance is a Double, so fractional spacing between streets is passed through
        // unchanged.
        setup.city.streetDistance = streetDistanceSpinner.getValue();

        launchTask(setup, GenerateCityTask.CITYGEN.STREETS);
    }

    /**
     * Asks user for options & then runs a task to create buildings on a settlement map
     */
    public void handleGenBuildingsMI(Worldographer worldographer, MapUI mapUI) {
        // The worldographer parameter shadows the field here: checks and dialogs use the
        // parameter, while launchTask uses the field.
        if (worldographer.getMapUI().getMapData() == null) {
            StandardDialog.showNoMapOpenDialog(worldographer.getPrimaryStage(), "Generate Settlement Buildings");
            return;
        }

        if (worldographer.getMapUI().viewLevel != ViewLevel.SETTLEMENT) {
            //Ask user to confirm
            final Dialog<ButtonType> dialog = new StyledDialog<ButtonType>(true, worldographer.getPrimaryStage(), "Generate Settlement Buildings");
            dialog.setHeaderText("Generate Settlement Buildings is used for City/Village/Settlement maps.");
            dialog.setContentText("This feature is one of the last steps of making a city or village or settlement map.");

            final ButtonType okButton = new ButtonType("OK");
            final ButtonType cancelButton = new ButtonType("Cancel");
            dialog.getDialogPane().getButtonTypes().addAll(okButton, cancelButton);

            final Optional<ButtonType> result = dialog.showAndWait();

            if (result.isPresent() && result.get() == cancelButton) {
                return;
            }
        }

        // The current selection in mapUI is turned into a polygon of flattened x,y coordinates,
        // e.g. points (1,2),(3,4) give [1,2,3,4]; with no selection it stays null.
        Polygon selectedAreaPoly = null;

        if (mapUI.selectPts != null && mapUI.selectPts.size() > 0) {
            selectedAreaPoly = new Polygon();
            for (Point2D pt : mapUI.selectPts) {
                selectedAreaPoly.getPoints().add(pt.getX());
                selectedAreaPoly.getPoints().add(pt.getY());
            }
        }

        MapDataSetup setup = new MapDataSetup();
        // The polygon, or null, is stored on the setup before the dialog opens, so the BUILDINGS
        // task receives the selected area.
        setup.selectedAreaPoly = selectedAreaPoly;

        final Dialog<ButtonType> dialog = new StyledDialog<ButtonType>(true, worldographer.getPrimaryStage(), "Generate Settlement Buildings");
        dialog.setHeaderText("Select the settings for placing buildings:");

        final GridPane grid = new GridPane();
        grid.setAlignment(Pos.CENTER);
        grid.setHgap(5);
        grid.setVgap(5);
        grid.setPadding(new Insets(5, 5, 5, 5));
        grid.setAlignment(Pos.TOP_CENTER);

        final Spinner<Integer> populationSpinner = new FocusSpinner<>(1, 10000000, 5000);
        grid.add(new Label("Population:"),0,3);
        grid.add(populationSpinner, 1,3);

        final CheckBox denseCB = new CheckBox("Dense Buildings");
        grid.add(denseCB, 1,4);

        grid.add(new Label("Building Road Distance:"),0,5);
        final Spinner<Integer> extraPushBackSpinner = new FocusSpinner<Integer>(0, 400, 20);
        extraPushBackSpinner.setMaxWidth(100);
        final HBox epbox = new HBox();
        epbox.getChildren().add(extraPushBackSpinner);
        epbox.getChildren().add(new Label("% tile"));
        grid.add(epbox, 1,5);

        // Label style options come from SetupCityScreen.buildingLabelOptions, and the first one is
        // preselected.
        final ComboBox<String> buildingLabelCombo = new ComboBox<>(FXCollections.observableArrayList(SetupCityScreen.buildingLabelOptions));
        buildingLabelCombo.getSelectionModel().select(0);
        grid.add(new Label("Building Labels:"), 0, 6);
        grid.add(buildingLabelCombo, 1, 6);


        // The spinners and on-road maps are keyed by feature type name and outlive each refilter,
        // so counts entered before filtering are still read after OK.
        final Map<String, Spinner<Integer>> spinners = new HashMap<String, Spinner<Integer>>();
        final Map<String, CheckBox> onRoads = new HashMap<>();

        // Per-type building counts are offered only when an area is selected; otherwise both maps
        // stay empty and only population, density, road distance and labels are passed.
        if (selectedAreaPoly != null) {
            final FlowPane buildingsPane = new FlowPane();

            Label filterLabel = new Label("Filter:");
            grid.add(filterLabel, 0, 7);
            final TextField filterTextField = new TextField("");
            grid.add(filterTextField, 1, 7);
            // Pressing Enter in the filter field rebuilds the pane against the same maps, so
            // earlier entries keep their values.
            filterTextField.setOnAction(event -> {
                createBuildingsPane(buildingsPane, spinners, onRoads, filterTextField.getText());
            });

            // The first build uses no filter, so every structure type is listed and registered in
            // the maps.
            createBuildingsPane(buildingsPane, spinners, onRoads, null);

            final ScrollPane sp = new ScrollPane(buildingsPane);
            sp.setMaxSize(400, 400);
            grid.add(sp, 0, 8, 2, 4);
        }

        dialog.getDialogPane().setContent(grid);

        final ButtonType okButton = new ButtonType("OK");
        final ButtonType cancelButton = new ButtonType("Cancel");
        dialog.getDialogPane().getButtonTypes().addAll(okButton, cancelButton);

        final Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get() == cancelButton) {
            return;
        }

        // Types left at 0 are dropped, so buildingCounts holds only types the user asked for, e.g.
        // {House=3} when every other spinner is 0; with no selection it is never set.
        if (spinners.size() > 0) {
            final Map<String, Integer> buildingCounts = new HashMap<String, Integer>();
            for (String key : spinners.keySet()) {
                Integer val = spinners.get(key).getValue();
                if (val > 0) {
                    buildingCounts.put(key, val);
                }
            }
            setup.city.buildingCounts = buildingCounts;
        }

        // Every on-road box ever created is read, including types currently hidden by the filter,
        // so their flags still reach the task.
        if (onRoads.size() > 0) {
            final Map<String, Boolean> onRoadVals = new HashMap<String, Boolean>();
            for (String key : onRoads.keySet()) {
                Boolean val = onRoads.get(key).isSelected();
                onRoadVals.put(key, val);
            }
            setup.city.buildingsOnRoads = onRoadVals;
        }

        setup.city.population = populationSpinner.getValue();

        setup.city.dense = denseCB.isSelected();

        setup.city.extraPushBack = extraPushBackSpinner.getValue();
        setup.city.buildingLabels = buildingLabelCombo.getValue();

        // Without UserPrefs.FULL the population is capped at 5000, e.g. 8000 becomes 5000 and a
        // notice is shown; the task still runs with the reduced value.
        Integer pop = setup.city.population;
        if (pop > 5000 && !UserPrefs.FULL) {
            setup.city.population = 5000;

            final Dialog<ButtonType> limitDialog = new StyledDialog<ButtonType>(true, worldographer.getPrimaryStage(), "Population Limit");
            limitDialog.setHeaderText("Population Limit");
            final Label statusLabel2 = new Label("The free version of the city building functionality limits cities to\n"
                    + "adding 5000 people at a time. Your population will be reduced to 5000.\n\n"+
                    "Go to store.mapmaker-app.example to get a city/village building license.\n" +
                    "Then go to the File menu and select Check/Update City/Village License.\n");

            limitDialog.getDialogPane().setContent(statusLabel2);
            final ButtonType limitOkButton = new ButtonType("OK");
            limitDialog.getDialogPane().getButtonTypes().addAll(limitOkButton);
            limitDialog.showAndWait();
        }
        // Runs the BUILDINGS step after any population cap has been applied.
        launchTask(setup, GenerateCityTask.CITYGEN.BUILDINGS);
    }

    public void handleGenVegetationMI(Worldographer worldographer, MapUI mapUI) {
        // This handler reads the map data and view level from the mapUI parameter, not from the
        // application field.
        if (mapUI.getMapData() == null) {
            StandardDialog.showNoMapOpenDialog(worldographer.getPrimaryStage(), "Generate Vegetation");
            return;
        }

        if (mapUI.viewLevel != ViewLevel.SETTLEMENT) {
            //Ask user to confirm
            final Dialog<ButtonType> dialog = new StyledDialog<ButtonType>(true, worldographer.getPrimaryStage(), "Generate Vegetation");
            dialog.setHeaderText("Generate Vegetation is used for City/Village/Settlement maps.");
            dialog.setContentText("This feature is the last step of making a city or village or settlement map.");

            final ButtonType okButton = new ButtonType("OK");
            final ButtonType cancelButton = new ButtonType("Cancel");
            dialog.getDialogPane().getButtonTypes().addAll(okButton, cancelButton);

            final Optional<ButtonType> result = dialog.showAndWait();

            if (result.isPresent() && result.get() == cancelButton) {
                return;
            }
        }

        final Dialog<ButtonType> dialog = new StyledDialog<ButtonType>(true, worldographer.getPrimaryStage(), "Generate Vegetation Buildings");
        dialog.setHeaderText("Select the percentage of vegetation:");

        final GridPane grid = new GridPane();
        grid.setAlignment(Pos.CENTER);
        grid.setHgap(5);
        grid.setVgap(5);
        grid.setPadding(new Insets(5, 5, 5, 5));
        grid.setAlignment(Pos.TOP_CENTER);

        final Spinner<Integer> deciduousSpinner = new FocusSpinner<>(0, 100, 20);
        final Spinner<Integer> evergreenSpinner = new FocusSpinner<>(0, 100, 5);
        final Spinner<Integer> tropicalSpinner = new FocusSpinner<>(0, 100, 0);

        grid.add(new Label("Decididuous:"),0,0);
        grid.add(deciduousSpinner, 1, 0);

        grid.add(new Label("Evergreen:"), 0,1);
        grid.add(evergreenSpinner, 1, 1);

        grid.add(new Label("Tropical:"), 0,2);
        grid.add(tropicalSpinner, 1, 2);

        dialog.getDialogPane().setContent(grid);

        final ButtonType okButton = new ButtonType("OK");
        final ButtonType cancelButton = new ButtonType("Cancel");
        dialog.getDialogPane().getButtonTypes().addAll(okButton, cancelButton);

        final Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get() == cancelButton) {
            return;
        }

        // The three percentages are copied directly; nothing checks that their sum stays within
        // 100.
        final MapDataSetup setup = new MapDataSetup();
        setup.city.deciduous = deciduousSpinner.getValue();
        setup.city.tropical = tropicalSpinner.getValue();
        setup.city.evergreen = evergreenSpinner.getValue();

        // A "Vegetation" layer is created only when none exists, before the task runs.
        MapLayer veglayer = mapUI.getMapData().getMapLayer("Vegetation");
        if (veglayer == null) {
            veglayer = new MapLayer("Vegetation");
            List<MapLayer> layers = mapUI.getMapData().getMapLayers();
            // The new layer is inserted directly after the layer named "Features"; if no such
            // layer exists, the new layer is never added to the map.
            for (int i = 0; i < layers.size(); i++) {
                MapLayer lay = layers.get(i);
                if (lay.getName().equals("Features")) {
                    mapUI.getMapData().getMapLayers().add(i + 1, veglayer);
                    // The layers table is given the same insertion at the same index so its rows
                    // stay in step with the map's layer list; it is skipped when the table has not
                    // been created.
                    if (worldographer.layersToolbox.layersTableView != null) {
                        worldographer.layersToolbox.layersTableView.getItems().add(i + 1, veglayer);
                    }
                    break;
                }
            }
        }
        // Runs the VEGETATION step with the three percentages.
        launchTask(setup, GenerateCityTask.CITYGEN.VEGETATION);
    }

    /**
     * Rebuilds the pane from scratch and registers one spinner and one on-road box per shown
     * structure type. Entries already in the maps are reused, so values survive refiltering.
     */
    public FlowPane createBuildingsPane(FlowPane flowPane, Map<String, Spinner<Integer>> spinners, Map<String, CheckBox> onRoadBoxes, String filter) {
        // An empty filter is treated as no filter, so every structure type is shown.
        if ("".equals(filter)) {
            filter = null;
        }

        // The pane is cleared and rebuilt on each call, but the controls come from the maps, so
        // rebuilding reuses existing spinners and checkboxes.
        flowPane.getChildren().clear();
        flowPane.setMaxWidth(550);
        flowPane.setVgap(5);
        flowPane.setHgap(5);

        for (String key: Feature.featureTypes.keySet()) {
            // Only feature types whose name contains "structure", in any case, are offered as
            // buildings.
            if (key.toLowerCase().contains("structure")) {
                // The filter is tested against the lowercased key, e.g. filter "tower" matches
                // "Structure Tower".
                if (filter == null || key.toLowerCase().contains(filter)) {
                    VBox box = new VBox();
                    box.setAlignment(Pos.BOTTOM_CENTER);
                    FeatureType ft = Feature.featureTypes.get(key);
                    ImageView iv = new ImageView(ft.getIcon());
                    double w = ft.getIcon().getWidth();
                    double h = ft.getIcon().getHeight();

                    // The longer side of the icon is fitted to 60 pixels and the other is scaled
                    // to keep the aspect ratio, e.g. a 120x80 icon is shown at 60x40 and an 80x120
                    // icon at 40x60.
                    if (w > h) {
                        iv.setFitWidth(60);
                        iv.setFitHeight(h / w * 60);
                    } else {
                        iv.setFitHeight(60);
                        iv.setFitWidth(w / h * 60);
                    }

                    box.getChildren().add(iv);

                    // A spinner is created only for a type not yet in the map, starting at 0, so
                    // unchanged types are dropped when counts are collected.
                    Spinner<Integer> spinner = spinners.computeIfAbsent(key, k -> new FocusSpinner<Integer>(0, 1000, 0));
                    spinner.setMaxWidth(55);
                    box.getChildren().add(spinner);

                    // New on-road boxes start checked; existing ones keep whatever the user set.
                    CheckBox onRoad = onRoadBoxes.get(key);
                    if (onRoad == null) {
                        onRoad = new CheckBox("On Road?");
                        onRoad.setSelected(true);
                        onRoadBoxes.put(key, onRoad);
                    }
                    box.getChildren().add(onRoad);

                    Label l = new Label(key);
                    l.setTooltip(new Tooltip(key));
                    l.setMaxWidth(90);

                    // Long names are cut at the start, so the end of the type name stays visible
                    // and the tooltip shows the full name.
                    l.setTextOverrun(OverrunStyle.LEADING_ELLIPSIS);

                    box.getChildren().add(l);
                    flowPane.getChildren().add(box);
                }
            }
        }
        // Returns the same pane that was passed in, after it has been filled.
        return flowPane;
    }

    private void launchTask (final MapDataSetup setup, final GenerateCityTask.CITYGEN generateType) {
        // The task receives the setup, the application, the CITYGEN step and the current MapUI;
        // all generation happens inside it.
        final GenerateCityTask generateMapTask = new GenerateCityTask(setup, worldographer, generateType, worldographer.getMapUI());

        // The shared cancel button is enabled for this run and its handler is replaced, so it
        // always cancels the most recently launched task.
        worldographer.getCancelButton().setDisable(false);
        // Cancelling also disables the button again and redraws, so partial results made before
        // the cancel become visible.
        worldographer.getCancelButton().setOnAction((event) -> {
            generateMapTask.cancel();
            worldographer.getCancelButton().setDisable(true);
            worldographer.getMapUI().draw();
        });

        // Task success handlers run on the JavaFX application thread, so redrawing the map here is
        // done on the UI thread.
        generateMapTask.setOnSucceeded((WorkerStateEvent wse) -> {
            worldographer.getMapUI().draw();
        });

        // The task runs on its own thread so the dialogs and UI stay responsive during generation;
        // only the two handlers above bring results back to the screen.
        Thread thread = new Thread(generateMapTask);
        thread.start();
    }

}
