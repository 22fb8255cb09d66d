/*
 * Builds and drives a floating JavaFX toolbox for drawing and editing map shapes, with tool
 * toggles for ovals, polygons, lines and curves and panes for stroke, fill, layer, level, line,
 * arc and effect settings. initShapesControls creates the controls, and setup lays them out
 * through createShapesDrawer and its make* builders. Most handlers send each change to the map
 * controller for the current selection and then redraw. Data also flows back:
 * updateSelectionControls copies a selected shape into the controls and updatePresets copies a
 * saved style into them. placeShapeOrAddPoints reads nearly every control when the map is clicked
 * in a drawing mode.
 */
package com.obvibex.ographer.ui.toolbox;

import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.io.LoadImage;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.typesstyles.ShapeStyle;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.configure.ConfigureTexturesScreen;
import com.obvibex.ographer.ui.dialog.ConfigurationDialog;
import com.obvibex.ographer.ui.dialog.StandardDialog;
import com.obvibex.ographer.ui.widget.ColorPickerWithSelector;
import com.obvibex.ographer.ui.widget.FocusSpinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.stage.Stage;

/**
 * Keeps one field per control so the builders, the handlers and outside callers all share the same
 * widgets. Most fields stay null until initShapesControls runs, and the make* builders dereference
 * them at once, so that method has to run before setup; the reverse order fails with a
 * NullPointerException at the first control configured.
 */
public class ShapesToolbox extends Toolbox {
    /**
     * Static, so select mode can be tested through the type itself; each call of
     * initShapesControls replaces it with a newly made button.
     */
    public static ToggleButton shapesSelectButton;

    /**
     * Each effect checkbox switches one effect on or off, and toggling it sends the on/off state
     * together with all of that effect's current parameter values to the controller in one call.
     */
    public CheckBox shapeFractalCB;
    public CheckBox shapeDropShadowCB;
    public CheckBox shapeInnerShadowCB;
    public CheckBox shapeBoxBlurCB;

    /**
     * Drop shadow parameters. Besides their own change listeners, they are read in full when the
     * drop shadow box is toggled, when a preset is saved and when a new shape is placed.
     */
    public Spinner<Double> shapeDropShadowSpreadTF;
    public Spinner<Double> shapeDropShadowRadiusTF;
    public Spinner<Double> shapeDropShadowOffsetXTF;
    public Spinner<Double> shapeDropShadowOffsetYTF;
    public ColorPicker shapeDropShadowCP;

    /**
     * Inner shadow parameters, handled the same way as the drop shadow group: read together by the
     * checkbox, by preset saving and by shape placement, and each also sends its own changes.
     */
    public Spinner<Double> shapeInnerShadowChokeTF;
    public Spinner<Double> shapeInnerShadowRadiusTF;
    public Spinner<Double> shapeInnerShadowOffsetXTF;
    public Spinner<Double> shapeInnerShadowOffsetYTF;
    public ColorPicker shapeInnerShadowCP;

    /**
     * Width and height hold Doubles while the iteration count is an Integer spinner, which is why
     * its listener casts its new value to Integer.
     */
    public Spinner<Double> shapeBoxBlurWidthTF;
    public Spinner<Double> shapeBoxBlurHeightTF;
    public Spinner<Integer> shapeBoxBlurIterTF;

    /**
     * Read when a new shape is placed and written back from a selected shape; the snap box can
     * also be flipped from the keyboard through controlGClick.
     */
    public CheckBox shapesSnapCB;
    public CheckBox shapesMatchTileBordersCB;
    public CheckBox shapesGMOnlyCB;

    /**
     * The two stroke radios share one toggle group and the two fill radios share another with No
     * Fill, both set up in makeShapeSettingsPane, so selecting one clears the others in its group.
     */
    public RadioButton shapesColorFillFB;
    public RadioButton shapesTextureFillFB;
    public RadioButton shapesColorStrokeFB;
    public RadioButton shapesTextureStrokeFB;

    /**
     * The bare pickers hold the color values the handlers read; the ColorPickerWithSelector
     * wrappers only supply the nodes that are placed in the grid.
     */
    public ColorPicker shapesFillCP;
    public ColorPicker shapesStrokeCP;
    public ColorPickerWithSelector shapesFillCPWSelector;
    public ColorPickerWithSelector shapesStrokeCPWSelector;

    /**
     * Both spinners show percents while the shape keeps fractions: updateSelectionControls
     * multiplies by 100 and placeShapeOrAddPoints divides by 100, so a stored opacity of 0.4 shows
     * as 40 and back.
     */
    public Spinner<Double> shapesOpacitySpinner;
    public Spinner<Double> strokeWidthSpinner;
    /**
     * The layer combo's items are the application's observableLayers list, and both texture combos
     * share texturesList, so one edit of that list shows in both.
     */
    public ComboBox<MapLayer> shapesMapLayerCombo;
    public ComboBox<TextureType> shapesTextureStrokeCombo;
    public ComboBox<TextureType> shapesTextureFillCombo;
    public ComboBox<StrokeLineCap> strokeLineCapCombo;
    public ComboBox<StrokeLineJoin> strokeLineJoinCombo;


    /**
     * The arc spinners feed new shapes and are written back only when a selected shape is an Arc.
     */
    public Spinner<Double> arcStartSpinner;
    public Spinner<Double> arcExtentSpinner;
    /**
     * Unlike the other combos this one is built at declaration, so it exists as soon as the
     * toolbox is constructed.
     */
    public final ComboBox<ArcType> arcTypeCombo = new ComboBox<>(FXCollections.observableArrayList(ArcType.values()));


    //Lines
    public Spinner<Double> extraLineWidthSpinner;
    /**
     * The extra-line spinners all call the same controller method and pass a key string naming
     * which measure changed: width, distance, length or separation.
     */
    public Spinner<Double> extraLineDistanceSpinner;
    public Spinner<Double> extraLineLengthSpinner;
    public Spinner<Double> extraLineSeparationSpinner;


    TitledPane shapesDrawer;
    RadioButton shapesNoFillCB;//Draws a shape without a fill.

    /**
     * The four creation toggles decide which empty JavaFX shape placeShapeOrAddPoints creates, and
     * together with the select toggle they answer the is...Selected queries below.
     */
    ToggleButton newOvalButton;
    ToggleButton newPolygonButton;
    ToggleButton newLineButton;
    ToggleButton newCurveButton;
    Button shapeConvertToRiverButton;
    Button shapeDeleteButton;
    Button shapesDeselectButton;
    Button shapeJoinButton;
    Button shapeHelpButton;

    /**
     * Created at declaration, unlike most controls, so makePresetBox and updateShapeStyleList can
     * use it before initShapesControls runs; its items are the names of the map's saved shape
     * styles.
     */
    ComboBox<String> shapePresetFilterBox = new ComboBox<>();
    TextField shapesTagsTF;
    ComboBox<MapShape.StrokeType> strokeTypeCombo;
    CheckBox shapeWorldCB;
    CheckBox shapeContinentCB;
    CheckBox shapeKingdomCB;
    CheckBox shapeProvinceCB;

    /**
     * Shared item list of both texture combos; updateTextures edits it in place rather than
     * replacing it, so the combos keep seeing each change.
     */
    public ObservableList<TextureType> texturesList;

    CheckBox gradientEdgeCB;

    /**
     * createShapesDrawer replaces this with a fresh BorderPane each time it runs, so the instance
     * made here is dropped at the first build.
     */
    BorderPane mainPane = new BorderPane();

    public ShapesToolbox(Worldographer worldographer) {
        super(worldographer);
    }

    /**
     * Builds the drawer, wraps it in the toolbox window through the inherited createToolbox and
     * shows it.
     */
    @Override
    public void setup(ToggleButton toggleButton) {
        createToolbox("Shapes", "other_imgs/new_polygon_24.png", createShapesDrawer(), 500, 450, true);
        stage.show();
        // Closing the window clears the toggle that opened the toolbox, so that button's state
        // matches the window being gone.
        stage.setOnCloseRequest(event -> toggleButton.setSelected(false));
    }

    /**
     * Puts the top control row on top and, in the center, a split pane with the scrollable
     * settings grid on one side and tabs for line options and shadows on the other.
     */
    public Pane createShapesDrawer() {
        // The undo flag is read once here and captured by every handler the builders attach, so
        // those handlers keep this value until the drawer is rebuilt, while the few handlers that
        // read the application's flag at click time see later changes.
        boolean undoEnabled = worldographer.undoEnabled;
        mainPane = new BorderPane();
        Pane topPane = makeTopControlsPane();
        mainPane.setTop(topPane);

        SplitPane shapeCenterPane = new SplitPane();
        mainPane.setCenter(shapeCenterPane);
        // Requests the divider at 0.66 of the width, giving the settings grid the larger share.
        shapeCenterPane.setDividerPositions(0.66);

        GridPane shapeSettingsPane = makeShapeSettingsPane(undoEnabled);
        // Scroll panes keep every row reachable when the window is smaller than a grid.
        ScrollPane settingsScrollPane = new ScrollPane(shapeSettingsPane);
        shapeCenterPane.getItems().add(settingsScrollPane);

        TabPane shapesOptionTabPane = new TabPane();
        shapesOptionTabPane.setSide(Side.TOP);
        // Tabs are made unclosable so neither option page can be lost from the window.
        Tab lineOptionsTab = new Tab("Line Options", new ScrollPane(makeShapeLineOptionsPane(undoEnabled)));
        lineOptionsTab.setClosable(false);
        shapesOptionTabPane.getTabs().add(lineOptionsTab);

        Tab shadowsTab = new Tab("Shadows", new ScrollPane(makeShadowOptionsPane(undoEnabled)));
        shadowsTab.setClosable(false);
        shapesOptionTabPane.getTabs().add(shadowsTab);
        shapeCenterPane.getItems().add(shapesOptionTabPane);


        return mainPane;
    }

