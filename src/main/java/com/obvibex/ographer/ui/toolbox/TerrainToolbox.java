/*
 * Builds the Terrain tool window and turns its settings into map edits on the map UI's controller.
 * initTerrainControls must run first because it creates the controls; setup then calls
 * createTerrainDrawer, which lays them out and attaches handlers that apply option changes to the
 * Terrain objects in the current selection. updateTerrainButtonsFlow rebuilds the palette of
 * terrain-type buttons from the name filter, category, favorites and icon size, and caches those
 * buttons by name and size. placeTerrain turns a click into one of two things: extra-terrain
 * placements on a non-ground layer (single, wide area, or a recursive fill that shares the
 * filledExtraTerrainPoints set), or one controller call for the Land and Water layers.
 * updateSelectionControls copies a picked Terrain into the controls, and deleteTerrain removes the
 * selection as one undo step.
 */
package com.obvibex.ographer.ui.toolbox;

import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.map.MapLogic;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.mapobjects.TerrainExtraInfo;
import com.obvibex.ographer.model.typesstyles.ResourceType;
import com.obvibex.ographer.model.typesstyles.TerrainType;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.configure.ConfigureSingleTerrainScreen;
import com.obvibex.ographer.ui.dialog.ConfigurationDialog;
import com.obvibex.ographer.ui.dialog.ConfigureBlurDialog;
import com.obvibex.ographer.ui.widget.ColorPickerWithSelector;
import com.obvibex.ographer.ui.widget.FocusSpinner;
import com.obvibex.ographer.undo.Point;
import com.obvibex.ographer.undo.UndoActionGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.scene.transform.Scale;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Pair;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Most controls are fields, and placeTerrain reads the brush state from them at click time rather
 * than keeping its own copy.
 */
public class TerrainToolbox extends Toolbox {

    /**
     * Palette button cache keyed by type name, ":" and icon size, for example "Forest/Pine:40".
     * Changing the size builds a new set of buttons, while buttons for earlier sizes stay cached
     * until clearTerrainButtons.
     */
    public final HashMap<String, ToggleButton> terrainButtons = new HashMap<>();

    /**
     * Fill and Wide Area share a local ToggleGroup made in initTerrainControls, so at most one of
     * them is on. placeTerrain checks wide area before fill.
     */
    private ToggleButton paintBucketTerrainToggle;
    private ToggleButton wideAreaTerrainToggle;
    private ToggleButton useSimilarNamedTerrainToggle;
    public ToggleButton shuffleTerrainToggle;
    public ToggleButton dynamicTerrainToggle;
    public ToggleButton terrainCoastlineButton;
    public ToggleButton terrainSelectButton;

    public Button terrainDeleteButton;
    public Spinner<Integer> terrainElevationSpinner;
    public CheckBox overrideColorCB;
    public ColorPicker overrideTerrainBGCP;

    private BorderPane terrainBorderPane;
    private List<Spinner<Integer>> terrainResourceSpinners;
    private CheckBox terrainGMOnlyCB;
    private CheckBox terrainOverrideValues;
    private CheckBox terrainIcyCB;
    public TextField filterTerrainTF;
    private GridPane terrainGrid;
    private FlowPane terrainFlowPane;
    /**
     * Created with the object. createTerrainDrawer reuses it as the Terrain tab content and puts
     * terrainFlowPane inside it.
     */
    private ScrollPane terrainButtonsScrollPane = new ScrollPane();
    public ComboBox<MapLayer> terrainMapLayerCombo;
    private Spinner<Integer> iconSizeSpinner;

    public ColorPickerWithSelector backgroundCPWSelector;
    /**
     * Backing list of terrainMapLayerCombo, so the layers offered are whatever is put into this
     * list.
     */
    public ObservableList<MapLayer> observableLayers = FXCollections.observableList(new ArrayList<MapLayer>());

    /**
     * Replaced with a fresh pane each time createTerrainDrawer runs.
     */
    FlowPane topBox = new FlowPane();
    FlowPane terrainOptionsPane;

    /**
     * Items come from Worldographer.terrainCategories. "All Terrain" and "Favorites" are matched
     * specially in updateTerrainButtonsFlow, and any other item is treated as a "category/" prefix
     * of type names.
     */
    public ComboBox<String> terrainFilterComboBox;

    // Model points already filled during the current extra-layer fill, so each is filled once.
    private final Set<Point> filledExtraTerrainPoints = new HashSet<>();

    /**
     * Only stores the Worldographer. The controls are built by initTerrainControls, not here.
     */
    public TerrainToolbox(Worldographer worldographer) {
        super(worldographer);
    }

    @Override
    public void setup(ToggleButton toggleButton) {

        // createTerrainDrawer configures controls it does not create, so initTerrainControls has
        // to have run before setup.
        createToolbox("Terrain", "other_imgs/terrain_24.png", createTerrainDrawer(worldographer.undoEnabled),
                400, 500, true);
        stage.show();

        // Closing the window unselects the toggle that opened it, which keeps that toggle in step
        // with whether the window is showing.
        stage.setOnCloseRequest((WindowEvent event) -> {
            toggleButton.setSelected(false);
        });
    }

