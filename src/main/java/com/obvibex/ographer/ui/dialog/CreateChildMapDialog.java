/*
 * Creates a new map level in the background while a non-blocking status dialog stays open. A
 * ChildMapTask runs on its own thread and updates the dialog's label. When the task succeeds, its
 * handler runs on the JavaFX application thread. It switches the view to the new level, syncs the
 * view-level combo, the overview label and the shape stroke spinner, and then clears the
 * ViewLevelBox.dontRecalculateViewLevels flag.
 */
package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.task.ChildMapTask;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.toolbox.ViewLevelBox;
import com.obvibex.ographer.ui.widget.StyledDialog;

import javafx.concurrent.Task;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;

public class CreateChildMapDialog {

    private final Worldographer worldographer;

    public CreateChildMapDialog(Worldographer worldographer) {
        this.worldographer = worldographer;
    }

    public void createChildMap(ViewLevel oldValue, ViewLevel newValue, int numhexes, MapData destinationMapData) {

        Dialog<ButtonType> d = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Worldographer New Level");
        d.setHeaderText("Creating New Map Level");

        Label statusLabel;

        statusLabel = new Label("Creating Map Level...                                 ");
        d.getDialogPane().setContent(statusLabel);

        ButtonType ok = new ButtonType("OK");
        d.getDialogPane().getButtonTypes().addAll(ok);

        // show() is used instead of showAndWait() so the method goes on to start the task while
        // the dialog and its status label stay open.
        d.show();


        Task<MapData> task = new ChildMapTask(worldographer.getMapUI(),
                oldValue, newValue, statusLabel, numhexes, worldographer.terrainToolbox.shuffleTerrainToggle.isSelected());

        task.setOnSucceeded(e -> {
            task.getValue();

            double factor = MapObject.getConversionFactor(
                    newValue, oldValue,
                    destinationMapData.getView().getContinentFactor(),
                    destinationMapData.getView().getKingdomFactor(),
                    destinationMapData.getView().getProvinceFactor());

            // rightClickModelPt is cleared only when the switch returns true; a false result
            // leaves the point in place.
            if (worldographer.viewLevelBox.switchMapViewLevel(newValue, oldValue, factor, worldographer.rightClickModelPt)) {
                worldographer.rightClickModelPt = null;
            }

            // Battlemat and settlement levels are never selected in the combo.
            if (newValue != ViewLevel.BATTLEMAT && newValue != ViewLevel.SETTLEMENT) {
                worldographer.viewLevelBox.viewLevelCombo.getSelectionModel().select(newValue);
            }

            worldographer.viewLevelBox.updateOverviewLabel(false);

            //to make so that the correct default Shape stroke is applied.
            if (worldographer.getMapUI().getCurrentObjects() != null && worldographer.getMapUI().getCurrentObjects().size() > 0) {
                for (MapObject mo : worldographer.getMapUI().getCurrentObjects()) {
                    if (mo instanceof MapShape) {
                        // The first MapShape among the current objects sets the spinner, which
                        // shows the stroke width times 100, so 0.05 shows as 5.
                        worldographer.shapesToolbox.strokeWidthSpinner.getValueFactory().setValue(((MapShape) mo).getShape().getStrokeWidth() * 100);
                        break;
                    }
                }
            }


            // This flag is reset last, after the level switch and the widget updates above.
            ViewLevelBox.dontRecalculateViewLevels = false;

        });

        // The success handler is attached before the thread starts, so the task cannot finish
        // before it is in place.
        new Thread(task).start();


    }
}
