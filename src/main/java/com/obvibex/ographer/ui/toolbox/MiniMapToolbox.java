/*
 * Builds the mini-map toolbox window: an overview label on the left and a column of view controls
 * on the right (pan, refresh, zoom, tile width and height, preserve aspect, level box and mask
 * colour). initMiniMapControls must run before createMiniMap, because createMiniMap places
 * panButton and preserveAspectCB into the grid. The overview label and spinners belong to
 * worldographer.viewLevelBox and are shared with the rest of the app. The label is refreshed by a
 * 20-second background loop, a one-off 2-second delay, the refresh button, dragging on it and any
 * scroll of the main map.
 */
package com.obvibex.ographer.ui.toolbox;

import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapProjection;
import com.obvibex.ographer.ui.Worldographer;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.WindowEvent;

import org.kordamp.ikonli.javafx.FontIcon;

public class MiniMapToolbox extends Toolbox {

    /**
     * Created in initMiniMapControls and added to the shared map-controls toggle group, so
     * selecting it deselects the other tools in that group.
     */
    public ToggleButton panButton;
    /**
     * Created unselected in initMiniMapControls; createMiniMap selects it, and its state is read
     * through preserveAspectCB().
     */
    public CheckBox preserveAspectCB;

    public MiniMapToolbox(Worldographer worldographer) {
        super(worldographer);
    }

    @Override
    public void setup(ToggleButton miniMapButton) {
        // 530 by 300 are only defaults, since Toolbox replaces them with any size and position
        // saved under this class's simple name; true wraps the returned SplitPane in a further
        // ScrollPane.
        createToolbox("Mini Map", "other_imgs/minimap_24.png", createMiniMap(mapUI().getViewLevel()), 530, 300, true);
        stage.show();
        // Keeps the toolbar toggle in step when the user closes the window directly.
        stage.setOnCloseRequest(
                new EventHandler<WindowEvent>() {
                    public void handle(WindowEvent we) {
                        miniMapButton.setSelected(false);
                    }
                });
    }

