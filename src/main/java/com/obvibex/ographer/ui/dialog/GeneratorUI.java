/*
 * Collects settings for each step of building a settlement map and starts the matching background
 * generation. Apart from the FULL_CITY gate on the coast handler, each public handler follows the
 * same order: stop with a notice when no map is open, warn when the current view is not the
 * settlement level, show a modal settings dialog, copy the chosen values into a fresh
 * MapDataSetup, show a non-modal progress dialog, and run a GenerateCityTask with that step's
 * CITYGEN mode on a new thread. The only shared state is the worldographer reference, through
 * which every handler reaches the map UI. The two road dialogs also read the saved road style from
 * user preferences. When a task succeeds, the map UI is redrawn.
 */
package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.task.GenerateCityTask;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.setup.SetupCityScreen.LAYOUTS;
import com.obvibex.ographer.ui.widget.FocusSpinner;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

/**
 * Holds no state besides the application reference, so one instance can serve repeated calls; each
 * call builds its own dialogs, controls and setup object, and nothing is kept between calls.
 */
public class GeneratorUI {

    /**
     * Used on every call to reach the map UI (map data, view level, redraw) and the shapes toolbox
     * texture list, and passed into each GenerateCityTask.
     */
    private final Worldographer worldographer;

    public GeneratorUI( Worldographer worldographer ) {
        this.worldographer = worldographer;
    }

