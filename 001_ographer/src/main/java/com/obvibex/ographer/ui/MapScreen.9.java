package com.obvibex.ographer.ui;
import com.obvibex.ographer.model.HexOrientation;
import com.obvibex.ographer.model.MapData;
import com.obvibex.ographer.model.Terrain;
import com.obvibex.ographer.model.UndoRedoHandler;
import java.io.File;
import java.util.Map;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.transform.Scale;
import javafx.stage.FileChooser;

public class MapScreen extends Application {

    /**
     * Set only in startNewMap; every control built by createLeftControls reads it, so it must be
     * assigned before they are created.
     */
    private MapData mapData; //hide this for more encapsulation, lots of places get directly but should probably only go through mapUI (eg don't change terrain or view level)

    BorderPane border;
    ScrollPane leftScrollPane = new ScrollPane();

    Canvas canvas = new Canvas();
    ToggleGroup toggleGroup = new ToggleGroup();
    MapUI mapUI = null;
    UndoRedoHandler undoRedoHandler;
    private Spinner<Double> hexWidthSpinner;
    private Spinner<Double> hexHeightSpinner;
    /**
     * Guards the hex width and height listeners so that a spinner change made by one listener does
     * not re-scale the first dimension again.
     */
    private boolean dontCascadeSizeChanges = false;
    private CheckBox preserveAspectCB;
    private CheckBox showGridCB;
    private CheckBox showGMOnlyCB;
    private CheckBox showNotesCB;
    private TextField hideTagsTF;
    private TextField showTagsTF;

    Label overviewLabel;
    /**
     * Re-entrancy guard: a call to updateOverviewLabel made while another is still running returns
     * at once instead of redrawing the overview.
     */
    boolean alreadyUpdating = false;
    ToggleButton noteButton;
    private ComboBox<MapData.ViewLevel> viewLevelCombo = new ComboBox<>(FXCollections.observableArrayList(levels));