    public SplitPane createMiniMap(ViewLevel initialvl) {
        final GridPane grid = new GridPane();

        grid.setHgap(5);
        grid.setVgap(5);
        grid.setPadding(new Insets(5, 5, 5, 5));

        grid.setPadding(new Insets(3, 3, 3, 3));
        // The label is created only on the first call, along with its timer thread; later calls
        // reuse the same label instance.
        if(worldographer.viewLevelBox.overviewLabel == null) { //only loaded once, first time
            worldographer.viewLevelBox.updateViewLevelBox(initialvl);
            worldographer.viewLevelBox.overviewLabel = new Label();
            //set up thread
            Thread th = new Thread(() -> {
                // Loops for as long as the process runs; any exception, interruption included, is
                // swallowed and the loop continues.
                while (true) {
                    try {
                        Thread.sleep(20000); //only update overviewLabel every 20 seconds.
                        // The sleep happens off the JavaFX thread, so the UI update is posted back
                        // with runLater.
                        Platform.runLater(() -> {
                            // The timer, the refresh button and the delayed start pass false,
                            // while dragging and scrolling pass true.
                            worldographer.viewLevelBox.updateOverviewLabel(false);
                        });
                    } catch (Exception exception) {
                    }
                }
            });
            th.start();
        }
        worldographer.viewLevelBox.overviewLabel.setMinSize(200, 200);
        worldographer.viewLevelBox.overviewLabel.setMaxSize(500, 200);
        // Maps the drag point's fraction across the label onto the full map, then subtracts half
        // the canvas scaled by 300 over the tile size to aim at the view's middle. Example: map
        // width 6000, label width 200, x 100 gives 3000; canvas 800 and tile width 100 give
        // (400*300)/100 = 1200, so the scroll bar is set to 1800.
        worldographer.viewLevelBox.overviewLabel.addEventHandler(MouseEvent.MOUSE_DRAGGED, (MouseEvent mouseEvent) -> {
            mapUI().hScrollBar.setValue(
                    mapUI().computeTotalMapWidthPixelsBaseTileSize() * (mouseEvent.getX() / worldographer.viewLevelBox.overviewLabel.getWidth()) - ((mapUI().canvas.getWidth() / 2) * 300) /
                            mapUI().getMapData().getTileWidth()
            );
            mapUI().vScrollBar.setValue(
                    mapUI().computeTotalMapHeightPixelsBaseTileSize() * (mouseEvent.getY() / worldographer.viewLevelBox.overviewLabel.getHeight()) - ((mapUI().canvas.getHeight() / 2) * 300) /
                            mapUI().getMapData().getTileHeight()
            );
            // Redraws the main canvas at the new scroll position before refreshing the overview.
            mapUI().canvas.draw();
            worldographer.viewLevelBox.updateOverviewLabel(true);
        });


        //jog the Overview label when the map scrolls.
        mapUI().hScrollBar.valueProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            worldographer.viewLevelBox.updateOverviewLabel(true);
        });

        mapUI().vScrollBar.valueProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            worldographer.viewLevelBox.updateOverviewLabel(true);
        });

        //this shows the overview label and the grid of controls down the right side
        grid.add(worldographer.viewLevelBox.overviewLabel,0,0,1,7);

        // The overview label spans column 0 over rows 0 to 6, and every control row here sits in
        // columns 1 to 2, one row each.
        HBox panRefreshBox = new HBox();
        panRefreshBox.setAlignment(Pos.CENTER);
        // Throws if initMiniMapControls has not run, since panButton is still null.
        panRefreshBox.getChildren().add(panButton);

        FontIcon fontIcon;
        Button refreshOverviewButton = new Button("");
        fontIcon = new FontIcon();
        fontIcon.setStyle("-fx-icon-code:mdi2r-refresh;-fx-icon-size:24;");
        refreshOverviewButton.setGraphic(fontIcon);
        refreshOverviewButton.setTooltip(new Tooltip("By default the mini-map updates every 20 seconds. Click this to force it to update."));
        refreshOverviewButton.setTextAlignment(TextAlignment.CENTER);
        refreshOverviewButton.setOnAction((ActionEvent event) -> {
            worldographer.viewLevelBox.updateOverviewLabel(false);
        });
        panRefreshBox.getChildren().add(refreshOverviewButton);
        grid.add(panRefreshBox, 1, 0,2,1);

        HBox zoomBox = new HBox();
        zoomBox.setAlignment(Pos.CENTER);

        Button zoominbutton = new Button("");
        fontIcon = new FontIcon();
        fontIcon.setStyle("-fx-icon-code:mdi2m-magnify-plus;-fx-icon-size:24;");
        zoominbutton.setGraphic(fontIcon);
        zoominbutton.setTooltip(new Tooltip("Zooms the map in by making the tiles/hexes larger."));
        // Zooms about the model point under the canvas centre, so the middle of the view stays in
        // place.
        zoominbutton.setOnAction(e -> worldographer.viewLevelBox.zoomIn(worldographer.getMapUI().getModelCoordsFromScreenPt(worldographer.getMapUI().canvas.getWidth()/2,worldographer.getMapUI().canvas.getHeight()/2)));
        zoomBox.getChildren().add(zoominbutton);

        Button zoomoutbutton = new Button("");
        fontIcon = new FontIcon();
        fontIcon.setStyle("-fx-icon-code:mdi2m-magnify-minus;-fx-icon-size:24;");
        zoomoutbutton.setGraphic(fontIcon);
        zoomoutbutton.setTooltip(new Tooltip("Zooms the map out by making the tiles/hexes smaller."));
        zoomoutbutton.setOnAction(e -> worldographer.viewLevelBox.zoomOut(worldographer.getMapUI().getModelCoordsFromScreenPt(worldographer.getMapUI().canvas.getWidth()/2,worldographer.getMapUI().canvas.getHeight()/2)));
        zoomBox.getChildren().add(zoomoutbutton);
        grid.add(zoomBox, 1, 1, 2, 1);

        Label widthLabel = new Label("Tile Width:");
        widthLabel.setMinWidth(75);
        widthLabel.setTooltip(new Tooltip("Changes the width in pixels of the tiles/hexes. If Preserve Aspect Ratio is checked\n"
                + "the height spinner will also change proportionally."));
        grid.add(widthLabel, 1, 2);
        // The spinners are owned by viewLevelBox; adding them to this grid moves them out of any
        // previous parent, as a JavaFX node has only one parent.
        worldographer.viewLevelBox.tileWidthSpinner.setMinWidth(85);
        grid.add(worldographer.viewLevelBox.tileWidthSpinner, 2, 2);

        Label heightLabel = new Label("Tile Height:");
        heightLabel.setMinWidth(75);
        heightLabel.setTooltip(new Tooltip("Changes the height in pixels of the tiles/hexes. If Preserve Aspect Ratio is checked\n"
                + "the width spinner will also change proportionally."));
        grid.add(heightLabel, 1, 3);
        worldographer.viewLevelBox.tileHeightSpinner.setMinWidth(85);
        grid.add(worldographer.viewLevelBox.tileHeightSpinner, 2, 3);

        // Reset to checked each time the mini map is built, whatever its earlier state.
        preserveAspectCB.setSelected(true);
        preserveAspectCB.setTooltip(new Tooltip("If checked, changing the tile height or width "
                + "will change the other proportionally."));
        grid.add(preserveAspectCB, 1, 4, 2, 1);

        worldographer.viewLevelBox.levelbox = new GridPane();
        grid.add(worldographer.viewLevelBox.levelbox, 1, 5, 2, 1);

        //now that levelbox present populate it:
        worldographer.viewLevelBox.updateViewLevelBox(initialvl);

        HBox maskbox = new HBox();
        maskbox.setAlignment(Pos.CENTER);
        // The mask controls are shown only for the icosahedral projection, but stay in the layout,
        // so hidden ones still take up space.
        worldographer.maskLabel.setVisible(mapUI().getMapData().getMapProjection() == MapProjection.ICOSAHEDRAL);
        worldographer.maskColorPicker.setVisible(mapUI().getMapData().getMapProjection() == MapProjection.ICOSAHEDRAL);

        worldographer.maskColorPicker.setOnAction((event) ->
        {
            // Stores the chosen colour on the map data first, so the redraw that follows uses it.
            mapUI().getMapData().setMaskColor(worldographer.maskColorPicker.getValue());
            mapUI().draw();
        });
        maskbox.getChildren().add(worldographer.maskLabel);
        maskbox.getChildren().add(worldographer.maskColorPicker);
        grid.add(maskbox, 1, 6, 2, 1);

        // A new SplitPane replaces worldographer.rightControls on every call and is also the value
        // returned to the caller.
        worldographer.rightControls = new SplitPane();
        worldographer.rightControls.setOrientation(Orientation.VERTICAL);

        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setContent(grid);
        worldographer.rightControls.setDividerPositions(0.25);
        worldographer.rightControls.getItems().add(scrollPane);

        //update overviewLabel based on current map after a short delay
        Thread th = new Thread(() -> {
            try {
                // setup shows the stage only after this method returns, so the first full overview
                // update is delayed instead of run while the window is being built.
                Thread.sleep(2000);
            } catch (Exception ignored) {
            }
            Platform.runLater(() -> worldographer.viewLevelBox.updateOverviewLabel(false));
        });
        th.start();

        return worldographer.rightControls;
    }

    /**
     * Must be called before setup or createMiniMap; it creates the two controls those methods
     * reuse.
     */
    public void initMiniMapControls(ToggleGroup mapControlsGroup) {
        panButton = new ToggleButton("");
        FontIcon fontIcon = new FontIcon();
        fontIcon.setStyle("-fx-icon-code:mdi2p-pan;-fx-icon-size:24;");
        panButton.setGraphic(fontIcon);
        panButton.setTooltip(new Tooltip("When toggled on, you can click & drag the main map to move it around."));
        panButton.setTextAlignment(TextAlignment.CENTER);
        mapControlsGroup.getToggles().add(panButton);
        preserveAspectCB = new CheckBox("Preserve Aspect");
    }

    /**
     * Shares its name with the field and reports whether aspect ratio is preserved; throws if
     * initMiniMapControls has not run.
     */
    public boolean preserveAspectCB() {
        return preserveAspectCB.isSelected();
    }

}
