package com.obvibex.ographer.ui;
import com.obvibex.ographer.model.MapData;
import com.obvibex.ographer.model.MapShape;
import com.obvibex.ographer.model.TextureType;
import com.obvibex.ographer.model.UndoAction;
import com.obvibex.ographer.model.UndoRedoHandler;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.TextAlignment;

public class MapScreen extends Application { 

    /**
     * The value listeners check this flag to decide whether to push an undo entry. While it is
     * false, edits still change the shape, but they cannot be undone.
     */
    boolean undoEnabled = true;
    
    UndoRedoHandler undoRedoHandler;

    ToggleGroup toggleGroup = new ToggleGroup();
    
    MapUI mapUI = null;
    
    CheckBox shapesSnapCB;
    CheckBox shapesGMOnlyCB;
    RadioButton shapesNoFillCB;
    RadioButton shapesColorFillFB;
    RadioButton shapesTextureFillFB;
    RadioButton shapesColorStrokeFB;
    RadioButton shapesTextureStrokeFB;
    ColorPicker shapesFillCP;
    ColorPicker shapesStrokeCP;
    Spinner<Double> shapesOpacitySpinner;
    Spinner<Double> strokeWidthSpinner;
    
    ToggleButton newOvalButton;
    ToggleButton newPolygonButton;
    ToggleButton newLineButton;
    ToggleButton newCurveButton;
    ToggleButton shapesSelectButton;
    Button shapeDeleteButton;
    
    /**
     * The layer combo is built at field initialisation from layers, so that list must already hold
     * its values when this object is constructed.
     */
    ComboBox<MapData.Layer> shapesLayerCombo = new ComboBox<>(FXCollections.observableArrayList(layers));
    
    ComboBox<TextureType> shapesTextureStrokeCombo;
    ComboBox<TextureType> shapesTextureFillCombo;
    
    TextField shapesTagsTF;
    
    ComboBox<StrokeLineCap> strokeLineCapCombo;
    ComboBox<StrokeLineJoin> strokeLineJoinCombo;
    ComboBox<MapShape.StrokeType> strokeTypeCombo;
    
    Spinner<Double> arcStartSpinner;
    Spinner<Double> arcExtentSpinner;
    /**
     * The closure type combo holds every ArcType constant in declaration order, so selectFirst in
     * the drawer picks the first of them.
     */
    ComboBox<ArcType> arcTypeCombo = new ComboBox<>(FXCollections.observableArrayList(ArcType.values()));
    
    CheckBox shapeWorldCB;
    CheckBox shapeContinentCB;
    CheckBox shapeKingdomCB;
    CheckBox shapeProvinceCB;
    CheckBox shapeDropShadowCB;
    CheckBox shapeInnerShadowCB;
    CheckBox shapeBoxBlurCB;
    CheckBox gradientEdgeCB;
    Spinner<Double> shapeDropShadowSpreadTF;
    Spinner<Double> shapeDropShadowRadiusTF;
    Spinner<Double> shapeDropShadowOffsetXTF;
    Spinner<Double> shapeDropShadowOffsetYTF;
    ColorPicker shapeDropShadowCP;
    Spinner<Double> shapeInnerShadowChokeTF;
    Spinner<Double> shapeInnerShadowRadiusTF;
    Spinner<Double> shapeInnerShadowOffsetXTF;
    Spinner<Double> shapeInnerShadowOffsetYTF;
    ColorPicker shapeInnerShadowCP;
    Spinner<Double> shapeBoxBlurWidthTF;
    Spinner<Double> shapeBoxBlurHeightTF;
    Spinner<Integer> shapeBoxBlurIterTF;
    
    
    
