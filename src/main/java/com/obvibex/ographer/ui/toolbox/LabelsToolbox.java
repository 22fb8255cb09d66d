/*
 * Builds a floating window of label tools whose controls hold the settings for new map labels and
 * also edit every label in the current map selection. initLabelsControls must run before setup,
 * because createLabelsDrawer lays out and wires the controls it creates. Each wired control walks
 * mapUI().getCurrentObjects(), passes its value to the map controller for each MapLabel found
 * there, and redraws the map. updateSelectionControls copies one label into the controls.
 * makeMapLabel and placeMapLabel turn the controls into a new straight or curved label at a mouse
 * point, and updateTextStylesList keeps the style list in step with the map's label styles.
 */
package com.obvibex.ographer.ui.toolbox;

import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.map.LocationAndScale;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.typesstyles.LabelStyle;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.configure.ConfigureLabelStylesScreen;
import com.obvibex.ographer.ui.dialog.StandardDialog;
import com.obvibex.ographer.ui.widget.ColorPickerWithSelector;
import com.obvibex.ographer.ui.widget.FocusSpinner;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.stage.WindowEvent;

/**
 * The worldographer and stage fields and the helpers mapUI(), createToolbox and the button makers
 * are used here without being declared in this class, so they come from Toolbox.
 */
public class LabelsToolbox extends Toolbox {

    /**
     * Every control field stays null until initLabelsControls runs. After that, each control
     * serves both as the setting for the next new label and as the editor for the labels already
     * selected.
     */
    TextArea labelTA;
    public ToggleButton newLabelButton;
    public ToggleButton newCurveLabelButton;
    public ToggleButton labelSelectButton;
    ColorPicker labelColorPicker;
    ColorPicker labelOutlineColorBGCP;
    ColorPicker labelBackgroundCP;
    ColorPicker labelDropShadowCP;
    /**
     * The value is the label's size for one view level. updateSelectionControls loads it with
     * getScale(viewLevel), and new labels receive it through a LocationAndScale or as the last
     * argument of the controller's placeMapLabel.
     */
    public Spinner<Double> labelScaleSpinner;
    public Spinner<Double> labelDropShadowRadiusSpinner;
    public Spinner<Double> labelDropShadowSpreadSpinner;
    Spinner<Double> labelOutlineSizeSpinner;
    Spinner<Double> labelLineSpacingSpinner;
    public Spinner<Double> labelRotateSpinner;
    Spinner<Double> labelScaleFactorSpinner;

    public ComboBox<MapLayer> labelsMapLayerCombo;

    CheckBox labelGMOnlyCB;
    CheckBox labelBoldCB;
    CheckBox labelItalicCB;
    CheckBox labelBackgroundCB;
    CheckBox labelDropShadowCB;
    CheckBox labelWorldCB;
    CheckBox labelContinentCB;
    CheckBox labelKingdomCB;
    CheckBox labelProvinceCB;

    Button labelDeleteButton;
    Button labelDeselectButton;

    TextField labelTagsTF;
    ComboBox<String> labelStyleCombo;
    ComboBox<String> labelFontCombo;
    ComboBox<TextAlignment> textAlignmentComboBox;

    /**
     * Each wrapper holds one of the color pickers above. The grids show the wrapper's getNode()
     * instead of the bare picker, while the listeners stay on the inner picker.
     */
    public ColorPickerWithSelector labelColorPickerWSelector;
    public ColorPickerWithSelector labelOutlineColorPickerWSelector;
    public ColorPickerWithSelector labelBackgroundColorPickerWSelector;
    public ColorPickerWithSelector labelDropShadowColorPickerWSelector;

    //List of available styles
    final List<String> textStyles = new ArrayList<>();

    /**
     * Only passes the application object to Toolbox; no controls exist until initLabelsControls is
     * called.
     */
    public LabelsToolbox(Worldographer worldographer) {
        super(worldographer);
    }

    @Override
    public void setup(ToggleButton toggleButton) {
        // createLabelsDrawer dereferences the controls made by initLabelsControls, so calling
        // setup before that throws a NullPointerException. The drawer also reads the features
        // toolbox's font and colors at this moment for the new-label templates.
        createToolbox("Labels", "other_imgs/labels_24.png",
                createLabelsDrawer(worldographer.toggleGroup, worldographer.featuresToolbox, worldographer.undoEnabled),
                450, 350, true);

        stage.show();
        // Closing the window only unselects the toggle that opened it, so the toggle's state keeps
        // matching whether the window is showing; the controls and their listeners stay in place.
        stage.setOnCloseRequest((WindowEvent event) -> {
            toggleButton.setSelected(false);
        });
    }

    /**
     * Copies one label's settings into the controls. ml must not be null. Text and value listeners
     * registered in createLabelsDrawer fire when a value really changes, and combo boxes and color
     * pickers fire their action on any value change, so each loaded value is also sent to the
     * controller for the labels in the current selection. Check boxes do not do this, since
     * setSelected fires no action event.
     */
    public void updateSelectionControls(MapLabel ml) {
        labelTA.setText(ml.getText());

        labelsMapLayerCombo.getSelectionModel().select(ml.getMapLayer());

        labelOutlineSizeSpinner.getValueFactory().setValue(ml.getOutlineSize());
        labelLineSpacingSpinner.getValueFactory().setValue(ml.getLineSpacing());
        // The size is read for the view level currently shown, because a label keeps a separate
        // scale per level.
        labelScaleSpinner.getValueFactory().setValue(ml.getScale(mapUI().viewLevel));
        labelRotateSpinner.getValueFactory().setValue(ml.getRotate());
        labelGMOnlyCB.setSelected(ml.isGmOnly());
        labelBoldCB.setSelected(ml.isBold());
        labelItalicCB.setSelected(ml.isItalic());
        labelWorldCB.setSelected(ml.isWorld());
        labelContinentCB.setSelected(ml.isContinent());
        labelKingdomCB.setSelected(ml.isKingdom());
        labelProvinceCB.setSelected(ml.isProvince());

        labelTagsTF.setText(ml.getTags());
        labelFontCombo.getSelectionModel().select(ml.getFontFace());
        labelStyleCombo.getSelectionModel().select(ml.getStyle());
        textAlignmentComboBox.getSelectionModel().select(ml.getTextAlignment());
        // A null color leaves the picker on its previous value instead of clearing it. The outline
        // picker below follows the same rule.
        if (ml.getColor() != null) {
            labelColorPicker.setValue(ml.getColor());
        }
        if (ml.getOutlineColor() != null) {
            labelOutlineColorBGCP.setValue(ml.getOutlineColor());
        }
        // The box mirrors whether a drop-shadow color exists. A null color means no shadow, which
        // matches makeMapLabel and placeMapLabel passing null when the box is clear.
        labelDropShadowCB.setSelected(ml.getDropShadowColor() != null);
        if (ml.getDropShadowColor() != null) {
            labelDropShadowCP.setValue(ml.getDropShadowColor());
        }
        labelDropShadowRadiusSpinner.getValueFactory().setValue(ml.getDropShadowRadius());
        labelDropShadowSpreadSpinner.getValueFactory().setValue(ml.getDropShadowSpread());
    }

