/*
 * Builds and drives the toolbar row that picks the map's view level and sets tile width and
 * height, and keeps the overview thumbnail in step with the canvas. updateViewLevelBox rebuilds
 * the combo each time it runs, and its listener either creates a missing level through the
 * child-map dialogs or calls switchMapViewLevel with a scale factor between the two levels. The
 * tile spinner listeners resize tiles, keep the same model point at the canvas center, redraw and
 * refresh the overview; zoomIn and zoomOut work only by setting spinner values, so those listeners
 * do the resizing. Most state lives in the MapUI fetched on each call, while flags here stop
 * listeners and overview updates from re-entering themselves.
 */
package com.obvibex.ographer.ui.toolbox;

import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.dialog.ChildMapNumTilesDialog;
import com.obvibex.ographer.ui.dialog.CreateChildMapDialog;
import com.obvibex.ographer.ui.dialog.StandardDialog;
import com.obvibex.ographer.ui.widget.FocusSpinner;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.GridPane;

/**
 * Contains the ViewLevelBox/GridPane which is the ComboBox that switches around map View Levels.
 * Also contains updateOverviewLabel which sets the overview label's graphic appropriately
 * and updateViewLevelBox which completely repopulates the ViewLevelBox.
 */
public class ViewLevelBox {
    /**
     * Owning application window, used for dialogs, the other toolboxes and the stored right-click
     * point.
     */
    private final Worldographer worldographer;

    public ViewLevelBox(Worldographer worldographer) {
        this.worldographer = worldographer;
    }

    /**
     * When set, changing the combo selection doesn't switch or create view levels
     */
    public static boolean dontRecalculateViewLevels = false;

    public Spinner<Double> tileWidthSpinner = new FocusSpinner<>(0d, 4000d, 50d);
    public Spinner<Double> tileHeightSpinner = new FocusSpinner<>(0d, 4000d, 44d);
    // A local flag to prevent changing the tile height from also recursively changing the tile width
    private boolean dontCascadeSizeChanges = false;
    // Set once the tile spinner listeners have been attached
    private boolean spinnerListenersAdded = false;
    public Label overviewLabel;
    /**
     * Set while updateOverviewLabel is drawing, so a nested call returns at once instead of
     * drawing again.
     */
    boolean alreadyUpdating = false;
    /**
     * Set just before the combo listener reverts its own selection, so the listener run caused by
     * that revert is skipped once.
     */
    boolean viewLevelSwitchingBack = false;
    public GridPane levelbox;
    public ComboBox<ViewLevel> viewLevelCombo;
    /**
     * The only levels offered by the combo; battlemat, settlement and cosmic maps never appear in
     * it.
     */
    public final ViewLevel[] levels = new ViewLevel[] { ViewLevel.WORLD, ViewLevel.CONTINENT, ViewLevel.KINGDOM, ViewLevel.PROVINCE };

    /**
     * Looked up on every call rather than cached, so each use sees whichever MapUI Worldographer
     * currently holds.
     */
    private MapUI mapUI() {
        return Worldographer.getMapUI();
    }

    public void initControls() {

    }