    /**
     * Runs only when UserPrefs.FULL_CITY is set; otherwise it shows an informational dialog and
     * does nothing else. With the flag set and a map open, it asks for the coast's start and end
     * clock positions, parses them to numbers and starts a COAST generation task.
     */
    public void handleGenCoastMI() {
        if (UserPrefs.FULL_CITY) {
            // A null map data means nothing is open, so the handler stops after the notice without
            // creating a settings dialog or a task.
            if (worldographer.getMapUI().getMapData() == null) {
                StandardDialog.showNoMapOpenDialog("Generate Settlement Coast");
            } else {
                // Outside the settlement view the user is warned but may still continue: only the
                // Cancel button aborts, and OK goes on to the settings dialog while the view is
                // unchanged.
                if (worldographer.getMapUI().viewLevel != ViewLevel.SETTLEMENT) {
                    Dialog<ButtonType> d2 = new StyledDialog<>();

                    d2.setTitle("Generate Settlement Coast");
                    d2.setHeaderText("Generate Settlement Coast is used for City/Village/Settlement maps.");
                    d2.setContentText("This feature is the first step of making a city or village or settlement map.");
                    ButtonType ok1 = new ButtonType("OK");
                    ButtonType cancel = new ButtonType("Cancel");
                    d2.getDialogPane().getButtonTypes().addAll(ok1, cancel);

                    Optional<ButtonType> result = d2.showAndWait();
                    // Buttons are compared by identity, which works because showAndWait returns
                    // the same ButtonType instance that was added to the pane. An empty result or
                    // any other button falls through, so the handler continues.
                    if (result.isPresent() && result.get() == cancel) {
                        return;
                    }
                }

                Dialog<ButtonType> d2 = new StyledDialog<>();
                d2.setTitle("Generate Settlement Coast");
                d2.setHeaderText("Select the start and end clock positions of the coastline:");

                GridPane grid = new GridPane();
                grid.setAlignment(Pos.CENTER);
                grid.setHgap(5);
                grid.setVgap(5);
                grid.setPadding(new Insets(5, 5, 5, 5));
                // This second alignment call replaces the CENTER set above, so the grid is laid
                // out at TOP_CENTER.
                grid.setAlignment(Pos.TOP_CENTER);

                //CITY COAST
                String[] clocks = {"12:00", "1:00", "2:00", "3:00", "4:00", "5:00", "6:00", "7:00", "8:00", "9:00", "10:00", "11:00"};
                // The combos list the twelve clock labels in order, so a label's index equals its
                // clock position except 12:00, which sits at index 0. The defaults are 12:00 to
                // 4:00.
                ComboBox<String> coastStartCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
                coastStartCombo.getSelectionModel().select("12:00");
                ComboBox<String> coastEndCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
                coastEndCombo.getSelectionModel().select("4:00");

                grid.add(new Label("Coast Begin & End:"), 1, 4);
                grid.add(coastStartCombo, 2, 4);
                grid.add(coastEndCombo, 3, 4);

                //END CITY COAST
                d2.getDialogPane().setContent(grid);
                ButtonType ok1 = new ButtonType("OK");
                ButtonType cancel = new ButtonType("Cancel");
                d2.getDialogPane().getButtonTypes().addAll(ok1, cancel);

                Optional<ButtonType> result = d2.showAndWait();
                if (result.isPresent() && result.get() == cancel) {
                    return;
                }

                // A new setup object is created for each run; only the coast fields are set here,
                // and every other field keeps whatever MapDataSetup starts with.
                final MapDataSetup setup = new MapDataSetup();

                    final String start = coastStartCombo.getValue();
                    // The hour is the text before the colon, so "4:00" parses to 4 and "12:00" to
                    // 12. The combos are not editable and start with a selection, so the value is
                    // always one of the clock labels.
                    int startint = Integer.parseInt(start.substring(0, start.indexOf(":")));
                    // a 12:00 start is stored as position 0
                    if (startint == 12) {
                        startint = 0;
                    }
                    final String end = coastEndCombo.getValue();
                    // Only the start is remapped from 12 to 0. The end is stored exactly as
                    // parsed, so "12:00" is stored as 12 and "4:00" as 4.
                    int endint = Integer.parseInt(end.substring(0, end.indexOf(":")));

                    setup.city.hasCoast = true;
                    setup.city.coastStart = startint;
                    setup.city.coastEnd = endint;

                //SHOW PROGRESS DIALOG
                Dialog<ButtonType> d = new StyledDialog<>();

                d.setTitle("Worldographer City Main Roads");
                d.setHeaderText("Creating New Map");
                Label statusLabel = new Label("Creating Map");
                d.getDialogPane().setContent(statusLabel);
                final ButtonType ok = new ButtonType("OK");
                d.getDialogPane().getButtonTypes().addAll(ok);

                // show() is non-modal, so the method goes straight on to start the task. Nothing
                // here closes the progress dialog; it stays open until the user dismisses it with
                // OK.
                d.show();

                //BEGIN MAP GENERATE
                final GenerateCityTask generatemaptask = new GenerateCityTask(setup, worldographer, GenerateCityTask.CITYGEN.COAST, worldographer.getMapUI());
                // A Task's success handler runs on the JavaFX application thread, so the redraw
                // touches the scene from the right thread. No failure handler is set, so a failed
                // task triggers no redraw.
                generatemaptask.setOnSucceeded((event) -> worldographer.getMapUI().draw());
                // Generation runs on its own new thread so the UI thread that showed the dialogs
                // is not blocked while the task works.
                new Thread(generatemaptask).start();
            }
        } else {
            // Without FULL_CITY the handler only explains that the feature is unavailable; it
            // makes no map check and starts no generation.
            StandardDialog.showDialog("Pro Feature",
                    "Generate Settlement Coast is only available if using a City/Settlement Pro version license.",
                    "Sorry, some features are reserved for our Pro/paid version. \n" +
                            "If you find the software useful, considering unlocking these special features and supporting \n" +
                            "the many hours of work to create Worldographer with a Pro license. \n" +
                            "See www.mapmaker-app.example for details.\n",
                    null, "");
        }
    }

