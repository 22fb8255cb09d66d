package com.obvibex.ographer.ui;

import com.obvibex.ographer.model.Feature;
import com.obvibex.ographer.model.LabelStyle;
import com.obvibex.ographer.model.MapLabel;
import com.obvibex.ographer.model.UndoAction;
import com.obvibex.ographer.model.UndoRedoHandler;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

/**
 * Application window for the map editor. The features drawer fields below are read by listeners
 * that modify the currently selected feature, mapUI.selection.
 */
public class MapScreen extends Application {

    ToggleGroup toggleGroup = new ToggleGroup();
    MapUI mapUI = null;
    UndoRedoHandler undoRedoHandler;
    boolean undoEnabled = true;

    CheckBox featuresPlaceFreelyCB;
    CheckBox featuresHideTerrainIconCB;
    CheckBox featuresScaleHtCB;
    CheckBox featuresOverrideColorCB;
    CheckBox featuresGMOnlyCB;
    CheckBox featuresFillHexBottomCB;

    ColorPicker featuresOverrideColorBGCP;
    ColorPicker featuresLabelColorCP;
    ColorPicker featuresLabelOutlineColorCP;

    Spinner<Double> featuresScaleSpinner;
    Spinner<Double> featuresScaleHtSpinner;
    Spinner<Double> featuresRotateSpinner;
    Spinner<Double> featuresLabelScale;

    ToggleButton featuresSelectButton;
    CheckBox featureLabelOutline;
    CheckBox featuresLabelBold;
    CheckBox featuresLabelItalic;
    Button featuresNoteButton;
    Button featuresDeleteButton;

    ComboBox<String> featureLabelStyleCombo;
    ComboBox<String> featuresLabelFontCombo;
    TextField featuresTagsTF;
    TextField featuresLabelTF;

    CheckBox featureWorldCB;
    CheckBox featureContinentCB;
    CheckBox featureKingdomCB;
    CheckBox featureProvinceCB;

