package com.obvibex.ographer.ui;
import com.obvibex.ographer.model.Terrain;
import com.obvibex.ographer.model.UndoAction;
import com.obvibex.ographer.model.UndoRedoHandler;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Accordion;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Spinner;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.text.TextAlignment;

public class MapScreen extends Application {

    ToggleGroup toggleGroup = new ToggleGroup();

    MapUI mapUI = null;

    UndoRedoHandler undoRedoHandler;
    boolean undoEnabled = true;

    ToggleButton terrainCoastlineButton;

    ToggleButton terrainSelectButton;

    Spinner<Integer> terrainElevationSpinner;
    Spinner<Integer> terrainPopulationSpinner;
    Spinner<Integer>[] terrainResourceSpinners;

    CheckBox terrainOverrideValues;
    CheckBox overrideColorCB;
    ColorPicker overrideTerrainBGCP;

    private TitledPane createTerrainDrawer() {
        BorderPane terrainborderpane = new BorderPane();

        GridPane terrainCosmicGrid = new GridPane();
        terrainCosmicGrid.setAlignment(Pos.CENTER);
        terrainCosmicGrid.setHgap(3);
        terrainCosmicGrid.setVgap(3);
        terrainCosmicGrid.setPadding(new Insets(5, 5, 5, 5));

        GridPane terrainClassicGrid = new GridPane();
        terrainClassicGrid.setAlignment(Pos.CENTER);
        terrainClassicGrid.setHgap(3);
        terrainClassicGrid.setVgap(3);
        terrainClassicGrid.setPadding(new Insets(5, 5, 5, 5));

        GridPane terrainIsoRowsGrid = new GridPane();
        terrainIsoRowsGrid.setAlignment(Pos.CENTER);
        terrainIsoRowsGrid.setHgap(3);
        terrainIsoRowsGrid.setVgap(3);
        terrainIsoRowsGrid.setPadding(new Insets(5, 5, 5, 5));

        GridPane terrainIsoColsGrid = new GridPane();
        terrainIsoColsGrid.setAlignment(Pos.CENTER);
        terrainIsoColsGrid.setHgap(3);
        terrainIsoColsGrid.setVgap(3);
        terrainIsoColsGrid.setPadding(new Insets(5, 5, 5, 5));

        Object[] terraintypenames = Terrain.terrainTypes.keySet().toArray();

        int tclassiccount = 0;
        int tcosmiccount = 0;
        int tisocount = 0;
        int tisorowcount = 0;

        // one toggle button per terrain type, sorted into the grid of its family, five per row
        for (Object o : terraintypenames) {
            ToggleButton button = new ToggleButton();
            Terrain t = new Terrain((String) o);
            String tn = t.getTypeName();

            if (t.getType().getIcon() != null) {
                ImageView iv = new ImageView(t.getType().getIcon());
                iv.setFitHeight(48);
                // ISO icons are wider than they are tall, so they keep a 76x48 box while square
                // icons are fitted to 48x48.
                if (tn.startsWith("ISO Cols ") || tn.startsWith("ISO Rows ")) iv.setFitWidth(76);
                else iv.setFitWidth(48);
                button.setGraphic(iv);
            }
            // ISO tiles get no background fill, so only the icon shows on those buttons; every
            // other type is painted with its own background colour.
            if (!(tn.startsWith("ISO Cols ") || tn.startsWith("ISO Rows "))) {
                button.setBackground(new Background(new BackgroundFill(t.getType().getBgColor(), new CornerRadii(3.0), new Insets(5.0, 5.0, 5.0, 5.0))));
            }
            if (tn.startsWith("ISO Cols ") || tn.startsWith("ISO Rows ")) {
                // Both prefixes "ISO Cols " and "ISO Rows " are 9 characters, so this strips the
                // prefix and leaves the bare terrain name as the label; the full name stays in the
                // tooltip.
                tn = tn.substring(9);
            }

            // shorten the label so it fits the button
            tn = tn.replace("Deciduous", "Decid.");
            tn = tn.replace("Evergreen", "Evrgr.");
            tn = tn.replace("Mountain", "Mtn");
            tn = tn.replace("Heavy", "Hvy");
            tn = tn.replace("Light", "Lt");
            // Replacements run in order on the already shortened text, and "Flat " is removed only
            // when it is followed by a space.
            tn = tn.replace("Flat ", "");

            button.setText(tn);
            button.setStyle("-fx-font-size: 9px");
            button.setUserData(t);
            // All terrain, select and coastline buttons share one ToggleGroup, so at most one
            // drawing tool is active at a time.
            button.setToggleGroup(toggleGroup);
            button.setTooltip(new Tooltip(t.getTypeName()));
            // Equal min and max sizes hold every terrain button at 80x75 regardless of its label,
            // and the ellipsis overrun clips labels that are still too long.
            button.setMinSize(80, 75);
            button.setMaxSize(80, 75);

            button.setTextAlignment(TextAlignment.CENTER);
            button.setTextOverrun(OverrunStyle.ELLIPSIS);
            button.setContentDisplay(ContentDisplay.TOP);

            // Grid placement checks the untrimmed key, not the shortened label, because the "ISO"
            // prefix has been removed from the label by this point.
            if (((String) o).startsWith("ISO Cols")) {

                // Each family keeps its own counter, so buttons fill five columns per row. For
                // example, the seventh ISO column button (count 6) lands in column 1 of row 1.
                terrainIsoColsGrid.add(button, tisocount % 5, tisocount / 5);
                terrainIsoColsGrid.setStyle("background-color: #00ff00;");
                tisocount++;
            } else if (((String) o).startsWith("ISO Rows")) {

                terrainIsoRowsGrid.add(button, tisorowcount % 5, tisorowcount / 5);
                terrainIsoRowsGrid.setStyle("background-color: #00ff00;");
                tisorowcount++;
            } else if (((String) o).startsWith("Cosmic")) {

                terrainCosmicGrid.add(button, tcosmiccount % 5, tcosmiccount / 5);
                terrainCosmicGrid.setStyle("background-color: #000000;");
                tcosmiccount++;
            } else {

                terrainClassicGrid.add(button, tclassiccount % 5, tclassiccount / 5);
                terrainClassicGrid.setStyle("background-color: #00ff00;");
                tclassiccount++;
            }
        }

        GridPane terrainOptionsGrid = new GridPane();
        terrainOptionsGrid.setHgap(5);
        terrainOptionsGrid.setVgap(5);
        terrainOptionsGrid.setPadding(new Insets(5, 5, 5, 5));

        terrainSelectButton = new ToggleButton("Select", new ImageView(new Image(MapScreen.class.getResourceAsStream("other_imgs/select.png"))));
        terrainSelectButton.setStyle("-fx-font-size: 9px");
        terrainSelectButton.setTextAlignment(TextAlignment.CENTER);
        terrainSelectButton.setTextOverrun(OverrunStyle.ELLIPSIS);
        terrainSelectButton.setContentDisplay(ContentDisplay.TOP);
        terrainSelectButton.setToggleGroup(toggleGroup);
        terrainOptionsGrid.add(terrainSelectButton, 0, 0);


        terrainCoastlineButton = new ToggleButton("Make\nCoastline", new ImageView(new Image(MapScreen.class.getResourceAsStream("other_imgs/select.png"))));
        terrainCoastlineButton.setStyle("-fx-font-size: 9px");
        terrainCoastlineButton.setTextAlignment(TextAlignment.CENTER);
        terrainCoastlineButton.setTextOverrun(OverrunStyle.ELLIPSIS);
        terrainCoastlineButton.setContentDisplay(ContentDisplay.TOP);
        terrainCoastlineButton.setToggleGroup(toggleGroup);
        terrainOptionsGrid.add(terrainCoastlineButton, 1, 0);


        Label terrainOptionsLabel = new Label("Options:");
        terrainOptionsLabel.setStyle("-fx-font-weight: bold");
        terrainOptionsGrid.add(terrainOptionsLabel, 0, 1, 2, 1);

        overrideColorCB = new CheckBox("Override BG:");
        overrideColorCB.setOnAction((ActionEvent event) -> _lambda$createTerrainDrawer$9(event));
        terrainOptionsGrid.add(overrideColorCB, 2, 1);

        overrideTerrainBGCP = new ColorPicker();
        // Custom colours are added only while the picker holds at most one, so the shared list is
        // not appended twice.
        if (overrideTerrainBGCP.getCustomColors().size() <= 1) {
            overrideTerrainBGCP.getCustomColors().addAll(customColors);
        }
        overrideTerrainBGCP.setOnAction((ActionEvent event) -> _lambda$createTerrainDrawer$10(event));
        terrainOptionsGrid.add(overrideTerrainBGCP, 3, 1);

        Label elevLabel = new Label("Elevation:");
        terrainOptionsGrid.add(elevLabel, 0, 2);

        // Elevation and population both range from 0 to 100000 and start at 1000. The spinners are
        // editable, so typed values are also accepted.
        terrainElevationSpinner = new Spinner<Integer>(0, 100000, 1000);
        terrainElevationSpinner.setEditable(true);
        terrainOptionsGrid.add(terrainElevationSpinner, 1, 2);
        terrainElevationSpinner.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                // Spinner changes apply only while a Terrain is selected. Otherwise they only set
                // values, which may be used for new terrain when the override box is checked.
                if (mapUI.selection != null && mapUI.selection instanceof Terrain) {
                    // The undo entry is pushed before the setter runs, so it can record both the
                    // new spinner value and the previous elevation. Code that applies a stored
                    // undo can clear undoEnabled first so that this listener does not push it
                    // again.
                    if (undoEnabled)
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_HEIGHT, UndoAction.Thing.TERRAIN, mapUI.selection,
                                terrainElevationSpinner.getValue(), Integer.valueOf(((Terrain) mapUI.selection).getElevation()),
                                null, null, null));
                    ((Terrain) mapUI.selection).setElevation(terrainElevationSpinner.getValue());
                    // The map is redrawn on every committed spinner value, so stepping through
                    // values redraws each time.
                    mapUI.draw();
                }
            }
        });

        // The population label and spinner are built here but are never added to the grid or given
        // a listener in this method.
        Label popLabel = new Label("Population:");
        terrainPopulationSpinner = new Spinner<Integer>(0, 100000, 1000);
        terrainPopulationSpinner.setEditable(true);

        // This creates one spinner per resource key, each ranging from 0 to 100 and starting at
        // 10.
        terrainResourceSpinners = new Spinner[Terrain.RESOURCE_KEYS.length];

        // label and spinner pairs, two resources per row starting at row 3
        for (int i = 0; i < Terrain.RESOURCE_KEYS.length; i++) {
            Label label = new Label(Terrain.RESOURCE_KEYS[i] + ":");
            // Labels go in even columns and their spinners in the next odd column, with two pairs
            // per row starting at row 3. Row 7 is taken by the override checkbox, so four or more
            // resource rows, meaning seven or more keys, would collide with it.
            terrainOptionsGrid.add(label, (i % 2) * 2, i / 2 + 3);
            terrainResourceSpinners[i] = new Spinner<Integer>(0, 100, 10);
            terrainResourceSpinners[i].setEditable(true);
            final int index = i;
            terrainResourceSpinners[i].valueProperty().addListener(new ChangeListener<Integer>() {
                @Override
                public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                    if (mapUI.selection != null && mapUI.selection instanceof Terrain) {
                        // Unlike the elevation entry, this undo action stores no old value and no
                        // resource key.
                        if (undoEnabled)
                            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.TERRAIN, mapUI.selection,
                                    terrainResourceSpinners[index].getValue(), null, null, null, null));
                        ((Terrain) mapUI.selection).getResources().put(Terrain.RESOURCE_KEYS[index], terrainResourceSpinners[index].getValue());
                        mapUI.draw();
                    }
                }
            });
            terrainOptionsGrid.add(terrainResourceSpinners[i], (i % 2) * 2 + 1, i / 2 + 3);
        }


        terrainOverrideValues = new CheckBox("Use these values for new terrain");
        terrainOptionsGrid.add(terrainOverrideValues, 0, 7, 4, 1);

        // The accordion panes follow this fixed order whatever order the terrain keys come in.
        Accordion terrainAccordion = new Accordion();
        terrainAccordion.getPanes().add(new TitledPane("Classic", terrainClassicGrid));
        terrainAccordion.getPanes().add(new TitledPane("Cosmic", terrainCosmicGrid));
        terrainAccordion.getPanes().add(new TitledPane("ISO Columns", terrainIsoColsGrid));
        terrainAccordion.getPanes().add(new TitledPane("ISO Rows", terrainIsoRowsGrid));

        terrainborderpane.setCenter(terrainAccordion);
        terrainborderpane.setBottom(terrainOptionsGrid);

        return new TitledPane("Terrain", terrainborderpane);
    }
}