    /**
     * Follows the same flow as the coast handler but has no FULL_CITY gate. It asks for the
     * river's start and end clock positions, parses them and starts a RIVER task.
     */
    public void handleGenRiverMI() {
        if (worldographer.getMapUI().getMapData() == null) {
            StandardDialog.showNoMapOpenDialog("Generate Settlement River");
        } else {
            // As with the coast, a non-settlement view only produces a warning; Cancel is the only
            // way to stop at this point.
            if (worldographer.getMapUI().viewLevel != ViewLevel.SETTLEMENT) {
                Dialog<ButtonType> d2 = new StyledDialog<>();

                d2.setTitle("Generate Settlement River");
                d2.setHeaderText("Generate Settlement River is used for City/Village/Settlement maps.");
                d2.setContentText("This feature is an early step of making a city or village or settlement map.");
                ButtonType ok1 = new ButtonType("OK");
                ButtonType cancel = new ButtonType("Cancel");
                d2.getDialogPane().getButtonTypes().addAll(ok1, cancel);

                Optional<ButtonType> result = d2.showAndWait();
                if (result.isPresent() && result.get() == cancel) {
                    return;
                }
            }

            Dialog<ButtonType> d2 = new StyledDialog<>();
            d2.setTitle("Generate Settlement River");
            d2.setHeaderText("Select the start and end clock positions of the coastline:");

            GridPane grid = new GridPane();
            grid.setAlignment(Pos.CENTER);
            grid.setHgap(5);
            grid.setVgap(5);
            grid.setPadding(new Insets(5, 5, 5, 5));
            grid.setAlignment(Pos.TOP_CENTER);

            //CITY RIVER
            String[] clocks = {"12:00", "1:00", "2:00", "3:00", "4:00", "5:00", "6:00", "7:00", "8:00", "9:00", "10:00", "11:00"};
            // The defaults are again 12:00 to 4:00, and each label's index matches its clock
            // position except 12:00 at index 0.
            ComboBox<String> riverStartCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
            riverStartCombo.getSelectionModel().select("12:00");
            ComboBox<String> riverEndCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
            riverEndCombo.getSelectionModel().select("4:00");

            grid.add(new Label("River Begin & End:"), 1, 4);
            grid.add(riverStartCombo, 2, 4);
            grid.add(riverEndCombo, 3, 4);

            //End CITY RIVER
            d2.getDialogPane().setContent(grid);
            ButtonType ok1 = new ButtonType("OK");
            ButtonType cancel = new ButtonType("Cancel");
            d2.getDialogPane().getButtonTypes().addAll(ok1, cancel);

            // Only the Cancel button ends the handler here; closing with OK or with no result
            // carries on to generation.
            Optional<ButtonType> result = d2.showAndWait();
            if (result.isPresent() && result.get() == cancel) {
                return;
            }

            final MapDataSetup setup = new MapDataSetup();
            final String start = riverStartCombo.getValue();
            // Parsing matches the coast handler: "12:00" becomes 12 and then 0, and "3:00" becomes
            // 3.
            int startint = Integer.parseInt(start.substring(0, start.indexOf(":")));
            // a 12:00 start is stored as position 0
            if (startint == 12) {
                startint = 0;
            }
            final String end = riverEndCombo.getValue();
            // End positions are not remapped, so "12:00" is stored as 12 and "7:00" as 7.
            int endint = Integer.parseInt(end.substring(0, end.indexOf(":")));

            // Only the river fields are set on this fresh setup; all other fields keep
            // MapDataSetup's initial values.
            setup.city.hasRiver = true;
            setup.city.riverStart = startint;
            setup.city.riverEnd = endint;

            //SHOW PROGRESS DIALOG
            Dialog<ButtonType> d = new StyledDialog<>();

            d.setTitle("Worldographer City Main Roads");
            d.setHeaderText("Creating New Map");
            Label statusLabel = new Label("Creating Map");
            d.getDialogPane().setContent(statusLabel);
            final ButtonType ok = new ButtonType("OK");
            d.getDialogPane().getButtonTypes().addAll(ok);

            // The progress dialog is non-modal, so the task starts at once, and the dialog stays
            // open for the user to close.
            d.show();

            //BEGIN MAP GENERATE
            final GenerateCityTask generatemaptask = new GenerateCityTask(setup, worldographer, GenerateCityTask.CITYGEN.RIVER, worldographer.getMapUI());
            // Redraws on success on the FX thread; nothing is attached for a failed task.
            generatemaptask.setOnSucceeded((event) -> worldographer.getMapUI().draw());
            new Thread(generatemaptask).start();
        }
    }


