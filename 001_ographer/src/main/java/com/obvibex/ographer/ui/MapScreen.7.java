package com.obvibex.ographer.ui;
import com.obvibex.ographer.model.HexOrientation;
import com.obvibex.ographer.model.MapData;
import com.obvibex.ographer.model.MapShape;
import com.obvibex.ographer.model.Terrain;
import com.obvibex.ographer.model.TextureType;
import com.obvibex.ographer.model.UndoAction;
import com.obvibex.ographer.model.UndoRedoHandler;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.geometry.Point2D;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polygon;
import javafx.util.Pair;

public class MapScreen extends Application {

    private MapData mapData;

    MapUI mapUI = null;
    UndoRedoHandler undoRedoHandler;
    boolean undoEnabled = true;

    Spinner<Integer> terrainElevationSpinner;
    Spinner<Integer> terrainResourceSpinners[];
    CheckBox terrainOverrideValues;
    CheckBox overrideColorCB;
    ColorPicker overrideTerrainBGCP;

    CheckBox shapesSnapCB;
    CheckBox shapesGMOnlyCB;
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
    ComboBox<MapData.Layer> shapesLayerCombo = new ComboBox(FXCollections.observableArrayList(layers));
    ComboBox<TextureType> shapesTextureStrokeCombo;
    ComboBox<TextureType> shapesTextureFillCombo;
    TextField shapesTagsTF;
    ComboBox<MapShape.StrokeType> strokeTypeCombo;

    Spinner<Double> arcStartSpinner;
    Spinner<Double> arcExtentSpinner;
    ComboBox<ArcType> arcTypeCombo = new ComboBox(FXCollections.observableArrayList(ArcType.values()));

    CheckBox shapeWorldCB;
    CheckBox shapeContinentCB;
    CheckBox shapeKingdomCB;
    CheckBox shapeProvinceCB;
    CheckBox shapeDropShadowCB;
    CheckBox shapeInnerShadowCB;
    CheckBox shapeBoxBlurCB;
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

    private void placeShapeOrAddPoints(MouseEvent event ){
        // The first click creates the shape and adds it to the map data straight away. Later
        // clicks extend the same currentShape until it is cleared somewhere else.
        if(mapUI.currentShape == null){
            createNewCurrentShape();
            mapData.getShapes().add(mapUI.currentShape);
        }

        Point2D modelpt = mapUI.getModelCoordsFromPointClicked(event.getX(),event.getY());
        if(mapUI.currentShape.isSnapVertices()){
            if(mapData.getHexOrientation() == HexOrientation.COLUMNS){
                // Snapping uses integer division, which rounds toward zero: adding half the step
                // before dividing and multiplying back rounds a non-negative coordinate to the
                // nearest grid multiple. With columns, x steps by 86 and y by 75, so x=130 gives
                // (130+43)/86*86 = 86, and x=129 gives 172/86*86 = 172. Negative coordinates round
                // toward zero, so they do not land on the nearest multiple.
                modelpt = new Point2D(((new Double(modelpt.getX()).intValue()+43)/86)*86,((new Double(modelpt.getY()).intValue()+37)/75)*75);
            } else {
                // With rows the two steps swap, so x snaps to multiples of 75 and y to multiples
                // of 86, with the same half-step offsets (37 and 43).
                modelpt = new Point2D(((new Double(modelpt.getX()).intValue()+37)/75)*75,((new Double(modelpt.getY()).intValue()+43)/86)*86);
            }
        }

        // Points are added only when nothing is being dragged, so a drag does not also drop a
        // vertex.
        if(mapUI.draggingObject == null) {

            // Each branch looks up the shape again and tests its type, and the three tests are
            // independent. Only one matches, because a MapShape is built around a single Polygon,
            // Path or Arc.
            if (mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor()) instanceof Polygon) {
                Polygon polygon = (Polygon) mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor());

                polygon.getPoints().addAll(modelpt.getX(), modelpt.getY());

                if(undoEnabled) undoRedoHandler.push(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, mapUI.currentShape, new Point2D(modelpt.getX(),modelpt.getY()),  null, null, null,null));

