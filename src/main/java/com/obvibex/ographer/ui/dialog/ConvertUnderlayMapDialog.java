/*
 * Lets the user turn the map's underlay image into terrain in two modal steps. A first dialog
 * picks the classic or isometric terrain set. A second dialog shows a ten-wide grid of toggle
 * buttons for that set, plus a check box limiting the change to blank tiles. The Terrain objects
 * of the selected buttons and the check box state go to the map controller's convertUnderlay, and
 * the map is then redrawn. Without an underlay image only an error alert is shown.
 */
package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.TerrainType;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.toolbox.TerrainToolbox;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.GridPane;

public class ConvertUnderlayMapDialog {

    public void convertUnderlayMap(Worldographer worldographer, MapUI mapUI, TerrainToolbox terrainToolbox) {

        // An underlay image is required; without one the method stops after the alert, before any
        // dialog is built.
        if(mapUI.getMapData().getTrace().getImage() == null) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Underlay Image Needed");
            alert.setContentText("You must add an underlay image to use this feature. (See the right sidebar near the bottom.)");
            alert.showAndWait();
            return;
        }

        Dialog<ButtonType> selectDialog = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Convert Underlay Image");
        selectDialog.setHeaderText("Convert Underlay Image: Select Terrain");

        ScrollPane scrollPane = new ScrollPane();
        GridPane grid = new GridPane();

        Label label = new Label("Which terrain set do you wish to use?");
        grid.add(label, 0, 0, 10,1);
        selectDialog.getDialogPane().setContent(label);


        ButtonType classic = new ButtonType("Classic");
        ButtonType isometric = new ButtonType("Isometric");
        ButtonType cancel = new ButtonType("Cancel");
        selectDialog.getDialogPane().getButtonTypes().addAll(classic, isometric, cancel);

        Optional<ButtonType> result = selectDialog.showAndWait();


        // Only an explicit Cancel stops here; if neither Classic nor Isometric was chosen, the
        // terrain list below stays empty and the second dialog shows no terrain buttons.
        if (result.isPresent() && result.get() == cancel)
            return;

        List<TerrainType> terrains = new ArrayList<>();
        if (result.isPresent() && result.get() == classic) {
            // Classic keeps every registered terrain type whose key mentions neither isometric
            // variant.
            Set<String> keys = Terrain.terrainTypes.keySet();
            for (String k : keys) {
                if (!k.contains("ISO Cols")  && !k.contains("ISO Rows") ) {
                    terrains.add(Terrain.terrainTypes.get(k));
                }
            }
        } else if (result.isPresent() && result.get() == isometric) {
            // Isometric keys must match the map's tile orientation: rows maps take the ISO Rows
            // set, and every other orientation takes the ISO Cols set.
            String lookingfor = "ISO Cols";
            if(mapUI.getMapData().getTileOrientation() == HexOrientation.ROWS) {
                lookingfor = "ISO Rows";
            }
            Set<String> keys = Terrain.terrainTypes.keySet();
            for (String k : keys) {
                // A key whose last word is a single character is kept only when that character is
                // A. So of "X ISO Cols A" and "X ISO Cols B" only the first is listed, while a key
                // not ending in a one-letter word always passes.
                if (k.contains(lookingfor)  &&
                        (k.lastIndexOf(" ") != k.length() - 2 ||
                                k.endsWith(" A")) )  {
                    terrains.add(Terrain.terrainTypes.get(k));
                }
            }
        }


        int count = 0;
        List<ToggleButton> togglebuttons = new ArrayList<>();
        for(TerrainType terrainType:terrains) {
            ToggleButton button = new ToggleButton();
            // Each button is built from a fresh Terrain of that type at size 48.0; the later cast
            // of getUserData to Terrain needs createTerrainButton to have stored a Terrain on the
            // button.
            terrainToolbox.createTerrainButton(new Terrain(terrainType.getType(), true), button,false, 48.0);
            togglebuttons.add(button);
            //Preselect the most commonly used terrain types
            if( (terrainType.getType().contains("Farmland") ||
                    terrainType.getType().contains("Hills") ||
                    terrainType.getType().contains("Mountains") ||
                    terrainType.getType().contains("Light Forest") ||
                    terrainType.getType().contains("Heavy Forest") ||
                    terrainType.getType().contains("Rocky Desert") ||
                    terrainType.getType().contains("Sandy Desert") ||
                    terrainType.getType().contains("Forested Hills") ||
                    terrainType.getType().contains("Forested Mountains") ||
                    terrainType.getType().contains("Sea") ||
                    terrainType.getType().contains("Ocean") ||
                    terrainType.getType().contains("Snow Fields") )
                    && !terrainType.getType().contains("Hex Fill")) {

                // Matching is by substring, so any type whose name contains one of these words
                // starts selected, unless its name also contains Hex Fill.
                button.setSelected(true);
            }

            // Row 0 holds the question label, so buttons fill ten columns per row from row 1: the
            // 23rd button (count 22) lands at column 2, row 3.
            grid.add(button, count%10, count/10 + 1);
            count++;
        }

        CheckBox onlyBlanksCB = new CheckBox("Only convert tiles that currently have Blank Terrain.");
        onlyBlanksCB.setSelected(true);
        // count/10 + 2 puts the check box below the last button row; with 25 buttons it sits in
        // row 4 and spans all ten columns.
        grid.add(onlyBlanksCB, 0, count/10 +2,10,1);

        Dialog<ButtonType> convertDialog = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Convert Underlay Image");
        convertDialog.setResizable(true);
        convertDialog.setWidth(680);
        convertDialog.setHeight(600);
        convertDialog.setHeaderText("Convert Underlay Image Select Terrain");

        scrollPane.setContent(grid);

        convertDialog.getDialogPane().setContent(scrollPane);

        ButtonType convert = new ButtonType("Convert");
        ButtonType cancel2 = new ButtonType("Cancel");
        convertDialog.getDialogPane().getButtonTypes().addAll(convert, cancel2);

        Optional<ButtonType> convertResult = convertDialog.showAndWait();


        // Only the explicit Cancel aborts; otherwise the conversion runs with whichever buttons
        // are toggled on.
        if (convertResult.isPresent() && convertResult.get() == cancel2)
            return;

        List<Terrain> selectedterrain = new ArrayList<>();

        for(ToggleButton toggleButton:togglebuttons) {
            if(toggleButton.isSelected()) {
                selectedterrain.add((Terrain) toggleButton.getUserData());
            }
        }
        // The check box value tells the controller whether to convert only tiles that hold Blank
        // terrain.
        mapUI.getController().convertUnderlay(onlyBlanksCB.isSelected(), selectedterrain);
        mapUI.draw();

    }
}