    /**
     * Asks for two main roads, each given as a start and an end clock label, plus windiness, a
     * perpendicular flag and a texture-or-color road style, then starts a MAINROADS task. Unlike
     * coast and river, the clock labels are stored as strings rather than parsed to numbers.
     */
    public void handleGenMainRoadsMI() {
        if (worldographer.getMapUI().getMapData() == null) {
            StandardDialog.showNoMapOpenDialog("Generate Main Roads");
        } else {
            if (worldographer.getMapUI().viewLevel != ViewLevel.SETTLEMENT) {
                Dialog<ButtonType> d2 = new StyledDialog<>();

                d2.setTitle("Generate Main Roads");
                d2.setHeaderText("Generate Main Roads is used for City/Village/Settlement maps.");
                d2.setContentText("This feature an early step of making a city or village or settlement map.");
                ButtonType ok1 = new ButtonType("OK");
                ButtonType cancel = new ButtonType("Cancel");
                d2.getDialogPane().getButtonTypes().addAll(ok1, cancel);

                Optional<ButtonType> result = d2.showAndWait();
                if (result.isPresent() && result.get() == cancel) {
                    return;
                }
            }


            Dialog<ButtonType> d2 = new StyledDialog<>();

            d2.setTitle("Generate Main Roads");
            d2.setHeaderText("Select the start and end clock positions of the two Main Roads:");

            GridPane grid = new GridPane();
            grid.setAlignment(Pos.CENTER);
            grid.setHgap(5);
            grid.setVgap(5);
            grid.setPadding(new Insets(5, 5, 5, 5));
            grid.setAlignment(Pos.TOP_CENTER);

            String[] clocks = {"12:00", "1:00", "2:00", "3:00", "4:00", "5:00", "6:00", "7:00", "8:00", "9:00", "10:00", "11:00"};
            ComboBox<String> mainRoad1StartCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
            ComboBox<String> mainRoad1EndCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
            ComboBox<String> mainRoad2StartCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
            ComboBox<String> mainRoad2EndCombo = new ComboBox<>(FXCollections.observableArrayList(clocks));
            // The spinner holds Double values, which are copied unchanged into
            // setup.city.windiness.
            Spinner<Double> windinessSpinner = new FocusSpinner<>(0.0, 1.0, 0.1);
            CheckBox makeMainRoadsPerpendicular = new CheckBox("Road 2 Perpendicular");

            // Road 1 starts at a random index from 0 to 5, that is 12:00 through 5:00.
            int mainroad1start = (int) (Math.random() * 6);
            // The end lands 4 to 7 positions further round, wrapping past 11. Example: start 3
            // with a random step of 2 gives (3+4+2)%12 = 9, the 9:00 entry.
            int mainroad1end = (mainroad1start + 4 + ((int) (Math.random() * 4))) % 12;
            // Road 2 starts 2 to 4 positions after road 1 and needs no wrap, because 5+2+2 = 9 is
            // the largest index it can reach. Example: start 3 plus 2 plus a random 1 gives 6.
            int mainroad2start = mainroad1start + 2 + ((int) (Math.random() * 3));
            // The same 4-to-7 offset with wrap: from 6 with a random step of 3, (6+4+3)%12 = 1,
            // the 1:00 entry.
            int mainroad2end = (mainroad2start + 4 + ((int) (Math.random() * 4))) % 12;

            grid.add(new Label("Main Road 1:"), 0, 6);
            // select(int) picks by index, so each random index maps straight to its clock label.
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
            grid.add(makeMainRoadsPerpendicular, 2, 7, 2, 1);

            ToggleGroup rgroup = new ToggleGroup();
            RadioButton roadTextureRB = new RadioButton("Road Texture:");
            RadioButton roadColorRB = new RadioButton("Color:");
            roadTextureRB.setToggleGroup(rgroup);
            roadColorRB.setToggleGroup(rgroup);
            // The road style defaults come from this user preferences node; the dialog only reads
            // the keys here and never writes them back.
            Preferences prefs = Preferences.userRoot().node("com/obvibex/worldographer");
            // Any stored roadtype other than "texture" selects the color option, and a missing key
            // counts as texture.
            if (prefs.get("roadtype", "texture").equals("texture")) {
                roadTextureRB.setSelected(true);
            } else {
                roadColorRB.setSelected(true);
            }
            grid.add(roadTextureRB, 0, 8);
            // The combo is built on the toolbox's texture list itself, so it offers the same
            // entries as the toolbox.
            ComboBox<TextureType> roadTextureCombo = new ComboBox<TextureType>(worldographer.shapesToolbox.texturesList);
            String rtt = prefs.get("roadtexture", "Cobblestone Light");
            // The saved texture name, or "Cobblestone Light" when none is stored, is looked up in
            // TextureType.ALL_TEXTURES to get the entry to preselect.
            roadTextureCombo.getSelectionModel().select(TextureType.ALL_TEXTURES.get(rtt));
            grid.add(roadTextureCombo, 1, 8);
            grid.add(roadColorRB, 2, 8);
            // A saved color is read as three comma-separated components, so "0.5,0.25,1.0" gives
            // red 0.5, green 0.25 and blue 1.0. With no saved value the picker starts at light
            // gray.
            String rcolorstr = prefs.get("roadcolor", null);
            Color rcolor = Color.LIGHTGRAY;
            if (rcolorstr != null) {
                String[] colorstrs = rcolorstr.split(",");
                // Color.color takes components from 0 to 1 and throws for values outside that
                // range. A string with fewer than three parts fails on the array index, and a part
                // that is not a number fails in Double.valueOf.
                rcolor = Color.color((Double.valueOf(colorstrs[0])), (Double.valueOf(colorstrs[1])), (Double.valueOf(colorstrs[2])));
            }
            ColorPicker roadColorPicker = new ColorPicker(rcolor);
            grid.add(roadColorPicker, 3, 8);

            d2.getDialogPane().setContent(grid);
            ButtonType ok1 = new ButtonType("OK");
            ButtonType cancel = new ButtonType("Cancel");
            d2.getDialogPane().getButtonTypes().addAll(ok1, cancel);

            // Only Cancel returns; otherwise the current control values are copied into the setup
            // below.
            Optional<ButtonType> result = d2.showAndWait();
            if (result.isPresent() && result.get() == cancel) {
                return;
            }
            final MapDataSetup setup = new MapDataSetup();
            // These are the clock label strings themselves, for example "9:00", not numeric
            // positions.
            setup.city.mainRoad1Start = mainRoad1StartCombo.getValue();
            setup.city.mainRoad2Start = mainRoad2StartCombo.getValue();
            setup.city.mainRoad1End = mainRoad1EndCombo.getValue();
            setup.city.mainRoad2End = mainRoad2EndCombo.getValue();
            setup.city.mainRoadsPerpendicular = makeMainRoadsPerpendicular.isSelected();
            setup.city.windiness = windinessSpinner.getValue();
            // The toggle group allows only one radio to be selected. The texture and the color are
            // both stored either way, and roadtype records which radio was chosen.
            setup.city.roadtype = (roadTextureRB.isSelected()) ? "texture" : "color";
            setup.city.roadtexture = roadTextureCombo.getValue();
            setup.city.roadcolor = roadColorPicker.getValue();

            //SHOW PROGRESS DIALOG
            Dialog<ButtonType> d = new StyledDialog<>();

            d.setTitle("Worldographer City Main Roads");
            d.setHeaderText("Creating New Map");
            Label statusLabel = new Label("Creating Map...                              l o r e m i p s u m l o r e m i p s u m l o r e m i p s u m \n...");
            d.getDialogPane().setContent(statusLabel);
            final ButtonType ok = new ButtonType("OK");
            d.getDialogPane().getButtonTypes().addAll(ok);

            // The dialog is non-modal, so generation starts right after it appears.
            d.show();

            //BEGIN MAP GENERATE
            final GenerateCityTask generatemaptask = new GenerateCityTask(setup, worldographer, GenerateCityTask.CITYGEN.MAINROADS, worldographer.getMapUI());
            // Redraws only after success.
            generatemaptask.setOnSucceeded((event) -> worldographer.getMapUI().draw());
            new Thread(generatemaptask).start();
        }
    }