    /**
     * Lays out the prebuilt controls in a top bar and two tabs. Each option handler loops over
     * mapUI().getCurrentObjects(), skips anything that is not a Terrain, applies its value through
     * the controller using the undoEnabled flag captured here, and redraws after each object.
     */
    public Node createTerrainDrawer(boolean undoEnabled) {
        terrainBorderPane = new BorderPane();
        this.topBox = new FlowPane();
        topBox.setPadding(new Insets(5, 0, 5, 0));
        topBox.setHgap(10);
        topBox.setVgap(5);

        HBox filterBox = createFilterBox();

        HBox terrainSelectBox = createSelectCoastConfigureBox();
        terrainSelectBox.setAlignment(Pos.CENTER_LEFT);
        topBox.getChildren().add(filterBox);
        topBox.getChildren().add(createSizeBox());
        topBox.getChildren().add(terrainSelectBox);

        HBox bucketAndWideBox = createBucketAndWideBox();
        bucketAndWideBox.setAlignment(Pos.CENTER_RIGHT);
        topBox.getChildren().add(bucketAndWideBox);
        topBox.getChildren().add(useSimilarNamedTerrainToggle);
        topBox.getChildren().add(shuffleTerrainToggle);
        topBox.getChildren().add(dynamicTerrainToggle);
        topBox.getChildren().add(terrainDeleteButton);

        terrainBorderPane.setTop(topBox);

        TabPane terrainAndDetailsTabPane = new TabPane();
        Tab terrainTab = new Tab("Terrain", terrainButtonsScrollPane);
        // Fills terrainFlowPane with buttons before the scroll pane receives it as content.
        updateTerrainButtonsFlow();

        terrainButtonsScrollPane.setContent(terrainFlowPane);
        terrainButtonsScrollPane.setFitToWidth(true);
        terrainButtonsScrollPane.setMaxWidth(1000);
        terrainButtonsScrollPane.setPrefWidth(1000);

        terrainBorderPane.setCenter(terrainAndDetailsTabPane);

        terrainAndDetailsTabPane.getTabs().add(terrainTab);

        Label terrainOptionsLabel = new Label("Options:");
        terrainOptionsLabel.setStyle("-fx-font-weight: bold");

        // This local pane is the first row of the Options tab. It is a different pane from the
        // topBox field, which holds the toolbar above the tabs.
        FlowPane topBox = new FlowPane();
        topBox.setHgap(5);
        topBox.setVgap(5);
        topBox.setPadding(new Insets(5, 0, 5, 0));

        FlowPane bottomBox = new FlowPane();
        bottomBox.setHgap(5);
        bottomBox.setVgap(5);
        bottomBox.setPadding(new Insets(5, 0, 5, 0));

        terrainOptionsPane = new FlowPane();
        Tab optionsTab = new Tab("Options", terrainOptionsPane);
        terrainAndDetailsTabPane.getTabs().add(optionsTab);

        terrainOptionsPane.getChildren().add(topBox);
        terrainOptionsPane.getChildren().add(bottomBox);

        //TOP
        topBox.getChildren().add(terrainIcyCB);
        terrainIcyCB.setTooltip(new Tooltip("Check this box to change the selected LTerrain (or new LTerrain) to 'icy'.\n"
            + "If the LTerrain has a background it turns white."));
        // The handler edits the current selection. placeTerrain also reads this box, so it sets
        // the icy flag for newly placed terrain as well.
        terrainIcyCB.setOnAction(event -> {
            for (MapObject mo : mapUI().getCurrentObjects()) {
                if (mo instanceof Terrain) {
                    mapUI().getController().updateTerrainIcy(undoEnabled, (Terrain) mo, terrainIcyCB.isSelected());
                    mapUI().draw();
                }
            }
        });

        topBox.getChildren().add(terrainGMOnlyCB);
        Label layerLabel = new Label("Layer:");
        layerLabel.setTooltip(new Tooltip("The selected Terrain can be moved among the map's various layers. A map has several layers such\n"
            + "as Labels, Grid, Features, Above Terrain, & more. Terrain (and features shapes and labels) can actually be placed on any layer.\n"
            + "See the Layers drawer/toolbox to turn then on/off or reorder them."));

        // Defaults to the map's "Terrain Land" layer, or to the first entry of getMapLayers() when
        // that layer is absent. This needs the map to have at least one layer.
        MapLayer terrainlayer = mapUI().getMapData().getMapLayer("Terrain Land");
        if (terrainlayer == null) {
            terrainlayer = mapUI().getMapData().getMapLayers().get(0);
        }
        // The selection is made before setOnAction below, so this default does not move any
        // selected Terrain.
        terrainMapLayerCombo.getSelectionModel().select(terrainlayer);
        terrainMapLayerCombo.setTooltip(new Tooltip("The selected Terrain can be moved among the map's various layers. A map has several layers such\n"
            + "as Labels, Grid, Features, Above Terrain, & more. Terrain (and features shapes and labels) can actually be placed on any layer.\n"
            + "See the Layers drawer/toolbox to turn then on/off or reorder them."));
        terrainMapLayerCombo.setMaxWidth(120);
        // A cleared selection is ignored. Otherwise each selected Terrain is moved to the chosen
        // layer through updateExtraTerrainMapLayer.
        terrainMapLayerCombo.setOnAction(event -> {
            if (terrainMapLayerCombo.getSelectionModel().getSelectedItem() != null) {
                for (MapObject mo : mapUI().getCurrentObjects()) {
                    if (mo instanceof Terrain) {
                        final Terrain t = (Terrain) mo;
                        mapUI().getController().updateExtraTerrainMapLayer(undoEnabled, t, terrainMapLayerCombo.getSelectionModel().getSelectedItem());
                        mapUI().draw();
                    }
                }
            }
        });
        HBox layerBox = new HBox(layerLabel, terrainMapLayerCombo);
        layerBox.setAlignment(Pos.CENTER);
        topBox.getChildren().add(layerBox);

        terrainGMOnlyCB.setTooltip(new Tooltip("The selected LTerrain will be marked as 'GM Only'. So if the 'GM Only' checkbox on\n"
            + "Worldographer's bottom toolbar is un-checked, the LTerrain won't be shown."));

        overrideColorCB.setOnAction(event -> {
            for (MapObject mo : mapUI().getCurrentObjects()) {
                if (mo instanceof Terrain) {
                    // An unchecked box sends null as the color. The same rule is used in the
                    // picker handler and in placeTerrain.
                    final Color color = overrideColorCB.isSelected() ? overrideTerrainBGCP.getValue() : null;
                    mapUI().getController().updateTerrainBackgroundColor(undoEnabled, (Terrain) mo, color);
                    mapUI().draw();
                }
            }
        });

        overrideColorCB.setTooltip(new Tooltip("If checked, the selected LTerrain (or new LTerrain) will use the background color set\n"
            + "by the adjacent color chooser."));
        overrideTerrainBGCP.setTooltip(new Tooltip("If the adjacent checkbox is selected, this sets the selected LTerrain's (or new LTerrain) \n"
            + "background color to the selected color."));
        // Custom colors are appended only while the picker holds at most one, so building the
        // drawer again does not add the palette a second time.
        if (overrideTerrainBGCP.getCustomColors().size() <= 1) {
            overrideTerrainBGCP.getCustomColors().addAll(Worldographer.customColors);
        }
        overrideTerrainBGCP.setOnAction(event -> {
            for (MapObject mo : mapUI().getCurrentObjects()) {
                if (mo instanceof Terrain) {
                    final Color color = overrideColorCB.isSelected() ? overrideTerrainBGCP.getValue() : null;
                    mapUI().getController().updateTerrainBackgroundColor(undoEnabled, (Terrain) mo, color);
                    mapUI().draw();
                }
            }
        });
        HBox bgColorBox = new HBox(overrideColorCB, backgroundCPWSelector.getNode());
        bgColorBox.setAlignment(Pos.CENTER);
        topBox.getChildren().add(bgColorBox);

        //BOTTOM
        Label elevLabel = new Label("Elevation:");
        elevLabel.setAlignment(Pos.CENTER);
        bottomBox.getChildren().add(elevLabel);
        terrainElevationSpinner.setEditable(true);
        terrainElevationSpinner.setMaxWidth(90);
        terrainElevationSpinner.setMaxHeight(14);
        // A value-property listener fires on every change, including changes made by
        // updateSelectionControls, and pushes the value to each selected Terrain.
        terrainElevationSpinner.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            for (MapObject mo : mapUI().getCurrentObjects()) {
                if (mo instanceof Terrain) {
                    mapUI().getController().updateTerrainElevation(undoEnabled, (Terrain) mo, (Integer) newValue);
                    mapUI().draw();
                }
            }
        });
        HBox elevBox = new HBox(elevLabel, terrainElevationSpinner);
        elevBox.setAlignment(Pos.CENTER);
        bottomBox.getChildren().add(elevBox);

        // Labels and spinners are paired by position. The index counts
        // TerrainExtraInfo.ResourceType values, but the list holds one spinner per typesstyles
        // ResourceType value, so the first enum must not have more values than the list.
        int index = 0;
        for (TerrainExtraInfo.ResourceType rt : TerrainExtraInfo.ResourceType.values()) {
            Label label = new Label(rt + ":");
            label.setAlignment(Pos.CENTER);
            terrainResourceSpinners.get(index).setMaxWidth(75);
            terrainResourceSpinners.get(index).setMaxHeight(20);
            terrainResourceSpinners.get(index).setEditable(true);
            terrainResourceSpinners.get(index).valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
                for (MapObject mo : mapUI().getCurrentObjects()) {
                    if (mo instanceof Terrain) {
                        // The spinner's Integer is narrowed with byteValue, and the resource is
                        // identified by rt.value().
                        mapUI().getController().updateTerrainResource(undoEnabled, (Terrain) mo, ((Integer) newValue).byteValue(), rt.value());
                        mapUI().draw();
                    }
                }
            });
            HBox abox = new HBox(label, terrainResourceSpinners.get(index));
            abox.setAlignment(Pos.CENTER);
            bottomBox.getChildren().add(abox);
            index++;
        }

        // Created here rather than in initTerrainControls. placeTerrain reads it on the
        // ground-layer path, so that path needs the drawer to have been built.
        terrainOverrideValues = new CheckBox("Use above resources for new Terrain");
        Button configBlurButton = new Button("Blur Color BGs");
        FontIcon fontIcon = new FontIcon();
        fontIcon.setStyle("-fx-icon-code:mdi2c-cog;-fx-icon-size:24;");
        configBlurButton.setGraphic(fontIcon);
        // The blur dialog is built on each click for the current map UI and shown over the primary
        // stage.
        configBlurButton.setOnAction((ActionEvent event) -> {
            ConfigureBlurDialog blurDialog = new ConfigureBlurDialog(mapUI());
            blurDialog.showConfigureGridDialog(worldographer.getPrimaryStage());
        });
        bottomBox.getChildren().addAll(terrainOverrideValues, configBlurButton);

        terrainGrid.setHgap(5);
        terrainGrid.setVgap(5);
        terrainBorderPane.setPadding(new Insets(5));

        return terrainBorderPane;
    }

    /**
     * After clearing, the next updateTerrainButtonsFlow creates new buttons and context-menu
     * handlers for every type it shows.
     */
    public void clearTerrainButtons() {
        terrainButtons.clear();
    }

    /**
     * Keeps a key of Terrain.terrainTypes only if its lowercased name passes the text filter and
     * the category filter, then reuses or creates its button. Afterwards it records the filter
     * state on the map UI and redraws.
     */
    public void updateTerrainButtonsFlow() {
        // The spinner is read before the null check below, so initTerrainControls must already
        // have created it.
        final int size = iconSizeSpinner.getValue();
        if (terrainFlowPane == null) {
            return; //<-- One part of initialization has not yet completed
        }

        // Clears the pane only. The buttons stay in terrainButtons and are added back if they pass
        // the filters.
        terrainFlowPane.getChildren().removeAll(terrainFlowPane.getChildren());
        terrainFlowPane.setHgap(4);
        terrainFlowPane.setVgap(4);

        String[] textToMatchArrayTemp = new String[0];
        List<String> positiveMatchers = new ArrayList<>();
        List<String> negativeMatchers = new ArrayList<>();

        // The positive and negative matcher lists are filled from the filter field, and
        // matchesFilter then tests each lowercased type name against both lists.
        setupMatchers(filterTerrainTF, textToMatchArrayTemp, negativeMatchers, positiveMatchers);

        final Object[] terraintypenames = Terrain.terrainTypes.keySet().toArray();

        for (Object o : terraintypenames) {
            final String typename = ((String) o).toLowerCase();
            // A temporary Terrain, built only so its type name and icon can be used for the
            // button.
            Terrain t = new Terrain((String) o, true);
            final boolean textMatches = matchesFilter(positiveMatchers, negativeMatchers, typename);
            if (filterTerrainTF.getText() != null && !textMatches) {
                continue;
            }

            // Favorites are one string of tab-wrapped names. The tabs keep "\tPine\t" from
            // matching inside "\tForest/Pine\t".
            final String fave = "\t" + t.getTypeName() + "\t";

            // The category match requires the category name followed by "/" in the lowercased type
            // name, so a category such as "forest" matches "Forest/Pine" but not "Forestry Pine".
            // The selected item must be non-null, which initTerrainControls and createFilterBox
            // ensure by selecting "All Terrain".
            boolean isInCurrentFilter = "All Terrain".equals(terrainFilterComboBox.getSelectionModel().getSelectedItem())
                || ("Favorites".equals(terrainFilterComboBox.getSelectionModel().getSelectedItem()) && UserPrefs.FAVORITE_TERRAIN.contains(fave))
                || typename.toLowerCase(Locale.ROOT).contains(terrainFilterComboBox.getSelectionModel().getSelectedItem().toLowerCase(Locale.ROOT) + "/");

            if (!isInCurrentFilter) {
                continue;
            }
            // A cached button is reused for the same name and size, so its selection and
            // context-menu handler survive changes to the filters.
            ToggleButton button = terrainButtons.get(t.getTypeName() + ":" + size);
            if (button == null) {
                button = new ToggleButton();
                createTerrainButton(t, button, true, size);
                terrainButtons.put(t.getTypeName() + ":" + size, button);

                // The handler captures fave and the type name. The menu is built anew on each
                // right-click, so it reflects the favorites at that moment.
                button.setOnContextMenuRequested(contextMenuEvent -> setupTerrainButtonContextMenu(contextMenuEvent, fave, t.getTypeName()));
            }
            terrainFlowPane.getChildren().add(button);
        }

        // Skipped while there is no map UI. Otherwise the combo value and filter text are stored
        // there before the redraw.
        if (mapUI() != null) {
            mapUI().lastTerrainFilterCombo = terrainFilterComboBox.getValue();
            mapUI().lastTerrainFilterText = filterTerrainTF.getText();
            mapUI().draw();
        }
    }

    /**
     * Shows a Configure item, plus an add or remove favorites item chosen by whether the
     * tab-wrapped name occurs in UserPrefs.FAVORITE_TERRAIN.
     */
    private void setupTerrainButtonContextMenu(ContextMenuEvent contextMenuEvent, String fave, String typename) {
        ContextMenu cm = new ContextMenu();
        MenuItem editMenuItem = new MenuItem("Configure");

        cm.getItems().add(editMenuItem);
        editMenuItem.setOnAction((t1) -> {
            // Each Configure click opens a new window for this type name.
            final Stage stage = new Stage();
            ConfigureSingleTerrainScreen ss = new ConfigureSingleTerrainScreen(worldographer, typename);
            ss.start(stage);
            stage.show();
        });

        final MenuItem mitem;

        if (UserPrefs.FAVORITE_TERRAIN.contains(fave)) {
            mitem = new MenuItem("Remove From Favorites");
            mitem.setOnAction((javafx.event.ActionEvent e) -> {
                // Cuts out exactly the matched segment. For "\tA\t\tB\t" and fave "\tB\t", the
                // index is 3 and the result is "\tA\t". The result is persisted and the palette is
                // rebuilt, so the Favorites view drops the entry.
                int index = UserPrefs.FAVORITE_TERRAIN.indexOf(fave);
                if (index >= 0) {
                    UserPrefs.FAVORITE_TERRAIN = UserPrefs.FAVORITE_TERRAIN.substring(0, index)
                        + UserPrefs.FAVORITE_TERRAIN.substring(index + fave.length());

                    UserPrefs.PREFS.put("favorites terrain", UserPrefs.FAVORITE_TERRAIN);
                    updateTerrainButtonsFlow();
                }
            });
        } else {
            mitem = new MenuItem("Add To Favorites");
            mitem.setOnAction((javafx.event.ActionEvent e) -> {
                // Appending keeps the tab wrapping and persists under the same key. The palette
                // shows the addition on the next updateTerrainButtonsFlow.
                UserPrefs.FAVORITE_TERRAIN = UserPrefs.FAVORITE_TERRAIN + fave;
                UserPrefs.PREFS.put("favorites terrain", UserPrefs.FAVORITE_TERRAIN);
            });
        }
        cm.getItems().add(mitem);

        // The menu is anchored at the click's screen position and owned by the primary stage.
        cm.setAnchorX(contextMenuEvent.getScreenX());
        cm.setAnchorY(contextMenuEvent.getScreenY());
        cm.show(worldographer.getPrimaryStage());
    }

    private HBox createBucketAndWideBox() {
        HBox bucketAndWideBox = new HBox();
        bucketAndWideBox.setAlignment(Pos.CENTER);
        bucketAndWideBox.getChildren().add(paintBucketTerrainToggle);
        bucketAndWideBox.getChildren().add(wideAreaTerrainToggle);
        return bucketAndWideBox;
    }

    private HBox createSelectCoastConfigureBox() {
        HBox terrainSelectBox = new HBox();
        terrainSelectBox.getChildren().add(terrainSelectButton);
        terrainSelectBox.getChildren().add(new Label(" "));
        terrainSelectBox.getChildren().add(terrainCoastlineButton);

        Button configureTerrainButton = makeButtonWithStyleIcon("Configure", "mdi2c-cog", 28, "-fx-font-size: 8px",
            "Configure Terrain\n"
            + "Opens a dialog to configure LTerrain (change the icon, background, etc.)",
            56, 56);

        // Opens the terrain configuration through a new ConfigurationDialog on each click.
        configureTerrainButton.setOnAction((event) -> {
            (new ConfigurationDialog()).launchConfigureTerrain(worldographer);
        });

        terrainSelectBox.getChildren().add(configureTerrainButton);

        return terrainSelectBox;
    }

    private HBox createFilterBox() {
        HBox filterBox = new HBox();
        filterBox.setAlignment(Pos.CENTER);
        Label filterLabel = new Label("");
        FontIcon filterIcon = new FontIcon();
        filterIcon.setStyle("-fx-icon-code:mdi2f-filter;-fx-icon-size:32;");
        filterLabel.setGraphic(filterIcon);
        filterLabel.setTooltip(new Tooltip("Filter Terrain items in the list by name."));
        filterBox.getChildren().add(filterLabel);
        filterBox.getChildren().add(filterTerrainTF);
        // The palette follows the text only when Enter fires onAction, not on each keystroke.
        filterTerrainTF.setOnAction((ActionEvent event) -> {
            updateTerrainButtonsFlow();
        });
        filterTerrainTF.setMaxWidth(100);
        filterTerrainTF.setTooltip(new Tooltip("Filter Terrain items in the list by name."));
        Label spacer = new Label(" ");
        filterBox.getChildren().add(spacer);

        // Selected before the handler is attached, which guarantees the non-null selection that
        // the category match in updateTerrainButtonsFlow needs.
        terrainFilterComboBox.getSelectionModel().select("All Terrain");
        terrainFilterComboBox.setTooltip(new Tooltip("Filter Terrain items in the list by type."));
        terrainFilterComboBox.setOnAction((ActionEvent event) -> {
            updateTerrainButtonsFlow();
        });
        filterBox.getChildren().add(terrainFilterComboBox);
        return filterBox;
    }

    public HBox createSizeBox() {
        HBox sizeBox = new HBox();
        sizeBox.setAlignment(Pos.CENTER);
        Label sizeLabel = new Label("");
        FontIcon sizeIcon = new FontIcon();
        sizeIcon.setStyle("-fx-icon-code:mdi2i-image-size-select-small;-fx-icon-size:28;");
        sizeLabel.setGraphic(sizeIcon);
        sizeLabel.setStyle("-fx-font-size: 9px");
        sizeLabel.setTextAlignment(TextAlignment.CENTER);
        sizeLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        sizeLabel.setContentDisplay(ContentDisplay.TOP);
        sizeLabel.setTooltip(new Tooltip("Change icon size."));
        sizeBox.getChildren().add(sizeLabel);
        iconSizeSpinner.setTooltip(new Tooltip("Change icon size."));
        iconSizeSpinner.setMinWidth(70);
        iconSizeSpinner.setMaxWidth(70);
        iconSizeSpinner.setEditable(true);
        // The rebuild is deferred with runLater so it runs after the current value change. The new
        // size gives new cache keys, so new buttons are made.
        iconSizeSpinner.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            Platform.runLater(() -> {
                updateTerrainButtonsFlow();
            });
        });
        sizeBox.getChildren().add(iconSizeSpinner);
        return sizeBox;
    }

    /**
     * Names starting "ISO Cols " get a 1.4×0.9 fit (wide), and names starting "ISO Rows " reach
     * the second branch and get 0.9×1.4 (tall). Both show the raw icon. Every other type is drawn
     * onto a canvas with its background color and snapshotted to a size×size image.
     */
    public void setTerrainButtonImage(Terrain t, ToggleButton button, String tn, double size) {
        ImageView iv;

        if (tn.startsWith("ISO Cols ")) {
            iv = new ImageView(t.type().getIcon());
            iv.setFitHeight(size * 0.9);
            iv.setFitWidth(size * 1.4);
        } else if (tn.startsWith("ISO Cols ") || tn.startsWith("ISO Rows ")) {
            iv = new ImageView(t.type().getIcon());
            iv.setFitHeight(size * 1.4);
            iv.setFitWidth(size * 0.9);
        } else {
            final Image icon = t.type().getIcon();
            // The canvas takes the icon's own size so drawImage at 0,0 fills it. Without an icon
            // it is size×size and shows only the background color, if any.
            Canvas c = new Canvas();

            if (icon == null) {
                c.setWidth(size);
                c.setHeight(size);
            } else {
                c.setWidth(icon.getWidth());
                c.setHeight(icon.getHeight());
            }
            if (t.type().getBgColor() != null) {
                c.getGraphicsContext2D().setFill(t.type().getBgColor());
                c.getGraphicsContext2D().fillRect(0, 0, c.getWidth(), c.getHeight());
            }
            if (icon != null) {
                c.getGraphicsContext2D().drawImage(icon, 0, 0);
            }

            // The scale maps the canvas onto a size square. A 300×200 icon at size 40 uses
            // Scale(0.133, 0.2) and becomes 40×40, so non-square icons are stretched.
            WritableImage wimg = new WritableImage((int) size, (int) size);
            SnapshotParameters ssparams = new SnapshotParameters();
            ssparams.setTransform(new Scale(size / c.getWidth(), size / c.getHeight()));
            c.snapshot(ssparams, wimg);
            iv = new ImageView(wimg);
            iv.setFitHeight(size);
            iv.setFitWidth(size);
        }

        button.setGraphic(iv);
    }

    /**
     * The graphic uses the full type name, and only the label text is shortened. For example,
     * "Forest/Deciduous Heavy" becomes "Deciduous Heavy" and then "Decid. Hvy". The Terrain is
     * stored as the button's user data.
     */
    public ToggleButton createTerrainButton(Terrain t, ToggleButton button, boolean addToToggleGroup, double size) {
        String tn = t.getTypeName();
        setTerrainButtonImage(t, button, tn, size);
        if (tn.contains("/")) {
            tn = tn.substring(tn.lastIndexOf('/') + 1);
        }
        if (tn.startsWith("ISO Cols ") || tn.startsWith("ISO Rows ")) {
            // 9 is the length of "ISO Cols " and "ISO Rows ", so "ISO Cols Forest" becomes
            // "Forest".
            tn = tn.substring(9);
        }
        tn = tn.replace("Deciduous", "Decid.");
        tn = tn.replace("Evergreen", "Evrgr.");
        tn = tn.replace("Mountain", "Mtn");
        tn = tn.replace("Heavy", "Hvy");
        tn = tn.replace("Light", "Lt");
        tn = tn.replace("Flat ", "");
        tn = tn.replace("Parchment ", "");

        button.setText(tn);
        button.setWrapText(true);
        button.setStyle("-fx-font-size: 9px");
        button.setUserData(t);
        if (addToToggleGroup) {
            // Joining the shared worldographer.toggleGroup means choosing a terrain button
            // deselects the Select and Coast toggles and any other terrain button.
            button.setToggleGroup(worldographer.toggleGroup);
        }
        button.setTooltip(new Tooltip(t.getTypeName()));
        // At size 40 the button is 48 wide and between 48 and 96 tall, so wrapped text can grow
        // downward.
        button.setMinSize(size * 1.2, size * 1.2);
        button.setMaxSize(size * 1.2, size * 2.4);
        button.setTextAlignment(TextAlignment.CENTER);
        button.setAlignment(Pos.TOP_CENTER);
        button.setTextOverrun(OverrunStyle.ELLIPSIS);
        button.setContentDisplay(ContentDisplay.TOP);
        return button;
    }

    //FOR ADDING TERRAIN TO MAP
    public void placeTerrain(MouseEvent mouseEvent, Terrain terrain) {
        // Builds a candidate list and gives each placed tile a uniform random pick from it, so
        // repeated entries weigh more. Non-ground layers are handled here as extra terrain; for
        // the Land and Water layers the list and brush settings go to the controller's
        // placeTerrain.
        final List<Terrain> terrainList = new ArrayList<>();

        if (useSimilarNamedTerrainToggle.isSelected()) {
            // Takes the prefix before the last space, or else before the last underscore, when
            // that separator is past index 2. "Forest Pine 1" gives "forest pine", which matches
            // "Forest Pine 2" (and itself) but not "Forest Pine Heavy", whose length differs by 4.
            // With neither separator the list stays empty here.
            if (terrain.getTypeName().lastIndexOf(' ') > 2) {
                for (TerrainType terrainType : Terrain.terrainTypes.values()) {
                    String tname = terrain.getTypeName().substring(0, terrain.getTypeName().lastIndexOf(' ')).toLowerCase();
                    if (terrainType.getType().toLowerCase().startsWith(tname)
                        && Math.abs(terrainType.getType().length() - terrain.getTypeName().length()) < 4) {
                        terrainList.add(new Terrain(terrainType.getType(), true));
                    }
                }
            } else if (terrain.getTypeName().lastIndexOf('_') > 2) {
                for (TerrainType terrainType : Terrain.terrainTypes.values()) {
                    String tname = terrain.getTypeName().substring(0, terrain.getTypeName().lastIndexOf('_')).toLowerCase();
                    if (terrainType.getType().toLowerCase().startsWith(tname)
                        && Math.abs(terrainType.getType().length() - terrain.getTypeName().length()) < 4) {
                        terrainList.add(new Terrain(terrainType.getType(), true));
                    }
                }
            }
        } else {
            terrainList.add(new Terrain(terrain.getTypeName(), true));
        }

        if (shuffleTerrainToggle.isSelected()) {
            //Add in instances of the original type of Terrain
            final int length = terrainList.size();
            for (int i = 0; i < length; i++) {
                terrainList.add(new Terrain(terrainList.get(i).getTypeName(), true));
            }

            //Add Similar Terrain (if any) to the random selection
            for (int i = 0; i < length; i++) {
                final String[] similar = terrainList.get(i).getType().getSimilarTerrain();
                if (similar != null) {
                    for (int j = 0; j < similar.length; j++) {
                        terrainList.add(new Terrain(similar[j], true));
                    }
                }
            }
        }
        //Add original terrain into list of possible new Terrain types
        terrainList.add(terrain);

        // Works on a copy so that the background color and icy flag set below do not change the
        // list entry passed in.
        terrain = terrain.clone();
        final Color overrideBGColor = overrideColorCB.isSelected() ? overrideTerrainBGCP.getValue() : null;

        //Add to the selected layer OR find an appropriate "Land" or "Water" layer if none is selected
        MapLayer ml = terrainMapLayerCombo.getSelectionModel().getSelectedItem();
        // With no layer chosen, a type name containing "Water" goes to "Terrain Water" and any
        // other goes to "Terrain Land".
        if (ml == null) {
            if (terrain.getTypeName().contains("Water")) {
                ml = mapUI().getMapData().getMapLayer("Terrain Water");
            } else {
                ml = mapUI().getMapData().getMapLayer("Terrain Land");
            }
        }

        // Any other layer stores extra terrain keyed by model point. This branch always redraws
        // and returns.
        if (!ml.getName().equals("Terrain Land") && !ml.getName().equals("Terrain Water")) { //NON-NORMAL TERRAIN LAYER!
            //Place extra terrain directly on non-Land or Water layers
            Point2D gridCoords = mapUI().getTerrainFromScenePt(mouseEvent.getX(), mouseEvent.getY());
            Pair<Double, Double> modelCoords = mapUI().getModelPtFromTerrain(gridCoords.getX(), gridCoords.getY());
            modelCoords = new Pair<>(modelCoords.getKey() - 150, modelCoords.getValue() - 150);
            terrain.setBackgroundColor(overrideBGColor);
            terrain.setIcy(terrainIcyCB.isSelected());

            // Each neighbor returned by MapLogic.getAdjTerrainPoint gets its own random clone,
            // then the clicked cell gets one. Every placement takes the icy flag and background
            // color from terrain.
            if (wideAreaTerrainToggle.isSelected()) {
                Map<Point, Terrain> terrainAdjCoords = MapLogic.getAdjTerrainPoint(
                    mapUI().getMapData().getTerrain(mapUI().viewLevel),
                    mapUI().getMapData().getTileOrientation(), (int) gridCoords.getX(), (int) gridCoords.getY());

                for (Point pt : terrainAdjCoords.keySet()) {
                    Pair<Double, Double> modelAdjCoords = mapUI().getModelPtFromTerrain(pt.getX(), pt.getY());
                    modelAdjCoords = new Pair<>(modelAdjCoords.getKey() - 150, modelAdjCoords.getValue() - 150);

                    Terrain newTerrain = terrainList.get((int) (Math.random() * terrainList.size())).clone();

                    newTerrain.setIcy(terrain.isIcy());
                    newTerrain.setBackgroundColor(terrain.getBackgroundColor());

                    mapUI().getController().addExtraTerrain(newTerrain, ml, modelAdjCoords, null);
                }
                Terrain newTerrain = terrainList.get((int) (Math.random() * terrainList.size())).clone();

                newTerrain.setIcy(terrain.isIcy());
                newTerrain.setBackgroundColor(terrain.getBackgroundColor());

                mapUI().getController().addExtraTerrain(newTerrain, ml, modelCoords, null);
            } else if (paintBucketTerrainToggle.isSelected()) {
                // The previous object at the clicked point must be read before addExtraTerrain
                // replaces it, because it is what the fill compares against. It is null when the
                // layer has no map yet or the point is empty, and then the fill spreads nowhere.
                Terrain previousTerrainThisLocation = null;
                Map<Point, Terrain> extraTerrainThisLayer = mapUI().getMapData().getExtraTerrainByLayer().get(ml);
                if (extraTerrainThisLayer != null) {
                    previousTerrainThisLocation = extraTerrainThisLayer.get(new Point(modelCoords.getKey(), modelCoords.getValue()));
                }

                Terrain newTerrain = terrainList.get((int) (Math.random() * terrainList.size())).clone();

                newTerrain.setIcy(terrain.isIcy());
                newTerrain.setBackgroundColor(terrain.getBackgroundColor());

                mapUI().getController().addExtraTerrain(newTerrain, ml, modelCoords, null);

                Map<Point, Terrain> terrainAdjGridCoords = MapLogic.getAdjTerrainPoint(
                    mapUI().getMapData().getTerrain(mapUI().viewLevel), mapUI().getMapData().getTileOrientation(),
                    (int) gridCoords.getX(), (int) gridCoords.getY());

                // The visited set is reset and seeded with the clicked point so the recursion
                // never refills a point, even where a random pick has the same type as what it
                // replaced. It is cleared afterwards so no state carries into the next click.
                filledExtraTerrainPoints.clear();
                filledExtraTerrainPoints.add(new Point(modelCoords.getKey(), modelCoords.getValue()));
                changeAdjacentMatchingTerrainOtherLayers(newTerrain, ml, terrainList, previousTerrainThisLocation, terrainAdjGridCoords);
                filledExtraTerrainPoints.clear();
            } else {
                Terrain newTerrain = terrainList.get((int) (Math.random() * terrainList.size())).clone();

                newTerrain.setIcy(terrain.isIcy());
                newTerrain.setBackgroundColor(terrain.getBackgroundColor());

                mapUI().getController().addExtraTerrain(newTerrain, ml, modelCoords, null);
            }
            mapUI().draw();
            return;
        }

        //ELSE: UPDATE THE NORMAL GROUND "LAND"/"WATER" TERRAIN LAYER
        final byte[] resources = new byte[terrainResourceSpinners.size()];
        for (int i = 0; i < ResourceType.values().length; i++) {
            resources[i] = terrainResourceSpinners.get(i).getValue().byteValue();
        }
        // The controller performs the ground-layer edit using the brush, filter and resource
        // settings plus the Alt key state. Its result decides whether a redraw is needed.
        boolean anyChanged = mapUI().getController().placeTerrain(mouseEvent.getX(), mouseEvent.getY(),
            terrainList, wideAreaTerrainToggle.isSelected(), paintBucketTerrainToggle.isSelected(),
            dynamicTerrainToggle.isSelected(), resources,
            worldographer.worldographerMenuBar.autoUpdateOtherLevelsItem.isSelected(),
            overrideBGColor, terrainGMOnlyCB.isSelected(), terrainIcyCB.isSelected(),
            terrainOverrideValues.isSelected(), terrainElevationSpinner.getValue(),
            mouseEvent.isAltDown());

        // Marks every cell within provinceFactor/2 + 2 of the clicked cell, clamped to the array,
        // as savable. With factor 10 and a click at x=3, x runs from 0 to 9.
        if (mapUI().viewLevel == ViewLevel.PROVINCE) { //Brute force make all changed by the brush savable
            Point2D coords = mapUI().getTerrainFromScenePt(mouseEvent.getX(), mouseEvent.getY());
            Terrain[][] ter = mapUI().getMapData().getTerrain(mapUI().viewLevel);
            int maxx = Math.min(ter.length, (int) coords.getX() + mapUI().getMapData().getView().getProvinceFactor() / 2 + 2);
            for (int x2 = Math.max(0, (int) coords.getX() - mapUI().getMapData().getView().getProvinceFactor() / 2 - 2); x2 < maxx; x2++) {
                int maxy = Math.min(ter[0].length, (int) coords.getY() + mapUI().getMapData().getView().getProvinceFactor() / 2 + 2);
                for (int y2 = Math.max(0, (int) coords.getY() - mapUI().getMapData().getView().getProvinceFactor() / 2 - 2); y2 < maxy; y2++) {
                    if (x2 < 0 || y2 < 0) {
                        continue;
                    }
                    ter[x2][y2].setSavable(true);
                }
            }
        }

        if (anyChanged) {
            mapUI().draw();
        }
    }

    /**
     * Recursive fill for extra-terrain layers. A neighbor is replaced when its extra terrain has
     * the same type name and icy flag as what stood at the start point and it was not already
     * filled; the fill then continues from that neighbor. The layer's map is fetched again on each
     * pass because addExtraTerrain changes it.
     */
    private void changeAdjacentMatchingTerrainOtherLayers(
        Terrain terrainToGetProperties,
        MapLayer ml,
        List<Terrain> terrainList,
        Terrain previousTerrainOriginalLocation,
        Map<Point, Terrain> terrainAdjGridCoords) {

        for (Point adjGridCoords : terrainAdjGridCoords.keySet()) {
            Map<Point, Terrain> extraTerrainThisLayer = mapUI().getMapData().getExtraTerrainByLayer().get(ml);
            // A layer with no extra terrain has nothing to match against, so nothing is placed.
            if (extraTerrainThisLayer != null) { //Just don't put anything on an empty layer
                Pair<Double, Double> modelCoords = mapUI().getModelPtFromTerrain(adjGridCoords.getX(), adjGridCoords.getY());
                modelCoords = new Pair<>(modelCoords.getKey() - 150, modelCoords.getValue() - 150);
                Terrain previousTerrainThisLocation = extraTerrainThisLayer.get(new Point(modelCoords.getKey(), modelCoords.getValue()));
                // The add is the last test, so only matching points are marked. It returns false
                // for a point already filled, which stops cycles between neighbors.
                if (previousTerrainThisLocation != null && previousTerrainOriginalLocation != null
                    && previousTerrainOriginalLocation.getTypeName().equals(previousTerrainThisLocation.getTypeName())
                    && previousTerrainOriginalLocation.isIcy() == previousTerrainThisLocation.isIcy()
                    && filledExtraTerrainPoints.add(new Point(modelCoords.getKey(), modelCoords.getValue()))) {

                    // Each replacement clones a random candidate and then takes the icy flag and
                    // background color from the first placed terrain.
                    Terrain newTerrain = terrainList.get((int) (Math.random() * terrainList.size())).clone().clone();

                    newTerrain.setIcy(terrainToGetProperties.isIcy());
                    newTerrain.setBackgroundColor(terrainToGetProperties.getBackgroundColor());

                    mapUI().getController().addExtraTerrain(newTerrain, ml, modelCoords, null);

                    //Change anything adjacent to this one (if it needs changing)
                    Map<Point, Terrain> newTerrainAdjGridCoords = MapLogic.getAdjTerrainPoint(
                        mapUI().getMapData().getTerrain(mapUI().viewLevel), mapUI().getMapData().getTileOrientation(),
                        (int) adjGridCoords.getX(), (int) adjGridCoords.getY());

                    changeAdjacentMatchingTerrainOtherLayers(terrainToGetProperties, ml, terrainList, previousTerrainOriginalLocation, newTerrainAdjGridCoords);
                }
            }
        }
    }

    /**
     * Setting spinner values fires their listeners, which push each value to every selected
     * Terrain. The checkboxes react only to onAction, which setSelected does not fire. With no
     * background color, the picker keeps its last color and only the box is cleared.
     */
    public void updateSelectionControls(Terrain t) {
        terrainElevationSpinner.getValueFactory().setValue(t.getElevation());
        if (t.getBackgroundColor() != null) {
            overrideTerrainBGCP.setValue(t.getBackgroundColor());
            overrideColorCB.setSelected(true);
        } else {
            overrideColorCB.setSelected(false);
        }
        for (int i = 0; i < terrainResourceSpinners.size(); i++) {
            // Reads one resource per spinner index, so the resources array must be at least as
            // long as the spinner list.
            terrainResourceSpinners.get(i).getValueFactory().setValue((int) t.getExtraInfo().getResources()[i]);
        }
        terrainGMOnlyCB.setSelected(t.isGmOnly());
        terrainIcyCB.setSelected(t.isIcy());
    }

    /**
     * Caps the pane and grid widths at bounds minus 25. The palette rebuild is deferred onto the
     * FX event queue with runLater.
     */
    public void init(Number bounds, FeaturesToolbox featuresToolbox) {
        terrainBorderPane.setMaxWidth((double) bounds - 25);
        terrainGrid.setMaxWidth((double) bounds - 25);
        terrainGrid.setPrefWidth((double) bounds - 25);
        Platform.runLater(() -> {
            updateTerrainButtonsFlow();
        });
    }

    /**
     * Creates every control that setup, createTerrainDrawer and updateTerrainButtonsFlow rely on,
     * so it must run before any of them.
     */
    public void initTerrainControls() {
        terrainBorderPane = new BorderPane();
        filterTerrainTF = new TextField("");
        terrainGrid = new GridPane();
        terrainFlowPane = new FlowPane();
        // JavaFX Spinner with min 24, max 200, initial 40 and step 1.
        iconSizeSpinner = new Spinner(24, 200, 40, 1);
        terrainFilterComboBox = new ComboBox();
        terrainFilterComboBox.setItems(Worldographer.terrainCategories);
        terrainFilterComboBox.getSelectionModel().select("All Terrain");

        // Fill and Wide Area exclude each other through this local group. Select and Coast join
        // worldographer.toggleGroup with the terrain buttons, so they exclude a chosen type.
        // Similar, Shuffle and Dynamic have no group and can be combined.
        ToggleGroup paintWideToggleGroup = new ToggleGroup();
        paintBucketTerrainToggle = makeToggleButtonWithStyleIcon("Fill Terrain", "mdi2f-format-color-fill", 28, "-fx-font-size: 9px",
            "Terrain Fill\n"
            + "If checked, when placing Terrain all adjacent Terrain of the same original\n"
            + "type will change to the new type.", paintWideToggleGroup, 56, 56);
        wideAreaTerrainToggle = makeToggleButtonWithStyleIcon("Wide Area", "mdi2h-hexagon-multiple", 28, "-fx-font-size: 9px",
            "Wide Area\n"
            + "If checked, when placing Terrain each immediately adjacent Terrain\n"
            + "will change to the new type.", paintWideToggleGroup, 56, 56);
        useSimilarNamedTerrainToggle = makeToggleButtonWithStyleIcon("Similar", "mdi2a-alphabetical-variant", 28, "-fx-font-size: 9px",
            "Use Similar Named Terrain\n"
            + "If selected, when placing Terrain any terrain that had the same name but\n"
            + "only varies by the last character or two many be used instead.", null, 56, 56);
        terrainSelectButton = makeToggleButtonWithStyleIcon("Select", "mdi2s-selection-ellipse-arrow-inside", 28, "-fx-font-size: 9px",
            "Select Terrain\n"
            + "When selected, clicking a tile on the map updates the values below (icy, background\n"
            + "elevation, resources) with that location's values. Changes to those will change the\n"
            + "selected Terrain.", worldographer.toggleGroup, 56, 56);
        shuffleTerrainToggle = makeToggleButtonWithStyleIcon("Shuffle", "mdi2s-shuffle-variant", 28, "-fx-font-size: 9px",
            "Shuffle Related Terrain\n"
            + "When selected Worldographer will randomly swap in some 'related' terrain based on the\n"
            + "'Related Terrain' column in the Configure Terrain window when adding terrain to the map..", null, 56, 56);
        dynamicTerrainToggle = makeToggleButtonWithStyleIcon("Dynamic", "mdi2p-puzzle-star", 28, "-fx-font-size: 9px",
            "Some icon sets have Dynamic Terrain setup files. For these terrain types, placing terrain\n"
            + "causes several icons of hills, forests, mountains, etc. to be somewhat randomly placed in a tile.\n"
            + "It does weight the random placement closer to where you click in a tile.\n"
            + "Load theses dynamic terrain configurations via the Configure menu's Configure Dynamic Terrain option.", null, 56, 56);
        terrainCoastlineButton = makeToggleButtonWithStyleIcon("Coast", "mdi2w-water-plus", 28, "-fx-font-size: 9px",
            "Make Coastline\n"
            + "When selected, clicking a tile on the map adds a coastline to the tile.\n"
            + "If you click a water hex, then strips of land are added if any land tiles are adjacent.\n"
            + "If you click a land hex that has isometric LTerrain, then an water LFeature is added on top.", worldographer.toggleGroup, 56, 56);
        overrideColorCB = new CheckBox("Override BG:");

        terrainDeleteButton = makeButtonWithStyleIcon("Delete", "mdi2d-delete", 28, "-fx-font-size: 9px",
            "Deletes the currently selected shape(s).", 56, 56);
        // Delete acts on the current selection through deleteTerrain.
        terrainDeleteButton.setOnAction(event -> {
            deleteTerrain();
        });

        terrainElevationSpinner = new FocusSpinner<>(-100000, 100000, 1000);
        terrainIcyCB = new CheckBox("Icy");
        terrainGMOnlyCB = new CheckBox("GM Only");
        // One controller call covers the whole selection. worldographer.undoEnabled is read at
        // click time here, while the drawer's handlers use the value captured when the drawer was
        // built.
        terrainGMOnlyCB.setOnAction((ActionEvent event) -> {
            mapUI().getController().updateGMOnly(worldographer.undoEnabled,
                mapUI().getCurrentObjects(),
                terrainGMOnlyCB.isSelected());
            mapUI().draw();
        });

        overrideTerrainBGCP = new ColorPicker();
        // The selector wraps this picker, and createTerrainDrawer places the selector's node next
        // to the override checkbox.
        backgroundCPWSelector = new ColorPickerWithSelector(overrideTerrainBGCP);
        terrainMapLayerCombo = new ComboBox(observableLayers);

        // One resource spinner per typesstyles ResourceType value, in enum order. Both
        // placeTerrain and updateSelectionControls index into this list.
        terrainResourceSpinners = new ArrayList(ResourceType.values().length);
        for (int i = 0; i < ResourceType.values().length; i++) {
            terrainResourceSpinners.add(i, new FocusSpinner(0, 100, 10));
        }

    }

    /**
     * Deletes all currently selected Terrain.
     */
    public void deleteTerrain() {
        // Every deletion goes into one UndoActionGroup so that a single undo restores all of them.
        // The group is pushed only when some controller deletion returned a non-null layer.
        final UndoActionGroup uag = new UndoActionGroup();

        boolean deletedTerrain = false;

        final List<Terrain> todelete = new ArrayList<>();

        for (MapObject mo : mapUI().getCurrentObjects()) {
            if (mo instanceof Terrain) {
                todelete.add((Terrain) mo);
                final Pair<MapLayer, Point> deleted = mapUI().getController().deleteTerrain((Terrain) mo, uag);
                if (deleted != null && deleted.getKey() != null) {
                    deletedTerrain = true;
                }
                // The hover reference is cleared because the hovered object may be the one just
                // deleted.
                mapUI().hoverObject = null;
                mapUI().draw();
            }
        }
        if (deletedTerrain) {
            mapUI().getController().getUndoRedoHandler().push(uag);
        }

        // Removing after the loop keeps the selection collection unchanged while it is being
        // iterated. Every Terrain is removed from the selection even if the controller deleted
        // nothing for it.
        mapUI().getCurrentObjects().removeAll(todelete);
    }
}