    /**
     * Builds a fresh model, view and undo handler, then the side panels. The order matters:
     * createLeftControls reads mapUI's scroll bars and mapData's hex size, so both must already
     * exist.
     */
    public void startNewMap(Map<String, Object> data) {
        mapData = new MapData(data);
        mapUI = new MapUI(mapData);
        undoRedoHandler = new UndoRedoHandler(mapData, mapUI);
        // The left panel reads mapUI and mapData, so it runs only after both are assigned above.
        createLeftControls();
        border.setCenter(mapUI);

        mapUI.canvas.addEventHandler(MouseEvent.MOUSE_MOVED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                handleMouseMoved(t);
            }
        });

        mapUI.canvas.addEventHandler(MouseEvent.MOUSE_DRAGGED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                handleMouseDragged(t);
            }
        });


        mapUI.canvas.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                handleMouseReleased(t);
            }
        });

        mapUI.canvas.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                handleMouseClicked(t);
            }
        });


        createRightControls();

        createBottomControls();

        // Fills the overview once at startup; after this, only scrolling and resizing refresh it.
        updateOverviewLabel();
    }


    private void createLeftControls() {
        GridPane grid = new GridPane();
        grid.setAlignment(Pos.CENTER);
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(25, 25, 25, 25));

        overviewLabel = new Label();
        overviewLabel.setMaxSize(200, 150);
        mapUI.hScrollBar.valueProperty().addListener(new ChangeListener<Number>() {
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                updateOverviewLabel();
            }
        });

        mapUI.vScrollBar.valueProperty().addListener(new ChangeListener<Number>() {
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                updateOverviewLabel();
            }
        });
        // The overview spans two columns and four rows, matching its 200x150 size limit.
        grid.add(overviewLabel, 0, 0, 2, 4);


        //stepping one level deeper onto a level without terrain generates a child map from the level above
        Label levelLabel = new Label("View Level:");
        grid.add(levelLabel, 0, 5);
        grid.add(viewLevelCombo, 1, 5);
        viewLevelCombo.getSelectionModel().select(MapData.ViewLevel.WORLD);
        viewLevelCombo.valueProperty().addListener(new ChangeListener<MapData.ViewLevel>() {
            public void changed(ObservableValue<? extends MapData.ViewLevel> observable, MapData.ViewLevel oldValue, MapData.ViewLevel newValue) {
                GridPane grid = new GridPane();
                grid.setHgap(10);
                grid.setVgap(10);
                grid.setPadding(new Insets(20, 150, 10, 10));



                // Switching levels and building a child map run off the UI thread. Only the
                // overview label refresh is sent back through Platform.runLater.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        // Reads the old level's terrain and triangle size before setViewLevel,
                        // because both getters are keyed by the level that is current.
                        Terrain[][] before = mapData.getTerrain(mapUI.getViewLevel());
                        int beforetrianglesize = mapData.getTriangleSize(mapUI.getViewLevel());
                        mapUI.setViewLevel(newValue);
                        Terrain[][] after = mapData.getTerrain(mapUI.getViewLevel());
                        // A child map is generated only when stepping exactly one level deeper
                        // (WORLD to CONTINENT, CONTINENT to KINGDOM, KINGDOM to PROVINCE) onto a
                        // level that has no terrain yet. Any other switch shows whatever that
                        // level already holds, which may be null.
                        if(after == null && (oldValue == MapData.ViewLevel.WORLD && newValue == MapData.ViewLevel.CONTINENT
                                || oldValue == MapData.ViewLevel.CONTINENT && newValue == MapData.ViewLevel.KINGDOM
                                || oldValue == MapData.ViewLevel.KINGDOM && newValue == MapData.ViewLevel.PROVINCE)) {
                            // Each parent cell is expanded by a factor of 6.
                            after = mapData.makeChildMap(before, newValue, 6);
                            mapData.setTerrain(after, newValue);
                            // Triangle size grows by the same factor of 6, for example 10 at the
                            // parent level becomes 60 at the child level.
                            mapData.setTriangleSize(mapUI.getViewLevel(), beforetrianglesize * 6);
                            System.out.println("made child map");
                        }
                        System.out.println("mapUI:" + mapUI);
                        mapUI.recaclulateMapSize();
                        mapUI.draw();
                        Platform.runLater(() -> updateOverviewLabel());
                    }
                };
                t.start();
            }
        });

        Text numHexesTitle = new Text("Hex Size");
        numHexesTitle.setFont(Font.font("Tahoma", FontWeight.NORMAL, 20));
        grid.add(numHexesTitle, 0, 6, 2, 1);

        Label widthLabel = new Label("Hex Width:");
        grid.add(widthLabel, 0, 7);

        // Hex width is limited to 10 to 400 and starts at the map's current width.
        hexWidthSpinner = new Spinner<Double>(10d,400d,mapData.getHexWidth());
        hexWidthSpinner.setEditable(true);
        hexWidthSpinner.setMaxWidth(60);
        grid.add(hexWidthSpinner, 1, 7);
        hexWidthSpinner.valueProperty().addListener(new ChangeListener<Double>() {
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                mapData.setHexWidth(newValue);

                //if preserve aspect them, calc it and set it and deal with not cascading
                if(preserveAspectCB.isSelected()) {
                    double newheight = mapData.getHexHeight() * newValue / oldValue;
                    // Setting the height spinner fires the height listener. With the flag set,
                    // that listener still stores its new height but does not set the width again.
                    // The flag is then cleared by both listeners.
                    if(!dontCascadeSizeChanges) {
                        dontCascadeSizeChanges = true;
                        hexHeightSpinner.getValueFactory().setValue(newheight);
                        mapData.setHexHeight(newheight);
                    }
                    dontCascadeSizeChanges = false;
                }

                // Resizing hexes changes the pixel size of the whole map, so the scroll extent has
                // to be recalculated before drawing.
                mapUI.recaclulateMapSize();
                mapUI.draw();
                updateOverviewLabel();

            }
        });



        Label heightLabel = new Label("Hex Height:");
        grid.add(heightLabel, 0, 8);

        // Same 10 to 400 range as the width spinner.
        hexHeightSpinner = new Spinner<Double>(10d,400d,mapData.getHexHeight());
        hexHeightSpinner.setEditable(true);
        hexHeightSpinner.setMaxWidth(60);
        grid.add(hexHeightSpinner, 1, 8);
        hexHeightSpinner.valueProperty().addListener(new ChangeListener<Double>() {
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                mapData.setHexHeight(newValue);
                //if preserve aspect them, calc it and set it and deal with not cascading
                if(preserveAspectCB.isSelected()) {
                    // Mirror of the width listener, for example width 80 with height going from
                    // 100 to 150 gives width 80*150/100 = 120.
                    double newwidth = mapData.getHexWidth() * newValue / oldValue;
                    if(!dontCascadeSizeChanges) {
                        dontCascadeSizeChanges = true;
                        hexWidthSpinner.getValueFactory().setValue(newwidth);
                        mapData.setHexWidth(newwidth);
                    }
                    dontCascadeSizeChanges = false;
                }

                mapUI.recaclulateMapSize();
                mapUI.draw();
                updateOverviewLabel();

            }
        });

        preserveAspectCB = new CheckBox("Preserve Aspect Ratio");
        preserveAspectCB.setSelected(true);
        grid.add(preserveAspectCB, 0, 9, 2,1);

        noteButton = new ToggleButton("Add/Edit/View Note");
        noteButton.setOnAction(event -> { handleNoteButtonAction(event);});
        noteButton.setToggleGroup(toggleGroup);
        grid.add(noteButton, 0, 10, 2,1);

        showNotesCB = new CheckBox("Show Notes");
        showNotesCB.setSelected(true);
        grid.add(showNotesCB, 0, 11, 2,1);
        showNotesCB.setOnAction(event -> { handleShowNotesAction(event);});

        showGMOnlyCB = new CheckBox("Show GM Only Items");
        grid.add(showGMOnlyCB, 0, 12, 2,1);
        showGMOnlyCB.setOnAction(event -> { handleShowGMOnlyAction(event);});

        Label memLabel = new Label("Mem Usage:");
        grid.add(memLabel, 0, 13);

        // Fraction of the maximum heap in use, (total - free) / max, which keeps the progress bar
        // between 0 and 1.
        ProgressBar memBar = new ProgressBar((Runtime.getRuntime().totalMemory()*1.0 - Runtime.getRuntime().freeMemory()) / (Runtime.getRuntime().maxMemory()));
        grid.add(memBar, 1,13);

        // Values are in MiB, using integer division, so anything under 1 MiB shows as 0.
        Label memLabel2 = new Label("Mem Free:"+(Runtime.getRuntime().freeMemory()/1024/1024)+" Total:"+(Runtime.getRuntime().totalMemory()/1024/1024)+" Max:"+(Runtime.getRuntime().maxMemory()/1024/1024));
        grid.add(memLabel2, 0,14,2,1);
        // Refreshes the memory readout every 10 seconds, forever. The outer loop restarts polling
        // after any exception, and the label updates go through Platform.runLater because they
        // touch UI nodes.
        Thread t = new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        while (true) {
                            sleep(10000);
                            Platform.runLater(new Runnable() { @Override public void run() {
                            memLabel2.setText("Mem Free:" + (Runtime.getRuntime().freeMemory() / 1024 / 1024) + " Total:" + (Runtime.getRuntime().totalMemory() / 1024 / 1024) + " Max:" + (Runtime.getRuntime().maxMemory() / 1024 / 1024));
                            final double mem = (Runtime.getRuntime().totalMemory() * 1.0 - Runtime.getRuntime().freeMemory()) / (Runtime.getRuntime().maxMemory());
                            memBar.setProgress(mem);
                        }});}
                    } catch (final Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }};
        t.start();

        Label hideTagsLabel = new Label("Hide Objs w/Tags:");
        grid.add(hideTagsLabel, 0, 15, 2, 1);

        hideTagsTF = new TextField();
        // Redraws on every keystroke, so the filter applies to partially typed text.
        hideTagsTF.textProperty().addListener(new ChangeListener<String>() {
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                mapUI.setHideTags(newValue);
                mapUI.draw();
            }
        });
        grid.add(hideTagsTF, 0, 16, 2, 1);

        Label showTagsLabel = new Label("Show Only Objs w/Tags:");
        grid.add(showTagsLabel, 0, 17, 2, 1);

        showTagsTF = new TextField();
        showTagsTF.textProperty().addListener(new ChangeListener<String>() {
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                mapUI.setShowTags(newValue);
                mapUI.draw();
            }
        });
        grid.add(showTagsTF, 0, 18, 2, 1);

        showGridCB = new CheckBox("Show Grid");
        showGridCB.setSelected(true);
        grid.add(showGridCB, 0, 19, 2,1);
        showGridCB.setOnAction(event -> { handleShowGridAction(event);});

        Accordion accordion = new Accordion ();
        GridPane grid2 = new GridPane();
        grid2.setHgap(10);
        grid2.setVgap(10);
        grid2.setPadding(new Insets(10, 10, 10, 10));

        Button filebutton = new Button("Select/Change Image File");
        grid2.add(filebutton, 0,0,2,1);
        filebutton.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent t) {

                // Cancelling the dialog returns null, which removes the current trace image and
                // resets the button label.
                FileChooser fc = new FileChooser();
                File f = fc.showOpenDialog(null);
                if(f != null) {
                    mapUI.setTraceImage(new Image(f.toURI().toString()));
                    filebutton.setText(f.getName());
                } else {
                    mapUI.setTraceImage(null);
                    filebutton.setText("Select/Change File");
                }
                mapUI.draw();
            }
        });

        grid2.add(new Label("Opacity (%)"), 0,1);
        // Opacity is entered as 0 to 100 and passed to mapUI as a fraction, for example 40 becomes
        // 0.4.
        Spinner<Integer> opacityTF = new Spinner<Integer>(0, 100, 100);
        opacityTF.setMaxWidth(70);
        grid2.add(opacityTF, 1,1);
        opacityTF.setEditable(true);
        opacityTF.valueProperty().addListener(new ChangeListener<Integer>() {
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                mapUI.setTraceOpacity(opacityTF.getValue() / 100.0);
                mapUI.draw();
            }
        });

        grid2.add(new Label("Top Left X"), 0,2);
        // Image offsets are limited to 0 to 10000.
        Spinner<Integer> topleftXTF = new Spinner<Integer>(0, 10000, 0);
        topleftXTF.setMaxWidth(70);
        grid2.add(topleftXTF, 1,2);
        topleftXTF.setEditable(true);
        topleftXTF.valueProperty().addListener(new ChangeListener<Integer>() {
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                mapUI.setTraceTopLeftX(topleftXTF.getValue());
                mapUI.draw();
            }
        });

        grid2.add(new Label("Top Left Y"), 0,3);
        Spinner<Integer> topleftYTF = new Spinner<Integer>(0, 10000, 0);
        topleftYTF.setMaxWidth(70);
        grid2.add(topleftYTF, 1,3);
        topleftYTF.setEditable(true);
        topleftYTF.valueProperty().addListener(new ChangeListener<Integer>() {
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                mapUI.setTraceTopLeftY(topleftYTF.getValue());
                mapUI.draw();
            }
        });

        grid2.add(new Label("Image Width (%)"), 0,4);
        // Width and height are entered as a percentage and passed as a factor, for example 150
        // becomes 1.5. A value of 0 is allowed.
        Spinner<Double> widthTF = new Spinner<Double>(0.0, 10000.0, 100.0);
        widthTF.setMaxWidth(70);
        grid2.add(widthTF, 1,4);
        widthTF.setEditable(true);
        widthTF.valueProperty().addListener(new ChangeListener<Double>() {
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                mapUI.setTraceWidth(widthTF.getValue() / 100.0);
                mapUI.draw();
            }
        });


        grid2.add(new Label("Image height (%)"), 0,5);
        Spinner<Double> heightTF = new Spinner<Double>(0.0, 10000.0, 100.0);
        heightTF.setMaxWidth(70);
        grid2.add(heightTF, 1,5);
        heightTF.setEditable(true);
        heightTF.valueProperty().addListener(new ChangeListener<Double>() {
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                mapUI.setTraceHeight(heightTF.getValue() / 100.0);
                mapUI.draw();
            }
        });

        TitledPane tracetp = new TitledPane("Trace an Image", grid2);
        accordion.getPanes().add(tracetp);


        grid.add(accordion, 0, 20, 2, 1);


        leftScrollPane.setContent(grid);
        border.setLeft(leftScrollPane);
    }

    private void updateOverviewLabel() {
        if(alreadyUpdating) return;
        alreadyUpdating = true;
        // Maps under 8000 pixels wide at the current hex size get a real rendered thumbnail. Wider
        // maps get only a footprint rectangle, so a huge canvas is never snapshotted.
        if(mapUI.computeTotalMapWidthPixelsCurrentHexSize() < 8000) {
            SnapshotParameters ssparams = new SnapshotParameters();
            mapUI.overviewCanvas.draw();
            // Uses the smaller of the two scales so the thumbnail fits within 200x150. For
            // example, a 400x600 overview canvas gives 0.5 and 0.25, so 0.25 is used and the image
            // is 100x150.
            double w = 200.0 / mapUI.overviewCanvas.getWidth();
            double h = 150.0 / mapUI.overviewCanvas.getHeight();
            ssparams.setTransform(new Scale(Math.min(w,h),Math.min(w,h)));
            overviewLabel.setGraphic(new ImageView(mapUI.overviewCanvas.snapshot(ssparams, null)));
        } else {
            //really big maps get footprint summary and viewportish poslabel/sizelabel
            double scalew = 200.0 / mapUI.computeTotalMapWidthPixelsBaseHexSize();
            double scaleh = 150.0 / mapUI.computeTotalMapHeightPixelsBaseHexSize();
            //the smaller scale makes the map fit both dimensions
            double scale = Math.min(scalew, scaleh);
            double tw = mapUI.computeTotalMapWidthPixelsBaseHexSize() * scale;
            double th = mapUI.computeTotalMapHeightPixelsBaseHexSize() * scale;
            // Scroll positions are scaled the same way, so the blue rectangle marks the visible
            // viewport within the black map footprint.
            double x = mapUI.hScrollBar.getValue() * scale;
            double y = mapUI.vScrollBar.getValue() * scale;
            double w = mapUI.stackPane.getWidth() / mapData.getHexWidth() * 346 * scale;
            double h = mapUI.stackPane.getHeight() / mapData.getHexHeight() * 300 * scale;

             // For ROWS orientation the two per-hex constants swap between width and height.
             if(mapData.getHexOrientation() == HexOrientation.ROWS) {
                w = mapUI.stackPane.getWidth() / mapData.getHexWidth() * 300 * scale;
                h = mapUI.stackPane.getHeight() / mapData.getHexHeight() * 346 * scale;
            }
            Canvas c = new Canvas(tw, th);
            GraphicsContext g2 = c.getGraphicsContext2D();
            g2.setFill(new Color(0,0,0,1.0));
            g2.fillRect(0, 0, tw, th);
            g2.setFill(new Color(0, 0, 1, 1.0));
            g2.fillRect(x,y,w,h);
            SnapshotParameters ssparams = new SnapshotParameters();
            // The canvas is already at thumbnail size, so it is snapshotted unscaled.
            ssparams.setTransform(new Scale(1,1));
            overviewLabel.setGraphic(new ImageView(c.snapshot(ssparams, null)));

        }
        // Cleared only on normal completion; an exception thrown above would leave it set and
        // block every later update.
        alreadyUpdating = false;
    }



}