    /**
     * Asks for a tower count and a wall radius in tiles, then starts a WALL task with hasWall set
     * on a fresh setup.
     */
    public void handleGenWallMI() {
        if (worldographer.getMapUI().getMapData() == null) {
            StandardDialog.showNoMapOpenDialog("Generate Wall");
        } else {
            // A non-settlement view only triggers a warning; Cancel is the only way to stop here.
            if (worldographer.getMapUI().viewLevel != ViewLevel.SETTLEMENT) {
                Dialog<ButtonType> d2 = new StyledDialog<>();

                d2.setTitle("Generate Wall");
                d2.setHeaderText("Generate Wall is used for City/Village/Settlement maps.");
                d2.setContentText("This feature an early optional step of making a city or village or settlement map.");
                ButtonType ok1 = new ButtonType("OK");
                ButtonType cancel = new ButtonType("Cancel");
                d2.getDialogPane().getButtonTypes().addAll(ok1, cancel);

                Optional<ButtonType> result = d2.showAndWait();
                if (result.isPresent() && result.get() == cancel) {
                    return;
                }
            }

            Dialog<ButtonType> d2 = new StyledDialog<>();

            d2.setTitle("Generate Wall");
            d2.setHeaderText("Select the number of towers and radius of the wall:");

            GridPane grid = new GridPane();
            grid.setAlignment(Pos.CENTER);
            grid.setHgap(5);
            grid.setVgap(5);
            grid.setPadding(new Insets(5, 5, 5, 5));
            grid.setAlignment(Pos.TOP_CENTER);

            //CITY WALL
            Label numTowers = new Label("#Towers:");
            Spinner<Integer> wallTowerSpinner = new FocusSpinner<>(1, 100, 8);
            Spinner<Integer> wallRadiusSpinner = new FocusSpinner<>(1, 1000, 15);


            grid.add(numTowers, 0, 7);
            grid.add(wallTowerSpinner, 1, 7);
            grid.add(new Label("Radius (#tiles):"), 0, 8);
            grid.add(wallRadiusSpinner, 1, 8);
            //END CITY WALL

            d2.getDialogPane().setContent(grid);
            ButtonType ok1 = new ButtonType("OK");
            ButtonType cancel = new ButtonType("Cancel");
            d2.getDialogPane().getButtonTypes().addAll(ok1, cancel);

            // Only the Cancel button returns; any other outcome reads the spinners and goes on to
            // generation.
            Optional<ButtonType> result = d2.showAndWait();
            if (result.isPresent() && result.get() == cancel) {
                return;
            }

            final MapDataSetup setup = new MapDataSetup();
            setup.city.hasWall = true;
            // Spinner values are read after the dialog closes, so the last values shown are the
            // ones used.
            setup.city.wallTowers = wallTowerSpinner.getValue();
            setup.city.wallRadius = wallRadiusSpinner.getValue();

            //SHOW PROGRESS DIALOG
            Dialog<ButtonType> d = new StyledDialog<>();

            d.setTitle("Worldographer City Wall");
            d.setHeaderText("Creating Wall");
            Label statusLabel = new Label("Creating Wall...                                         ");
            d.getDialogPane().setContent(statusLabel);
            final ButtonType ok = new ButtonType("OK");
            d.getDialogPane().getButtonTypes().addAll(ok);

            // The dialog is non-modal, so the wall task starts immediately and the dialog stays
            // until the user dismisses it.
            d.show();

            //BEGIN MAP GENERATE
            final GenerateCityTask generatemaptask = new GenerateCityTask(setup, worldographer, GenerateCityTask.CITYGEN.WALL, worldographer.getMapUI());
            // Runs on the FX thread after success; a failed task gets no handler here.
            generatemaptask.setOnSucceeded((event) -> {
                worldographer.getMapUI().draw();
            });
            new Thread(generatemaptask).start();
        }
    }