    /**
     * Creates every control with its starting value but wires no listeners and adds nothing to a
     * layout; createLabelsDrawer does those steps. Calling this again replaces the fields with new
     * controls, so a drawer built earlier keeps the old ones.
     */
    public void initLabelsControls() {
        // Receives the application's shared toggle group, as newLabelButton and labelSelectButton
        // do. makeMapLabel reads this button's selected state to decide whether to lay out a
        // curve.
        newCurveLabelButton = makeToggleButtonWithStyleIcon("New Curve\nLabel",
                "mdi2v-vector-curve", 28,
                "-fx-font-size: 8px",
                "Select this then click on the map where you want your label centered.\n"
                + "The text in the text area below will appear there with the chosen settings.\n"
                + "Once placed, select the label with the 'Select' button then move the\n"
                + "points shown (click-drag) to adjust the curve.",
                worldographer.toggleGroup, 56, 56);

        newLabelButton = makeToggleButtonWithStyleIcon("New Label", "mdi2s-star-plus",
                28,
                "-fx-font-size: 8px",
                "Select this then click on the map where you want your label centered.\n"
                + "The text in the text area below will appear there with the selected settings.",
                worldographer.toggleGroup, 56, 56);

        labelTA = new TextArea("");

        // The list is reset rather than appended to, so a repeated call does not duplicate the
        // entry. "Use Custom Style" is the fixed first choice and means the label's own font,
        // color and size settings apply instead of a named style.
        textStyles.clear();
        textStyles.add("Use Custom Style");

        // observableArrayList copies the list, so the combo owns a separate items list, and
        // updateTextStylesList edits those items directly.
        ObservableList<String> soptions
                = FXCollections.observableArrayList(textStyles);
        labelStyleCombo = new ComboBox<>(soptions);
        // Index 0 is "Use Custom Style", the only entry until updateTextStylesList adds the map's
        // styles.
        labelStyleCombo.getSelectionModel().select(0);

        labelRotateSpinner = new FocusSpinner<>(0.0, 360.0, 0.0);

        // The combo uses the application's observableLayers list itself as its items, so layers
        // added or removed elsewhere appear here without further code.
        labelsMapLayerCombo = new ComboBox<>(worldographer.observableLayers);

        labelTagsTF = new TextField();

        labelSelectButton = makeToggleButtonWithStyleIcon("Select", "mdi2s-selection-ellipse-arrow-inside",
                28,
                "-fx-font-size: 8px",
                "Click this, then click a label on the map to update all the settings on this panel\n"
                + "to match that label. Also when selected, move it, rotate it, or change any of the\n"
                + "settings below. Control-click to select multiple labels--this lets you move several\n"
                + "at once & a setting change on this panel will apply to all of them.",
                worldographer.toggleGroup, 56, 56);

        labelDeselectButton = makeButtonWithStyleIcon("De-select\n(Ctrl-D)", "mdi2s-selection-off", 28,
                "-fx-font-size: 8px",
                "De-selects the currently selected label.", 56, 56);

        labelDeleteButton = makeButtonWithStyleIcon("Delete (del)", "mdi2d-delete", 28,
                "-fx-font-size: 8px",
                "Deletes the selected label(s).", 56, 56);

        // Lists the font families that JavaFX reports as installed.
        ObservableList<String> foptions
                = FXCollections.observableArrayList(Font.getFamilies());
        labelFontCombo = new ComboBox<>(foptions);

        // The default font is Arial when it is installed, otherwise Times, otherwise the first
        // family in the list. On a system with neither, the combo starts on whatever
        // Font.getFamilies() returns first.
        if (foptions.contains("Arial")) {
            labelFontCombo.getSelectionModel().select("Arial");
        } else if (foptions.contains("Times")) {
            labelFontCombo.getSelectionModel().select("Times");
        } else {
            labelFontCombo.getSelectionModel().select(0);
        }
        labelColorPicker = new ColorPicker();
        labelColorPickerWSelector = new ColorPickerWithSelector(labelColorPicker);

        labelOutlineColorBGCP = new ColorPicker();
        labelOutlineColorPickerWSelector = new ColorPickerWithSelector(labelOutlineColorBGCP);

        labelScaleSpinner = new FocusSpinner<>(1.0, 1000.0, 75.0);
        labelOutlineSizeSpinner = new FocusSpinner<>(0.0, 100.0, 0.0);
        labelLineSpacingSpinner = new FocusSpinner<>(0.5, 3.0, 1.0, .05);

        labelBoldCB = new CheckBox("Bold");
        labelItalicCB = new CheckBox("Italic");

        labelBackgroundCB = new CheckBox("Background");
        labelBackgroundCP = new ColorPicker();
        labelBackgroundColorPickerWSelector = new ColorPickerWithSelector(labelBackgroundCP);

        labelDropShadowCB = new CheckBox("Drop Shadow");
        labelDropShadowCP = new ColorPicker();
        labelDropShadowColorPickerWSelector = new ColorPickerWithSelector(labelDropShadowCP);
        labelDropShadowRadiusSpinner = new FocusSpinner<>(0.0, 100.0, 0.0);
        labelDropShadowSpreadSpinner = new FocusSpinner<>(0.0, 1.0, 0.0, 0.1);

        // This is the only control wired here instead of in createLabelsDrawer. It passes the
        // whole selection, including any non-label objects, to updateGMOnly in a single call. It
        // reads worldographer.undoEnabled at click time, while the drawer's listeners use the
        // value captured when the drawer was built.
        labelGMOnlyCB = new CheckBox("");
        labelGMOnlyCB.setOnAction((event) -> {
            mapUI().getController().updateGMOnly(worldographer.undoEnabled, mapUI().getCurrentObjects(),
                    labelGMOnlyCB.isSelected());
            mapUI().draw();
        });

        // Lists every TextAlignment constant, JUSTIFY included. CENTER matches the alignment in
        // the new-label templates.
        textAlignmentComboBox = new ComboBox<>(FXCollections.observableArrayList(TextAlignment.values()));
        textAlignmentComboBox.setValue(TextAlignment.CENTER);

        labelWorldCB = new CheckBox("World");
        labelContinentCB = new CheckBox("Continent");
        labelKingdomCB = new CheckBox("Kingdom");
        labelProvinceCB = new CheckBox("Province");
        // All four view levels start checked, so a new label shows at every level unless the user
        // clears some. createLabelsDrawer sets these boxes again.
        labelWorldCB.setSelected(true);
        labelContinentCB.setSelected(true);
        labelKingdomCB.setSelected(true);
        labelProvinceCB.setSelected(true);
    }