    /**
     * Fills a two-column grid, labels in column 0 and controls in column 1, with stroke, fill,
     * opacity, tags, layer, level, GM-only, snap and tile-border settings. Most handlers follow
     * one pattern: call the matching controller update with the undo flag and the current
     * selection, then redraw.
     */
    private GridPane makeShapeSettingsPane(boolean undoEnabled) {
        GridPane shapeSettingsPane = new GridPane();
        shapeSettingsPane.setPadding(new Insets(5, 5, 5, 5));

        Label typelabel = new Label("Stroke Type");
        typelabel.setTooltip(new Tooltip("Sets the style the shape's stroke (border) has."));
        shapeSettingsPane.add(typelabel, 0, 0);
        // SIMPLE is selected before the handler is attached, so this initial choice sends nothing
        // to the controller; later selections, including ones made from code, do.
        strokeTypeCombo.getSelectionModel().select(MapShape.StrokeType.SIMPLE);
        strokeTypeCombo.setTooltip(new Tooltip("Sets the style the shape's stroke (border) has."));
        // ComboBox fires onAction whenever its value changes, so updateSelectionControls and
        // updatePresets reach this handler as well when they select a different stroke type.
        strokeTypeCombo.setOnAction(event -> {
            mapUI().getController().updateShapeStrokeType(undoEnabled, mapUI().getCurrentObjects(), strokeTypeCombo.getValue());
            mapUI().draw();
        });
        shapeSettingsPane.add(strokeTypeCombo, 1, 0);

        shapeFractalCB.setSelected(false);
        shapeSettingsPane.add(shapeFractalCB, 0, 1, 2, 1);

        //BORDER (STROKE)
        Label borderDetailsLabel = new Label("Stroke (Border) Details:");
        shapeSettingsPane.add(borderDetailsLabel, 0, 2, 2, 1);

        Label borderwidthlabel = new Label("Width:");
        borderwidthlabel.setTooltip(new Tooltip("Sets the width of the shape's stroke/border as a percentage of a tile's width."));
        shapeSettingsPane.add(borderwidthlabel, 0, 3);
        strokeWidthSpinner.setEditable(true);
        strokeWidthSpinner.setMaxWidth(70);
        shapeSettingsPane.add(strokeWidthSpinner, 1, 3);
        // The raw ChangeListener cast makes the listener untyped, hence the Double cast on
        // newValue. A value listener fires on any change, so loading a value into this spinner
        // from code also sends it to the controller for the selection.
        strokeWidthSpinner.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            mapUI().getController().updateShapeStrokeWidth(undoEnabled, mapUI().getCurrentObjects(), (Double) newValue);
            mapUI().draw();
        });

        ToggleGroup bordergroup = new ToggleGroup();
        shapesColorStrokeFB.setToggleGroup(bordergroup);
        shapesColorStrokeFB.setTooltip(new Tooltip("If selected, the shape's stroke/border will have the color\nchosen by the adjacent color picker."));
        // Color stroke starts selected; setSelected does not fire onAction, so nothing is sent to
        // the controller here.
        shapesColorStrokeFB.setSelected(true);
        shapeSettingsPane.add(shapesColorStrokeFB, 0, 4);
        // Both this radio and the picker apply the picker's color, but only while color stroke is
        // the chosen mode, so changing the color while texture stroke is active leaves the shapes
        // alone.
        shapesColorStrokeFB.setOnAction(event -> {
            if (shapesColorStrokeFB.isSelected()) {
                mapUI().getController().updateShapeColorStroke(undoEnabled, mapUI().getCurrentObjects(), shapesStrokeCP.getValue());
                mapUI().draw();
            }
        });
        // The application's custom colors are appended only while the picker holds at most one
        // custom color, so rebuilding the drawer does not add them a second time.
        if (shapesStrokeCP.getCustomColors().size() <= 1) {
            shapesStrokeCP.getCustomColors().addAll(Worldographer.customColors);
        }
        shapeSettingsPane.add(shapesStrokeCPWSelector.getNode(), 1, 4);
        shapesStrokeCP.setTooltip(new Tooltip("If the adjacent checkbox is  selected, the shape's stroke/border will have the color\nchosen by this color picker."));
        shapesStrokeCP.setOnAction(event -> {
            if (shapesColorStrokeFB.isSelected()) {
                mapUI().getController().updateShapeColorStroke(undoEnabled, mapUI().getCurrentObjects(), shapesStrokeCP.getValue());
                mapUI().draw();
            }
        });

        // Joining bordergroup makes color and texture stroke exclusive: choosing texture clears
        // the color radio and the reverse.
        shapesTextureStrokeFB.setToggleGroup(bordergroup);
        shapesTextureStrokeFB.setTooltip(new Tooltip("If selected, the shape's stroke/border will have the texture\nchosen by the adjacent drop-down list."));
        shapesTextureStrokeFB.setOnAction(event -> {
            if (shapesTextureStrokeFB.isSelected()) {
                mapUI().getController().updateShapeTextureStroke(undoEnabled, mapUI().getCurrentObjects(), shapesTextureStrokeCombo.getValue());
                mapUI().draw();
            }
        });

        // This configure button opens the texture configuration through ConfigurationDialog with
        // no check of UserPrefs.FULL, unlike the fill-side button further down.
        Button configureTextureButton = new Button("", new ImageView(worldographer.from("other_imgs/configure.png")));
        configureTextureButton.setPadding(new Insets(1, 1, 1, 1));
        configureTextureButton.setOnAction(event -> new ConfigurationDialog().launchConfigureTextures(worldographer));
        HBox ctbox = new HBox();
        ctbox.getChildren().add(shapesTextureStrokeFB);
        ctbox.getChildren().add(configureTextureButton);
        shapeSettingsPane.add(ctbox, 0, 5);
        // Index 0 is selected before the handler is set, so the default sends no update; on an
        // empty texture list nothing is selected and the combo value stays null.
        shapesTextureStrokeCombo.getSelectionModel().select(0);
        shapesTextureStrokeCombo.setTooltip(new Tooltip("If the adjacent checkbox is selected, the shape's stroke/border will have the\ntexture chosen by this drop-down list."));
        shapesTextureStrokeCombo.setMaxWidth(120);
        shapeSettingsPane.add(shapesTextureStrokeCombo, 1, 5);
        // Picking a texture applies it only while texture stroke is the chosen mode; otherwise the
        // choice is just remembered for when that radio is selected.
        shapesTextureStrokeCombo.setOnAction(event -> {
            if (shapesTextureStrokeFB.isSelected()) {
                mapUI().getController().updateShapeTextureStroke(undoEnabled, mapUI().getCurrentObjects(), shapesTextureStrokeCombo.getValue());
                mapUI().draw();
            }
        });
        // Custom cells show each texture's icon and name. The button cell needs its own instance
        // because it renders the closed combo apart from the drop-down list.
        shapesTextureStrokeCombo.setCellFactory(c -> new TextureListCell());
        shapesTextureStrokeCombo.setButtonCell(new TextureListCell());

        //FILL
        Label fillDetailsLabel = new Label("Fill Details:");
        shapeSettingsPane.add(fillDetailsLabel, 0, 6, 2, 1);

        ToggleGroup fillgroup = new ToggleGroup();
        // No Fill, Color and Texture share fillgroup, so choosing one fill mode deselects the
        // other two.
        shapesNoFillCB.setToggleGroup(fillgroup);
        shapesNoFillCB.setTooltip(new Tooltip("If selected, the shape will not be filled with a color or texture."));
        shapeSettingsPane.add(shapesNoFillCB, 0, 7);
        // Only a selection of the radio sends the update; updateShapeNoFill takes the selection
        // alone, with no paint.
        shapesNoFillCB.setOnAction(event -> {
            if (shapesNoFillCB.isSelected()) {
                mapUI().getController().updateShapeNoFill(undoEnabled, mapUI().getCurrentObjects());
                mapUI().draw();
            }
        });
        shapesColorFillFB.setToggleGroup(fillgroup);
        shapesColorFillFB.setTooltip(new Tooltip("If selected, the shape will be filled by the color\nchosen with adjacent color picker."));
        shapeSettingsPane.add(shapesColorFillFB, 0, 8);
        // As with the stroke, both the radio and the picker apply the fill color, but only while
        // the color fill radio is selected.
        shapesColorFillFB.setOnAction(event -> {
            if (shapesColorFillFB.isSelected()) {
                mapUI().getController().updateShapeColorFill(undoEnabled, mapUI().getCurrentObjects(), shapesFillCP.getValue());
                mapUI().draw();
            }
        });
        shapeSettingsPane.add(shapesFillCPWSelector.getNode(), 1, 8);
        shapesFillCP.setTooltip(new Tooltip("If the adjacent checkbox is selected, the shape will be filled by the color\nchosen by this color picker."));
        if (shapesFillCP.getCustomColors().size() <= 1) {
            shapesFillCP.getCustomColors().addAll(Worldographer.customColors);
        }
        shapesFillCP.setOnAction(event -> {
            if (shapesColorFillFB.isSelected()) {
                mapUI().getController().updateShapeColorFill(undoEnabled, mapUI().getCurrentObjects(), shapesFillCP.getValue());
                mapUI().draw();
            }
        });
        shapesTextureFillFB.setToggleGroup(fillgroup);
        shapesTextureFillFB.setTooltip(new Tooltip("If selected, the shape will be filled by the texture\nchosen with adjacent drop-down list."));
        shapeSettingsPane.add(shapesTextureFillFB, 0, 9);
        shapesTextureFillFB.setOnAction(event -> {
            if (shapesTextureFillFB.isSelected()) {
                mapUI().getController().updateShapeTextureFill(undoEnabled, mapUI().getCurrentObjects(), shapesTextureFillCombo.getValue());
                mapUI().draw();
            }
        });
        Button configureTextureButton2 = new Button("", new ImageView(LoadImage.image("other_imgs/configure.png")));
        configureTextureButton2.setPadding(new Insets(1, 1, 1, 1));
        // When UserPrefs.FULL is true, a new window runs ConfigureTexturesScreen; otherwise only
        // an informational dialog appears and no texture screen opens.
        configureTextureButton2.setOnAction(event -> {
            if (UserPrefs.FULL) {
                Stage stage = new Stage();
                ConfigureTexturesScreen ss = new ConfigureTexturesScreen(worldographer);
                ss.start(stage);
                stage.show();
            } else {
                StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Configuring textures is only available if using a Pro version license.",
                        "Sorry, some features are reserved for our Pro/paid version. If you find the software useful, considering unlocking these special features " +
                                "and supporting the many hours of work to create Worldographer with a Pro license. See www.product-site.example for details.",
                        null, "");
            }
        });
        HBox ctbox2 = new HBox();
        ctbox2.getChildren().add(shapesTextureFillFB);
        ctbox2.getChildren().add(configureTextureButton2);
        // A JavaFX node has a single parent, so adding shapesTextureFillFB to ctbox2 removes it
        // from the grid cell it was placed in earlier; ctbox2 then occupies that same cell beside
        // the configure button.
        shapeSettingsPane.add(ctbox2, 0, 9);
        shapesTextureFillCombo.getSelectionModel().select(0);
        shapesTextureFillCombo.setTooltip(new Tooltip("If the adjacent checkbox is selected, the shape will be filled by the\ntexture chosen with this drop-down list."));
        shapesTextureFillCombo.setMaxWidth(120);
        shapeSettingsPane.add(shapesTextureFillCombo, 1, 9);
        // Like the stroke combo, a new fill texture is applied only while texture fill is the
        // chosen mode.
        shapesTextureFillCombo.setOnAction(event -> {
            if (shapesTextureFillFB.isSelected()) {
                mapUI().getController().updateShapeTextureFill(undoEnabled, mapUI().getCurrentObjects(), shapesTextureFillCombo.getValue());
                mapUI().draw();
            }
        });

        shapesTextureFillCombo.setCellFactory(c -> new TextureListCell());
        shapesTextureFillCombo.setButtonCell(new TextureListCell());

        // Available to Border & Fill
        Label opacitylabel = new Label("Opacity");
        opacitylabel.setTooltip(new Tooltip("Makes the shape semi-transparent: 0 makes it invisible, 100 is opaque."));
        shapeSettingsPane.add(opacitylabel, 0, 10);
        shapesOpacitySpinner.setEditable(true);
        shapesOpacitySpinner.setMaxWidth(70);
        shapesOpacitySpinner.setTooltip(new Tooltip("Makes the shape semi-transparent: 0 makes it invisible, 100 is opaque."));
        // The value sent is the percent shown; the spinner's tooltip describes 0 as invisible and
        // 100 as opaque.
        shapesOpacitySpinner.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            mapUI().getController().updateShapeOpacity(undoEnabled, mapUI().getCurrentObjects(), (Double) newValue);
            mapUI().draw();
        });
        Label opacitypercentlabel = new Label("%");
        HBox shapesopacitybox = new HBox();
        shapesopacitybox.getChildren().add(shapesOpacitySpinner);
        shapesopacitybox.getChildren().add(opacitypercentlabel);
        shapeSettingsPane.add(shapesopacitybox, 1, 10);

        Label tagslabel = new Label("Tags");
        tagslabel.setTooltip(new Tooltip("The selected shape will be marked with the tags in the textfield. These tags are used with\nthe 'Show Objs w/' and 'Hide Objs w/' fields in the controls below the map."));
        shapeSettingsPane.add(tagslabel, 0, 11);
        shapesTagsTF.setMaxWidth(120);
        shapesTagsTF.setTooltip(new Tooltip("The selected shape will be marked with the tags in the textfield. These tags are used with\nthe 'Show Objs w/' and 'Hide Objs w/' fields in the controls below the map."));
        // The tags listener fires on every text change, giving one controller call and redraw per
        // keystroke; setText from updateSelectionControls or updatePresets triggers it too
        // whenever the text differs.
        shapesTagsTF.textProperty().addListener((observable, oldValue, newValue) -> {
            mapUI().getController().updateShapeTags(undoEnabled, mapUI().getCurrentObjects(), newValue);
            mapUI().draw();
        });
        shapeSettingsPane.add(shapesTagsTF, 1, 11);

        Label layerlabel = new Label("Layer: ");
        layerlabel.setTooltip(new Tooltip("The selected shape can be moved among the map's various layers. A map has several layers such\n" +
                "as Labels, Grid, Features, Above Terrain, & more. Shapes (and features and labels) can actually be placed on any layer.\n" +
                "See the Layers drawer/toolbox to turn then on/off or reorder them."));
        shapeSettingsPane.add(layerlabel, 0, 13);
        // The combo starts on the layer named Above Terrain, or on the first layer when no layer
        // has that name; the fallback assumes the layer list is not empty, since get(0) on an
        // empty list throws.
        MapLayer shapeslayer = mapUI().getMapData().getMapLayer("Above Terrain");
        if (shapeslayer == null) {
            //as a fall back use the first layer
            shapeslayer = mapUI().getMapData().getMapLayers().get(0);
        }
        shapesMapLayerCombo.getSelectionModel().select(shapeslayer);
        shapesMapLayerCombo.setTooltip(new Tooltip("The selected shape can be moved among the map's various layers. A map has several layers such\n" +
                "as Labels, Grid, Features, Above Terrain, & more. Shapes (and features and labels) can actually be placed on any layer.\n" +
                "See the Layers drawer/toolbox to turn then on/off or reorder them."));
        shapeSettingsPane.add(shapesMapLayerCombo, 1, 13);
        // With nothing selected the handler returns at once. Otherwise it calls the controller
        // only when at least one selected shape sits on another layer, so a selection that just
        // mirrors the shapes' layer, as updateSelectionControls does, sends no update and no
        // redraw. Example: two shapes both on Grid with Grid chosen leaves needToUpdate false.
        shapesMapLayerCombo.setOnAction(event -> {
            if (mapUI().getCurrentObjects().isEmpty()) {
                return;
            }
            boolean needToUpdate = false;
            for (MapObject mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapShape mapShape) {
                    if (mapShape.getMapLayer() != shapesMapLayerCombo.getSelectionModel().getSelectedItem()) {
                        needToUpdate = true;
                    }
                }
            }

            if (needToUpdate) {
                mapUI().getController().updateShapeMapLayer(undoEnabled, mapUI().getCurrentObjects(), shapesMapLayerCombo.getSelectionModel().getSelectedItem());
                mapUI().draw();
            }
        });
        Label levelLabel = new Label("Levels: ");
        levelLabel.setTooltip(new Tooltip("The selected shape can be made visible for only specific levels."));
        shapeSettingsPane.add(levelLabel, 0, 14);
        GridPane levelPane = new GridPane();
        levelPane.add(shapeWorldCB, 0, 0);
        levelPane.add(shapeContinentCB, 1, 0);
        levelPane.add(shapeKingdomCB, 0, 1);
        levelPane.add(shapeProvinceCB, 1, 1);
        shapeSettingsPane.add(levelPane, 1, 14);

        // Each level box refuses to clear the level now on screen: unticking World while viewing
        // WORLD ticks it back and returns with no update, so a shape stays visible where the user
        // is looking. Any other tick or untick goes to that level's controller update. The three
        // handlers below apply the same rule to their own level.
        shapeWorldCB.setOnAction(event -> {
            if (mapUI().viewLevel == ViewLevel.WORLD && !shapeWorldCB.isSelected()) {
                //The level currently being viewed can't be unselected.
                shapeWorldCB.setSelected(true);
                return;
            }

            mapUI().getController().updateShapeWorld(undoEnabled, mapUI().getCurrentObjects(), shapeWorldCB.isSelected());
            mapUI().draw();
        });
        shapeContinentCB.setOnAction(event -> {
            if (mapUI().viewLevel == ViewLevel.CONTINENT && !shapeContinentCB.isSelected()) {
                //The level currently being viewed can't be unselected.
                shapeContinentCB.setSelected(true);
                return;
            }

            mapUI().getController().updateShapeContinent(undoEnabled, mapUI().getCurrentObjects(), shapeContinentCB.isSelected());
            mapUI().draw();
        });
        shapeKingdomCB.setOnAction(event -> {
            if (mapUI().viewLevel == ViewLevel.KINGDOM && !shapeKingdomCB.isSelected()) {
                //The level currently being viewed can't be unselected.
                shapeKingdomCB.setSelected(true);
                return;
            }


            mapUI().getController().updateShapeKingdom(undoEnabled, mapUI().getCurrentObjects(), shapeKingdomCB.isSelected());
            mapUI().draw();
        });
        shapeProvinceCB.setOnAction(event -> {
            if (mapUI().viewLevel == ViewLevel.PROVINCE && !shapeProvinceCB.isSelected()) {
                //The level currently being viewed can't be unselected.
                shapeProvinceCB.setSelected(true);
                return;
            }

            mapUI().getController().updateShapeProvince(undoEnabled, mapUI().getCurrentObjects(), shapeProvinceCB.isSelected());
            mapUI().draw();
        });

        // The GM Only box gets its handler in initShapesControls, and that handler reads the
        // application's undo flag at click time rather than the captured value.
        shapeSettingsPane.add(shapesGMOnlyCB, 0, 15, 2, 1);
        shapesGMOnlyCB.setTooltip(new Tooltip("The selected shape will be marked as 'GM Only'. So if the 'GM Only' checkbox on\n" +
                "Worldographer's bottom toolbar is un-checked, the feature won't be shown."));

        // Snap is stored on the selected shapes; per its tooltip it governs where points added
        // later land.
        shapesSnapCB.setOnAction(event -> {
            mapUI().getController().updateShapeSnap(undoEnabled, mapUI().getCurrentObjects(), shapesSnapCB.isSelected());
            mapUI().draw();
        });

        shapeSettingsPane.add(shapesSnapCB, 0, 16, 2, 1);
        shapesSnapCB.setTooltip(new Tooltip("If checked, any point added to a shape will be snapped to a hex or square's vertex or\n" +
                "a spot 1/4, 1/2, or 3/4 of the way horizontally and vertically across it."));

        // Sends the tile-border flag for the selection; the same flag is read when a new shape is
        // placed.
        shapesMatchTileBordersCB.setOnAction(event -> {
            mapUI().getController().updateShapeMatchTileBorder(undoEnabled, mapUI().getCurrentObjects(), shapesMatchTileBordersCB.isSelected());
            mapUI().draw();
        });
        shapeSettingsPane.add(shapesMatchTileBordersCB, 0, 17, 2, 1);

        return shapeSettingsPane;
    }

    /**
     * Builds the Line Options tab: line cap and join, arc start, extent and closure type, and the
     * four extra-line measurements. Row numbers continue from 18, but since this is a separate
     * grid they only fix the order of the rows.
     */
    private GridPane makeShapeLineOptionsPane(boolean undoEnabled) {
        GridPane shapeSettingsPane = new GridPane();
        shapeSettingsPane.setPadding(new Insets(5, 5, 5, 5));

        Label linecaplabel = new Label("Line Cap:");
        linecaplabel.setTooltip(new Tooltip("Controls the look of the ends of lines and shape borders."));
        shapeSettingsPane.add(linecaplabel, 0, 18);
        //combo showing StrokeLineCap.values() - BUTT, ROUND, SQUARE
        strokeLineCapCombo.getSelectionModel().selectFirst();
        strokeLineCapCombo.setTooltip(new Tooltip("Controls the look of the ends of lines and shape borders."));
        // Defaults are selected before the handlers are attached, so they do not change the
        // current shapes; later selections, including those made from presets and selected shapes,
        // do.
        strokeLineCapCombo.setOnAction(event -> {
            mapUI().getController().updateShapeStrokeLineCap(undoEnabled, mapUI().getCurrentObjects(), strokeLineCapCombo.getSelectionModel().getSelectedItem());
            mapUI().draw();
        });
        shapeSettingsPane.add(strokeLineCapCombo, 1, 18);

        Label linejoinlabel = new Label("Line Join:");
        linejoinlabel.setTooltip(new Tooltip("Controls the look of spots where line or border segments connect."));
        shapeSettingsPane.add(linejoinlabel, 0, 19);
        //combo showing StrokeLineJoin.values() - MITER, BEVEL, ROUND
        strokeLineJoinCombo.getSelectionModel().selectLast();
        strokeLineJoinCombo.setTooltip(new Tooltip("Controls the look of spots where line or border segments connect."));
        strokeLineJoinCombo.setOnAction(event -> {
            mapUI().getController().updateShapeStrokeLineJoin(undoEnabled, mapUI().getCurrentObjects(), strokeLineJoinCombo.getSelectionModel().getSelectedItem());
            mapUI().draw();
        });
        shapeSettingsPane.add(strokeLineJoinCombo, 1, 19);

        Label arclabel = new Label("Arc Options:");
        arclabel.setStyle("-fx-font-weight: bold");
        shapeSettingsPane.add(arclabel, 0, 20);
        Label arcsalabel = new Label("Start Angle:");
        arcsalabel.setTooltip(new Tooltip("For a partial circle, set the Extent Angle to less than 360 and set this to the number of\n" +
                "degrees where the circle starts. 0 degrees is the right x-axis and runs counter-clockwise."));
        shapeSettingsPane.add(arcsalabel, 0, 21);

        arcStartSpinner.setMaxWidth(80);
        arcStartSpinner.setTooltip(new Tooltip("For a partial circle, set the Extent Angle to less than 360 and set this to the number of\n" +
                "degrees where the circle starts. 0 degrees is the right x-axis and runs counter-clockwise."));
        arcStartSpinner.setEditable(true);
        shapeSettingsPane.add(arcStartSpinner, 1, 21);
        // Angles are in degrees and reach the controller as entered, with no percent scaling,
        // unlike stroke width and opacity.
        arcStartSpinner.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            mapUI().getController().updateShapeArcStart(undoEnabled, mapUI().getCurrentObjects(), (Double) newValue);
            mapUI().draw();
        });
        Label arcealabel = new Label("Extent Angle:");
        arcealabel.setTooltip(new Tooltip("For a partial circle, set the extent angle to less than 360. 360 is a full circle, 180 is a\n" +
                "half circle and so on. The Start Angle controls where the circle/arc begins."));
        shapeSettingsPane.add(arcealabel, 0, 22);
        arcExtentSpinner.setMaxWidth(80);
        arcExtentSpinner.setTooltip(new Tooltip("For a partial circle, set the extent angle to less than 360. 360 is a full circle, 180 is a\n" +
                "half circle and so on. The Start Angle controls where the circle/arc begins."));
        arcExtentSpinner.setEditable(true);
        shapeSettingsPane.add(arcExtentSpinner, 1, 22);
        // The Extent Angle is the arc's sweep in degrees; per the tooltip, 360 draws a full oval
        // and 180 a half.
        arcExtentSpinner.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            mapUI().getController().updateShapeArcExtent(undoEnabled, mapUI().getCurrentObjects(), (Double) newValue);
            mapUI().draw();
        });
        Label arctypelabel = new Label("Closure Type:");
        arctypelabel.setTooltip(new Tooltip("For a partial circle, this controls how the non-circular section is completed."));
        shapeSettingsPane.add(arctypelabel, 0, 23);
        shapeSettingsPane.add(arcTypeCombo, 1, 23);
        arcTypeCombo.setTooltip(new Tooltip("For a partial circle, this controls how the non-circular section is completed."));
        // selectFirst picks OPEN, the first ArcType constant, before the handler is set, so the
        // default sends no update.
        arcTypeCombo.getSelectionModel().selectFirst();
        arcTypeCombo.setOnAction(event -> {
            mapUI().getController().updateShapeArcType(undoEnabled, mapUI().getCurrentObjects(), arcTypeCombo.getSelectionModel().getSelectedItem());
            mapUI().draw();
        });


        //Lines
        Label lineHatchlabel = new Label("Extra Line Options (Elev., Rail):");
        lineHatchlabel.setStyle("-fx-font-weight: bold");
        shapeSettingsPane.add(lineHatchlabel, 0, 24, 2, 1);
        Label extraLineWidthLabel = new Label("Width:");
        extraLineWidthLabel.setTooltip(new Tooltip("Use this to set the thickness of the extra lines, as a percentage of a tile's width."));
        shapeSettingsPane.add(extraLineWidthLabel, 0, 25);
        extraLineWidthSpinner.setMaxWidth(80);
        extraLineWidthSpinner.setTooltip(new Tooltip("Use this to set the thickness of the extra lines, as a percentage of a tile's width."));
        extraLineWidthSpinner.setEditable(true);
        extraLineWidthSpinner.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            // All four extra-line spinners call updateExtraLineDetail, and the last argument tells
            // it which measure changed.
            mapUI().getController().updateExtraLineDetail(undoEnabled, mapUI().getCurrentObjects(), (Double) newValue, "width");
            mapUI().draw();
        });
        shapeSettingsPane.add(extraLineWidthSpinner, 1, 25);

        Label extraLineDistanceLabel = new Label("Distance:");
        extraLineDistanceLabel.setTooltip(new Tooltip("This setting specifies the distance between the extra lines, as a percentage of a tile's width."));
        shapeSettingsPane.add(extraLineDistanceLabel, 0, 26);
        extraLineDistanceSpinner.setMaxWidth(80);
        extraLineDistanceSpinner.setTooltip(new Tooltip("This setting specifies the distance between the extra lines, as a percentage of a tile's width."));
        extraLineDistanceSpinner.setEditable(true);
        extraLineDistanceSpinner.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            mapUI().getController().updateExtraLineDetail(undoEnabled, mapUI().getCurrentObjects(), (Double) newValue, "distance");
            mapUI().draw();
        });
        shapeSettingsPane.add(extraLineDistanceSpinner, 1, 26);

        Label extraLineLengthLabel = new Label("Length:");
        extraLineLengthLabel.setTooltip(new Tooltip("This determines how far the extra lines will stick out, as a percentage of a tile's width."));
        shapeSettingsPane.add(extraLineLengthLabel, 0, 27);
        extraLineLengthSpinner.setMaxWidth(80);
        extraLineLengthSpinner.setTooltip(new Tooltip("This determines how far the extra lines will stick out, as a percentage of a tile's width."));
        extraLineLengthSpinner.setEditable(true);
        extraLineLengthSpinner.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            mapUI().getController().updateExtraLineDetail(undoEnabled, mapUI().getCurrentObjects(), (Double) newValue, "length");
            mapUI().draw();
        });
        shapeSettingsPane.add(extraLineLengthSpinner, 1, 27);

        Label extraLineSeparationLabel = new Label("Separation:");
        extraLineSeparationLabel.setTooltip(new Tooltip("For railroad lines, this controls the distance between the two main lines, as a percentage of a tile's width."));
        shapeSettingsPane.add(extraLineSeparationLabel, 0, 28);
        extraLineSeparationSpinner.setMaxWidth(80);
        extraLineSeparationSpinner.setTooltip(new Tooltip("For railroad lines, this controls the distance between the two main lines, as a percentage of a tile's width."));
        extraLineSeparationSpinner.setEditable(true);
        extraLineSeparationSpinner.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            mapUI().getController().updateExtraLineDetail(undoEnabled, mapUI().getCurrentObjects(), (Double) newValue, "separation");
            mapUI().draw();
        });
        shapeSettingsPane.add(extraLineSeparationSpinner, 1, 28);
        // The trailing note applies to the Separation row just above it.
        shapeSettingsPane.add(new Label("  (for railroad lines)"), 0, 29, 2, 1);


        return shapeSettingsPane;
    }

    /**
     * Builds the Shadows tab: drop shadow, inner shadow, box blur and gradient edge. Each effect
     * checkbox sends its on/off state with all of that effect's current parameters in one call,
     * while each parameter control sends only its own value.
     */
    private GridPane makeShadowOptionsPane(boolean undoEnabled) {
        GridPane gp2 = new GridPane();
        gp2.setPadding(new Insets(5, 5, 5, 5));
        Label optionslabel = new Label("Options:");
        optionslabel.setStyle("-fx-font-weight: bold");
        gp2.add(optionslabel, 0, 2, 2, 1);

        gp2.add(shapeDropShadowCB, 0, 3, 2, 1);
        // Turning the effect on sends the current color, offsets, spread and radius together, so
        // the parameters set beforehand take effect at once.
        shapeDropShadowCB.setOnAction(event -> {
            mapUI().getController().updateShapeDropShadow(undoEnabled, mapUI().getCurrentObjects(), shapeDropShadowCB.isSelected(),
                    shapeDropShadowCP.getValue(), shapeDropShadowOffsetXTF.getValue(), shapeDropShadowOffsetYTF.getValue(),
                    shapeDropShadowSpreadTF.getValue(), shapeDropShadowRadiusTF.getValue());
            mapUI().draw();
        });
        Label dsspreadlabel = new Label("Spread:");
        gp2.add(dsspreadlabel, 0, 4);
        // Setting 0.2 here, before this spinner's own listener is added, sends nothing to the
        // controller.
        shapeDropShadowSpreadTF.getValueFactory().setValue(0.2);
        shapeDropShadowSpreadTF.setMaxWidth(80);
        shapeDropShadowSpreadTF.setEditable(true);
        gp2.add(shapeDropShadowSpreadTF, 1, 4);
        shapeDropShadowSpreadTF.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            mapUI().getController().updateShapeDropShadowSpread(undoEnabled, mapUI().getCurrentObjects(), (Double) newValue);
            mapUI().draw();
        });
        Label dsradiuslabel = new Label("Radius:");
        gp2.add(dsradiuslabel, 0, 5);
        shapeDropShadowRadiusTF.setMaxWidth(80);
        shapeDropShadowRadiusTF.setEditable(true);
        gp2.add(shapeDropShadowRadiusTF, 1, 5);
        shapeDropShadowRadiusTF.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            mapUI().getController().updateShapeDropShadowRadius(undoEnabled, mapUI().getCurrentObjects(), (Double) newValue);
            mapUI().draw();
        });
        Label dsoffsetxlabel = new Label("Offset X:");
        gp2.add(dsoffsetxlabel, 0, 6);
        shapeDropShadowOffsetXTF.setMaxWidth(80);
        shapeDropShadowOffsetXTF.setEditable(true);
        gp2.add(shapeDropShadowOffsetXTF, 1, 6);
        shapeDropShadowOffsetXTF.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            mapUI().getController().updateShapeDropShadowOffsetX(undoEnabled, mapUI().getCurrentObjects(), (Double) newValue);
            mapUI().draw();
        });
        Label dsoffsetylabel = new Label("Offset Y:");
        gp2.add(dsoffsetylabel, 0, 7);
        shapeDropShadowOffsetYTF.setMaxWidth(80);
        shapeDropShadowOffsetYTF.setEditable(true);
        gp2.add(shapeDropShadowOffsetYTF, 1, 7);
        shapeDropShadowOffsetYTF.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            mapUI().getController().updateShapeDropShadowOffsetY(undoEnabled, mapUI().getCurrentObjects(), (Double) newValue);
            mapUI().draw();
        });
        Label shapedropshadowcolorlabel = new Label("Color:");
        gp2.add(shapedropshadowcolorlabel, 0, 8);
        // Same guard as the stroke and fill pickers: custom colors are added only while the picker
        // holds at most one.
        if (shapeDropShadowCP.getCustomColors().size() <= 1) {
            shapeDropShadowCP.getCustomColors().addAll(Worldographer.customColors);
        }
        shapeDropShadowCP.setMaxWidth(80);
        gp2.add(shapeDropShadowCP, 1, 8);
        shapeDropShadowCP.setOnAction(event -> {
            mapUI().getController().updateShapeDropShadowColor(undoEnabled, mapUI().getCurrentObjects(), shapeDropShadowCP.getValue());
            mapUI().draw();
        });

        // The inner shadow box passes choke where the drop shadow box passes spread, in the same
        // argument position.
        gp2.add(shapeInnerShadowCB, 0, 9, 2, 1);
        shapeInnerShadowCB.setOnAction(event -> {
            mapUI().getController().updateShapeInnerShadow(undoEnabled, mapUI().getCurrentObjects(), shapeInnerShadowCB.isSelected(),
                    shapeInnerShadowCP.getValue(), shapeInnerShadowOffsetXTF.getValue(), shapeInnerShadowOffsetYTF.getValue(),
                    shapeInnerShadowChokeTF.getValue(), shapeInnerShadowRadiusTF.getValue());
            mapUI().draw();
        });
        Label inschokelabel = new Label("Choke:");
        gp2.add(inschokelabel, 0, 10);
        shapeInnerShadowChokeTF.setMaxWidth(80);
        shapeInnerShadowChokeTF.setEditable(true);
        gp2.add(shapeInnerShadowChokeTF, 1, 10);
        shapeInnerShadowChokeTF.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            mapUI().getController().updateShapeInnerShadowChoke(undoEnabled, mapUI().getCurrentObjects(), (Double) newValue);
            mapUI().draw();
        });
        Label insradiuslabel = new Label("Radius:");
        gp2.add(insradiuslabel, 0, 11);
        shapeInnerShadowRadiusTF.setMaxWidth(80);
        shapeInnerShadowRadiusTF.setEditable(true);
        gp2.add(shapeInnerShadowRadiusTF, 1, 11);
        shapeInnerShadowRadiusTF.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            mapUI().getController().updateShapeInnerShadowRadius(undoEnabled, mapUI().getCurrentObjects(), (Double) newValue);
            mapUI().draw();
        });
        Label insoffsetxlabel = new Label("Offset X:");
        gp2.add(insoffsetxlabel, 0, 12);
        shapeInnerShadowOffsetXTF.setMaxWidth(80);
        shapeInnerShadowOffsetXTF.setEditable(true);
        gp2.add(shapeInnerShadowOffsetXTF, 1, 12);
        shapeInnerShadowOffsetXTF.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            mapUI().getController().updateShapeInnerShadowOffsetX(undoEnabled, mapUI().getCurrentObjects(), shapeInnerShadowOffsetXTF.getValue());
            mapUI().draw();
        });
        Label insoffsetylabel = new Label("Offset Y:");
        gp2.add(insoffsetylabel, 0, 13);
        shapeInnerShadowOffsetYTF.setMaxWidth(80);
        shapeInnerShadowOffsetYTF.setEditable(true);
        gp2.add(shapeInnerShadowOffsetYTF, 1, 13);
        shapeInnerShadowOffsetYTF.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            mapUI().getController().updateShapeInnerShadowOffsetY(undoEnabled, mapUI().getCurrentObjects(), shapeInnerShadowOffsetYTF.getValue());
            mapUI().draw();
        });
        Label shapeinnershadowcolorlabel = new Label("Color:");
        gp2.add(shapeinnershadowcolorlabel, 0, 14);
        if (shapeInnerShadowCP.getCustomColors().size() <= 1) {
            shapeInnerShadowCP.getCustomColors().addAll(Worldographer.customColors);
        }
        shapeInnerShadowCP.setMaxWidth(80);
        gp2.add(shapeInnerShadowCP, 1, 14);
        shapeInnerShadowCP.setOnAction(event -> {
            mapUI().getController().updateShapeInnerShadowColor(undoEnabled, mapUI().getCurrentObjects(), shapeInnerShadowCP.getValue());
            mapUI().draw();
        });

        gp2.add(shapeBoxBlurCB, 0, 15, 2, 1);
        // Box blur is sent as on/off plus width, height and iteration count.
        shapeBoxBlurCB.setOnAction(event -> {
            mapUI().getController().updateShapeBoxBlur(undoEnabled, mapUI().getCurrentObjects(), shapeBoxBlurCB.isSelected(),
                    shapeBoxBlurWidthTF.getValue(), shapeBoxBlurHeightTF.getValue(), shapeBoxBlurIterTF.getValue());
            mapUI().draw();
        });
        Label bbwidthlabel = new Label("Width:");
        gp2.add(bbwidthlabel, 0, 16);
        shapeBoxBlurWidthTF.setMaxWidth(80);
        shapeBoxBlurWidthTF.setEditable(true);
        gp2.add(shapeBoxBlurWidthTF, 1, 16);
        shapeBoxBlurWidthTF.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            mapUI().getController().updateShapeBBWidth(undoEnabled, mapUI().getCurrentObjects(), (Double) newValue);
            mapUI().draw();
        });
        Label bbheightlabel = new Label("Height:");
        gp2.add(bbheightlabel, 0, 17);
        shapeBoxBlurHeightTF.setMaxWidth(80);
        shapeBoxBlurHeightTF.setEditable(true);
        gp2.add(shapeBoxBlurHeightTF, 1, 17);
        shapeBoxBlurHeightTF.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            mapUI().getController().updateShapeBBHeight(undoEnabled, mapUI().getCurrentObjects(), (Double) newValue);
            mapUI().draw();
        });
        Label bbiterlabel = new Label("Iterations:");
        gp2.add(bbiterlabel, 0, 18);
        shapeBoxBlurIterTF.setMaxWidth(80);
        shapeBoxBlurIterTF.setEditable(true);
        gp2.add(shapeBoxBlurIterTF, 1, 18);
        shapeBoxBlurIterTF.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            // The iterations spinner holds Integers, so this listener casts to Integer where the
            // others cast to Double.
            mapUI().getController().updateShapeBBIterations(undoEnabled, mapUI().getCurrentObjects(), (Integer) newValue);
            mapUI().draw();
        });

        // Gradient edge has no parameters of its own; only its flag is sent.
        gp2.add(gradientEdgeCB, 0, 19, 2, 1);
        gradientEdgeCB.setOnAction(event -> {
            mapUI().getController().updateShapeGradientEdge(undoEnabled, mapUI().getCurrentObjects(), gradientEdgeCB.isSelected());
            mapUI().draw();
        });

        return gp2;
    }

    /**
     * Builds four buttons that reorder the selected shapes within their map layer: to top, up one,
     * down one and to bottom. Each passes the selection to the controller and redraws; unlike the
     * settings handlers, these calls take no undo flag.
     */
    private HBox makeZAxisBox() {
        HBox optionstopbox = new HBox();
        ImageView movetopImage = new ImageView(LoadImage.image("other_imgs/move_to_top.png"));
        // Each icon is scaled to 22.4 by 22.4 pixels so the four buttons stay compact.
        movetopImage.setFitWidth(22.400000000000002);
        movetopImage.setFitHeight(22.400000000000002);
        Button shapesMoveTopButton = new Button("", movetopImage);
        shapesMoveTopButton.setTooltip(new Tooltip("Moves the selected shape to the top of all the shapes on this map layer.\n(To move it to another layer look for the layer placement field below.)"));
        shapesMoveTopButton.setOnAction(event -> {
            mapUI().getController().moveShapeTop(mapUI().getCurrentObjects());
            mapUI().draw();
        });
        optionstopbox.getChildren().add(shapesMoveTopButton);

        ImageView moveUpImage = new ImageView(LoadImage.image("other_imgs/move_up.png"));
        moveUpImage.setFitWidth(22.400000000000002);
        moveUpImage.setFitHeight(22.400000000000002);
        Button shapesMoveUpButton = new Button("", moveUpImage);
        shapesMoveUpButton.setTooltip(new Tooltip("Moves the selected shape above one other overlapping shape on this map layer.\n(To move it to another layer look for the layer placement field below.)"));
        shapesMoveUpButton.setOnAction(event -> {
            mapUI().getController().moveShapeUp(mapUI().getCurrentObjects());
            mapUI().draw();
        });
        optionstopbox.getChildren().add(shapesMoveUpButton);

        ImageView moveDownImage = new ImageView(LoadImage.image("other_imgs/move_down.png"));
        moveDownImage.setFitWidth(22.400000000000002);
        moveDownImage.setFitHeight(22.400000000000002);
        Button shapesMoveDownButton = new Button("", moveDownImage);
        shapesMoveDownButton.setTooltip(new Tooltip("Moves the selected shape below one other overlapping shape on this map layer.\n(To move it to another layer look for the layer placement field below.)"));
        shapesMoveDownButton.setOnAction(event -> {
            mapUI().getController().moveShapeDown(mapUI().getCurrentObjects());
            mapUI().draw();
        });
        optionstopbox.getChildren().add(shapesMoveDownButton);

        ImageView moveBottomImage = new ImageView(LoadImage.image("other_imgs/move_to_bottom.png"));
        moveBottomImage.setFitWidth(22.400000000000002);
        moveBottomImage.setFitHeight(22.400000000000002);
        Button shapesMoveBottomButton = new Button("", moveBottomImage);
        shapesMoveBottomButton.setTooltip(new Tooltip("Moves the selected feature to the bottom of all the feature on this map layer.\n(To move it to another layer look for the layer placement field below.)"));
        shapesMoveBottomButton.setOnAction(event -> {
            mapUI().getController().moveShapeBottom(mapUI().getCurrentObjects());
            mapUI().draw();
        });

        optionstopbox.getChildren().add(shapesMoveBottomButton);
        return optionstopbox;
    }

    /**
     * Builds the preset row: a combo that applies a saved style, a + button that saves the current
     * control values under a name, and a - button that deletes a saved style. Styles are kept in
     * the map data's shape style map, keyed by name.
     */
    private HBox makePresetBox() {
        HBox presetBox = new HBox();
        shapePresetFilterBox.setMaxWidth(120);
        shapePresetFilterBox.setTooltip(new Tooltip("Sets values for the various controls below based on the selected type."));
        // ComboBox fires onAction on any value change, including one made from code, and each time
        // the chosen name is applied through updatePresets.
        shapePresetFilterBox.setOnAction(event -> {
            updatePresets(shapePresetFilterBox.getValue());
        });
        presetBox.getChildren().add(shapePresetFilterBox);
        Button terrainPresetButton = new Button("+");
        terrainPresetButton.setStyle("-fx-font-size: 8px");

        terrainPresetButton.setOnAction(event -> {
            Dialog<ButtonType> d = new Dialog<>();
            d.setTitle("Worldographer Add/Replace Shape Preset");
            d.setHeaderText("This will use the current shape settings to create a new preset\nor replace one if the name is already used as a preset.");
            GridPane gp = new GridPane();
            gp.add(new Label("Preset Name:"), 0, 0);
            TextField tf = new TextField();
            gp.add(tf, 1, 0);
            d.getDialogPane().setContent(gp);

            ButtonType yes = new ButtonType("Create");
            ButtonType no = new ButtonType("Cancel");
            d.getDialogPane().getButtonTypes().addAll(yes, no);

            // Saving happens only when Create is pressed; Cancel or closing the dialog leaves the
            // styles untouched.
            Optional<ButtonType> result = d.showAndWait();
            if (result.isPresent() && result.get() == yes) {
                String name = tf.getText();
                // Color and texture paints are stored only for the mode whose radio is selected
                // and null otherwise, so the preset records which stroke and fill modes were
                // active. Line cap and join are stored as enum names that updatePresets turns back
                // with valueOf: ROUND is saved as "ROUND" and restored as StrokeLineCap.ROUND.
                ShapeStyle ss = new ShapeStyle(
                        name,
                        strokeTypeCombo.getSelectionModel().getSelectedItem(),
                        shapeFractalCB.isSelected(),
                        strokeWidthSpinner.getValue(),
                        shapesColorStrokeFB.isSelected() ? shapesStrokeCP.getValue() : null,//if isSelected() set it
                        shapesColorFillFB.isSelected() ? shapesFillCP.getValue() : null,//if isSelected() set it
                        shapesOpacitySpinner.getValue(),//opacity
                        shapesSnapCB.isSelected(),
                        shapesTagsTF.getText(),//tags...
                        shapeDropShadowCB.isSelected(),
                        shapeInnerShadowCB.isSelected(),
                        shapeBoxBlurCB.isSelected(),
                        shapeDropShadowSpreadTF.getValue(),
                        shapeDropShadowRadiusTF.getValue(),
                        shapeDropShadowOffsetXTF.getValue(),
                        shapeDropShadowOffsetYTF.getValue(),
                        shapeInnerShadowChokeTF.getValue(),
                        shapeInnerShadowRadiusTF.getValue(),
                        shapeInnerShadowOffsetXTF.getValue(),
                        shapeInnerShadowOffsetYTF.getValue(),
                        shapeBoxBlurWidthTF.getValue(),
                        shapeBoxBlurHeightTF.getValue(),
                        shapeBoxBlurIterTF.getValue(),
                        shapeDropShadowCP.getValue(),
                        shapeInnerShadowCP.getValue(),
                        shapesTextureFillFB.isSelected() ? shapesTextureFillCombo.getValue() : null,
                        shapesTextureStrokeFB.isSelected() ? shapesTextureStrokeCombo.getValue() : null,
                        strokeLineCapCombo.getSelectionModel().getSelectedItem().toString(),
                        strokeLineJoinCombo.getSelectionModel().getSelectedItem().toString()
                );
                // put replaces any style already stored under the name, and the name is added to
                // the combo only when absent, so replacing a preset does not list it twice.
                Worldographer.getMapUI().getMapData().getShapeStyles().put(name, ss);
                if (!shapePresetFilterBox.getItems().contains(name)) {
                    shapePresetFilterBox.getItems().add(name);
                }
            }
        });
        presetBox.getChildren().add(terrainPresetButton);

        Button shapePresetDeleteButton = new Button("-");
        shapePresetDeleteButton.setStyle("-fx-font-size: 8px");
        presetBox.getChildren().add(shapePresetDeleteButton);
        shapePresetDeleteButton.setOnAction(event -> {
            //Delete...
            Dialog<ButtonType> d = new Dialog<>();
            d.setTitle("Worldographer Delete Shape Preset");
            d.setHeaderText("This will delete the chosen shape preset");
            GridPane gp = new GridPane();
            gp.add(new Label("Preset Name:"), 0, 0);
            // The delete dialog lists the map's style names as they are when the button is
            // pressed.
            ComboBox<String> shapeDeletePresetFilterBox = new ComboBox<>(FXCollections.observableArrayList(Worldographer.getMapUI().getMapData().getShapeStyles().keySet()));
            gp.add(shapeDeletePresetFilterBox, 1, 0);
            d.getDialogPane().setContent(gp);

            ButtonType yes = new ButtonType("Delete");
            ButtonType no = new ButtonType("Cancel");
            d.getDialogPane().getButtonTypes().addAll(yes, no);

            Optional<ButtonType> result = d.showAndWait();

            // Deletion needs both the Delete button and a chosen name; the name is removed from
            // the preset combo and from the map's style map.
            if (result.isPresent() && result.get() == yes && shapeDeletePresetFilterBox.getValue() != null) {
                shapePresetFilterBox.getItems().remove(shapeDeletePresetFilterBox.getValue());
                Worldographer.getMapUI().getMapData().getShapeStyles().remove(shapeDeletePresetFilterBox.getValue());
            }
        });
        return presetBox;
    }


    /**
     * Lays out the top row in a FlowPane so it wraps on narrow windows: creation toggles, delete,
     * the select/deselect/join group, taper, help, the preset row and the z-order buttons. It also
     * attaches handlers to the buttons made in initShapesControls that this row holds.
     */
    private Pane makeTopControlsPane() {
        FlowPane topPane = new FlowPane();
        topPane.setHgap(3);
        topPane.setVgap(3);
        topPane.setPadding(new Insets(3, 3, 3, 3));
        topPane.getChildren().add(newOvalButton);
        topPane.getChildren().add(newPolygonButton);
        topPane.getChildren().add(newLineButton);
        topPane.getChildren().add(newCurveButton);

        // These labels of spaces only add a visual gap between groups.
        topPane.getChildren().add(new Label("     "));
        topPane.getChildren().add(shapeDeleteButton);
        shapesSelectButton.setStyle("-fx-font-size: 8px");
        HBox shapesSelectBox = new HBox(shapesSelectButton, shapesDeselectButton, shapeJoinButton);
        topPane.getChildren().add(shapesSelectBox);
        // De-select empties the current selection list and the hover object, then redraws; it
        // leaves select mode as it was.
        shapesDeselectButton.setOnAction(event -> {
            Worldographer.getMapUI().getCurrentObjects().clear();
            Worldographer.getMapUI().hoverObject = null;
            Worldographer.getMapUI().draw();
        });
        // Join reads the undo flag at click time and does not redraw here.
        shapeJoinButton.setOnAction(event -> {
            Worldographer.getMapUI().getController().joinShapes(worldographer.undoEnabled);
        });

        topPane.getChildren().add(new Label("     "));
        topPane.getChildren().add(shapeConvertToRiverButton);
        // The taper dialog asks for the mouth width and head width, both as percents of a tile,
        // and for the side the mouth is nearer, with Top preselected.
        shapeConvertToRiverButton.setOnAction(event -> {
            //Ask the user for the mouth and head widths and which side the mouth is nearer.
            GridPane gp = new GridPane();
            gp.add(new Label("River Mouth Width (% of tile):"), 0, 0);
            Spinner<Double> mouthWidthSpinner = new FocusSpinner<>(0.0, 1000.0, 35.0, 1.0);
            gp.add(mouthWidthSpinner, 1, 0);
            gp.add(new Label("River Head Width (% of tile):"), 0, 1);
            Spinner<Double> riverHeadSpinner = new FocusSpinner<>(0.0, 1000.0, 10.0, 1.0);
            // The head spinner's value is set to 3 right after creation, so the dialog opens
            // showing 3.
            riverHeadSpinner.getValueFactory().setValue(3d);
            gp.add(riverHeadSpinner, 1, 1);

            gp.add(new Label("Mouth is nearer the:"), 0, 2);
            ObservableList<String> options = FXCollections.observableArrayList("Top", "Bottom", "Left", "Right");
            ComboBox<String> mouthBox = new ComboBox(options);
            mouthBox.getSelectionModel().select(0);//top
            gp.add(mouthBox, 1, 2);

            Dialog<ButtonType> d = new Dialog<>();
            d.setTitle("Worldographer Taper Line Selected");
            d.setHeaderText("This will convert a line into a polygon for better looking rivers.\n" +
                    "It only works on regular non-curve lines.\n" +
                    "It makes one end (the mouth) wider than the other.");
            d.getDialogPane().setContent(gp);

            ButtonType yes = new ButtonType("Taper");
            ButtonType no = new ButtonType("Cancel");
            d.getDialogPane().getButtonTypes().addAll(yes, no);

            Optional<ButtonType> result = d.showAndWait();
            // Only the Taper button applies the change, passing the selection, both widths and the
            // chosen side as its displayed string.
            if (result.isPresent() && result.get() == yes) {
                Worldographer.getMapUI().getController().updateShapeToRiver(
                        Worldographer.getMapUI().getCurrentObjects(),
                        mouthWidthSpinner.getValue(),
                        riverHeadSpinner.getValue(),
                        mouthBox.getSelectionModel().getSelectedItem());
                Worldographer.getMapUI().draw();
            }
        });

        // Only MapShape objects are collected from the selection, so other kinds of selected map
        // objects are not deleted by this button.
        shapeDeleteButton.setOnAction(event -> {
            List<MapShape> todelete = new ArrayList<>();
            for (Object mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapShape shape) {
                    todelete.add(shape);
                }
            }
            mapUI().getController().deleteShapes(todelete);
            mapUI().draw();
        });

        // A MOUSE_CLICKED handler rather than onAction, so the help dialog opens on mouse clicks
        // but not on keyboard activation of the button.
        shapeHelpButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            StandardDialog.showDialog(stage, "Edit Shapes Help", "Header",
                    "Edit Shapes Reminder: Select shape: click one of its points.\n" +
                            "  Control-Drag: Move pt; Shift-Click: Delete pt (non-arc/oval);\n" +
                            "  Alt-Click: Add pt to segment middle (non-arc/oval).\n", null, null);
        });
        topPane.getChildren().add(shapeHelpButton);

        // The preset row and the z-order buttons each sit under a caption label in their own VBox.
        VBox presetBox = new VBox(new Label("Preset: "), makePresetBox());
        topPane.getChildren().add(presetBox);

        VBox zAxisBox = new VBox(new Label("Change Z-Axis: "), makeZAxisBox());
        topPane.getChildren().add(zAxisBox);
        return topPane;
    }

    /**
     * Refills the preset combo from the current map's style names; when the map has no style map
     * the combo is left empty.
     */
    public void updateShapeStyleList() {
        shapePresetFilterBox.getItems().clear();
        if (mapUI().getMapData().getShapeStyles() != null) {
            shapePresetFilterBox.getItems().addAll(mapUI().getMapData().getShapeStyles().keySet());
        }
    }

    /**
     * Creates every control the builders lay out and sets its starting value or selection, so it
     * has to run before setup. It also attaches the select toggle and GM Only handlers, which read
     * state at click time.
     */
    public void initShapesControls() {
        newOvalButton = makeToggleButtonWithStyleIcon("Arc/Oval", "mdi2s-shape-oval-plus", 28, "-fx-font-size: 8px",
                "Draw an oval or arc on the map by clicking its center and a point that would represent a\n" +
                        "corner of a bounding box around the oval. Use the Arc Options below to customize a partial oval.", worldographer.toggleGroup, 56, 56);
        newPolygonButton = makeToggleButtonWithStyleIcon("Polygon", "mdi2s-shape-polygon-plus", 28, "-fx-font-size: 8px",
                "Draw a polygon on the map by clicking its points. Like all shapes,\n" +
                        "use the controls below to customize it.", worldographer.toggleGroup, 56, 56);
        newLineButton = makeToggleButtonWithStyleIcon("Line", "mdi2v-vector-polyline", 28, "-fx-font-size: 8px",
                "Draw a line that connects point to point on the map by clicking its points.\n" +
                        "Like all shapes, use the controls below to customize it.", worldographer.toggleGroup, 56, 56);
        newCurveButton = makeToggleButtonWithStyleIcon("Curve", "mdi2v-vector-curve", 28, "-fx-font-size: 8px",
                "Draw a line that curves on the map by clicking its points. The first point is an anchor\n" +
                        "point, then the next two points you click are points that control the bend to the 4th point,\n" +
                        "which is another anchor point. Then the next two points are more control points, and so on.\n" +
                        "Like all shapes, use the controls below to customize it.", worldographer.toggleGroup, 56, 56);

        shapesSelectButton = makeToggleButtonWithStyleIcon("Select", "mdi2s-selection-ellipse-arrow-inside", 28, "-fx-font-size: 8px",
                "Click this and all shape points on the map become small circles. Select any of them\n" +
                        "to select a shape.  Then use the controls below to edit it, or move points by control-dragging\n" +
                        "them, remove a point by shift-clicking it, and alt-click to add a point within a shape.", worldographer.toggleGroup, 56, 56);
        // The select toggle puts the map into shape-selection mode by copying its own state into
        // selectingShapes; the null check skips this while no map view exists.
        shapesSelectButton.setOnAction(event -> {
            if (mapUI() != null) {
                mapUI().selectingShapes = shapesSelectButton.isSelected();
                mapUI().draw();
            }
        });

        shapesDeselectButton = makeButtonWithStyleIcon("De-select\n(Ctrl-D)", "mdi2s-selection-off", 18, "-fx-font-size: 8px",
                "De-selects the currently selected shape.", 56, 56);
        shapeJoinButton = makeButtonWithStyleIcon("Join Shapes", "mdi2v-vector-combine", 28, "-fx-font-size: 8px",
                "Select two or more shapes then click this button to make them one shape.", 56, 56);
        shapeConvertToRiverButton = makeButtonWithStyleIcon("Taper Line\nSelected", "mdi2s-seat-legroom-extra", 18, "-fx-font-size: 8px",
                "Turns a selected line into a polygon with one end wider than the other\nso it looks more like a river. A dialog lets you set the details.", 56, 56);
        shapeHelpButton = makeButtonWithStyleIcon("Help/\nReminder", "mdi2h-help-circle", 18, "-fx-font-size: 8px",
                "Edit Shapes Reminder: Select shape: click one of its points.\n" +
                        "  Control-Drag: Move pt; Shift-Click: Delete pt (non-arc/oval);\n" +
                        "  Alt-Click: Add pt to segment middle (non-arc/oval).\n", 56, 56);
        shapeDeleteButton = makeButtonWithStyleIcon("Delete", "mdi2d-delete", 28, "-fx-font-size: 8px",
                "Deletes the currently selected shape(s).", 56, 56);

        // The stroke type combo lists every MapShape.StrokeType constant.
        strokeTypeCombo = new ComboBox<>(FXCollections.observableArrayList(MapShape.StrokeType.values()));
        shapeFractalCB = new CheckBox("Fractal (Polygon/Line only)");
        strokeWidthSpinner = new FocusSpinner<>(0.0, 1000.0, 5.0, 1.0);

        shapesColorStrokeFB = new RadioButton("Color:");
        shapesStrokeCP = new ColorPicker();
        shapesStrokeCPWSelector = new ColorPickerWithSelector(shapesStrokeCP);

        shapesTextureStrokeFB = new RadioButton("Texture: ");
        // Both texture combos are built on this one list, so updateTextures changes both.
        texturesList = FXCollections.observableArrayList(TextureType.ALL_TEXTURES.values());
        shapesTextureStrokeCombo = new ComboBox<>(texturesList);

        shapesNoFillCB = new RadioButton("No Fill");
        shapesColorFillFB = new RadioButton("Color:");
        shapesFillCP = new ColorPicker();
        shapesFillCPWSelector = new ColorPickerWithSelector(shapesFillCP);

        shapesTextureFillFB = new RadioButton("Texture: ");
        shapesTextureFillCombo = new ComboBox<>(texturesList);

        shapesOpacitySpinner = new FocusSpinner<>(0.0, 100.0, 100.0, 1.0);
        shapesTagsTF = new TextField();

        shapesGMOnlyCB = new CheckBox("GM Only");
        // Unlike the handlers attached in the builders, this one reads the application's undo flag
        // each time it runs.
        shapesGMOnlyCB.setOnAction(event -> {
            mapUI().getController().updateGMOnly(worldographer.undoEnabled, mapUI().getCurrentObjects(), shapesGMOnlyCB.isSelected());
            mapUI().draw();
        });

        shapesMapLayerCombo = new ComboBox(worldographer.observableLayers);
        shapesSnapCB = new CheckBox("Snap Points to Grid (Ctrl-G)");
        shapesMatchTileBordersCB = new CheckBox("Add Tile Border to Polygon");

        //LineCap & LineJoin are the non-texture and non-color details of a stroke or border
        strokeLineCapCombo = new ComboBox(FXCollections.observableArrayList(StrokeLineCap.values()));
        // Both combos list every constant of their JavaFX enum, so selecting the value read from a
        // shape always finds a match.
        strokeLineJoinCombo = new ComboBox(FXCollections.observableArrayList(StrokeLineJoin.values()));

        //for arc
        arcStartSpinner = new FocusSpinner<>(0.0, 360.0, 0.0, 1.0);
        // The arc spinners back the Start Angle and Extent Angle rows of the Line Options tab.
        arcExtentSpinner = new FocusSpinner<>(0.0, 360.0, 360.0, 1.0);

        // Extra-line spinners, in percents of a tile's width as their tooltips say.
        extraLineWidthSpinner = new FocusSpinner<>(0.0, 1000.0, 10.0, 1.0);
        extraLineDistanceSpinner = new FocusSpinner<>(0.0, 1000.0, 30.0, 1.0);
        extraLineLengthSpinner = new FocusSpinner<>(0.0, 1000.0, 30.0, 1.0);
        extraLineSeparationSpinner = new FocusSpinner<>(0.0, 1000.0, 15.0, 1.0);

        shapeDropShadowCB = new CheckBox("Drop Shadow");
        shapeDropShadowSpreadTF = new FocusSpinner<>(0.0, 1.0, 0.2, .1);
        shapeDropShadowRadiusTF = new FocusSpinner<>(0.0, 1000.0, 50.0, 1.0);
        shapeDropShadowOffsetXTF = new FocusSpinner<>(-1000.0, 1000.0, 0.0, 1.0);
        shapeDropShadowOffsetYTF = new FocusSpinner<>(-1000.0, 1000.0, 0.0, 1.0);
        // Both shadow pickers start at BISQUE.
        shapeDropShadowCP = new ColorPicker(Color.BISQUE);

        shapeInnerShadowCB = new CheckBox("Inner Shadow");
        shapeInnerShadowChokeTF = new FocusSpinner<>(0.0, 1000.0, 0.2, .1);
        shapeInnerShadowRadiusTF = new FocusSpinner<>(0.0, 1000.0, 50.0, 1.0);
        shapeInnerShadowOffsetXTF = new FocusSpinner<>(-1000.0, 1000.0, 0.0, 1.0);
        shapeInnerShadowOffsetYTF = new FocusSpinner<>(-1000.0, 1000.0, 0.0, 1.0);
        shapeInnerShadowCP = new ColorPicker(Color.BISQUE);

        shapeBoxBlurCB = new CheckBox("Box Blur");
        shapeBoxBlurWidthTF = new FocusSpinner<>(0.0, 1000.0, 10.0, 1.0);
        shapeBoxBlurHeightTF = new FocusSpinner<>(0.0, 1000.0, 10.0, 1.0);
        // Integer arguments, since this spinner holds an iteration count.
        shapeBoxBlurIterTF = new FocusSpinner<>(0, 1000, 3, 1);

        gradientEdgeCB = new CheckBox("Gradient Edge");

        // All four level boxes start ticked, so a new shape is visible at every level unless the
        // user unticks one.
        shapeWorldCB = new CheckBox("World");
        shapeWorldCB.setSelected(true);

        shapeContinentCB = new CheckBox("Continent");
        shapeContinentCB.setSelected(true);

        shapeKingdomCB = new CheckBox("Kingdom");
        shapeKingdomCB.setSelected(true);

        shapeProvinceCB = new CheckBox("Province");
        shapeProvinceCB.setSelected(true);
    }


    /**
     * Loads a selected shape's settings into the controls so the drawer shows what the shape has.
     * Many setters here fire the controls' value listeners or combo actions, which send the value
     * just read to the controller for the current selection.
     */
    public void updateSelectionControls(MapShape ms) {
        shapesMapLayerCombo.getSelectionModel().select(ms.getMapLayer());
        shapeContinentCB.setSelected(ms.isContinent());
        shapeKingdomCB.setSelected(ms.isKingdom());
        shapeWorldCB.setSelected(ms.isWorld());
        shapeProvinceCB.setSelected(ms.isProvince());

        shapesSnapCB.setSelected(ms.isSnapVertices());
        shapesMatchTileBordersCB.setSelected(ms.isMatchTileBorders());

        shapesGMOnlyCB.setSelected(ms.isGmOnly());
        // Fill and stroke modes come from the JavaFX paint type: null means No Fill, a Color means
        // color mode and an ImagePattern means texture mode. Setting a radio to false selects no
        // other, so a paint of another type, such as a gradient, leaves all the radios of that
        // group clear.
        shapesNoFillCB.setSelected(ms.getShape().getFill() == null);
        shapesColorFillFB.setSelected(ms.getShape().getFill() instanceof Color);
        shapesTextureFillFB.setSelected(ms.getShape().getFill() instanceof ImagePattern);
        shapesColorStrokeFB.setSelected(ms.getShape().getStroke() instanceof Color);
        shapesTextureStrokeFB.setSelected(ms.getShape().getStroke() instanceof ImagePattern);

        // Pickers change only for Color paints, so a texture or empty paint leaves the previous
        // color in place for switching back.
        if (ms.getShape().getFill() instanceof Color) {
            shapesFillCP.setValue((Color) ms.getShape().getFill());
        }
        if (ms.getShape().getStroke() instanceof Color) {
            shapesStrokeCP.setValue((Color) ms.getShape().getStroke());
        }
        // The shape stores opacity and stroke width as fractions and the spinners show percents,
        // so an opacity of 0.4 appears as 40 and a stroke width of 0.05 as 5.
        shapesOpacitySpinner.getValueFactory().setValue(ms.getShape().getOpacity() * 100);
        strokeWidthSpinner.getValueFactory().setValue(ms.getShape().getStrokeWidth() * 100);
        // Texture combos are set only when that paint is an ImagePattern; the texture itself is
        // read from the MapShape, not from the paint.
        if (ms.getShape().getStroke() instanceof ImagePattern) {
            shapesTextureStrokeCombo.getSelectionModel().select(ms.getStrokeTexture());//TextureType
        }
        if (ms.getShape().getFill() instanceof ImagePattern) {
            shapesTextureFillCombo.getSelectionModel().select(ms.getFillTexture());//TextureType
        }
        // setText fires the tags listener when the text differs, sending these tags back through
        // the controller.
        shapesTagsTF.setText(ms.getTags());
        strokeLineCapCombo.getSelectionModel().select(ms.getShape().getStrokeLineCap());
        strokeLineJoinCombo.getSelectionModel().select(ms.getShape().getStrokeLineJoin());
        strokeTypeCombo.getSelectionModel().select(ms.getStrokeType());

        //FOR ARC
        if (ms.getShape() instanceof Arc) {
            // Arc values are loaded only for arcs; getLength is the arc's extent in degrees and
            // feeds the Extent Angle spinner. For other shapes the arc controls keep their last
            // values.
            arcStartSpinner.getValueFactory().setValue(((Arc) ms.getShape()).getStartAngle());
            arcExtentSpinner.getValueFactory().setValue(((Arc) ms.getShape()).getLength());
            arcTypeCombo.getSelectionModel().select(((Arc) ms.getShape()).getType());
        }
        // Every effect flag and parameter is loaded whether or not the effect is on, unlike
        // updatePresets, which copies parameters only for enabled effects.
        shapeDropShadowCB.setSelected(ms.isDropShadow());
        shapeInnerShadowCB.setSelected(ms.isInnerShadow());
        shapeBoxBlurCB.setSelected(ms.isBoxBlur());

        shapeDropShadowSpreadTF.getValueFactory().setValue(ms.getDsSpread());
        shapeDropShadowRadiusTF.getValueFactory().setValue(ms.getDsRadius());
        shapeDropShadowOffsetXTF.getValueFactory().setValue(ms.getDsOffsetX());
        shapeDropShadowOffsetYTF.getValueFactory().setValue(ms.getDsOffsetY());
        shapeDropShadowCP.setValue(ms.getDsColor());

        shapeInnerShadowChokeTF.getValueFactory().setValue(ms.getInsChoke());
        shapeInnerShadowRadiusTF.getValueFactory().setValue(ms.getInsRadius());
        shapeInnerShadowOffsetXTF.getValueFactory().setValue(ms.getInsOffsetX());
        shapeInnerShadowOffsetYTF.getValueFactory().setValue(ms.getInsOffsetY());
        shapeInnerShadowCP.setValue(ms.getInsColor());

        shapeBoxBlurWidthTF.getValueFactory().setValue(ms.getBbWidth());
        shapeBoxBlurHeightTF.getValueFactory().setValue(ms.getBbHeight());
        shapeBoxBlurIterTF.getValueFactory().setValue(ms.getBbIterations());
    }

    /**
     * True when the select toggle or any of the four creation toggles is on.
     */
    public boolean isSelected() {
        return shapesSelectButton.isSelected() || newOvalButton.isSelected() || newPolygonButton.isSelected() || newLineButton.isSelected() || newCurveButton.isSelected();
    }

    /**
     * Flips the snap box and writes the new state straight onto each selected shape with
     * setSnapVertices. setSelected does not fire the box's onAction, so the controller call that
     * the box's handler makes is not made here, and there is no redraw.
     */
    public void controlGClick() {
        //toggle snapping checkbox and update all selected shapes to match
        shapesSnapCB.setSelected(!shapesSnapCB.isSelected());
        for (MapObject mo : Worldographer.getMapUI().getCurrentObjects()) {
            if (mo instanceof MapShape ms) {
                ms.setSnapVertices(shapesSnapCB.isSelected());
            }
        }
    }

    /**
     * Same toggles as addPointsSelected minus the oval one, matching the help text that point
     * deletion does not apply to arcs and ovals.
     */
    public boolean deletePointSelected() {
        return newPolygonButton.isSelected() || newLineButton.isSelected() || newCurveButton.isSelected() || shapesSelectButton.isSelected();
    }

    /**
     * Tests the same five toggles as isSelected.
     */
    public boolean addPointsSelected() {
        return shapesSelectButton.isSelected() || newOvalButton.isSelected() || newPolygonButton.isSelected() || newLineButton.isSelected() || newCurveButton.isSelected();
    }

    /**
     * Handles a map click in a drawing or select mode: picks an empty JavaFX shape for the active
     * creation tool, settles the layer, converts the click to model coordinates and passes both
     * the point and its snapped form, plus the control values, to the controller, which places the
     * shape or adds points. Then it redraws.
     */
    public void placeShapeOrAddPoints(MouseEvent t) {
        Shape shape = null;
        // Polygon is checked first, then line or curve, then oval; in select mode none of them
        // matches and shape stays null.
        if (newPolygonButton.isSelected()) {
            shape = new Polygon();
        } else if (newLineButton.isSelected() || newCurveButton.isSelected()) {
            shape = new Path();
        } else if (newOvalButton.isSelected()) {
            shape = new Arc();
        }

        MapLayer layer = shapesMapLayerCombo.getSelectionModel().getSelectedItem();

        // With no layer chosen, the layer named Above Terrain is used. If the map lacks one, a new
        // layer is inserted at index 4, which needs at least four layers already in the list, and
        // it is then selected so later clicks reuse it.
        if (layer == null) {
            //as a fall back assume shapes are meant to go on the Above Terrain layer
            layer = mapUI().getMapData().getMapLayer("Above Terrain");
            if (layer == null) {
                layer = new MapLayer("Above Terrain");
                mapUI().getMapData().getMapLayers().add(4, layer);
            }
            shapesMapLayerCombo.getSelectionModel().select(layer);
        }

        // The event's x and y are turned into model coordinates, and the Alt and Control states of
        // the click are passed along with the point.
        Point2D modelpt = mapUI().getModelCoordsFromScreenPt(t.getX(), t.getY());
        // Percent spinners are divided by 100 here: a stroke width of 5 becomes 0.05 and an
        // opacity of 100 becomes 1.0. Only the curve toggle selects CreationType.CURVE; lines,
        // polygons and ovals use BASIC.
        mapUI().getController().placeShapeOrAddPoints(
                modelpt,
                worldographer.getSnapModelPtFromModelPt(modelpt),
                t.isAltDown(),
                t.isControlDown(),
                shape,
                newCurveButton.isSelected() ? MapShape.CreationType.CURVE : MapShape.CreationType.BASIC,
                strokeTypeCombo.getValue(),
                shapesGMOnlyCB.isSelected(),
                shapesTagsTF.getText(),
                extraLineDistanceSpinner.getValue(),
                extraLineLengthSpinner.getValue(),
                extraLineWidthSpinner.getValue(),
                extraLineSeparationSpinner.getValue(),
                shapeWorldCB.isSelected(),
                shapeContinentCB.isSelected(),
                shapeKingdomCB.isSelected(),
                shapeProvinceCB.isSelected(),
                layer,
                strokeWidthSpinner.getValue() / 100,
                shapesOpacitySpinner.getValue() / 100,
                shapesSnapCB.isSelected(),
                shapesMatchTileBordersCB.isSelected(),
                shapeDropShadowCB.isSelected(),
                shapeDropShadowCP.getValue(),
                shapeDropShadowOffsetXTF.getValue(),
                shapeDropShadowOffsetYTF.getValue(),
                shapeDropShadowSpreadTF.getValue(),
                shapeDropShadowRadiusTF.getValue(),
                shapeInnerShadowCB.isSelected(),
                shapeInnerShadowCP.getValue(),
                shapeInnerShadowOffsetXTF.getValue(),
                shapeInnerShadowOffsetYTF.getValue(),
                shapeInnerShadowChokeTF.getValue(),
                shapeInnerShadowRadiusTF.getValue(),
                shapeBoxBlurCB.isSelected(),
                shapeBoxBlurWidthTF.getValue(),
                shapeBoxBlurHeightTF.getValue(),
                shapeBoxBlurIterTF.getValue(),
                strokeLineCapCombo.getSelectionModel().getSelectedItem(),
                strokeLineJoinCombo.getSelectionModel().getSelectedItem(),
                shapesColorFillFB.isSelected(),
                shapesFillCP.getValue(),
                shapesTextureFillFB.isSelected(),
                shapesTextureFillCombo.getSelectionModel().getSelectedItem(),
                shapesColorStrokeFB.isSelected(),
                shapesStrokeCP.getValue(),
                shapesTextureStrokeFB.isSelected(),
                shapesTextureStrokeCombo.getSelectionModel().getSelectedItem(),
                shapeFractalCB.isSelected(),
                arcStartSpinner.getValue(),
                arcExtentSpinner.getValue(),
                arcTypeCombo.getValue());

        mapUI().draw();
    }

    /**
     * Copies a saved style into the controls, then applies its stroke and fill to each selected
     * shape. An unknown name returns without changing anything. Spinner and combo changes made
     * here also fire their own listeners and actions, which send those values to the controller
     * for the selection.
     */
    public void updatePresets(String stylename) {
        ShapeStyle ss = Worldographer.getMapUI().getMapData().getShapeStyles().get(stylename);
        if (ss == null) {
            return;
        }

        // The width is copied as stored, in the same percent units the spinner showed when the
        // preset was saved.
        strokeWidthSpinner.getValueFactory().setValue(ss.getStrokeWidth());

        shapeBoxBlurCB.setSelected(ss.isBoxBlur());
        // Effect parameters are copied only when the style has that effect on; otherwise the
        // spinners keep their current values.
        if (ss.isBoxBlur()) {
            shapeBoxBlurHeightTF.getValueFactory().setValue(ss.getBbHeight());
            shapeBoxBlurIterTF.getValueFactory().setValue(ss.getBbIterations());
            shapeBoxBlurWidthTF.getValueFactory().setValue(ss.getBbWidth());
        }

        shapeDropShadowCB.setSelected(ss.isDropShadow());
        if (ss.isDropShadow()) {
            shapeDropShadowCP.setValue(ss.getDsColor());
            shapeDropShadowOffsetXTF.getValueFactory().setValue(ss.getDsOffsetX());
            shapeDropShadowOffsetYTF.getValueFactory().setValue(ss.getDsOffsetY());
            shapeDropShadowRadiusTF.getValueFactory().setValue(ss.getDsRadius());
            shapeDropShadowSpreadTF.getValueFactory().setValue(ss.getDsSpread());
        }
        shapeFractalCB.setSelected(ss.isFractal());
        shapeInnerShadowCB.setSelected(ss.isInnerShadow());
        if (ss.isInnerShadow()) {
            shapeInnerShadowChokeTF.getValueFactory().setValue(ss.getInsChoke());
            shapeInnerShadowCP.setValue(ss.getInsColor());
            shapeInnerShadowOffsetXTF.getValueFactory().setValue(ss.getInsOffsetX());
            shapeInnerShadowOffsetYTF.getValueFactory().setValue(ss.getInsOffsetY());
            shapeInnerShadowRadiusTF.getValueFactory().setValue(ss.getInsRadius());
        }
        // valueOf rebuilds the constants from the stored names and throws IllegalArgumentException
        // if the stored text is not a constant name.
        StrokeLineCap slc = StrokeLineCap.valueOf(ss.getLineCap());
        strokeLineCapCombo.getSelectionModel().select(slc);
        StrokeLineJoin slj = StrokeLineJoin.valueOf(ss.getLineJoin());
        strokeLineJoinCombo.getSelectionModel().select(slj);
        strokeTypeCombo.getSelectionModel().select(ss.getStrokeType());

        // In a toggle group only setting a radio to true changes the others. The texture radios
        // are set last, so a style with a fill texture ends with Texture selected even when No
        // Fill was set true just before.
        shapesColorFillFB.setSelected(ss.getFillPaint() instanceof Color);
        if (ss.getStrokePaint() instanceof Color) {
            shapesStrokeCP.setValue((Color) ss.getStrokePaint());
        }

        shapesColorStrokeFB.setSelected(ss.getStrokePaint() instanceof Color);
        if (ss.getFillPaint() instanceof Color) {
            shapesFillCP.setValue((Color) ss.getFillPaint());
        }

        shapesNoFillCB.setSelected(ss.getFillPaint() == null);
        shapesOpacitySpinner.getValueFactory().setValue(ss.getOpacity());
        shapesSnapCB.setSelected(ss.isSnapVertices());
        shapesTagsTF.setText(ss.getTags());

        // The texture combos change only when the style has a texture, so the previous choice
        // stays otherwise.
        if (ss.getFillTexture() != null) {
            shapesTextureFillCombo.getSelectionModel().select(ss.getFillTexture());
        }
        shapesTextureFillFB.setSelected(ss.getFillTexture() != null);

        if (ss.getStrokeTexture() != null) {
            shapesTextureStrokeCombo.getSelectionModel().select(ss.getStrokeTexture());
        }
        shapesTextureStrokeFB.setSelected(ss.getStrokeTexture() != null);

        //Update any selected objects (if they're shapes)
        for (MapObject mo : mapUI().getCurrentObjects()) {
            // Color stroke is set straight on the shape. Texture stroke is built as an
            // ImagePattern from the texture's icon, anchored at 0,0 and 50 by 25 in absolute
            // units, and the texture is also recorded on the MapShape.
            if (mo instanceof MapShape ms) {
                if (shapesColorStrokeFB.isSelected()) {
                    ms.getShape().setStroke(shapesStrokeCP.getValue());
                    mapUI().draw();
                }
                if (shapesTextureStrokeFB.isSelected()) {
                    ms.getShape(mapUI().getMapData(), mapUI().viewLevel).getStroke();
                    ImagePattern newtexture = new ImagePattern(shapesTextureStrokeCombo.getSelectionModel().getSelectedItem().getIcon(), 0, 0, 50, 25, false);
                    ms.setStrokeTexture(shapesTextureStrokeCombo.getValue());
                    ms.getShape(mapUI().getMapData(), mapUI().viewLevel).setStroke(newtexture);
                    mapUI().draw();
                }
                // Fill goes through the controller with a null list and the single shape, so each
                // selected shape is updated on its own.
                if (shapesColorFillFB.isSelected()) {
                    mapUI().getController().updateShapeColorFill(worldographer.undoEnabled, null, ms, shapesFillCP.getValue());
                    mapUI().draw();
                }
                if (shapesTextureFillFB.isSelected()) {
                    mapUI().getController().updateShapeTextureFill(worldographer.undoEnabled, null, ms, shapesTextureFillCombo.getValue());
                    mapUI().draw();
                }
            }
        }
    }

    /**
     * Adds the four creation toggles to an outside HBox in polygon, line, curve, oval order. A
     * JavaFX node has only one parent, so this takes them out of the drawer's top row if that row
     * was already built.
     */
    public void addShapesButtons(HBox topbox2) {
        topbox2.getChildren().add(newPolygonButton);
        topbox2.getChildren().add(newLineButton);
        topbox2.getChildren().add(newCurveButton);
        topbox2.getChildren().add(newOvalButton);
    }

    /**
     * Brings texturesList in line with TextureType.ALL_TEXTURES without replacing the list:
     * missing textures are appended and ones no longer in the table are removed, so both combos
     * that share the list follow.
     */
    public void updateTextures() {
        // A null list means initShapesControls has not run; an empty list is made so the sync
        // below still works.
        if (texturesList == null) {
            texturesList = FXCollections.observableArrayList(new ArrayList<>());
        }
        for (TextureType tt : TextureType.ALL_TEXTURES.values()) {
            if (!texturesList.contains(tt)) {
                texturesList.add(tt);
            }
        }
        // Removals are gathered first because removing from a list while iterating it with
        // for-each throws ConcurrentModificationException.
        List<TextureType> toremove = new ArrayList<>();
        for (TextureType s : texturesList) {
            if (!TextureType.ALL_TEXTURES.containsValue(s)) {
                toremove.add(s);
            }
        }
        texturesList.removeAll(toremove);

        //Redraw the map so texture changes show
        if (mapUI() != null) {
            // The redraw is queued with Platform.runLater, so it runs later on the JavaFX
            // application thread.
            Platform.runLater(() -> {
                mapUI().draw();
            });
        }
    }

    // List cell showing a texture's icon and name
    public static class TextureListCell extends ListCell<TextureType> {
        /**
         * Cells are reused as the list scrolls, so the graphic and text are cleared first, and an
         * empty or null item stays blank. A filled cell shows the texture's icon scaled to 40 by
         * 40 beside its type string.
         */
        @Override
        protected void updateItem(TextureType item, boolean empty) {
            super.updateItem(item, empty);
            setGraphic(null);
            setText(null);

            if (item != null) {
                ImageView imageView = new ImageView(item.getIcon());

                imageView.setFitWidth(40);
                imageView.setFitHeight(40);
                setGraphic(imageView);
                setText(item.getType());
            }
        }

    }


}