    /**
     * Asks for a street layout, a number of streets, a skip percentage and the same road style
     * choices as the main roads, then starts a STREETS task.
     */
    public void handleGenStreetsMI() {
        if (worldographer.getMapUI().getMapData() == null) {
            StandardDialog.showNoMapOpenDialog("Generate Streets");
        } else {
            // As in the other handlers, this only warns for a non-settlement view, and only Cancel
            // stops it.
            if (worldographer.getMapUI().viewLevel != ViewLevel.SETTLEMENT) {
                Dialog<ButtonType> d2 = new StyledDialog<>();

                d2.setTitle("Generate Streets");
                d2.setHeaderText("Generate Streets is used for City/Village/Settlement maps.");
                d2.setContentText("This feature a key step of making a city or village or settlement map.");
                ButtonType ok1 = new ButtonType("OK");
                ButtonType cancel = new ButtonType("Cancel");
                d2.getDialogPane().getButtonTypes().addAll(ok1, cancel);

                Optional<ButtonType> result = d2.showAndWait();
                if (result.isPresent() && result.get() == cancel) {
                    return;
                }
            }

            Dialog<ButtonType> d2 = new StyledDialog<>();

            d2.setTitle("Generate Streets");
            d2.setHeaderText("Select the settings for generating streets:");

            GridPane grid = new GridPane();
            grid.setAlignment(Pos.CENTER);
            grid.setHgap(5);
            grid.setVgap(5);
            grid.setPadding(new Insets(5, 5, 5, 5));
            grid.setAlignment(Pos.TOP_CENTER);
            grid.add(new Label("Street Layout:"), 0, 1, 2, 1);
            // Each label must match a LAYOUTS constant name once spaces become underscores,
            // because the choice is converted with valueOf after the dialog closes.
            String[] layouts = {"Branching", "Haphazard", "Ordered", "Very Ordered", "Random"};
            ComboBox<String> streetLayoutCombo = new ComboBox<String>(FXCollections.observableArrayList(layouts));
            // Random is preselected, so a selection exists whenever the dialog continues past
            // Cancel.
            streetLayoutCombo.getSelectionModel().select("Random");
            grid.add(streetLayoutCombo, 2, 1, 2, 1);

            Spinner<Integer> numStreetsSpinner = new FocusSpinner<>(1, 10000, 150);
            grid.add(new Label("Number of Streets:"), 0, 3, 2, 1);
            grid.add(numStreetsSpinner, 2, 3, 2, 1);
            grid.add(new Label("Skip %:"), 0, 4, 2, 1);
            Spinner<Integer> skipChanceSpinner = new FocusSpinner<>(1, 100, 15);
            grid.add(skipChanceSpinner, 2, 4, 2, 1);

            ToggleGroup rgroup = new ToggleGroup();
            RadioButton roadTextureRB = new RadioButton("Road Texture:");
            RadioButton roadColorRB = new RadioButton("Color:");
            roadTextureRB.setToggleGroup(rgroup);
            roadColorRB.setToggleGroup(rgroup);
            // The road style setup matches handleGenMainRoadsMI and reads the same preference
            // keys, so both dialogs start from the same saved style.
            Preferences prefs = Preferences.userRoot().node("com/obvibex/worldographer");
            if (prefs.get("roadtype", "texture").equals("texture")) {
                roadTextureRB.setSelected(true);
            } else {
                roadColorRB.setSelected(true);
            }
            grid.add(roadTextureRB, 0, 8);
            ComboBox<TextureType> roadTextureCombo = new ComboBox<TextureType>(worldographer.shapesToolbox.texturesList);
            String rtt = prefs.get("roadtexture", "Cobblestone Light");
            roadTextureCombo.getSelectionModel().select(TextureType.ALL_TEXTURES.get(rtt));
            grid.add(roadTextureCombo, 1, 8);
            grid.add(roadColorRB, 2, 8);
            String rcolorstr = prefs.get("roadcolor", null);
            Color rcolor = Color.LIGHTGRAY;
            // With no saved color the picker starts at light gray; otherwise the three
            // comma-separated parts become red, green and blue.
            if (rcolorstr != null) {
                String[] colorstrs = rcolorstr.split(",");
                rcolor = Color.color((Double.valueOf(colorstrs[0])), (Double.valueOf(colorstrs[1])), (Double.valueOf(colorstrs[2])));
            }
            ColorPicker roadColorPicker = new ColorPicker(rcolor);
            grid.add(roadColorPicker, 3, 8);

            d2.getDialogPane().setContent(grid);
            ButtonType ok1 = new ButtonType("OK");
            ButtonType cancel = new ButtonType("Cancel");
            d2.getDialogPane().getButtonTypes().addAll(ok1, cancel);

            Optional<ButtonType> result = d2.showAndWait();
            if (result.isPresent() && result.get() == cancel) {
                return;
            }

            final MapDataSetup setup = new MapDataSetup();
            // Example: "Very Ordered" becomes "Very_Ordered", which must name a LAYOUTS constant;
            // valueOf throws IllegalArgumentException for any label without a matching constant.
            setup.city.streetLayout = LAYOUTS.valueOf(streetLayoutCombo.getSelectionModel().getSelectedItem().replace(' ', '_'));
            setup.city.numStreets = numStreetsSpinner.getValue();
            setup.city.skipChance = skipChanceSpinner.getValue();
            // Both texture and color are saved, and roadtype records which radio was selected when
            // the dialog closed.
            setup.city.roadtype = (roadTextureRB.isSelected()) ? "texture" : "color";
            setup.city.roadtexture = roadTextureCombo.getValue();
            setup.city.roadcolor = roadColorPicker.getValue();

            //SHOW PROGRESS DIALOG
            Dialog<ButtonType> d = new StyledDialog<>();

            d.setTitle("Worldographer City Streets");
            d.setHeaderText("Creating Streets");
            Label statusLabel = new Label("Creating Streets");
            d.getDialogPane().setContent(statusLabel);
            final ButtonType ok = new ButtonType("OK");
            d.getDialogPane().getButtonTypes().addAll(ok);

            // The dialog is non-modal, so the streets task starts right away.
            d.show();

            //BEGIN MAP GENERATE
            final GenerateCityTask generatemaptask = new GenerateCityTask(setup, worldographer, GenerateCityTask.CITYGEN.STREETS, worldographer.getMapUI());
            // Redraws on success on the FX thread; nothing reacts to failure.
            generatemaptask.setOnSucceeded((event) -> worldographer.getMapUI().draw());
            new Thread(generatemaptask).start();
        }
    }
}