    /**
     * Builds the Features drawer: a filterable palette of feature types in the center, and the
     * selected feature's options on the right. Each option's listener acts only when the selection
     * is a Feature, pushes an undo entry, and then redraws the map.
     */
    private TitledPane createFeaturesDrawer() {

        BorderPane featuresborderpane = new BorderPane();

        GridPane featureIsometricBuildingGrid = new GridPane();
        featureIsometricBuildingGrid.setAlignment(Pos.CENTER);
        featureIsometricBuildingGrid.setHgap(5);
        featureIsometricBuildingGrid.setVgap(5);
        featureIsometricBuildingGrid.setPadding(new Insets(5, 5, 5, 5));

        HBox topbox1 = new HBox();
        Label filterlabel = new Label("Filter: ");
        topbox1.getChildren().add(filterlabel);
        TextField filtertf = new TextField("");
        topbox1.getChildren().add(filtertf);
        featuresborderpane.setTop(topbox1);

        // A TextField's action fires on Enter, so the palette is re-filtered only when Enter is
        // pressed, not on every keystroke.
        filtertf.setOnAction(event -> _lambda$createFeaturesDrawer$11(featureIsometricBuildingGrid, filtertf, event));
        // A null filter fills the palette with every feature type that has an icon.
        updateFeatureButtonIcons(featureIsometricBuildingGrid, null);
        featuresborderpane.setCenter(featureIsometricBuildingGrid);

        GridPane featuresOptionsGrid = new GridPane();
        featuresOptionsGrid.setHgap(5);
        featuresOptionsGrid.setVgap(5);
        featuresOptionsGrid.setPadding(new Insets(5, 5, 5, 5));

        BorderPane topborderpane = new BorderPane();

        HBox topbox = new HBox();
        topborderpane.setRight(topbox);

        featuresSelectButton = new ToggleButton("Select", new ImageView(new Image(MapScreen.class.getResourceAsStream("other_imgs/select.png"))));
        featuresSelectButton.setStyle("-fx-font-size: 9px");
        featuresSelectButton.setTextAlignment(TextAlignment.CENTER);
        featuresSelectButton.setTextOverrun(OverrunStyle.ELLIPSIS);
        featuresSelectButton.setContentDisplay(ContentDisplay.TOP);
        // Select shares the drawer's toggle group with the feature palette buttons, so only one of
        // them is active at a time.
        featuresSelectButton.setToggleGroup(toggleGroup);
        topbox.getChildren().add(featuresSelectButton);

        featuresNoteButton = new Button("Note", new ImageView(new Image(MapScreen.class.getResourceAsStream("other_imgs/select.png"))));
        featuresNoteButton.setStyle("-fx-font-size: 9px");
        featuresNoteButton.setTextAlignment(TextAlignment.CENTER);
        featuresNoteButton.setTextOverrun(OverrunStyle.ELLIPSIS);
        featuresNoteButton.setContentDisplay(ContentDisplay.TOP);
        topbox.getChildren().add(featuresNoteButton);
        featuresNoteButton.setOnAction(event -> _lambda$createFeaturesDrawer$12(event));

        Label spacer2 = new Label("    ");
        topbox.getChildren().add(spacer2);

        featuresDeleteButton = new Button("Delete", new ImageView(new Image(MapScreen.class.getResourceAsStream("other_imgs/delete_selected.png"))));
        featuresDeleteButton.setStyle("-fx-font-size: 9px");
        featuresDeleteButton.setTextAlignment(TextAlignment.CENTER);
        featuresDeleteButton.setTextOverrun(OverrunStyle.ELLIPSIS);
        featuresDeleteButton.setContentDisplay(ContentDisplay.TOP);
        topbox.getChildren().add(featuresDeleteButton);
        featuresDeleteButton.setOnAction(event -> _lambda$createFeaturesDrawer$13(event));


        // The top bar spans both grid columns so the Select, Note and Delete buttons can align to
        // the right edge.
        featuresOptionsGrid.add(topborderpane, 0, 0, 2, 1);


        Label zaxis = new Label("Change Z-Axis:");
        featuresOptionsGrid.add(zaxis, 0, 1, 2, 1);
        HBox optionstopbox = new HBox();

        Button featuresMoveTopButton = new Button("", new ImageView(new Image(MapScreen.class.getResourceAsStream("other_imgs/move_to_top.png"))));
        featuresMoveTopButton.setOnAction(event -> _lambda$createFeaturesDrawer$14(event));
        optionstopbox.getChildren().add(featuresMoveTopButton);

        Button featuresMoveUpButton = new Button("", new ImageView(new Image(MapScreen.class.getResourceAsStream("other_imgs/move_up.png"))));
        featuresMoveUpButton.setOnAction(event -> _lambda$createFeaturesDrawer$15(event));
        optionstopbox.getChildren().add(featuresMoveUpButton);

        Button featuresMoveDownButton = new Button("", new ImageView(new Image(MapScreen.class.getResourceAsStream("other_imgs/move_down.png"))));
        featuresMoveDownButton.setOnAction(event -> _lambda$createFeaturesDrawer$16(event));
        optionstopbox.getChildren().add(featuresMoveDownButton);

        Button featuresMoveBottomButton = new Button("", new ImageView(new Image(MapScreen.class.getResourceAsStream("other_imgs/move_to_bottom.png"))));
        featuresMoveBottomButton.setOnAction(event -> _lambda$createFeaturesDrawer$17(event));
        optionstopbox.getChildren().add(featuresMoveBottomButton);

        featuresOptionsGrid.add(optionstopbox, 0, 2, 2, 1);

        Label featureOptionsLabel = new Label("Options:");
        featureOptionsLabel.setStyle("-fx-font-weight: bold");
        featuresOptionsGrid.add(featureOptionsLabel, 0, 3, 2, 1);

        featuresHideTerrainIconCB = new CheckBox("Hide Terrain Icon (soon)");
        featuresOptionsGrid.add(featuresHideTerrainIconCB, 0, 4, 2, 1);
        featuresHideTerrainIconCB.setOnAction(event -> _lambda$createFeaturesDrawer$18(event));

        featuresPlaceFreelyCB = new CheckBox("Place Freely");
        featuresOptionsGrid.add(featuresPlaceFreelyCB, 0, 5, 2, 1);
        featuresPlaceFreelyCB.setOnAction(event -> _lambda$createFeaturesDrawer$19(event));

        featuresOverrideColorCB = new CheckBox("Override color:");
        featuresOptionsGrid.add(featuresOverrideColorCB, 0, 6);
        featuresOverrideColorCB.setOnAction(event -> _lambda$createFeaturesDrawer$20(event));
        featuresOverrideColorBGCP = new ColorPicker();
        featuresOverrideColorBGCP.setMaxWidth(100);
        //Only add the custom colors if the picker does not have them yet
        if (featuresOverrideColorBGCP.getCustomColors().size() <= 1) {
            featuresOverrideColorBGCP.getCustomColors().addAll(customColors);
        }
        featuresOptionsGrid.add(featuresOverrideColorBGCP, 1, 6);
        featuresOverrideColorBGCP.setOnAction(event -> _lambda$createFeaturesDrawer$21(event));

        featuresFillHexBottomCB = new CheckBox("Fill Hex Bottom (soon)");
        featuresOptionsGrid.add(featuresFillHexBottomCB, 0, 7, 2, 1);
        featuresFillHexBottomCB.setOnAction(event -> _lambda$createFeaturesDrawer$22(event));

        Label featuresScaleLabel = new Label("Size (hex%):");
        featuresOptionsGrid.add(featuresScaleLabel, 0, 8, 2, 1);
        // Size is a percentage of the hex, from 1 to 400, starting at 75. For example, 150 draws
        // the feature one and a half hexes wide.
        featuresScaleSpinner = new Spinner(1.0, 400.0, 75.0);
        featuresScaleSpinner.setMaxWidth(80);
        // The spinner sits in column 1 of the row below its label. The label spans both columns of
        // row 8, so the spinner cannot share that row.
        featuresOptionsGrid.add(featuresScaleSpinner, 1, 9);

        featuresScaleSpinner.setEditable(true);
        featuresScaleSpinner.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                // Edits are ignored unless a Feature is selected. The instanceof test already
                // fails on null, so the null check adds nothing beyond clarity.
                if (mapUI.selection != null && mapUI.selection instanceof Feature) {
                    // When undoEnabled is false the change is still applied but not recorded. This
                    // lets code set the spinner to match a newly selected feature without adding
                    // undo entries.
                    if (undoEnabled) {
                        // The undo entry is pushed before setScale so that the feature's current
                        // scale can still be read as the old value, with the spinner's value as
                        // the new one. Pushing after the setter would record the new scale twice.
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_SIZE, UndoAction.Thing.FEATURE, mapUI.selection, featuresScaleSpinner.getValue(), ((Feature) mapUI.selection).getScale(), null, null, null));
                    }
                    ((Feature) mapUI.selection).setScale(featuresScaleSpinner.getValue());
                    mapUI.draw();
                }
            }
        });

        featuresScaleHtCB = new CheckBox("Scale height independent:");
        featuresOptionsGrid.add(featuresScaleHtCB, 0, 10, 2, 1);
        featuresScaleHtCB.setOnAction(event -> _lambda$createFeaturesDrawer$23(event));

        featuresScaleHtSpinner = new Spinner(1.0, 400.0, 75.0);
        featuresScaleHtSpinner.setMaxWidth(80);
        featuresScaleHtSpinner.setEditable(true);
        featuresOptionsGrid.add(featuresScaleHtSpinner, 1, 11);

        featuresScaleHtSpinner.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if (mapUI.selection != null && mapUI.selection instanceof Feature) {
                    // The height spinner only writes its value while the checkbox is ticked.
                    // Otherwise any spin resets the feature to the -1.0 marker.
                    if (featuresScaleHtCB.isSelected()) {
                        if (undoEnabled) {
                            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_HEIGHT, UndoAction.Thing.FEATURE, mapUI.selection, featuresScaleHtSpinner.getValue(), ((Feature) mapUI.selection).getScaleHt(), null, null, null));
                        }
                        ((Feature) mapUI.selection).setScaleHt(featuresScaleHtSpinner.getValue());
                    } else {
                        if (undoEnabled) {
                            // When independent height is off, the feature stores -1.0 instead of a
                            // height, and the undo entry records -1 as the new value. Anything
                            // that reads getScaleHt must treat -1 as "no separate height".
                            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_HEIGHT, UndoAction.Thing.FEATURE, mapUI.selection, -1, ((Feature) mapUI.selection).getScaleHt(), null, null, null));
                        }
                        ((Feature) mapUI.selection).setScaleHt(-1.0);
                    }
                    mapUI.draw();
                }
            }
        });

        Label featuresRotateLabel = new Label("Rotate:");
        featuresOptionsGrid.add(featuresRotateLabel, 0, 12, 2, 1);
        // Rotation is in degrees, from 0 to 360.
        featuresRotateSpinner = new Spinner(0.0, 360.0, 0.0);
        featuresRotateSpinner.setMaxWidth(80);
        featuresOptionsGrid.add(featuresRotateSpinner, 1, 13);

        featuresRotateSpinner.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if (mapUI.selection != null && mapUI.selection instanceof Feature) {
                    if (undoEnabled) {
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_ROTATION, UndoAction.Thing.FEATURE, mapUI.selection, featuresRotateSpinner.getValue(), ((Feature) mapUI.selection).getScaleHt(), null, null, null));
                    }
                    ((Feature) mapUI.selection).setRotate(featuresRotateSpinner.getValue());
                    mapUI.draw();
                }
            }
        });

        featuresGMOnlyCB = new CheckBox("GM Only");
        featuresOptionsGrid.add(featuresGMOnlyCB, 0, 14, 2, 1);
        featuresGMOnlyCB.setOnAction(event -> _lambda$createFeaturesDrawer$24(event));

        Label tagslabel = new Label("Tags:");
        featuresOptionsGrid.add(tagslabel, 0, 16, 2, 1);
        featuresTagsTF = new TextField();
        featuresTagsTF.setMaxWidth(120);
        featuresTagsTF.textProperty().addListener(new javafx.beans.value.ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable,
                                String oldValue, String newValue) {
                if (mapUI.selection != null && mapUI.selection instanceof Feature) {
                    ((Feature) mapUI.selection).setTags(newValue);
                    if (undoEnabled) {
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.FEATURE, mapUI.selection, newValue, oldValue, null, null, null));
                    }
                    mapUI.draw();
                }
            }
        });

        featuresOptionsGrid.add(featuresTagsTF, 0, 17, 2, 1);

        GridPane featureLevelGrid = new GridPane();
        featureLevelGrid.setHgap(2);
        featureLevelGrid.setVgap(2);
        featureLevelGrid.setPadding(new Insets(2, 2, 2, 2));

        //Level checkboxes laid out in a 2x2 grid
        featureWorldCB = new CheckBox("World");
        // All four level boxes start ticked.
        featureWorldCB.setSelected(true);
        featureWorldCB.setOnAction(event -> _lambda$createFeaturesDrawer$25(event));
        featureLevelGrid.add(featureWorldCB, 0, 0);

        featureContinentCB = new CheckBox("Continent");
        featureContinentCB.setSelected(true);
        featureContinentCB.setOnAction(event -> _lambda$createFeaturesDrawer$26(event));
        featureLevelGrid.add(featureContinentCB, 1, 0);

        featureKingdomCB = new CheckBox("Kingdom");
        featureKingdomCB.setSelected(true);
        featureKingdomCB.setOnAction(event -> _lambda$createFeaturesDrawer$27(event));
        featureLevelGrid.add(featureKingdomCB, 0, 1);

        featureProvinceCB = new CheckBox("Province");
        featureProvinceCB.setSelected(true);
        featureProvinceCB.setOnAction(event -> _lambda$createFeaturesDrawer$28(event));
        featureLevelGrid.add(featureProvinceCB, 1, 1);

        featuresOptionsGrid.add(featureLevelGrid, 0, 18, 2, 1);

        Label labellabel = new Label("Label:");
        featuresOptionsGrid.add(labellabel, 0, 19, 2, 1);
        featuresLabelTF = new TextField();
        featuresLabelTF.setMaxWidth(120);
        featuresLabelTF.textProperty().addListener(new javafx.beans.value.ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable,
                                String oldValue, String newValue) {
                if (mapUI.selection != null && mapUI.selection instanceof Feature) {

                    MapLabel l = ((Feature) mapUI.selection).getLabel();

                    // The first text typed into an unlabelled feature creates its label from the
                    // current drawer settings. The outline color is null unless the outline box is
                    // ticked. The undo entry's old value is null, meaning the feature had no label
                    // before.
                    if (l == null) {
                        l = new MapLabel(featureLabelStyleCombo.getSelectionModel().getSelectedItem(), featuresLabelTF.getText(),
                                featuresLabelFontCombo.getSelectionModel().getSelectedItem(),
                                featuresLabelColorCP.getValue(), featureLabelOutline.isSelected() ? featuresLabelOutlineColorCP.getValue() : null,
                                0.0, featuresLabelScale.getValue(), false, false, false, false,
                                featuresLabelBold.isSelected(), featuresLabelItalic.isSelected(), false, null);
                        if (undoEnabled) {
                            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_LABEL, UndoAction.Thing.FEATURE, mapUI.selection, l, null, "text", null, null));
                        }
                        ((Feature) mapUI.selection).setLabel(l);
                    } else {
                        if (undoEnabled) {
                            // The old text is read from the label before setText replaces it. Undo
                            // needs the prior text, not the listener's oldValue from the text
                            // field.
                            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_LABEL, UndoAction.Thing.FEATURE, mapUI.selection, newValue, l.getText(), "text", null, null));
                        }
                        l.setText(newValue);
                    }
                    mapUI.draw();
                }
            }
        });

        featuresOptionsGrid.add(featuresLabelTF, 0, 20, 2, 1);

        GridPane featuresLabelGrid = new GridPane();
        featuresLabelGrid.setAlignment(Pos.CENTER);
        featuresLabelGrid.setHgap(5);
        featuresLabelGrid.setVgap(5);
        featuresLabelGrid.setPadding(new Insets(5, 5, 5, 5));
        featuresLabelGrid.setBackground(new Background(new BackgroundFill(Color.GRAY, null, null)));

        // The label settings grid starts at row 23 and spans 13 rows. The style combo added later
        // still sits above it at row 22, because GridPane places children by row index, not by the
        // order they are added.
        featuresOptionsGrid.add(featuresLabelGrid, 0, 23, 2, 13);

        Label labelstylelabel = new Label("Label Style:");
        featuresOptionsGrid.add(labelstylelabel, 0, 21, 2, 1);
        List<String> styles = new ArrayList<>();
        styles.add("No Preset Style");
        styles.addAll(LabelStyle.LABEL_STYLES.keySet());

        ObservableList<String> soptions = FXCollections.observableArrayList(styles);
        featureLabelStyleCombo = new ComboBox<String>(soptions);
        // The default City style is selected before the listener is attached, so this initial
        // choice neither touches a feature nor pushes an undo entry.
        featureLabelStyleCombo.getSelectionModel().select(LabelStyle.CITY.getName());
        featureLabelStyleCombo.valueProperty().addListener(new javafx.beans.value.ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (mapUI.selection != null && mapUI.selection instanceof Feature) {
                    // A gray background marks the label settings as free-form ("No Preset Style").
                    // Dark gray shows that a preset style is in force.
                    if (newValue.equals("No Preset Style")) {
                        featuresLabelGrid.setBackground(new Background(new BackgroundFill(Color.GRAY, null, null)));
                    } else {
                        featuresLabelGrid.setBackground(new Background(new BackgroundFill(Color.DARKGRAY, null, null)));
                    }
                    ((Feature) mapUI.selection).getLabel().setStyle(newValue);
                    undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_STYLE, UndoAction.Thing.FEATURE, mapUI.selection, newValue, oldValue, null, null, null));
                    mapUI.draw();
                }
            }
        });

        featuresOptionsGrid.add(featureLabelStyleCombo, 0, 22, 2, 1);

        Label labelfontlabel = new Label("Label Font:");
        featuresLabelGrid.add(labelfontlabel, 0, 0, 2, 1);
        ObservableList<String> options = FXCollections.observableArrayList(Font.getFamilies());
        featuresLabelFontCombo = new ComboBox<String>(options);
        featuresLabelFontCombo.setMaxWidth(150);
        // The first installed font family is preselected before its listener exists, for the same
        // reason. If Font.getFamilies() is empty, nothing is selected.
        featuresLabelFontCombo.getSelectionModel().select(0);
        featuresLabelGrid.add(featuresLabelFontCombo, 0, 1, 2, 1);

        featuresLabelFontCombo.valueProperty().addListener(new javafx.beans.value.ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (mapUI.selection != null && mapUI.selection instanceof Feature) {
                    ((Feature) mapUI.selection).getLabel().setFontFace(featuresLabelFontCombo.getSelectionModel().getSelectedItem());
                    undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_LABEL, UndoAction.Thing.FEATURE, mapUI.selection, newValue, oldValue, "font", null, null));
                    mapUI.draw();
                }
            }
        });

        Label labelcolorlabel = new Label("Label Color:");
        featuresLabelGrid.add(labelcolorlabel, 0, 2);
        featuresLabelColorCP = new ColorPicker(Color.BLACK);
        //Only add the custom colors if the picker does not have them yet
        if (featuresLabelColorCP.getCustomColors().size() <= 1) {
            featuresLabelColorCP.getCustomColors().addAll(customColors);
        }
        featuresLabelColorCP.setMaxWidth(100);
        featuresLabelGrid.add(featuresLabelColorCP, 1, 2);
        featuresLabelColorCP.setOnAction(event -> _lambda$createFeaturesDrawer$29(event));

        featureLabelOutline = new CheckBox("Outline Color:");
        featuresLabelGrid.add(featureLabelOutline, 0, 3);
        featureLabelOutline.setOnAction(event -> _lambda$createFeaturesDrawer$30(event));

        featuresLabelOutlineColorCP = new ColorPicker(Color.BLACK);
        //Only add the custom colors if the picker does not have them yet
        if (featuresLabelOutlineColorCP.getCustomColors().size() <= 1) {
            featuresLabelOutlineColorCP.getCustomColors().addAll(customColors);
        }
        featuresLabelOutlineColorCP.setMaxWidth(100);
        featuresLabelGrid.add(featuresLabelOutlineColorCP, 1, 3);
        featuresLabelOutlineColorCP.setOnAction(event -> _lambda$createFeaturesDrawer$31(event));

        Label labelscalelabel = new Label("Size (hex ht%):");
        featuresLabelGrid.add(labelscalelabel, 0, 4);
        // Label size is a percentage of the hex height, from 1 to 400, starting at 25.
        featuresLabelScale = new Spinner(1.0, 400.0, 25.0);
        featuresLabelScale.setMaxWidth(80);
        featuresLabelGrid.add(featuresLabelScale, 1, 4);

        featuresLabelScale.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {

                if (mapUI.selection != null && mapUI.selection instanceof Feature) {
                    undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_LABEL, UndoAction.Thing.FEATURE, mapUI.selection, featuresLabelScale.getValue(), ((Feature) mapUI.selection).getLabel().getScale(), "size", null, null));
                    ((Feature) mapUI.selection).getLabel().setScale(featuresLabelScale.getValue());
                    mapUI.draw();
                }
            }
        });

        featuresLabelBold = new CheckBox("Bold");
        Font f = featuresLabelBold.getFont();
        // The Bold box is drawn in bold, and the Italic box in italic, as a preview of its effect.
        // Each keeps the family and size of its default font.
        f = Font.font(f.getFamily(), FontWeight.BOLD, FontPosture.REGULAR, f.getSize());
        featuresLabelBold.setFont(f);
        featuresLabelBold.setOnAction(event -> _lambda$createFeaturesDrawer$32(event));
        featuresLabelGrid.add(featuresLabelBold, 0, 5);

        featuresLabelItalic = new CheckBox("Italic");
        f = featuresLabelItalic.getFont();
        f = Font.font(f.getFamily(), FontWeight.NORMAL, FontPosture.ITALIC, f.getSize());
        featuresLabelItalic.setFont(f);
        featuresLabelItalic.setOnAction(event -> _lambda$createFeaturesDrawer$33(event));
        featuresLabelGrid.add(featuresLabelItalic, 1, 5);

        featuresborderpane.setRight(featuresOptionsGrid);

        return new TitledPane("Features", featuresborderpane);
    }

    private void updateFeatureButtonIcons(GridPane featureIsometricBuildingGrid, String filter) {

        // Builds one toggle button per feature type that has an icon and matches the filter. A
        // null filter shows every type. Otherwise the match is a case-insensitive substring, so
        // "tow" matches "Tower".
        Object[] featuretypenames = Feature.featureTypes.keySet().toArray();
        int fibuildingcount = 0;
        for (Object o : featuretypenames) {
            ToggleButton button = new ToggleButton();
            Feature f = new Feature((String) o);

            // A throwaway Feature is built for every type so its icon and name can be read. Types
            // with no icon are skipped even when they match the filter.
            if ((filter == null || ((String) o).toLowerCase().contains(filter.toLowerCase())) && f.getType().getIcon() != null) {
                ImageView iv = new ImageView(f.getType().getIcon());
                iv.setFitHeight(60.0);
                iv.setFitWidth(60.0);
                button.setGraphic(iv);
                // The button carries a prototype Feature of its type, so whoever handles the
                // selected toggle can tell which feature type was picked.
                button.setUserData(f);
                // Feature buttons share the toggle group with the Select button, so choosing a
                // feature type deselects Select and vice versa.
                button.setToggleGroup(toggleGroup);
                button.setTooltip(new Tooltip(f.getTypeName()));
                // Buttons fill three columns, starting at row 1. The count only advances for added
                // buttons, so skipped types leave no gaps. For example, the fifth shown button
                // (count 4) lands at column 1, row 2.
                featureIsometricBuildingGrid.add(button, fibuildingcount % 3, fibuildingcount / 3 + 1);
                featureIsometricBuildingGrid.setStyle("background-color: #00ff00;");
                fibuildingcount++;
            }
            // The fixed 64x62 size holds the 60x60 icon plus a small border, so every cell in the
            // palette is the same size.
            button.setMinSize(64, 62);
            button.setMaxSize(64, 62);
        }
    }
}