  /**
   * Builds the "Shapes" drawer: tool buttons, stroke and fill controls, and effect controls. Field
   * widgets are assigned here, so they stay null until this method has run. Every value listener
   * acts on mapUI.currentShape and calls mapUI.draw, so mapUI must be set before the user can
   * touch any control. Each editable value follows the same order: check for a current shape, push
   * an undo entry if enabled, apply the value, then redraw.
   */
  private TitledPane createShapesDrawer() {
      //Panes
      GridPane maingp = new GridPane();
      BorderPane topborderpane = new BorderPane();
      HBox topbox = new HBox();      //New shape tools
       topbox.setSpacing(5);
       topbox.setPadding(new Insets(5, 5, 5, 5));
      topborderpane.setLeft(topbox);
        Label newl = new Label("New:");
         topbox.getChildren().add(newl);
        newOvalButton = new ToggleButton("Arc/Oval", new ImageView(new Image(MapScreen.class.getResourceAsStream(
                "other_imgs/new_oval.png" ))));
         newOvalButton.setStyle("-fx-font-size: 9px");
         newOvalButton.setTextAlignment(TextAlignment.CENTER);
         newOvalButton.setTextOverrun(OverrunStyle.ELLIPSIS);
         newOvalButton.setContentDisplay(ContentDisplay.TOP);
         // The new-shape tools and the Select button share one ToggleGroup, so at most one drawing
         // or selecting mode is active at a time.
         newOvalButton.setToggleGroup(toggleGroup);
         topbox.getChildren().add(newOvalButton);
        newPolygonButton = new ToggleButton("Polygon", new ImageView(new Image(MapScreen.class.getResourceAsStream(
                "other_imgs/new_polygon.png" ))));
         newPolygonButton.setStyle("-fx-font-size: 9px");
         newPolygonButton.setTextAlignment(TextAlignment.CENTER);
         newPolygonButton.setTextOverrun(OverrunStyle.ELLIPSIS);
         newPolygonButton.setContentDisplay(ContentDisplay.TOP);
         newPolygonButton.setToggleGroup(toggleGroup);
         topbox.getChildren().add(newPolygonButton);
        newLineButton = new ToggleButton("Line", new ImageView(new Image(MapScreen.class.getResourceAsStream(
                "other_imgs/new_line.png" ))));
         newLineButton.setStyle("-fx-font-size: 9px");
         newLineButton.setTextAlignment(TextAlignment.CENTER);
         newLineButton.setTextOverrun(OverrunStyle.ELLIPSIS);
         newLineButton.setContentDisplay(ContentDisplay.TOP);
         newLineButton.setToggleGroup(toggleGroup);
         topbox.getChildren().add(newLineButton);
        newCurveButton = new ToggleButton("Curve", new ImageView(new Image(MapScreen.class.getResourceAsStream(
                "other_imgs/new_curve.png" ))));
         newCurveButton.setStyle("-fx-font-size: 9px");
         newCurveButton.setTextAlignment(TextAlignment.CENTER);
         newCurveButton.setTextOverrun(OverrunStyle.ELLIPSIS);
         newCurveButton.setContentDisplay(ContentDisplay.TOP);
         newCurveButton.setToggleGroup(toggleGroup);
         topbox.getChildren().add(newCurveButton);

      HBox topbox2 = new HBox();    //Select and delete existing shape
       topbox2.setSpacing(5);
       topbox2.setPadding(new Insets(5, 5, 5, 5));
      topborderpane.setRight(topbox2);
        shapesSelectButton = new ToggleButton("Select", new ImageView(new Image(MapScreen.class.getResourceAsStream(
                "other_imgs/select.png" ))));
         shapesSelectButton.setStyle("-fx-font-size: 9px");
         shapesSelectButton.setTextAlignment(TextAlignment.CENTER);
         shapesSelectButton.setTextOverrun(OverrunStyle.ELLIPSIS);
         shapesSelectButton.setContentDisplay(ContentDisplay.TOP);
         shapesSelectButton.setToggleGroup(toggleGroup);
         shapesSelectButton.setAlignment(Pos.BASELINE_RIGHT);
         topbox2.getChildren().add(shapesSelectButton);        
        Label spacer2 = new Label("    ");
         topbox2.getChildren().add(spacer2);
        // Delete is a plain Button outside the toggle group; pressing it does not change the
        // active tool.
        shapeDeleteButton = new Button("Delete", new ImageView(new Image(MapScreen.class.getResourceAsStream(
                "other_imgs/delete_selected.png" ))));
         shapeDeleteButton.setStyle("-fx-font-size: 9px");
         shapeDeleteButton.setTextAlignment(TextAlignment.CENTER);
         shapeDeleteButton.setTextOverrun(OverrunStyle.ELLIPSIS);
         shapeDeleteButton.setContentDisplay(ContentDisplay.TOP);
         shapeDeleteButton.setAlignment(Pos.BASELINE_RIGHT);
         topbox2.getChildren().add(shapeDeleteButton);
         // The delete action is handled by _lambda$createShapesDrawer$34.
         shapeDeleteButton.setOnAction((event) -> _lambda$createShapesDrawer$34(event));
      // The tool bar spans both columns of the main grid. The stroke and fill settings go in
      // column 0 and the effect settings in column 1 of the next row.
      maingp.add(topborderpane, 0, 0, 2, 1);
          
      // Stroke Options Pane
      GridPane gp = new GridPane();
       gp.setPadding(new Insets(5, 5, 5, 5)); 
      Label typelabel = new Label("Type"); //Stroke type
       gp.add(typelabel, 0, 0);
      strokeTypeCombo = new ComboBox<>(FXCollections.observableArrayList(MapShape.StrokeType.values()));
       // The stroke type starts as SIMPLE, and it is only applied to a shape through the combo's
       // action handler.
       strokeTypeCombo.getSelectionModel().select(MapShape.StrokeType.SIMPLE);
       strokeTypeCombo.setOnAction((event) -> _lambda$createShapesDrawer$35(event));
      gp.add(strokeTypeCombo, 1, 0);
      Label borderDetailsLabel = new Label("Stroke (Border) Details:"); //stroke details
       gp.add(borderDetailsLabel, 0, 1, 2, 1);
      Label borderwidthlabel = new Label("Width:"); //stroke width
       gp.add(borderwidthlabel, 0, 2);
      // Stroke width ranges from 0 to 100 in steps of 1, with a default of 5. Being editable,
      // typed values are accepted by the spinner.
      strokeWidthSpinner = new Spinner<>(0d,100d, 5d, 1);
       strokeWidthSpinner.setEditable(true);
       strokeWidthSpinner.setMaxWidth(60);
      gp.add(strokeWidthSpinner, 1, 2);
       strokeWidthSpinner.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                // With no current shape, changing the spinner only updates the control, and
                // nothing is recorded or redrawn.
                if(mapUI.currentShape != null){
                    // When undoEnabled is false, the change still applies to the shape but leaves
                    // no undo entry.
                    if(undoEnabled){
                        // The undo entry is pushed before the setter runs, so the old value read
                        // from the shape is still the width before this change. Moving the push
                        // below the setter would record the new width as both old and new.
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_STROKE, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               strokeWidthSpinner.getValue().doubleValue()/ 346.0, mapUI.currentShape.getShape().getStrokeWidth(), "strokewidth", null, null));
                    }
                    // The spinner value is divided by 346.0 before it reaches the shape, so the
                    // shape's stroke width is in different units from the spinner. For example, a
                    // spinner value of 5 stores about 0.01445, and 100 stores about 0.289. The
                    // undo entry above records this scaled value as its new value, matching what
                    // is set here.
                    mapUI.currentShape.getShape().setStrokeWidth(strokeWidthSpinner.getValue() / 346.0);
                    mapUI.draw();
                }
            }
        });
      ToggleGroup bordergroup = new ToggleGroup();
      shapesColorStrokeFB = new RadioButton("Color:"); //Stroke Color
       shapesColorStrokeFB.setToggleGroup(bordergroup);
       gp.add(shapesColorStrokeFB, 0, 3);
       shapesColorStrokeFB.setOnAction((event) -> _lambda$createShapesDrawer$36(event));
      shapesStrokeCP = new ColorPicker();
       // The shared customColors list is added only when this picker holds at most one custom
       // color, so a picker whose list is already larger is left unchanged.
       if (shapesStrokeCP.getCustomColors().size() <= 1){
           shapesStrokeCP.getCustomColors().addAll(customColors);
       }
       gp.add(shapesStrokeCP, 1, 3);
       shapesStrokeCP.setOnAction((event) -> _lambda$createShapesDrawer$37(event));
      shapesTextureStrokeFB = new RadioButton("Texture:"); //Texture Stroke
       shapesTextureStrokeFB.setToggleGroup(bordergroup);
       shapesTextureStrokeFB.setOnAction((event) -> _lambda$createShapesDrawer$38(event));
       gp.add(shapesTextureStrokeFB, 0, 4);
      shapesTextureStrokeCombo = new ComboBox<>(FXCollections.observableArrayList(TextureType.ALL_TEXTURES.values()));
       shapesTextureStrokeCombo.setMaxWidth(120);
       gp.add(shapesTextureStrokeCombo, 1, 4);
       shapesTextureStrokeCombo.setOnAction((event) -> _lambda$createShapesDrawer$39(event));
      //Shape Fill Options
      Label fillDetailsLabel = new Label("Fill Details:"); //Fill Details
       gp.add(fillDetailsLabel, 0, 5, 2, 1);
      ToggleGroup fillgroup = new ToggleGroup(); //Fill Type
      shapesNoFillCB = new RadioButton("No Fill");
       shapesNoFillCB.setToggleGroup(fillgroup);
       gp.add(shapesNoFillCB, 0, 6);
       shapesNoFillCB.setOnAction((event) -> _lambda$createShapesDrawer$40(event));
      shapesColorFillFB = new RadioButton("Color:");
       shapesColorFillFB.setToggleGroup(fillgroup);
       gp.add(shapesColorFillFB, 0, 7);
       shapesColorFillFB.setOnAction((event) -> _lambda$createShapesDrawer$41(event));
      shapesFillCP = new ColorPicker();
       gp.add(shapesFillCP, 1, 7);
       if (shapesFillCP.getCustomColors().size() <= 1){
           shapesFillCP.getCustomColors().addAll(customColors);
       }
       shapesFillCP.setOnAction((event) -> _lambda$createShapesDrawer$42(event));
      shapesTextureFillFB = new RadioButton("Texture:"); //Texture Fill
       shapesTextureFillFB.setToggleGroup(fillgroup);
      gp.add(shapesTextureFillFB, 0, 8);
       shapesTextureFillFB.setOnAction((event) -> _lambda$createShapesDrawer$43(event));
      shapesTextureFillCombo = new ComboBox<>(FXCollections.observableArrayList(TextureType.ALL_TEXTURES.values()));
       shapesTextureFillCombo.setMaxWidth(120);
      gp.add(shapesTextureFillCombo, 1, 8);
       shapesTextureFillCombo.setOnAction((event) -> _lambda$createShapesDrawer$44(event));
      Label opacitylabel = new Label("Opacity"); //Opacity
       gp.add(opacitylabel, 0, 9);
      // Opacity defaults to 100, which is fully opaque once divided by 100.
      shapesOpacitySpinner = new Spinner<>(0d,100d, 100d, 1);
       shapesOpacitySpinner.setEditable(true);
       shapesOpacitySpinner.setMaxWidth(60);
       shapesOpacitySpinner.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if(mapUI.currentShape != null){
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_OPACITY, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               shapesOpacitySpinner.getValue() / 100.0, mapUI.currentShape.getShape().getOpacity(), null, null, null));
                    }
                    // The spinner shows a percentage from 0 to 100, and the shape stores opacity
                    // from 0.0 to 1.0. For example, 50 becomes 0.5. The undo entry pushed above
                    // uses the same scaled value.
                    mapUI.currentShape.getShape().setOpacity(shapesOpacitySpinner.getValue() / 100.0);
                    mapUI.draw();
                }
            }
        });
      Label opacitypercentlabel = new Label("%");
      HBox shapesopacitybox = new HBox();
       shapesopacitybox.getChildren().add(shapesOpacitySpinner);
       shapesopacitybox.getChildren().add(opacitypercentlabel);
      gp.add(shapesopacitybox, 1, 9);
      Label tagslabel = new Label("Tags"); //Tags
       gp.add(tagslabel, 0, 10);
      shapesTagsTF = new TextField();
       shapesTagsTF.setMaxWidth(120);
       shapesTagsTF.textProperty().addListener(new ChangeListener<String>() {
            @Override 
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if(mapUI.currentShape != null){
                    // Unlike the spinner listeners, tags are set on the shape before the undo
                    // push. That order is safe because the old value comes from the listener
                    // argument, not from the shape. The listener fires on every text change, so
                    // typing a word pushes one undo entry per keystroke when undo is enabled.
                    mapUI.currentShape.setTags(newValue);
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newValue, oldValue, null, null, null));
                    }
                    mapUI.draw();
                }
            }
        });
       gp.add(shapesTagsTF, 1, 10);
      GridPane shapeLevelGrid = new GridPane(); //Map level flags
       shapeLevelGrid.setHgap(2);
       shapeLevelGrid.setVgap(2);
       shapeLevelGrid.setPadding(new Insets(2,2,2,2));
      shapeWorldCB = new CheckBox("World");
       // All four map-level flags start selected, so by default a shape appears at the World,
       // Continent, Kingdom and Province levels.
       shapeWorldCB.setSelected(true);
       shapeWorldCB.setOnAction((event) -> _lambda$createShapesDrawer$45(event));
       shapeLevelGrid.add(shapeWorldCB, 0, 0);
      shapeContinentCB = new CheckBox("Continent");
       shapeContinentCB.setSelected(true);
       shapeContinentCB.setOnAction((event) -> _lambda$createShapesDrawer$46(event));
       shapeLevelGrid.add(shapeContinentCB, 1, 0);
      shapeKingdomCB = new CheckBox("Kingdom");
       shapeKingdomCB.setSelected(true);
       shapeKingdomCB.setOnAction((event) -> _lambda$createShapesDrawer$47(event));
       shapeLevelGrid.add(shapeKingdomCB, 0, 1);
      shapeProvinceCB = new CheckBox("Province");
       shapeProvinceCB.setSelected(true);
       shapeProvinceCB.setOnAction((event) -> _lambda$createShapesDrawer$48(event));
       shapeLevelGrid.add(shapeProvinceCB, 1, 1);
       gp.add(shapeLevelGrid, 0, 11, 2, 1);
      Label layerlabel = new Label("Layer Placement: "); //Layers
       gp.add(layerlabel, 0, 12);
      gp.add(shapesLayerCombo, 1, 12);
       // New shapes default to the ABOVE_TERRAIN layer placement.
       shapesLayerCombo.getSelectionModel().select(MapData.Layer.ABOVE_TERRAIN);
       shapesLayerCombo.setOnAction((event) -> _lambda$createShapesDrawer$49(event));
      shapesGMOnlyCB = new CheckBox("GM Only"); //GM Only
       shapesGMOnlyCB.setOnAction((event) -> _lambda$createShapesDrawer$50(event));
       gp.add(shapesGMOnlyCB, 0, 13);
      shapesSnapCB = new CheckBox("Snap Points"); //Snap Points
       shapesSnapCB.setOnAction((event) -> _lambda$createShapesDrawer$51(event));
       gp.add(shapesSnapCB, 0, 14);
      Label linecaplabel = new Label("Line Cap:");
       gp.add(linecaplabel, 0, 15);
      strokeLineCapCombo = new ComboBox<>(FXCollections.observableArrayList(StrokeLineCap.values()));
       // Line cap defaults to the first StrokeLineCap constant, and line join below to the last
       // StrokeLineJoin constant, following each enum's declared order.
       strokeLineCapCombo.getSelectionModel().selectFirst();
       strokeLineCapCombo.setOnAction((event) -> _lambda$createShapesDrawer$52(event));
       gp.add(strokeLineCapCombo, 1, 15);
      Label linejoinlabel = new Label("Line Join:");
       gp.add(linejoinlabel, 0, 16);
      strokeLineJoinCombo = new ComboBox<>(FXCollections.observableArrayList(StrokeLineJoin.values()));
       strokeLineJoinCombo.getSelectionModel().selectLast();
       strokeLineJoinCombo.setOnAction((event) -> _lambda$createShapesDrawer$53(event));
       gp.add(strokeLineJoinCombo, 1, 16);
      Label arclabel = new Label("Arc Options:"); //Arc Options
       gp.add(arclabel, 0, 17);
      Label arcsalabel = new Label("Start Angle:");
       gp.add(arcsalabel, 0, 18);
      // Start and extent are both limited to 0 through 360 degrees by the spinner factory, so
      // negative sweeps cannot be entered here.
      arcStartSpinner = new Spinner<>(0d, 360d, 0d, 1);
       arcStartSpinner.setMaxWidth(80);
       gp.add(arcStartSpinner, 1, 18);
       arcStartSpinner.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                // Start angle only applies when the current shape's node is an Arc. For a polygon,
                // line or curve, the spinner moves but nothing is changed or recorded.
                if(mapUI.currentShape != null && mapUI.currentShape.getShape() instanceof Arc){
                    Arc a = ((Arc)mapUI.currentShape.getShape());
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_START_ANGLE, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newValue, a.getStartAngle(), null, null, null));
                    }
                    a.setStartAngle((Double) newValue);
                    mapUI.draw();
                }
            }
        });
      Label arcealabel = new Label("Extent Angle:");
       gp.add(arcealabel, 0, 19);
      // The spinner defaults to 360, a full sweep, so a new arc with a start of 0 draws as a
      // complete oval.
      arcExtentSpinner = new Spinner<>(0d,360d, 360d, 1);
       arcExtentSpinner.setMaxWidth(80);
       gp.add(arcExtentSpinner, 1, 19);
       arcExtentSpinner.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                // Extent also only applies to an Arc. The value written is the arc length (its
                // extent), and the old value recorded comes from getLength, even though the undo
                // action is tagged MODIFY_END_ANGLE.
                if(mapUI.currentShape != null && mapUI.currentShape.getShape() instanceof Arc){
                    Arc a = ((Arc)mapUI.currentShape.getShape());
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_END_ANGLE, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newValue, a.getLength(), null, null, null));
                    }
                    a.setLength((Double) newValue);
                    mapUI.draw();
                }
            }
        });
      Label arctypelabel = new Label("Closure Type:");
       gp.add(arctypelabel, 0, 20);
       gp.add(arcTypeCombo, 1, 20);
       // Closure type defaults to the first ArcType constant.
       arcTypeCombo.getSelectionModel().selectFirst();
       arcTypeCombo.setOnAction((event) -> _lambda$createShapesDrawer$54(event));
          
      //Shape Options Pane
      maingp.add(gp, 0, 1);
      GridPane gp2 = new GridPane();
       gp2.setPadding(new Insets(5, 5, 5, 5)); 
      Label zAxisLabel = new Label("Change Z-Axis: ");
       gp2.add(zAxisLabel, 0, 0, 2, 1);
      HBox optionstopbox = new HBox();
      // The z-order buttons carry only an icon and an empty label, so their meaning comes entirely
      // from the images.
      Button shapesMoveTopButton = new Button("", new ImageView(new Image(MapScreen.class.getResourceAsStream(
                "other_imgs/move_to_top.png" ))));
       shapesMoveTopButton.setOnAction((event) -> _lambda$createShapesDrawer$55(event));
       optionstopbox.getChildren().add(shapesMoveTopButton);
      Button shapesMoveUpButton = new Button("", new ImageView(new Image(MapScreen.class.getResourceAsStream(
                "other_imgs/move_up.png" ))));
       shapesMoveUpButton.setOnAction((event) -> _lambda$createShapesDrawer$56(event));
       optionstopbox.getChildren().add(shapesMoveUpButton);
      Button shapesMoveDownButton = new Button("", new ImageView(new Image(MapScreen.class.getResourceAsStream(
                "other_imgs/move_down.png" ))));
       shapesMoveDownButton.setOnAction((event) -> _lambda$createShapesDrawer$57(event));
       optionstopbox.getChildren().add(shapesMoveDownButton);
      Button shapesMoveBottomButton = new Button("", new ImageView(new Image(MapScreen.class.getResourceAsStream(
                "other_imgs/move_to_bottom.png" ))));
       shapesMoveBottomButton.setOnAction((event) -> _lambda$createShapesDrawer$58(event));
       optionstopbox.getChildren().add(shapesMoveBottomButton);
       gp2.add(optionstopbox, 0, 1, 2, 1);
      Label optionslabel = new Label("Options:"); //Shape Options
       optionslabel.setStyle("-fx-font-weight: bold");
       gp2.add(optionslabel, 0, 2, 2, 1);
      shapeDropShadowCB = new CheckBox("Drop Shadow");
       gp2.add(shapeDropShadowCB, 0, 3, 2, 1);
       shapeDropShadowCB.setOnAction((event) -> _lambda$createShapesDrawer$59(event));
      Label dsspreadlabel = new Label("Spread:");
       gp2.add(dsspreadlabel, 0, 4);
      // The spinner factory already sets 0.2 as the initial value, and the following line sets it
      // again to the same value. Spread steps by 0.1 from 0 to 1000.
      shapeDropShadowSpreadTF = new Spinner<>(0d, 1000d, .2d, .1);
       shapeDropShadowSpreadTF.getValueFactory().setValue(.2d);
       shapeDropShadowSpreadTF.setMaxWidth(80);
       gp2.add(shapeDropShadowSpreadTF, 1, 4);
       shapeDropShadowSpreadTF.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if(mapUI.currentShape != null){
                    // The listener reads the spinner's current value instead of newValue. Both
                    // hold the same value when the listener fires.
                    Double newval = (Double) shapeDropShadowSpreadTF.getValue();
                    if(undoEnabled){
                        // All drop-shadow edits share the MODIFY_DROP_SHADOW action. The string
                        // argument ("spread", "radius", "offsetx", "offsety") tells them apart, so
                        // it must stay consistent with what undo handling expects.
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_DROP_SHADOW, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newval, mapUI.currentShape.getDsSpread(), "spread", null, null));
                    }
                    mapUI.currentShape.setDsSpread(newval);
                    mapUI.draw();
                }
            }
        });
      Label dsradiuslabel = new Label("Radius:");
       gp2.add(dsradiuslabel, 0, 5);
      shapeDropShadowRadiusTF = new Spinner<>(0d, 1000d, 50d, 1d);
       shapeDropShadowRadiusTF.setMaxWidth(80);
       gp2.add(shapeDropShadowRadiusTF, 1, 5);
       shapeDropShadowRadiusTF.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if(mapUI.currentShape != null){
                    Double newval = (Double) shapeDropShadowRadiusTF.getValue();
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_DROP_SHADOW, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newval, mapUI.currentShape.getDsRadius(), "radius", null, null));
                    }
                    mapUI.currentShape.setDsRadius(newval);
                    mapUI.draw();
                }
            }
        });
      Label dsoffsetxlabel = new Label("Offset X:");
       gp2.add(dsoffsetxlabel, 0, 6);
      // Offsets start at 0 and the spinner does not allow negative values, so shadows can only be
      // shifted toward positive X and Y.
      shapeDropShadowOffsetXTF = new Spinner<>(0d, 1000d, 0d, 1d);
       shapeDropShadowOffsetXTF.setMaxWidth(80);
       gp2.add(shapeDropShadowOffsetXTF, 1, 6);
       shapeDropShadowOffsetXTF.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if(mapUI.currentShape != null){
                    Double newval = (Double) shapeDropShadowOffsetXTF.getValue();
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_DROP_SHADOW, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newval, mapUI.currentShape.getDsOffsetX(), "offsetx", null, null));
                    }
                    mapUI.currentShape.setDsOffsetX(newval);
                    mapUI.draw();
                }
            }
        });
      Label dsoffsetylabel = new Label("Offset Y:");
       gp2.add(dsoffsetylabel, 0, 7);
      shapeDropShadowOffsetYTF = new Spinner<>(0d, 1000d, 0d, 1d);
       shapeDropShadowOffsetYTF.setMaxWidth(80);
       gp2.add(shapeDropShadowOffsetYTF, 1, 7);
       shapeDropShadowOffsetYTF.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if(mapUI.currentShape != null){
                    Double newval = (Double) shapeDropShadowOffsetYTF.getValue();
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_DROP_SHADOW, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newval, mapUI.currentShape.getDsOffsetY(), "offsety", null, null));
                    }
                    mapUI.currentShape.setDsOffsetY(newval);
                    mapUI.draw();
                }
            }
        });
      Label shapedropshadowcolorlabel = new Label("Color:");
       gp2.add(shapedropshadowcolorlabel, 0, 8);
      // The shadow color picker starts at BISQUE, and its change is applied only through the
      // action handler.
      shapeDropShadowCP = new ColorPicker(Color.BISQUE);
       if (shapeDropShadowCP.getCustomColors().size() <= 1){
           shapeDropShadowCP.getCustomColors().addAll(customColors);
       }
       shapeDropShadowCP.setMaxWidth(120);
       gp2.add(shapeDropShadowCP, 1, 8);
       shapeDropShadowCP.setOnAction((event) -> _lambda$createShapesDrawer$60(event));
      shapeInnerShadowCB = new CheckBox("Inner Shadow");
       gp2.add(shapeInnerShadowCB, 0, 9, 2, 1);
       shapeInnerShadowCB.setOnAction((event) -> _lambda$createShapesDrawer$61(event));
      Label inschokelabel = new Label("Choke:");
       gp2.add(inschokelabel, 0, 10);
      shapeInnerShadowChokeTF = new Spinner<>(0d, 1000d, .2d, .1);
       shapeInnerShadowChokeTF.setMaxWidth(80);
       gp2.add(shapeInnerShadowChokeTF, 1, 10);
       shapeInnerShadowChokeTF.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if(mapUI.currentShape != null){
                    Double newval = (Double) shapeInnerShadowChokeTF.getValue();
                    if(undoEnabled){
                        // Inner-shadow edits share MODIFY_INNER_SHADOW, distinguished by the
                        // property string ("choke", "radius", "offsetx", "offsety").
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_INNER_SHADOW, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newval, mapUI.currentShape.getInsChoke(), "choke", null, null));
                    }
                    mapUI.currentShape.setInsChoke(newval);
                    mapUI.draw();
                }
            }
        });
      Label insradiuslabel = new Label("Radius:");
       gp2.add(insradiuslabel, 0, 11);
      shapeInnerShadowRadiusTF = new Spinner<>(0d, 1000d, 50d, 1d);
       shapeInnerShadowRadiusTF.setMaxWidth(80);
       gp2.add(shapeInnerShadowRadiusTF, 1, 11);
       shapeInnerShadowRadiusTF.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if(mapUI.currentShape != null){
                    Double newval = (Double) shapeInnerShadowRadiusTF.getValue();
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_INNER_SHADOW, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newval, mapUI.currentShape.getInsRadius(), "radius", null, null));
                    }
                    mapUI.currentShape.setInsRadius(newval);
                    mapUI.draw();
                }
            }
        });
      Label insoffsetxlabel = new Label("Offset X:");
       gp2.add(insoffsetxlabel, 0, 12);
      shapeInnerShadowOffsetXTF = new Spinner<>(0d, 1000d, 0d, 1d);
       shapeInnerShadowOffsetXTF.setMaxWidth(80);
       gp2.add(shapeInnerShadowOffsetXTF, 1, 12);
       shapeInnerShadowOffsetXTF.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if(mapUI.currentShape != null){
                    Double newval = (Double) shapeInnerShadowOffsetXTF.getValue();
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_INNER_SHADOW, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newval, mapUI.currentShape.getInsOffsetX(), "offsetx", null, null));
                    }
                    mapUI.currentShape.setInsOffsetX(newval);
                    mapUI.draw();
                }
            }
        });
      Label insoffsetylabel = new Label("Offset Y:");
       gp2.add(insoffsetylabel, 0, 13);
      shapeInnerShadowOffsetYTF = new Spinner<>(0d, 1000d, 0d, 1d);
       shapeInnerShadowOffsetYTF.setMaxWidth(80);
       gp2.add(shapeInnerShadowOffsetYTF, 1, 13);
       shapeInnerShadowOffsetYTF.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if(mapUI.currentShape != null){
                    Double newval = (Double) shapeInnerShadowOffsetYTF.getValue();
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_INNER_SHADOW, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newval, mapUI.currentShape.getInsOffsetY(), "offsety", null, null));
                    }
                    mapUI.currentShape.setInsOffsetY(newval);
                    mapUI.draw();
                }
            }
        });
      Label shapeinnershadowcolorlabel = new Label("Color:");
       gp2.add(shapeinnershadowcolorlabel, 0, 14);
      // The inner-shadow color picker also starts at BISQUE, matching the drop-shadow picker.
      shapeInnerShadowCP = new ColorPicker(Color.BISQUE);
       if (shapeInnerShadowCP.getCustomColors().size() <= 1){
           shapeInnerShadowCP.getCustomColors().addAll(customColors);
       }
       shapeInnerShadowCP.setMaxWidth(120);
       gp2.add(shapeInnerShadowCP, 1, 14);
       shapeInnerShadowCP.setOnAction((event) -> _lambda$createShapesDrawer$62(event));
      shapeBoxBlurCB = new CheckBox("Box Blur");
       gp2.add(shapeBoxBlurCB, 0, 15, 2, 1);
       shapeBoxBlurCB.setOnAction((event) -> _lambda$createShapesDrawer$63(event));
      Label bbwidthlabel = new Label("Width:");
       gp2.add(bbwidthlabel, 0, 16);
      shapeBoxBlurWidthTF = new Spinner<>(0d, 1000d, 10d, 1d);
       shapeBoxBlurWidthTF.setMaxWidth(80);
       gp2.add(shapeBoxBlurWidthTF, 1, 16);
       shapeBoxBlurWidthTF.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if(mapUI.currentShape != null){
                    Double newval = (Double) shapeBoxBlurWidthTF.getValue();
                    if(undoEnabled){
                        // Box-blur width, height and iterations share MODIFY_BOX_BLUR,
                        // distinguished by "width", "height" and "iterations".
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_BOX_BLUR, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newval, mapUI.currentShape.getBbWidth(), "width", null, null));
                    }
                    mapUI.currentShape.setBbWidth(newval);
                    mapUI.draw();
                }
            }
        });
      Label bbheightlabel = new Label("Height:");
       gp2.add(bbheightlabel, 0, 17);
      shapeBoxBlurHeightTF = new Spinner<>(0d, 1000d, 10d, 1d);
       shapeBoxBlurHeightTF.setMaxWidth(80);
       gp2.add(shapeBoxBlurHeightTF, 1, 17);
       shapeBoxBlurHeightTF.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if(mapUI.currentShape != null){
                    Double newval = (Double) shapeBoxBlurHeightTF.getValue();
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_BOX_BLUR, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newval, mapUI.currentShape.getBbHeight(), "height", null, null));
                    }
                    mapUI.currentShape.setBbHeight(newval);
                    mapUI.draw();
                }
            }
        });
      Label bbiterlabel = new Label("Iterations:");
       gp2.add(bbiterlabel, 0, 18);
      // Iterations is the only integer spinner, ranging from 0 to 1000 with a default of 3. Its
      // undo entry therefore carries Integer values, not Double values.
      shapeBoxBlurIterTF = new Spinner<>(0, 1000, 3, 1);
       shapeBoxBlurIterTF.setMaxWidth(80);
       gp2.add(shapeBoxBlurIterTF, 1, 18);
       shapeBoxBlurIterTF.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override 
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                if(mapUI.currentShape != null){
                    // The iteration value stays boxed as Integer when it is passed to the undo
                    // entry and to setBbIterations.
                    Integer newval = (Integer) shapeBoxBlurIterTF.getValue();
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_BOX_BLUR, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newval, mapUI.currentShape.getBbIterations(), "iterations", null, null));
                    }
                    mapUI.currentShape.setBbIterations(newval);
                    mapUI.draw();
                }
            }
        });
      // Gradient edge has no parameter controls and is handled entirely by its action handler.
      gradientEdgeCB = new CheckBox("Gradient Edge");
       gp2.add(gradientEdgeCB, 0, 19, 2, 1);
       gradientEdgeCB.setOnAction((event) -> _lambda$createShapesDrawer$64(event));
      maingp.add(gp2, 1, 1);
      
      // The caller receives a TitledPane titled "Shapes" that wraps the main grid. The widget
      // fields filled in above stay reachable through this object's fields.
      return new TitledPane("Shapes", maingp);
  }

}