    /**
     * Rebuilds the level row from scratch: clears the grid, then makes a new combo and attaches
     * listeners to both tile spinners the first time. Returns at once if the grid has not been created yet.
     */
    public void updateViewLevelBox(ViewLevel initiallvl) {
        if (levelbox == null) {
            return;
        }

        // Empties the grid so repeated rebuilds don't stack duplicate controls.
        levelbox.getChildren().removeAll(levelbox.getChildren());

        Label levelLabel = new Label("Level:");
        levelLabel
                .setTooltip(new Tooltip("Switches the map to a new view level where the number of hexes increases or decreases depending on the \n"
                        + "direction and based on the setting you chose when you created the new level. If the new level doesn't\n"
                        + "exist yet, it will prompt you for the number of hexes across per hex in the current map level."));
        // For battlemat, settlement and cosmic maps the label and combo are left out of the grid,
        // but the combo is still created below, so viewLevelCombo is never null once this method
        // has run.
        if (initiallvl != ViewLevel.BATTLEMAT && initiallvl != ViewLevel.SETTLEMENT && initiallvl != ViewLevel.COSMIC) {
            levelbox.getChildren().add(levelLabel);
        }

        viewLevelCombo = new ComboBox<>(FXCollections.observableArrayList(levels));
        viewLevelCombo
                .setTooltip(new Tooltip("Switches the map to a new view level where the number of hexes increases or decreases depending on the \n"
                        + "direction and based on the setting you chose when you created the new level. If the new level doesn't\n"
                        + "exist yet, it will prompt you for the number of hexes across per hex in the current map level."));
        if (initiallvl != ViewLevel.BATTLEMAT && initiallvl != ViewLevel.SETTLEMENT && initiallvl != ViewLevel.COSMIC) {
            levelbox.getChildren().add(viewLevelCombo);
        }
        // Selected before the listener is attached, so showing the starting level doesn't trigger
        // a switch.
        viewLevelCombo.getSelectionModel().select(initiallvl);
        viewLevelCombo.valueProperty().addListener((final ObservableValue<? extends ViewLevel> observable, final ViewLevel oldValue, final ViewLevel newValue) -> {
            // Choosing the level that is already shown does nothing.
            if (oldValue == newValue) {
                return;
            }

            if (viewLevelSwitchingBack) {
                // This call comes from reverting the selection below; ignore it
                viewLevelSwitchingBack = false;
                return;
            }
            // Without UserPrefs.FULL every change is undone; the flag makes the listener skip the
            // run that the revert causes.
            if (!UserPrefs.FULL) {
                viewLevelSwitchingBack = true;
                viewLevelCombo.getSelectionModel().select(oldValue);
                return;
            }

            // Only World/Continent/Kingdom/Province maps can be switched among each other
            if (newValue != mapUI().getViewLevel() && !((oldValue == ViewLevel.WORLD || oldValue == ViewLevel.CONTINENT || oldValue == ViewLevel.KINGDOM || oldValue == ViewLevel.PROVINCE) && (newValue == ViewLevel.WORLD || newValue == ViewLevel.CONTINENT || newValue == ViewLevel.KINGDOM || newValue == ViewLevel.PROVINCE))) {
                StandardDialog.showDialog(worldographer.getPrimaryStage(), "Can't switch View Levels",
                        "The current map view level can not be switched to " + newValue,
                        "Battlemat and Settlement maps are separate from World/Continent/Kingdom maps.", null, "");
                viewLevelCombo.getSelectionModel().select(oldValue);
                return;
            }

            if (!dontRecalculateViewLevels) {
                boolean usercancelled = false;
                // With no terrain stored for the target level, the level is built instead of
                // switched to.
                if (mapUI().getMapData().getTerrain(newValue) == null) {
                    // Target level doesn't exist yet; create it
                    int numTiles = new ChildMapNumTilesDialog().showChildMapNumTilesDialog(worldographer, oldValue, worldographer.viewLevelBox);
                    // A tile count below 1 from the dialog counts as cancelling, which reverts the
                    // combo to the old level.
                    if (numTiles < 1) {
                        usercancelled = true;
                    }

                    if (usercancelled) {
                        viewLevelSwitchingBack = true;
                        viewLevelCombo.getSelectionModel().select(oldValue);
                        return;
                    }
                    new CreateChildMapDialog(worldographer).createChildMap(oldValue, newValue, numTiles, mapUI().getMapData());
                } else {
                    //Simply switch view levels
                    double factor = MapObject.getConversionFactor(newValue, oldValue, mapUI().getMapData().getView().getContinentFactor(), mapUI().getMapData().getView().getKingdomFactor(), mapUI().getMapData().getView()
                            .getProvinceFactor());
                    // On a successful switch the stored right-click point is cleared, so the next
                    // switch centers on the canvas unless a new point is stored.
                    if (worldographer.viewLevelBox.switchMapViewLevel(newValue, oldValue, factor, worldographer.rightClickModelPt)) {
                        worldographer.rightClickModelPt = null;
                    }

                    // Copies the stroke width of the first MapShape among the selected objects
                    // into the shapes toolbox spinner, scaled by 100.
                    if (mapUI().getCurrentObjects() != null && mapUI().getCurrentObjects().size() > 0) {
                        for (MapObject mo : mapUI().getCurrentObjects()) {
                            if (mo instanceof MapShape) {
                                worldographer.shapesToolbox.strokeWidthSpinner.getValueFactory().setValue(((MapShape) mo).getShape().getStrokeWidth() * 100);
                                break;
                            }
                        }
                    }
                }
            }
        });

        Label widthLabel = new Label(" Tile Width:");
        widthLabel
                .setTooltip(new Tooltip("Changes the width in pixels of the tiles/hexes. If Preserve Aspect Ratio is checked\n"
                        + "the height spinner will also change proportionally."));
        // On rebuilds after the first the listeners below are already attached, so this setValue
        // runs the width listener whenever the value differs from the spinner's current one.
        tileWidthSpinner.getValueFactory().setValue(mapUI().getMapData().getTileWidth());
        tileWidthSpinner
                .setTooltip(new Tooltip("Changes the width in pixels of the tiles/hexes. If Preserve Aspect Ratio is checked\n"
                        + "the height spinner will also change proportionally."));
        tileWidthSpinner.setEditable(true);
        tileWidthSpinner.setMaxWidth(75);
        // The spinners are fields that outlive each rebuild, so their listeners are attached only
        // once; without this guard each rebuild would add another listener and resize the map
        // several times per change.
        if (!spinnerListenersAdded) {
        tileWidthSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            // The model point at the canvas center is taken before the resize, so the view can be
            // recentered on it afterwards.
            Point2D centerModelPt = mapUI().getModelCoordsFromScreenPt(mapUI().canvas.getWidth() / 2, mapUI().canvas.getHeight() / 2);

            mapUI().getMapData().setTileWidthHeight(newValue, -1d, worldographer.miniMapToolbox.preserveAspectCB());
            // The cached map totals are zeroed before resetOverview and recaclulateMapSize run
            // with the new tile size.
            mapUI().totalMapWidthScreen = 0;
            mapUI().totalMapWidthBase = 0;
            mapUI().totalMapHeightScreen = 0;
            mapUI().totalMapHeightBase = 0;

            // With preserved aspect ratio the map data may have changed both sizes, so both
            // spinners are synced; the guard makes the height listener fired here skip its own
            // cascade, and it is cleared again whether or not this run did the cascade.
            if (worldographer.miniMapToolbox.preserveAspectCB()) {
                if (!dontCascadeSizeChanges) {
                    dontCascadeSizeChanges = true;
                    tileWidthSpinner.getValueFactory().setValue(mapUI().getMapData().getTileWidth());
                    tileHeightSpinner.getValueFactory().setValue(mapUI().getMapData().getTileHeight());
                }
                dontCascadeSizeChanges = false;
            }

            mapUI().resetOverview();
            mapUI().recaclulateMapSize();
            // Scroll value is the center point minus half the canvas scaled by 300 over the tile
            // size; for an 800-pixel-wide canvas and a tile width of 50 that is centerX minus
            // 2400.
            mapUI().hScrollBar.setValue(centerModelPt.getX() - mapUI().canvas.getWidth() / 2d * 300.0 / mapUI().getMapData().getTileWidth());
            mapUI().vScrollBar.setValue(centerModelPt.getY() - mapUI().canvas.getHeight() / 2d * 300.0 / mapUI().getMapData().getTileHeight());
            mapUI().draw();
            updateOverviewLabel(true);
        });
        }

        Label heightLabel = new Label(" Height:");
        heightLabel
                .setTooltip(new Tooltip("Changes the height in pixels of the tiles/hexes. If Preserve Aspect Ratio is checked\n"
                        + "the width spinner will also change proportionally."));
        tileHeightSpinner.getValueFactory().setValue(mapUI().getMapData().getTileHeight());
        tileHeightSpinner
                .setTooltip(new Tooltip("Changes the height in pixels of the tiles/hexes. If Preserve Aspect Ratio is checked\n"
                        + "the width spinner will also change proportionally."));
        tileHeightSpinner.setEditable(true);
        tileHeightSpinner.setMaxWidth(75);
        if (!spinnerListenersAdded) {
        // Mirrors the width listener with width and height swapped, passing the new height and -1
        // for the width.
        tileHeightSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            Point2D centerModelPt = mapUI().getModelCoordsFromScreenPt(mapUI().canvas.getWidth() / 2, mapUI().canvas.getHeight() / 2);

            mapUI().getMapData().setTileWidthHeight(-1d, newValue, worldographer.miniMapToolbox.preserveAspectCB());
            mapUI().totalMapWidthScreen = 0;
            mapUI().totalMapWidthBase = 0;
            mapUI().totalMapHeightScreen = 0;
            mapUI().totalMapHeightBase = 0;

            if (worldographer.miniMapToolbox.preserveAspectCB()) {
                if (!dontCascadeSizeChanges) {
                    dontCascadeSizeChanges = true;
                    tileHeightSpinner.getValueFactory().setValue(mapUI().getMapData().getTileHeight());
                    tileWidthSpinner.getValueFactory().setValue(mapUI().getMapData().getTileWidth());
                }
                dontCascadeSizeChanges = false;
            }

            mapUI().resetOverview();
            mapUI().recaclulateMapSize();

            mapUI().hScrollBar.setValue(centerModelPt.getX() - mapUI().canvas.getWidth() / 2d * 300.0 / mapUI().getMapData().getTileWidth());
            mapUI().vScrollBar.setValue(centerModelPt.getY() - mapUI().canvas.getHeight() / 2d * 300.0 / mapUI().getMapData().getTileHeight());
            mapUI().draw();
            updateOverviewLabel(true);

        });
        spinnerListenersAdded = true;
        }

        levelbox.setAlignment(Pos.CENTER);
    }

    /**
     * Sets up the view level combo box for a kingdom
     */
    public void setupKingdomSpecificControls() {
        // The combo only exists after updateViewLevelBox has run, hence the null check.
        if (viewLevelCombo != null) {
            viewLevelCombo.setVisible(true);
            viewLevelCombo.getSelectionModel().select(mapUI().getViewLevel());
        }
    }

    /**
     * Switches the view to a new view level. Returns true if it happened successfully
     * @param rightClickModelPt model point to center on, or null to use the canvas center
     */
    public boolean switchMapViewLevel(final ViewLevel newValue, final ViewLevel oldValue, final double factor, Point2D rightClickModelPt) {
        // The overview reset and the zeroed totals happen even when the method later returns false
        // because the target level has no terrain.
        mapUI().resetOverview();

        mapUI().totalMapWidthScreen = 0;
        mapUI().totalMapWidthBase = 0;
        mapUI().totalMapHeightScreen = 0;
        mapUI().totalMapHeightBase = 0;
        if (mapUI().getMapData().getTerrain(newValue) != null) {
            mapUI().setViewLevel(newValue);

            // Each shape is asked for its shape at the new level; the return value is not used.
            for (MapShape ms : mapUI().getMapData().getShapes()) {
                ms.getShape(mapUI().getMapData(), newValue);
            }

            mapUI().recaclulateMapSize();
            mapUI().resetOverview();
            // With no right-click point, the centering point is read from the canvas only after
            // the level and map size have changed.
            if (rightClickModelPt == null) {
                rightClickModelPt = mapUI().getModelCoordsFromScreenPt(mapUI().canvas.getWidth() / 2, mapUI().canvas.getHeight() / 2);
            }
            // The point is scaled by the factor into the new level's coordinates before the
            // half-canvas offset is subtracted, as in the spinner listeners.
            mapUI().hScrollBar.setValue(rightClickModelPt.getX() * factor - mapUI().canvas.getWidth() / 2d * 300.0 / mapUI().getMapData().getTileWidth());
            mapUI().vScrollBar.setValue(rightClickModelPt.getY() * factor - mapUI().canvas.getHeight() / 2d * 300.0 / mapUI().getMapData().getTileHeight());

            // The two total terms cancel, so any scroll value under 300 snaps to 0; the vertical
            // check below works the same way.
            if (mapUI().hScrollBar.getValue() < -mapUI().totalMapWidthBase + mapUI().totalMapWidthBase + 300.0) {
                mapUI().hScrollBar.setValue(0);
            }
            if (mapUI().vScrollBar.getValue() < -mapUI().totalMapHeightBase + mapUI().totalMapHeightBase + 300.0) {
                mapUI().vScrollBar.setValue(0);
            }

            // A scroll value beyond the map's base total is pulled back to that total minus 3000.
            if (mapUI().hScrollBar.getValue() > mapUI().totalMapWidthBase) {
                mapUI().hScrollBar.setValue(mapUI().totalMapWidthBase - 3000.0);
            }
            if (mapUI().vScrollBar.getValue() > mapUI().totalMapHeightBase) {
                mapUI().vScrollBar.setValue(mapUI().totalMapHeightBase - 3000.0);
            }

            mapUI().draw();
            updateOverviewLabel(true);

            // Reports the switch with a string naming the old and new levels.
            Worldographer.pingUsage("http://www.usage-host.example/usage/switchvl_" + oldValue + "_" + newValue + ".txt");
            return true;
        }
        return false;
    }

    /**
     * Redraws the overview in an image and stores the resulting snapshot of what's in the canvas
     * in an ImageView that's set as the graphic for the overviewLabel Label
     * 
     * @param viewareaonly if false, the whole overview is marked dirty and redrawn
     */
    public void updateOverviewLabel(boolean viewareaonly) {
        // Returns quietly when the overview label hasn't been created yet.
        if (overviewLabel == null) {
            // Overview not set up yet
            return;
        }
        try {

            // Re-entrant calls return at once; every later exit, including the exception path,
            // clears the flag so future updates are not blocked.
            if (alreadyUpdating) {
                return;
            }
            alreadyUpdating = true;
            // A full update marks the overview canvas dirty before drawing; a view-area-only
            // update leaves that flag as it is.
            if (!viewareaonly) {
                mapUI().overviewCanvas.isDirty = true;
            }
            // Nothing is drawn when the current level has no terrain.
            if (mapUI().getMapData().getTerrain(mapUI().getViewLevel()) == null) {
                alreadyUpdating = false;
                return;
            }
            mapUI().overviewCanvas.draw();
            // overviewImage is an AWT image, copied by SwingFXUtils into a JavaFX image of the
            // same size, and the label is pinned to exactly that size.
            final WritableImage wi = new WritableImage(mapUI().overviewImage.getWidth(), mapUI().overviewImage.getHeight());
            overviewLabel.setPrefSize(mapUI().overviewImage.getWidth(), mapUI().overviewImage.getHeight());
            overviewLabel.setMinSize(mapUI().overviewImage.getWidth(), mapUI().overviewImage.getHeight());
            overviewLabel.setMaxSize(mapUI().overviewImage.getWidth(), mapUI().overviewImage.getHeight());
            SwingFXUtils.toFXImage(mapUI().overviewImage, wi);

            overviewLabel.setGraphic(new ImageView(wi));
            alreadyUpdating = false;
        } catch (Exception e) {
            e.printStackTrace();
            alreadyUpdating = false;
        }
    }

    /**
     * Updates the spinners that show the tile width and tile height
     */
    public void updateSpinners() {
        // Setting a value that differs from the spinner's current one runs its listener, which
        // resizes and redraws the map.
        if (tileWidthSpinner != null) {
            tileWidthSpinner.getValueFactory().setValue(mapUI().getMapData().getTileWidth());
        }
        if (tileHeightSpinner != null) {
            tileHeightSpinner.getValueFactory().setValue(mapUI().getMapData().getTileHeight());
        }
    }

    /**
     * Only the height is scaled by 1.5 when the aspect ratio is preserved, because the height
     * listener then syncs the width; otherwise both are scaled, e.g. 50 by 44 becomes 75 by 66.
     */
    public void zoomIn(Point2D centerModelPt) {
        mapUI().totalMapWidthScreen = 0;
        mapUI().totalMapWidthBase = 0;
        mapUI().totalMapHeightScreen = 0;
        mapUI().totalMapHeightBase = 0;
        tileHeightSpinner.getValueFactory().setValue(tileHeightSpinner.getValue() * 1.5);
        if (!worldographer.miniMapToolbox.preserveAspectCB()) {
            tileWidthSpinner.getValueFactory().setValue(tileWidthSpinner.getValue() * 1.5);
        }
        // Recenters on the given model point using the tile size the spinner listeners have just
        // applied.
        mapUI().hScrollBar.setValue(centerModelPt.getX() - mapUI().canvas.getWidth() / 2d * 300.0 / mapUI().getMapData().getTileWidth());
        mapUI().vScrollBar.setValue(centerModelPt.getY() - mapUI().canvas.getHeight() / 2d * 300.0 / mapUI().getMapData().getTileHeight());
        mapUI().draw();
    }

    public void zoomOut(Point2D centerModelPt) {
        mapUI().totalMapWidthScreen = 0;
        mapUI().totalMapWidthBase = 0;
        mapUI().totalMapHeightScreen = 0;
        mapUI().totalMapHeightBase = 0;
        // Both new sizes are read before either spinner is set, so a width cascade from the height
        // listener doesn't change the width used here; 50 by 44 becomes 37.5 by 33.
        double newheight = tileHeightSpinner.getValue() * 0.75;
        double newwidth = tileWidthSpinner.getValue() * 0.75;
        tileHeightSpinner.getValueFactory().setValue(newheight);
        tileWidthSpinner.getValueFactory().setValue(newwidth);
        mapUI().hScrollBar.setValue(centerModelPt.getX() - mapUI().canvas.getWidth() / 2d * 300.0 / mapUI().getMapData().getTileWidth());
        mapUI().vScrollBar.setValue(centerModelPt.getY() - mapUI().canvas.getHeight() / 2d * 300.0 / mapUI().getMapData().getTileHeight());
        mapUI().draw();
    }

}