    /**
     * Lays out the drawer: buttons across the top, then a split pane with text, layer, style, tag
     * and level controls on the left and custom style options on the right. It attaches the
     * listeners that edit the selection. undoEnabled is a copied boolean, so the lambdas keep the
     * value given here even if the application's flag changes later. initLabelsControls must
     * already have run.
     */
    public BorderPane createLabelsDrawer(ToggleGroup toggleGroup,
            FeaturesToolbox featuresToolbox,
            boolean undoEnabled) {
        BorderPane labelsborderpane = new BorderPane();

        FlowPane topPane = new FlowPane();
        topPane.setHgap(5);
        topPane.setVgap(5);
        topPane.setPadding(new Insets(5, 5, 5, 5));

        // Labels Pane
        newLabelButton.setUserData(MapLabel.builder()
                .style("")
                .text("")
                .fontFace(featuresToolbox.featuresLabelFontCombo.getSelectionModel().getSelectedItem())
                .color(featuresToolbox.featuresLabelColorCP.getValue())
                .outlineSize(0D)
                .outlineColor(featuresToolbox.featuresLabelOutlineColorCP.getValue())
                .backgroundColor(null)
                .dropShadowColor(null)
                .dropShadowRadius(0D)
                .dropShadowSpread(0D)
                .rotate(0D)
                .isWorld(false)
                .isContinent(false)
                .isKingdom(false)
                .isProvince(false)
                .isBold(false)
                .isItalic(false)
                .gmOnly(false)
                .textAlignment(TextAlignment.CENTER)
                .tags("")
                .mapLayer(null)
                .build());

        // The template on newLabelButton has empty text and the features toolbox's current font
        // and colors. The curve button below gets the same template with the text "curve", which
        // placeMapLabel uses to tell the two kinds apart. The builder takes the colors and font
        // name at this moment, so later changes in the features toolbox do not reach these
        // templates.
        topPane.getChildren().add(newLabelButton);

        newCurveLabelButton.setUserData(MapLabel.builder()
                .style("")
                .text("curve")
                .fontFace(featuresToolbox.featuresLabelFontCombo.getSelectionModel().getSelectedItem())
                .color(featuresToolbox.featuresLabelColorCP.getValue())
                .outlineSize(0D)
                .outlineColor(featuresToolbox.featuresLabelOutlineColorCP.getValue())
                .backgroundColor(null)
                .dropShadowColor(null)
                .dropShadowRadius(0D)
                .dropShadowSpread(0D)
                .rotate(0D)
                .isWorld(false)
                .isContinent(false)
                .isKingdom(false)
                .isProvince(false)
                .isBold(false)
                .isItalic(false)
                .gmOnly(false)
                .textAlignment(TextAlignment.CENTER)
                .tags("")
                .mapLayer(null)
                .build());

        topPane.getChildren().add(newCurveLabelButton);

        // Entering selection mode drops whatever was selected, so the panel no longer edits
        // earlier objects. Unlike De-select, it does not redraw.
        labelSelectButton.setOnAction((ActionEvent event) -> {
            mapUI().getCurrentObjects().clear();
        });
        topPane.getChildren().add(labelSelectButton);

        topPane.getChildren().add(labelDeselectButton);
        // Also clears the hover object and redraws, so no selection or hover highlight stays on
        // screen.
        labelDeselectButton.setOnAction((ActionEvent event) -> {
            mapUI().getCurrentObjects().clear();
            mapUI().hoverObject = null;
            mapUI().draw();
        });

        Label spacer2 = new javafx.scene.control.Label("    ");
        topPane.getChildren().add(spacer2);

        // The delete button is wrapped in a VBox that fills its width, and the blank spacer label
        // before it sets Delete apart from the other buttons.
        VBox deleteBox = new VBox(labelDeleteButton);
        deleteBox.setFillWidth(true);
        topPane.getChildren().add(deleteBox);
        labelDeleteButton.setOnAction((ActionEvent event) -> {
            deleteLabel();
        });

        labelsborderpane.setTop(topPane);

        GridPane labelTFGrid = new GridPane();
        labelTFGrid.setHgap(5);
        labelTFGrid.setVgap(5);
        labelTFGrid.setPadding(new Insets(5, 5, 5, 5));

        Label textlabel = new Label("Text:");
        labelTFGrid.add(textlabel, 0, 1);

        // Every editor below follows this pattern. It loops over the selection, updates each
        // MapLabel through the controller with the undo flag, and redraws after each label,
        // skipping any non-label objects. With an empty selection the change only becomes a
        // setting for the next new label.
        textAlignmentComboBox.setOnAction((ActionEvent event) -> {
            for (Object mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel) {
                    mapUI().getController().updateLabelTextAlignment(undoEnabled, (MapLabel) mo,
                            textAlignmentComboBox.getSelectionModel().getSelectedItem());
                    mapUI().draw();
                }
            }
        });