                mapUI.draw();
            }

            if (mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor())  instanceof Arc) {
                Arc arc = (Arc) mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor());

                //set current values for new arc
                arc.setStartAngle((double) arcStartSpinner.getValue());
                arc.setLength((double) arcExtentSpinner.getValue());
                arc.setType(arcTypeCombo.getValue());

                Point2D origcenter = new Point2D(arc.getCenterX(), arc.getCenterY());
                Point2D origradius = new Point2D(arc.getRadiusX(), arc.getRadiusY());

                // A centre of exactly (0,0) is read as "no centre placed yet". The first click
                // sets the centre and each later click sets the radii. An oval whose real centre
                // sits at the model origin therefore keeps getting its centre moved instead of its
                // radius changed.
                if(arc.getCenterX() == 0 && arc.getCenterY() == 0) {
                    arc.setCenterX(modelpt.getX());
                    arc.setCenterY(modelpt.getY());
                } else {
                    // Each radius is the absolute distance from the centre along that axis, so the
                    // clicked point marks a corner of the bounding box and the oval may come out
                    // non-circular. For example, centre (100,100) and click (160,130) give radii
                    // 60 and 30.
                    arc.setRadiusX(Math.abs(arc.getCenterX()-modelpt.getX()));
                    arc.setRadiusY(Math.abs(arc.getCenterY()-modelpt.getY()));
                }
                // The undo entry holds the new and old centre and the new and old radius, so undo
                // can restore whichever one this click changed.
                if(undoEnabled) undoRedoHandler.push(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, mapUI.currentShape, new Point2D(arc.getCenterX(),arc.getCenterY()),  origcenter, new Point2D(arc.getRadiusX(),arc.getRadiusY()), origradius,null));

                mapUI.draw();
            }

            if (mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor())  instanceof Path) {
                Path path = (Path) mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor());

                // An empty path has to begin with a MoveTo. Every later click adds a LineTo or a
                // CubicCurveTo that starts from the previous point.
                if (path.getElements().size() == 0) {//no points yet, so this is start of path
                    MoveTo moveTo = new MoveTo();
                    moveTo.setX(modelpt.getX());
                    moveTo.setY(modelpt.getY());
                    path.getElements().add(moveTo);
                    if(undoEnabled) undoRedoHandler.push(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, mapUI.currentShape, moveTo,  null, path.getElements().indexOf(moveTo),null,null));
                } else {
                    if (mapUI.currentShape.isCurve()) {
                        // A curve segment takes three clicks. The first two store control points
                        // in curveTo1 and curveTo2, and only the third adds a CubicCurveTo ending
                        // at the clicked point. The stored points are then cleared so the next
                        // segment starts over. These intermediate clicks push no undo entry.
                        if (mapUI.curveTo1 != null && mapUI.curveTo2 != null) {
                            CubicCurveTo cubicTo = new CubicCurveTo();
                            cubicTo.setControlX1(mapUI.curveTo1.getX());
                            cubicTo.setControlY1(mapUI.curveTo1.getY());
                            cubicTo.setControlX2(mapUI.curveTo2.getX());
                            cubicTo.setControlY2(mapUI.curveTo2.getY());
                            cubicTo.setX(modelpt.getX());
                            cubicTo.setY(modelpt.getY());
                            path.getElements().add(cubicTo);
                            if(undoEnabled) undoRedoHandler.push(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, mapUI.currentShape, cubicTo,  null, path.getElements().indexOf(cubicTo),null,null));
                            mapUI.curveTo1 = null;
                            mapUI.curveTo2 = null;
                        } else {
                            if (mapUI.curveTo1 == null) {
                                mapUI.curveTo1 = modelpt;
                            } else {
                                mapUI.curveTo2 = modelpt;
                            }
                        }
                    } else { //straight line
                        LineTo lineTo = new LineTo();
                        lineTo.setX(modelpt.getX());
                        lineTo.setY(modelpt.getY());
                        path.getElements().add(lineTo);
                        if(undoEnabled) undoRedoHandler.push(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, mapUI.currentShape, lineTo, null, path.getElements().indexOf(lineTo),null,null));
                    }
                }
                mapUI.draw();
            }
        }
    }

    /**
     * Replaces the type of the clicked cell at the current view level with the chosen terrain's
     * type. A null terrain does nothing.
     */
    private void placeTerrain(MouseEvent event, Terrain terrain){
        if(terrain != null){
            Pair<Integer,Integer> coords = mapUI.getTerrainClicked(event.getX(),event.getY());
            // The old type name is read before setType so the undo entry can restore it.
            String oldtype = mapData.getTerrain(mapUI.getViewLevel())[coords.getKey()][coords.getValue()].getTypeName();

            Terrain changed = mapData.getTerrain(mapUI.getViewLevel())[coords.getKey()][coords.getValue()];
            changed.setType(terrain.getType().getType());
            // When overriding, elevation and every resource come from the spinners.
            // terrainResourceSpinners must hold at least as many entries as Terrain.RESOURCE_KEYS,
            // in the same order.
            if(terrainOverrideValues.isSelected()) { //set terrain values
                changed.setElevation(terrainElevationSpinner.getValue());
                for(int i=0; i<Terrain.RESOURCE_KEYS.length; i++){
                    changed.getResources().put(Terrain.RESOURCE_KEYS[i], terrainResourceSpinners[i].getValue());
                }
            } else { //use defaults - must calculate
                changed.setElevation(terrain.getType().getElevation());
                changed.generateResources();
            }
            if (overrideColorCB.isSelected()) {
                changed.setBackgroundColor(overrideTerrainBGCP.getValue());
            } else {
                // Clearing the colour makes the cell drop any earlier custom background once the
                // override box is unchecked.
                changed.setBackgroundColor(null);
            }

            // Unlike shape edits, this push ignores undoEnabled, so a terrain change is always
            // recorded.
            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.TERRAIN, null, terrain.getType().getType(),oldtype,coords.getKey(),coords.getValue(), mapUI.viewLevel));

            mapUI.draw();
        }
    }

    /**
     * Builds currentShape from the selected drawing tool and the current control values. If no
     * tool button is selected, currentShape stays null and the next line throws.
     */
    private void createNewCurrentShape(){
        // The stroke width from the spinner is divided by 346, so a value of 3.46 becomes a width
        // of 0.01.
        final double width = strokeWidthSpinner.getValue()/346;

        if(newPolygonButton.isSelected()){
            mapUI.currentShape = new MapShape(mapUI.viewLevel,mapUI.viewLevel,new Polygon(),false,strokeTypeCombo.getValue(),shapesGMOnlyCB.isSelected(),shapesTagsTF.getText(),shapeWorldCB.isSelected(),shapeContinentCB.isSelected(),shapeKingdomCB.isSelected(),shapeProvinceCB.isSelected());
        } else if(newLineButton.isSelected()){
            mapUI.currentShape = new MapShape(mapUI.viewLevel,mapUI.viewLevel,new Path(),false,strokeTypeCombo.getValue(),shapesGMOnlyCB.isSelected(),shapesTagsTF.getText(),shapeWorldCB.isSelected(),shapeContinentCB.isSelected(),shapeKingdomCB.isSelected(),shapeProvinceCB.isSelected());
       } else if(newCurveButton.isSelected()){
            mapUI.currentShape = new MapShape(mapUI.viewLevel,mapUI.viewLevel,new Path(),true,strokeTypeCombo.getValue(),shapesGMOnlyCB.isSelected(),shapesTagsTF.getText(),shapeWorldCB.isSelected(),shapeContinentCB.isSelected(),shapeKingdomCB.isSelected(),shapeProvinceCB.isSelected());
        } else if(newOvalButton.isSelected()){
            // The oval is created with the curve flag set to true, the same as a curve path.
            mapUI.currentShape = new MapShape(mapUI.viewLevel,mapUI.viewLevel,new Arc(),true,strokeTypeCombo.getValue(),shapesGMOnlyCB.isSelected(),shapesTagsTF.getText(),shapeWorldCB.isSelected(),shapeContinentCB.isSelected(),shapeKingdomCB.isSelected(),shapeProvinceCB.isSelected());
        }
        mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor()).setStrokeWidth(width);
        // The spinner gives opacity as a percentage, so 50 becomes 0.5. The same value also
        // becomes the alpha of the fill and stroke colours below, so a setting of 50 gives a
        // colour alpha of 0.5 on top of a node opacity of 0.5.
        mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor()).setOpacity(shapesOpacitySpinner.getValue()/100);
        mapUI.currentShape.setMapLayer(shapesLayerCombo.getSelectionModel().getSelectedItem());
        mapUI.currentShape.setSnapVertices(shapesSnapCB.isSelected());

        mapUI.currentShape.setDropShadow(shapeDropShadowCB.isSelected());
        mapUI.currentShape.setDsColor(shapeDropShadowCP.getValue());
        mapUI.currentShape.setDsOffsetX(shapeDropShadowOffsetXTF.getValue());
        mapUI.currentShape.setDsOffsetY(shapeDropShadowOffsetYTF.getValue());
        mapUI.currentShape.setDsSpread(shapeDropShadowSpreadTF.getValue());
        mapUI.currentShape.setDsRadius(shapeDropShadowRadiusTF.getValue());

        mapUI.currentShape.setInnerShadow(shapeInnerShadowCB.isSelected());
        mapUI.currentShape.setInsColor(shapeInnerShadowCP.getValue());
        mapUI.currentShape.setInsOffsetX(shapeInnerShadowOffsetXTF.getValue());
        mapUI.currentShape.setInsOffsetY(shapeInnerShadowOffsetYTF.getValue());
        mapUI.currentShape.setInsChoke(shapeInnerShadowChokeTF.getValue());
        mapUI.currentShape.setInsRadius(shapeInnerShadowRadiusTF.getValue());

        mapUI.currentShape.setBoxBlur(shapeBoxBlurCB.isSelected());
        mapUI.currentShape.setBbWidth(shapeBoxBlurWidthTF.getValue());
        mapUI.currentShape.setBbHeight(shapeBoxBlurHeightTF.getValue());
        mapUI.currentShape.setBbIterations(shapeBoxBlurIterTF.getValue());

        if(shapesColorFillFB.isSelected()){
            mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor()).setFill(new Color(shapesFillCP.getValue().getRed(), shapesFillCP.getValue().getGreen(), shapesFillCP.getValue().getBlue(), shapesOpacitySpinner.getValue()/100));
        } else if(shapesTextureFillFB.isSelected()){
            Image fillicon = shapesTextureFillCombo.getSelectionModel().getSelectedItem().getIcon();
            // The fill texture is tiled one hex wide and one hex tall, in absolute coordinates
            // because the proportional flag is false.
            mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor()).setFill(new ImagePattern(fillicon,0,0,mapData.getHexWidth(),mapData.getHexHeight(),false));
            mapUI.currentShape.setFillTexture(shapesTextureFillCombo.getValue());
        } else {
            mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor()).setFill(null);
        }
        if(shapesColorStrokeFB.isSelected()){
            mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor()).setStroke(new Color(shapesStrokeCP.getValue().getRed(), shapesStrokeCP.getValue().getGreen(), shapesStrokeCP.getValue().getBlue(), shapesOpacitySpinner.getValue()/100));
        } else if(shapesTextureStrokeFB.isSelected()){
            // The stroke texture tiles at a fixed 50 by 25 instead of the hex size. If neither
            // stroke option is selected, no stroke is set, so the shape keeps its default stroke.
            mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor()).setStroke(new ImagePattern(shapesTextureStrokeCombo.getSelectionModel().getSelectedItem().getIcon(),0,0,50,25,false));
            mapUI.currentShape.setStrokeTexture(shapesTextureStrokeCombo.getValue());
        }
    }
}