        labelTA.setPrefRowCount(3);
        labelTA.setTooltip(new Tooltip("Enter the text of your label here."));
        labelTA.setPrefColumnCount(12);
        // Fires on every keystroke, so typing causes one controller update and one redraw per
        // character for each selected label.
        labelTA.textProperty().addListener((observable, oldValue, newValue) -> {
            for (Object mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel) {
                    mapUI().getController().updateLabelText(undoEnabled, (MapLabel) mo, newValue);
                    mapUI().draw();
                }
            }
        });
        labelTFGrid.add(labelTA, 0, 2, 2, 1);//columnspan, rowspan

        Label alignLabel = new Label("Align:");
        alignLabel.setTooltip(new Tooltip("Left, Center, or Right justify the text.  (Justify is not fully supported\n"
                + "by the graphics library we use.)"));
        labelTFGrid.add(alignLabel, 0, 3);

        labelTFGrid.add(textAlignmentComboBox, 1, 3);
        textAlignmentComboBox.setTooltip(new Tooltip("Left, Center, or Right justify the text.  (Justify is not fully supported\n"
                + "by the graphics library we use.)"));

        Label labelRotateLabel = new Label("Rotate:");
        labelRotateLabel.setTooltip(new Tooltip("The selected feature will be rotated by the chosen number of degrees, clockwise."));

        labelTFGrid.add(labelRotateLabel, 0, 4);
        labelRotateSpinner.setMaxWidth(80);
        labelRotateSpinner.setMinWidth(80);
        labelRotateSpinner.setTooltip(new Tooltip("The selected feature will be rotated by the chosen number of degrees, clockwise."));
        labelRotateSpinner.setEditable(true);
        labelTFGrid.add(labelRotateSpinner, 1, 4);
        // The controller receives both the new angle and the label's current rotation.
        labelRotateSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            for (Object mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel) {
                    mapUI().getController().updateLabelRotate(undoEnabled, (MapLabel) mo, newValue, ((MapLabel) mo).getRotate());
                    mapUI().draw();
                }
            }
        });

        Label layerlabel = new Label("Layer:");
        layerlabel.setTooltip(new Tooltip("The selected label can be moved among the map's various layers. A map has several layers such\n"
                + "as Labels, Grid, Features, Above Terrain, & more. Labels (and shapes and features) can actually be placed on any layer.\n"
                + "See the Layers drawer/toolbox to turn then on/off or reorder them."));
        labelTFGrid.add(layerlabel, 0, 5);

        //Default to the labels map layer. If it can't be found, default to whatever is first in the list.
        MapLayer labelslayer = mapUI().getMapData().getMapLayer("Labels");
        // Falls back to the first layer when no layer is named "Labels". This expects the map to
        // have at least one layer, since get(0) on an empty list throws.
        if (labelslayer == null) {
            labelslayer = mapUI().getMapData().getMapLayers().get(0);
        }
        labelsMapLayerCombo.getSelectionModel().select(labelslayer);
        labelsMapLayerCombo.setTooltip(new Tooltip("The selected label can be moved among the map's various layers. A map has several layers such\n"
                + "as Labels, Grid, Features, Above Terrain, & more. Labels (and shapes and features) can actually be placed on any layer.\n"
                + "See the Layers drawer/toolbox to turn then on/off or reorder them."));

        labelsMapLayerCombo.setMaxWidth(120);
        // A null selection is skipped, so a label is never given a null layer.
        labelsMapLayerCombo.setOnAction((event) -> {
            for (Object mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel && labelsMapLayerCombo.getSelectionModel().getSelectedItem() != null) {
                    mapUI().getController().updateLabelLayer(undoEnabled, (MapLabel) mo,
                            labelsMapLayerCombo.getSelectionModel().getSelectedItem());
                    mapUI().draw();
                }
            }
        });
        labelTFGrid.add(labelsMapLayerCombo, 1, 5);

        Label textstylelabel = new Label("Style:");
        textstylelabel.setTooltip(new Tooltip("Set the label to use a pre-set style with this drop-down box."));
        labelTFGrid.add(textstylelabel, 0, 6);

        labelStyleCombo.setTooltip(new Tooltip("Set the label to use a pre-set style with this drop-down box."));
        labelStyleCombo.setMaxWidth(120);

        Button configureStyleButton = new Button("", new ImageView(worldographer.from("other_imgs/configure.png")));
        // When UserPrefs.FULL is true, this opens the label-style editor in a window of its own.
        // Otherwise only an explanatory dialog is shown and nothing changes.
        configureStyleButton.setOnAction((ActionEvent event) -> {
            if (UserPrefs.FULL) {
                javafx.stage.Stage stage = new javafx.stage.Stage();
                ConfigureLabelStylesScreen ss = new ConfigureLabelStylesScreen(worldographer);
                ss.start(stage);
                stage.show();
            } else {
                StandardDialog.showDialog(worldographer.getPrimaryStage(),
                        "Pro Feature",
                        "Configuring label styles is only available if using a Pro version license.",
                        "Sorry, some features are reserved for our Pro/paid version. If you find the software useful, "
                        + "considering unlocking these special features and supporting the many hours of work to create "
                        + "Worldographer with a Pro license. See www.product-site.example for details.",
                        null, "");
            }
        });
        configureStyleButton.setAlignment(Pos.CENTER_RIGHT);
        HBox csBox = new HBox(labelStyleCombo, configureStyleButton);
        labelTFGrid.add(csBox, 1, 6);
        // Listens to valueProperty, so a programmatic selection in updateSelectionControls also
        // reaches the controller. The chosen name, "Use Custom Style" included, is passed on as
        // is.
        labelStyleCombo.valueProperty().addListener((observable, oldValue, newValue) -> {
            for (Object mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel) {
                    mapUI().getController().updateLabelStyle(undoEnabled, (MapLabel) mo, newValue);
                    mapUI().draw();
                }
            }
        });

        labelTFGrid.add(new Label("GM Only:"), 0, 8);
        labelTFGrid.add(labelGMOnlyCB, 1, 8);
        labelGMOnlyCB.setTooltip(new Tooltip("The selected label will be marked as 'GM Only'. So if the 'GM Only' checkbox on\n"
                + "Worldographer's bottom toolbar is un-checked, the feature won't be shown."));

        Label tagslabel = new Label("Tags:");
        tagslabel.setTooltip(new Tooltip("The selected label will be marked with the tags in the textfield. These tags are used with\n"
                + "the 'Show Objs w/' and 'Hide Objs w/' fields in the controls below the map."));
        labelTFGrid.add(tagslabel, 0, 9);
        labelTagsTF.setMaxWidth(160);
        labelTagsTF.setTooltip(new Tooltip("The selected feature will be marked with the tags in the textfield. These tags are used with\n"
                + "the 'Show Objs w/' and 'Hide Objs w/' fields in the controls below the map."));
        // The tags are sent as one string, exactly as typed; no splitting happens here.
        labelTagsTF.textProperty().addListener((observable, oldValue, newValue) -> {
            for (Object mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel) {
                    mapUI().getController().updateLabelTags(undoEnabled, (MapLabel) mo, newValue);
                    mapUI().draw();
                }
            }
        });
        labelTFGrid.add(labelTagsTF, 0, 10, 2, 1);//columnspan, rowspan

        // Add zoom levels for visibility
        GridPane labelLevelGrid = new GridPane();
        // This grid holds the four view-level boxes in two rows of two: World and Continent, then
        // Kingdom and Province.
        labelLevelGrid.setHgap(2);
        labelLevelGrid.setVgap(2);
        labelLevelGrid.setPadding(new Insets(2, 2, 2, 2));

        labelWorldCB.setSelected(true);
        labelWorldCB.setTooltip(new Tooltip("Toggles if the selected label should be shown on the World map level.\n"
                + "Note: you can't toggle this off if it is the map level you're currently viewing."));
        // Sets World visibility for the selection. If the map is viewed at the world level,
        // clearing this box is undone and the handler returns before any label changes, so a
        // selected label cannot be hidden at the level on screen. With no label selected the loop
        // body never runs, so the box stays clear and only affects new labels through makeMapLabel
        // and placeMapLabel.
        labelWorldCB.setOnAction((event) -> {
            for (MapObject mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel) {
                    if (mapUI().viewLevel == ViewLevel.WORLD && !labelWorldCB.isSelected()) {
                        labelWorldCB.setSelected(true);
                        return; // Can't uncheck the current viewing level if it's checked
                    }
                    mapUI().getController().updateLabelWorld(undoEnabled, (MapLabel) mo, labelWorldCB.isSelected());
                    mapUI().draw();
                }
            }
        });
        labelLevelGrid.add(labelWorldCB, 0, 0);

        labelContinentCB.setSelected(true);
        labelContinentCB.setTooltip(new Tooltip("Toggles if the selected label should be shown on the Continent map level.\n"
                + "Note: you can't toggle this off if it is the map level you're currently viewing."));
        // Same rule as the World box, applied to the continent level: the box cannot be cleared
        // for selected labels while the map is viewed at that level.
        labelContinentCB.setOnAction((event) -> {
            for (MapObject mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel) {
                    if (mapUI().viewLevel == ViewLevel.CONTINENT && !labelContinentCB.isSelected()) {
                        labelContinentCB.setSelected(true);
                        return; // Can't uncheck the current viewing level if it's checked
                    }
                    mapUI().getController().updateLabelContinent(undoEnabled, (MapLabel) mo, labelContinentCB.isSelected());
                    mapUI().draw();
                }
            }
        });
        labelLevelGrid.add(labelContinentCB, 1, 0);

        labelKingdomCB.setSelected(true);
        labelKingdomCB.setTooltip(new Tooltip("Toggles if the selected label should be shown on the Kingdom map level.\n"
                + "Note: you can't toggle this off if it is the map level you're currently viewing."));
        // Same rule as the World box, applied to the kingdom level.
        labelKingdomCB.setOnAction((event) -> {
            for (MapObject mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel) {
                    if (mapUI().viewLevel == ViewLevel.KINGDOM && !labelKingdomCB.isSelected()) {
                        labelKingdomCB.setSelected(true);
                        return; // Can't uncheck the current viewing level if it's checked
                    }
                    mapUI().getController().updateLabelKingdom(undoEnabled, (MapLabel) mo, labelKingdomCB.isSelected());
                    mapUI().draw();
                }
            }
        });
        labelLevelGrid.add(labelKingdomCB, 0, 1);

        labelProvinceCB.setSelected(true);
        labelProvinceCB.setTooltip(new Tooltip("Toggles if the selected label should be shown on the Province map level.\n"
                + "Note: you can't toggle this off if it is the map level you're currently viewing."));
        // Same rule as the World box, applied to the province level.
        labelProvinceCB.setOnAction((event) -> {
            for (MapObject mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel) {
                    if (mapUI().viewLevel == ViewLevel.PROVINCE && !labelProvinceCB.isSelected()) {
                        labelProvinceCB.setSelected(true);
                        return; // Can't uncheck the current viewing level if it's checked
                    }
                    mapUI().getController().updateLabelProvince(undoEnabled, (MapLabel) mo, labelProvinceCB.isSelected());
                    mapUI().draw();
                }
            }
        });
        labelLevelGrid.add(labelProvinceCB, 1, 1);

        labelTFGrid.add(labelLevelGrid, 0, 11, 2, 1);//columnspan, rowspan

        // Left side is Text & Text Options are on the Right
        // Label Style Options
        GridPane labelOptionsGrid = new GridPane();
        // The right-hand grid is capped at 170 pixels wide. Its controls use the tooltip wording
        // "if it doesn't have a pre-set style", since they describe the custom style.
        labelOptionsGrid.setHgap(5);
        labelOptionsGrid.setVgap(5);
        labelOptionsGrid.setPadding(new Insets(5, 5, 5, 5));

        Label labelOptionsLabel = new Label("Custom Style Options");
        labelOptionsLabel.setStyle("-fx-font-weight: bold");
        labelOptionsGrid.add(labelOptionsLabel, 0, 0, 2, 1);//span 2 columns, 1 row
        labelOptionsGrid.setMaxWidth(170);

        Label labelfontlabel = new Label("Label Font:");
        labelfontlabel.setMinWidth(100);
        labelfontlabel.setTooltip(new Tooltip("Choose the font face of the label, if it doesn't have a pre-set style."));
        labelOptionsGrid.add(labelfontlabel, 0, 1);
        labelFontCombo.setMaxWidth(120);
        labelFontCombo.setTooltip(new Tooltip("Choose the font face of the label, if it doesn't have a pre-set style."));

        labelOptionsGrid.add(labelFontCombo, 1, 1);
        // Font changes go to each selected label as the family name string chosen in the combo.
        labelFontCombo.valueProperty().addListener((observable, oldValue, newValue) -> {
            for (Object mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel) {
                    mapUI().getController().updateLabelFontFace(undoEnabled, (MapLabel) mo, newValue);
                    mapUI().draw();
                }
            }
        });

        Label labelcolorlabel = new Label("Label Color:");
        labelcolorlabel.setTooltip(new Tooltip("Choose the font color of the label, if it doesn't have a pre-set style."));
        labelOptionsGrid.add(labelcolorlabel, 0, 3);
        // The shared palette is added only when the picker has at most one custom color, so
        // running this again does not add the palette twice. The outline picker below uses the
        // same check.
        if (labelColorPicker.getCustomColors().size() <= 1) {
            labelColorPicker.getCustomColors().addAll(Worldographer.customColors);
        }
        labelColorPicker.setMaxWidth(100);
        labelColorPicker.setTooltip(new Tooltip("Choose the font color of the label, if it doesn't have a pre-set style."));

        labelOptionsGrid.add(labelColorPickerWSelector.getNode(), 1, 3);
        // A ColorPicker fires its action whenever its value changes, including from setValue in
        // updateSelectionControls, not only when the user picks a color.
        labelColorPicker.setOnAction((event) -> {
            for (Object mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel) {
                    mapUI().getController().updateLabelColor(undoEnabled, (MapLabel) mo, labelColorPicker.getValue());
                    mapUI().draw();
                }
            }
        });

        Label labeloutlinesizelabel = new Label("Outline Size:");
        labeloutlinesizelabel.setTooltip(new Tooltip("Choose the width of an outline for the label, if it doesn't have a pre-set style."));
        labelOptionsGrid.add(labeloutlinesizelabel, 0, 5);
        labelOutlineSizeSpinner.setMaxWidth(80);
        labelOutlineSizeSpinner.setTooltip(new Tooltip("Choose the width of an outline for the label, if it doesn't have a pre-set style."));
        labelOptionsGrid.add(labelOutlineSizeSpinner, 1, 5);
        // Sends only the new outline width to each selected label.
        labelOutlineSizeSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            for (Object mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel) {
                    mapUI().getController().updateLabelOutlineSize(undoEnabled, (MapLabel) mo, newValue);
                    mapUI().draw();
                }
            }
        });

        Label labelLineSpacingLabel = new Label("Line Spacing:");
        labelLineSpacingLabel.setTooltip(new Tooltip("Space between the lines of a multi-line label (1 = normal, 2 = double), if it doesn't have a pre-set style."));
        labelOptionsGrid.add(labelLineSpacingLabel, 0, 6);
        labelLineSpacingSpinner.setMaxWidth(80);
        labelLineSpacingSpinner.setTooltip(new Tooltip("Space between the lines of a multi-line label (1 = normal, 2 = double), if it doesn't have a pre-set style."));
        labelOptionsGrid.add(labelLineSpacingSpinner, 1, 6);
        // Line spacing is edited here for selected labels. New labels get it in makeMapLabel's
        // builder, or in placeMapLabel after the controller returns.
        labelLineSpacingSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            for (Object mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel) {
                    mapUI().getController().updateLabelLineSpacing(undoEnabled, (MapLabel) mo, newValue);
                    mapUI().draw();
                }
            }
        });
        Label labeloutlinecolorlabel = new Label("Outline Color:");
        labeloutlinecolorlabel.setTooltip(new Tooltip("Choose the color of an outline for the label, if it doesn't have a pre-set style."));
        labelOptionsGrid.add(labeloutlinecolorlabel, 0, 7);
        if (labelOutlineColorBGCP.getCustomColors().size() <= 1) {
            labelOutlineColorBGCP.getCustomColors().addAll(Worldographer.customColors);
        }
        labelOutlineColorBGCP.setMaxWidth(100);
        labelOutlineColorBGCP.setTooltip(new Tooltip("Choose the color of an outline for the label, if it doesn't have a pre-set style."));
        labelOptionsGrid.add(labelOutlineColorPickerWSelector.getNode(), 1, 7);

        labelOutlineColorBGCP.setOnAction((event) -> {
            for (Object mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel) {
                    mapUI().getController().updateLabelOutlineColor(undoEnabled, (MapLabel) mo,
                            labelOutlineColorBGCP.getValue());
                    mapUI().draw();
                }
            }
        });

        Label labelScaleLabel = new Label("Size (tile ht%):");
        labelScaleLabel.setTooltip(new Tooltip("Choose the size (as a percentage of a tile's height) of an outline for the label,\n"
                + "if it doesn't have a pre-set style."));
        labelOptionsGrid.add(labelScaleLabel, 0, 9);
        labelScaleSpinner.setMaxWidth(80);
        labelScaleSpinner.setTooltip(new Tooltip("Choose the size (as a percentage of a tile's height) of an outline for the label,\n"
                + "if it doesn't have a pre-set style."));
        labelOptionsGrid.add(labelScaleSpinner, 1, 9);
        labelScaleSpinner.setEditable(true);
        // The controller gets both the old and the new size, unlike the other spinners, which pass
        // only the new value.
        labelScaleSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            for (Object mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel) {
                    mapUI().getController().updateLabelScale(undoEnabled, (MapLabel) mo, oldValue, newValue);
                    mapUI().draw();
                }
            }
        });

        labelOptionsGrid.add(new Label("Style:"), 0, 11);
        HBox styleBox = new HBox();

        // Each style box is drawn in its own style. The font is rebuilt from the box's default
        // family and size with bold weight here, and with italic posture for the next box.
        Font f = labelBoldCB.getFont();
        f = Font.font(f.getFamily(), FontWeight.BOLD, FontPosture.REGULAR, f.getSize());
        labelBoldCB.setFont(f);
        labelBoldCB.setMinWidth(70);
        labelBoldCB.setTooltip(new Tooltip("If checked the label will be bolded, if it doesn't have a pre-set style."));
        labelBoldCB.setOnAction((event) -> {
            for (Object mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel) {
                    mapUI().getController().updateLabelBold(undoEnabled, (MapLabel) mo, labelBoldCB.isSelected());
                    mapUI().draw();
                }
            }
        });
        styleBox.getChildren().add(labelBoldCB);

        f = labelItalicCB.getFont();
        f = Font.font(f.getFamily(), FontWeight.NORMAL, FontPosture.ITALIC, f.getSize());
        labelItalicCB.setFont(f);
        labelItalicCB.setMinWidth(70);
        labelItalicCB.setTooltip(new Tooltip("If checked the label will be in italics, if it doesn't have a pre-set style."));
        labelItalicCB.setOnAction((event) -> {
            for (Object mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel) {
                    mapUI().getController().updateLabelItalic(undoEnabled, (MapLabel) mo, labelItalicCB.isSelected());
                    mapUI().draw();
                }
            }
        });
        styleBox.getChildren().add(labelItalicCB);
        labelOptionsGrid.add(styleBox, 1, 11);

        // A checked box sends the adjacent picker's color and a cleared box sends null, the value
        // that means no background. The same null rule is used when a label is created.
        labelBackgroundCB.setOnAction((event) -> {
            for (Object mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel) {
                    if (labelBackgroundCB.isSelected()) {
                        mapUI().getController().updateLabelBackgroundColor(undoEnabled,
                                (MapLabel) mo, labelBackgroundCP.getValue());
                    } else {
                        mapUI().getController().updateLabelBackgroundColor(undoEnabled,
                                (MapLabel) mo, null);
                    }
                }
                mapUI().draw();
            }
        });
        labelBackgroundCB.setTooltip(new Tooltip("If checked and if the label doesn't have a pre-set style, it will have a background\n"
                + "with a color matching the color chosen with the adjacent color chooser."));
        labelOptionsGrid.add(labelBackgroundCB, 0, 13);
        labelBackgroundCP.setMaxWidth(100);
        labelBackgroundCP.setTooltip(new Tooltip("If the adjacent checkbox is checked and the label doesn't have a pre-set style,\n"
                + "the selected color will be used for a background under the label."));
        labelBackgroundCP.setOnAction((event) -> {
            for (Object mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel) {
                    mapUI().getController().updateLabelBackgroundColor(undoEnabled,
                            (MapLabel) mo, labelBackgroundCP.getValue());
                    mapUI().draw();
                }
            }
        });
        labelOptionsGrid.add(labelBackgroundColorPickerWSelector.getNode(), 1, 13);

        // Works like the Background box: a checked box sends the picker's color, and a cleared box
        // sends null, which removes the drop shadow.
        labelDropShadowCB.setOnAction((event) -> {
            for (Object mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel) {
                    if (labelDropShadowCB.isSelected()) {
                        mapUI().getController().updateLabelDropShadowColor(undoEnabled,
                                (MapLabel) mo, labelDropShadowCP.getValue());
                    } else {
                        mapUI().getController().updateLabelDropShadowColor(undoEnabled,
                                (MapLabel) mo, null);
                    }
                }
                mapUI().draw();
            }
        });
        labelDropShadowCB.setTooltip(new Tooltip("If checked and if the label doesn't have a pre-set style, it will have a drop shadow\n"
                + "with a color matching the color chosen with the adjacent color chooser."));

        labelOptionsGrid.add(labelDropShadowCB, 0, 15);
        labelDropShadowCP.setMaxWidth(100);
        labelDropShadowCP.setTooltip(new Tooltip("If the adjacent checkbox is checked and the label doesn't have a pre-set style,\n"
                + "the selected color will be used for a drop shadow under the label."));
        labelDropShadowCP.setOnAction((event) -> {
            for (Object mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel) {
                    mapUI().getController().updateLabelDropShadowColor(undoEnabled,
                            (MapLabel) mo, labelDropShadowCP.getValue());
                    mapUI().draw();
                }
            }
        });
        labelOptionsGrid.add(labelDropShadowColorPickerWSelector.getNode(), 1, 15);

        Label labelDropShadowRadiusLabel = new Label("  --Radius (ht%):");
        labelDropShadowRadiusLabel.setTooltip(new Tooltip("Choose the radius of the drop shadow for the label, if it doesn't have a pre-set style."));
        labelOptionsGrid.add(labelDropShadowRadiusLabel, 0, 17);
        labelDropShadowRadiusSpinner.setMaxWidth(80);
        labelDropShadowRadiusSpinner.setTooltip(new Tooltip("Choose the radius of the drop shadow for the label, if it doesn't have a pre-set style."));
        labelOptionsGrid.add(labelDropShadowRadiusSpinner, 1, 17);
        // Sends only the new radius to each selected label, as the spread spinner below does for
        // spread.
        labelDropShadowRadiusSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            for (Object mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel) {
                    mapUI().getController().updateLabelDropShadowRadius(undoEnabled,
                            (MapLabel) mo, newValue);
                    mapUI().draw();
                }
            }
        });
        Label labelDropShadowSpreadLabel = new Label("  --Spread:");
        labelDropShadowSpreadLabel.setTooltip(new Tooltip("Choose the spread of the drop shadow for the label, if it doesn't have a pre-set style."));
        labelOptionsGrid.add(labelDropShadowSpreadLabel, 0, 18);
        labelDropShadowSpreadSpinner.setMaxWidth(80);
        labelDropShadowSpreadSpinner.setTooltip(new Tooltip("Choose the spread of the drop shadow for the label, if it doesn't have a pre-set style."));
        labelOptionsGrid.add(labelDropShadowSpreadSpinner, 1, 18);
        labelDropShadowSpreadSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            for (Object mo : mapUI().getCurrentObjects()) {
                if (mo instanceof MapLabel) {
                    mapUI().getController().updateLabelDropShadowSpread(undoEnabled,
                            (MapLabel) mo, newValue);
                    mapUI().draw();
                }
            }
        });

        // Right side has text options
        SplitPane splitPane = new SplitPane();
        // Each side sits in its own ScrollPane, so a small window scrolls the grids instead of
        // cutting them off.
        splitPane.setOrientation(javafx.geometry.Orientation.HORIZONTAL);
        splitPane.getItems().add(new ScrollPane(labelTFGrid));
        splitPane.getItems().add(new ScrollPane(labelOptionsGrid));

        labelsborderpane.setCenter(splitPane);

        return labelsborderpane;
    }

    /**
     * Delete label, if a label is selected
     */
    public void deleteLabel() {
        // Deletes every MapLabel in the selection through the controller, clearing the hover
        // object and redrawing after each one. Other selected objects stay selected. Deleted
        // labels are collected first and taken out of the selection only after the loop has
        // finished iterating it.
        List<MapObject> todelete = new ArrayList<>();

        for (MapObject mo : mapUI().getCurrentObjects()) {
            if (mo instanceof MapLabel) {
                mapUI().getController().deleteLabel((MapLabel) mo);
                todelete.add(mo);
                mapUI().hoverObject = null;
                mapUI().draw();
            }
        }

        mapUI().getCurrentObjects().removeAll(todelete); //avoiding a concurrent modification exception
    }

    /**
     * Brings the style combo in line with the map's label styles while keeping "Use Custom Style".
     * Example: items [Use Custom Style, A, B] with map styles {B, C} become [Use Custom Style, A,
     * B, C] after the add step and [Use Custom Style, B, C] after the removal. Existing entries
     * keep their order, and new ones go to the end.
     */
    public void updateTextStylesList() {
        // Returns early when initLabelsControls has not yet created the combo, so this can be
        // called before the toolbox is built.
        if (labelStyleCombo == null) {
            return;
        }

        textStyles.clear();
        textStyles.add("Use Custom Style");
        textStyles.addAll(Worldographer.getMapUI().getMapData().getLabelStyles().keySet());

        // Adds only names not already present, so repeated calls do not duplicate entries.
        for (String s : Worldographer.getMapUI().getMapData().getLabelStyles().keySet()) {
            if (!labelStyleCombo.getItems().contains(s)) {
                labelStyleCombo.getItems().add(s);
            }
        }

        //remove any that no longer exist
        labelStyleCombo.getItems().removeIf((String s) -> {
            // The "Use Custom Style" entry is always kept, whether or not the map has a style with
            // that name.
            return !Worldographer.getMapUI().getMapData().getLabelStyles().containsKey(s)
                    && !"Use Custom Style".equals(s);
        });
        // Redraws only when mapUI() returns a map view.
        if (mapUI() != null) {
            mapUI().draw();
        }
    }

    //Builds a label from the current panel settings at the clicked point
    public MapLabel makeMapLabel(MouseEvent t) {
        // Builds a new label object from the panel without calling the controller, leaving it to
        // the caller to use. The background and drop-shadow colors become null when their check
        // boxes are clear.
        Color backgroundColor = labelBackgroundCB.isSelected() ? labelBackgroundCP.getValue() : null;

        MapLabel ml = MapLabel.builder().style(labelStyleCombo.getSelectionModel().getSelectedItem())
                .text(labelTA.getText())
                .fontFace(labelFontCombo.getSelectionModel().getSelectedItem())
                .color(labelColorPicker.getValue())
                .outlineSize(labelOutlineSizeSpinner.getValue())
                .lineSpacing(labelLineSpacingSpinner.getValue())
                .outlineColor(labelOutlineColorBGCP.getValue())
                .backgroundColor(backgroundColor)
                .dropShadowColor(labelDropShadowCB.isSelected() ? labelDropShadowCP.getValue() : null)
                .dropShadowRadius(labelDropShadowRadiusSpinner.getValue())
                .dropShadowSpread(labelDropShadowSpreadSpinner.getValue())
                .rotate(labelRotateSpinner.getValue())
                .isWorld(labelWorldCB.isSelected())
                .isContinent(labelContinentCB.isSelected())
                .isKingdom(labelKingdomCB.isSelected())
                .isProvince(labelProvinceCB.isSelected())
                .isBold(labelBoldCB.isSelected())
                .isItalic(labelItalicCB.isSelected())
                .gmOnly(labelGMOnlyCB.isSelected())
                .textAlignment(textAlignmentComboBox.getValue())
                .tags(labelTagsTF.getText())
                .mapLayer(labelsMapLayerCombo.getSelectionModel().getSelectedItem())
                .build();

        // Converts the mouse position from screen pixels into map model coordinates, the space in
        // which label positions are stored.
        Point2D modelPt = mapUI().getModelCoordsFromScreenPt(t.getX(), t.getY());

        // The size and the point together form the label's location, which is attached to the
        // label at the end for the view level being shown.
        LocationAndScale ls = new LocationAndScale(labelScaleSpinner.getValue(), modelPt);

        //Set endpoints (assumes horizontal label)
        if (newCurveLabelButton.isSelected()) {
            // Measures the label text with a JavaFX Text node to size the curve. A named style
            // supplies its own font face and scale, otherwise the panel's font and size are used.
            // The font size is the scale times 3, so a scale of 75 gives a 225-point font.
            javafx.scene.text.Text textNode = new javafx.scene.text.Text(labelTA.getText());
            String style = labelStyleCombo.getSelectionModel().getSelectedItem().toString();

            if (mapUI().getMapData().getLabelStyles().containsKey(style)) {
                LabelStyle lStyle = mapUI().getMapData().getLabelStyles().get(style);
                textNode.setFont(new Font(lStyle.getFontFace(), lStyle.getScale() * 3));
            } else {
                textNode.setFont(new Font(labelFontCombo.getSelectionModel().getSelectedItem(), labelScaleSpinner.getValue() * 3));
            }
            double width = textNode.getLayoutBounds().getWidth() ;
            // The curve is centered on the click. With a text width of 200 and a click at (1000,
            // 500), the start is (900, 500), the control points are (960, 800) and (1040, 200),
            // and the end is (1100, 500). The control points sit 300 units below and above the
            // baseline whatever the text width.
            ls.setLocation(new Point2D(modelPt.getX() - width/2, modelPt.getY()));
            ls.setControlPoint1(new Point2D(modelPt.getX() - width/5, modelPt.getY()+300));
            ls.setControlPoint2(new Point2D(modelPt.getX() + width/5, modelPt.getY()-300));
            ls.setEndPoint(new Point2D(modelPt.getX() + width/2, modelPt.getY()));
        } 

        // The location is attached only for the view level returned by getViewLevel().
        ml.setLocationAndScale(mapUI().getViewLevel(), ls);

        return ml;
    }

    /* Place a label, if one is selected */
    public void placeMapLabel(MouseEvent t, MapLabel o) {
        // Adds a label to the map through the controller using the panel's settings, where o is
        // the template stored on the new-label button that was used. A null template does nothing.
        // Only o's text is read: "curve" selects the curved layout, and anything else gives a
        // straight label at the click point.
        if (o != null) {
            // A cleared Background box means a null background color, the same rule used in
            // makeMapLabel.
            Color backgroundcolor = labelBackgroundCB.isSelected() ? labelBackgroundCP.getValue() : null;

            Point2D modelPt = mapUI().getModelCoordsFromScreenPt(t.getX(), t.getY());
            MapLabel placed;
            if (o.getText().equals("curve")) {
                javafx.scene.text.Text textNode = new javafx.scene.text.Text(labelTA.getText());
                String style = labelStyleCombo.getSelectionModel().getSelectedItem().toString();

                if (mapUI().getMapData().getLabelStyles().containsKey(style)) {
                    LabelStyle ls = mapUI().getMapData().getLabelStyles().get(style);
                    textNode.setFont(new Font(ls.getFontFace(), ls.getScale()*3));
                } else {
                    textNode.setFont(new Font(labelFontCombo.getSelectionModel().getSelectedItem(), labelScaleSpinner.getValue()*3));
                }
                
                double width = textNode.getLayoutBounds().getWidth();
    
                // Passes a start point, two control points and an end point built the same way as
                // in makeMapLabel. The straight branch passes the click point as start and null
                // for the other three. Both branches pass 1.0 in the same position and the scale
                // spinner's value last.
                placed = mapUI().getController().placeMapLabel(
                        mapUI().viewLevel,
                        labelStyleCombo.getSelectionModel().getSelectedItem(),
                        labelTA.getText(),
                        labelFontCombo.getSelectionModel().getSelectedItem(),
                        labelColorPicker.getValue(),
                        labelOutlineSizeSpinner.getValue(),
                        labelOutlineColorBGCP.getValue(),
                        backgroundcolor,
                        labelDropShadowCB.isSelected() ? labelDropShadowCP.getValue() : null,
                        labelDropShadowRadiusSpinner.getValue(),
                        labelDropShadowSpreadSpinner.getValue(),
                        labelRotateSpinner.getValue(),
                        labelWorldCB.isSelected(), labelContinentCB.isSelected(), labelKingdomCB.isSelected(),
                        labelProvinceCB.isSelected(),
                        labelBoldCB.isSelected(), labelItalicCB.isSelected(),
                        labelGMOnlyCB.isSelected(),
                        textAlignmentComboBox.getValue(),
                        1.0,
                        labelTagsTF.getText(),
                        labelsMapLayerCombo.getSelectionModel().getSelectedItem(),
                        new Point2D(modelPt.getX() - width/2, modelPt.getY()), //start
                        new Point2D(modelPt.getX() - width/5, modelPt.getY()+300), //control1
                        new Point2D(modelPt.getX() + width/5, modelPt.getY()-300), //control2
                        new Point2D(modelPt.getX() + width/2, modelPt.getY()), //end
                        labelScaleSpinner.getValue());
            } else {
            placed = mapUI().getController().placeMapLabel(
                    mapUI().viewLevel,
                    labelStyleCombo.getSelectionModel().getSelectedItem(),
                    labelTA.getText(),
                    labelFontCombo.getSelectionModel().getSelectedItem(),
                    labelColorPicker.getValue(),
                    labelOutlineSizeSpinner.getValue(),
                    labelOutlineColorBGCP.getValue(),
                    backgroundcolor,
                    labelDropShadowCB.isSelected() ? labelDropShadowCP.getValue() : null,
                    labelDropShadowRadiusSpinner.getValue(),
                    labelDropShadowSpreadSpinner.getValue(),
                    labelRotateSpinner.getValue(),
                    labelWorldCB.isSelected(), labelContinentCB.isSelected(), labelKingdomCB.isSelected(),
                    labelProvinceCB.isSelected(),
                    labelBoldCB.isSelected(), labelItalicCB.isSelected(),
                    labelGMOnlyCB.isSelected(),
                    textAlignmentComboBox.getValue(),
                    1.0,
                    labelTagsTF.getText(),
                    labelsMapLayerCombo.getSelectionModel().getSelectedItem(),
                   modelPt, //start
                    null,
                    null,
                    null,
                    labelScaleSpinner.getValue());
            }

            // Line spacing is not among the controller's arguments, so it is set on the returned
            // label afterward. A null result skips this step but still redraws.
            if (placed != null) {
                placed.setLineSpacing(labelLineSpacingSpinner.getValue());
            }

            mapUI().draw();
        }
    }

}
