package com.obvibex.ographer.model;

import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.LocationAndScale;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.undo.PointInt;
import com.obvibex.ographer.undo.UndoAction;
import com.obvibex.ographer.undo.UndoActionGroup;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.TextAlignment;

public class MapController {
    final MapData mapData;
    final MapUI mapUI;

    /**
     * Does nothing when the label has no location at the current view level. The clone receives
     * oldValue as its scale, so undo restores the value supplied by the caller rather than the
     * value actually stored.
     */
    public void updateLabelScale(final boolean undoEnabled, MapLabel label, final Double oldValue, final Double newValue) {
        final LocationAndScale current = label.getLocationAndScaleByViewLevel().get(mapUI.viewLevel);
        if (current == null) {
            return;
        }
        // Clones before changing anything so the undo entry keeps the earlier state; the same
        // pattern is used by every label setter below.
        final MapLabel old = label.clone();
        old.getLocationAndScaleByViewLevel().get(mapUI.viewLevel).setScale(oldValue);
        current.setScale(newValue);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    public void updateLabelBold(final boolean undoEnabled, MapLabel label, final boolean isBold) {
        final MapLabel old = label.clone();
        label.setBold(isBold);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    public void updateLabelItalic(final boolean undoEnabled, MapLabel label, final boolean isItalic) {
        final MapLabel old = label.clone();
        label.setItalic(isItalic);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    public void updateLabelBackgroundColor(final boolean undoEnabled, MapLabel label, final Color newValue) {
        final MapLabel old = label.clone();
        label.setBackgroundColor(newValue);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, "background", null, null));
        }
    }

    public void updateLabelDropShadowColor(final boolean undoEnabled, MapLabel label, final Color newValue) {
        final MapLabel old = label.clone();
        label.setDropShadowColor(newValue);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, "dropShadowColor", null, null));
        }
    }

    public void updateLabelDropShadowRadius(final boolean undoEnabled, MapLabel label, final Double newValue) {
        final MapLabel old = label.clone();
        label.setDropShadowRadius(newValue);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    public void updateLabelDropShadowSpread(final boolean undoEnabled, MapLabel label, final Double newValue) {
        final MapLabel old = label.clone();
        label.setDropShadowSpread(newValue);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    public void updateLabelFontFace(final boolean undoEnabled, MapLabel label, final String newValue) {
        final MapLabel old = label.clone();
        label.setFontFace(newValue);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    public void updateLabelText(final boolean undoEnabled, MapLabel label, final String newValue) {
        final MapLabel old = label.clone();
        label.setText(newValue);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    /**
     * The old rotation comes from the caller and is written into the clone, so undo uses it rather
     * than the label's stored rotation.
     */
    public void updateLabelRotate(final boolean undoEnabled, MapLabel label, final double newValue, final double oldValue) {
        final MapLabel old = label.clone();
        old.setRotate(oldValue);
        label.setRotate(newValue);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    public void updateLabelTextAlignment(final boolean undoEnabled, MapLabel label, final TextAlignment newValue) {
        final MapLabel old = label.clone();
        label.setTextAlignment(newValue);
        if (undoEnabled) {
            mapUI.getController().getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }


    /**
     * A layer change is recorded as a MODIFY undo only when the new layer is non-null and differs
     * from the current one.
     */
    public void updateLabelLayer(final boolean undoEnabled, MapLabel label, final MapLayer newValue) {
        //Don't do anything on null or unchanged layer
        if (newValue == null || (newValue.equals(label.getMapLayer()))) {
            return;
        }
        final MapLabel old = label.clone();
        label.setMapLayer(newValue);
        if (undoEnabled) {
            mapUI.getController().getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    public void updateLabelStyle(final boolean undoEnabled, MapLabel label, final String newValue) {
        final MapLabel old = label.clone();
        label.setStyle(newValue);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    public void updateLabelProvince(final boolean undoEnabled, MapLabel label, final boolean selected) {
        updateLabelLevel(undoEnabled, label, ViewLevel.PROVINCE, selected, "province");
    }

    public void updateLabelKingdom(final boolean undoEnabled, MapLabel label, final boolean selected) {
        updateLabelLevel(undoEnabled, label, ViewLevel.KINGDOM, selected, "kingdom");
    }

    public void updateLabelContinent(final boolean undoEnabled, MapLabel label, final boolean selected) {
        updateLabelLevel(undoEnabled, label, ViewLevel.CONTINENT, selected, "continent");
    }

    public void updateLabelWorld(final boolean undoEnabled, MapLabel label, final boolean selected) {
        updateLabelLevel(undoEnabled, label, ViewLevel.WORLD, selected, "world");
    }

    /**
     * When selecting, a location is computed for the target level only if the label has none
     * there, the level is not the one being viewed, and that level has terrain. When deselecting,
     * the location for that level is dropped. The level flag is set in both cases.
     */
    private void updateLabelLevel(final boolean undoEnabled, MapLabel label, ViewLevel level, final boolean selected, String modifier) {
        final MapLabel old = label.clone();
        if (selected) {
            if (label.getLocation(level) == null
                    && mapUI.viewLevel != level
                    && mapUI.getMapData().getTerrain(level) != null) {
                mapUI.getMapData().updateMapLabelLocationNewLevel(mapUI.viewLevel, level, label);
            }
        } else {
            label.setLocationAndScale(level, null);
        }
        switch (level) {
            case WORLD -> label.setWorld(selected);
            case CONTINENT -> label.setContinent(selected);
            case KINGDOM -> label.setKingdom(selected);
            case PROVINCE -> label.setProvince(selected);
        }
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, modifier, null, null));
        }
    }

    //This basically deals with changes to the label if the map's ViewLevels change
    public void updateLabelScaleFactor(boolean undoEnabled, MapLabel label, Double newValue, ViewLevel currentVL, UndoActionGroup uag) {
        MapLabel old = label.clone();
        label.clearOtherLocationsAndScales(currentVL);
        ViewLevel[] cLevels = {ViewLevel.WORLD, ViewLevel.CONTINENT, ViewLevel.KINGDOM, ViewLevel.PROVINCE};
        ViewLevel[] nLevels = {ViewLevel.WORLD, ViewLevel.CONTINENT, ViewLevel.KINGDOM, ViewLevel.PROVINCE};
        // Pairs are visited in WORLD, CONTINENT, KINGDOM, PROVINCE order, so each level can be
        // derived from a level that was filled in earlier.
        for (ViewLevel cl : cLevels) {
            for (ViewLevel nl : nLevels) {
                if (cl != nl) {
                    if (mapData.getTerrain(cl) != null && mapData.getTerrain(nl) != null) {
                        label.updateLocation(cl, nl, mapData);
                    }
                }
            }
        }
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    public void updateLabelTags(final boolean undoEnabled, MapLabel label, final String newValue) {
        final MapLabel old = label.clone();
        label.setTags(newValue);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    /**
     * Applies one map click to every current shape, creating a new shape first if none is current.
     * In tile-border mode a polygon shape has the clicked tile subtracted, set as its first area,
     * or merged in. Otherwise a point is added, or in edge mode the nearest tile edge is added.
     */
    public void placeShapeOrAddPoints(Point2D modelpt, final Point2D snapmodelpt, final boolean isAltDown, boolean useMoveTo,
                                      final Shape shape, final MapShape.CreationType creationtype, final MapShape.StrokeType stroketype,
                                      final boolean gmonly, final String tags, final double extraListDistance, final double extraLineLength, final double extraLineWidth, final double extraLineSeparation,
                                      final boolean isWorld, final boolean isContinent, final boolean isKingdom, final boolean isProvince,
                                      final MapLayer layer, final double strokewidth, final double opacity,
                                      final boolean snapvertices, final boolean matchtileborders, final boolean dropshadow,
                                      final Color dropshadowcolor, final double dropshadowoffsetx, final double dropshadowoffsety,
                                      final double dropshadowspread, final double dropshadowradius, final boolean innershadow,
                                      final Color innercolor, final double inneroffsetx, final double inneroffsety,
                                      final double innerchoke, final double innerradius, final boolean boxblur,
                                      final double boxblurwidth, final double boxblurheight, final int boxbluriters,
                                      final StrokeLineCap strokelinecap, final StrokeLineJoin strokelinejoin,
                                      final boolean iscolorfill, final Color colorfill, final boolean istexturefill,
                                      final TextureType texturetype, final boolean iscolorstroke, final Color strokecolor,
                                      final boolean istexturestroke, final TextureType texturestroke, boolean isFractal,
                                      double arcStart, double arcExtent, ArcType arcType) {
        // One group collects every undo step from this click, so a single undo reverts creation
        // and point changes together.
        UndoActionGroup uag = new UndoActionGroup();
        // The group is pushed before it is filled; actions are added to it as the click is
        // applied.
        getUndoRedoHandler().push(uag);

        //Create new MapShape if none are present to build upon
        if (mapUI.getCurrentObjects().size() == 0) {
            MapShape ms = createNewCurrentShape(mapUI.viewLevel,  shape, creationtype, stroketype, gmonly,  tags,  extraListDistance,  extraLineLength,  extraLineWidth,  extraLineSeparation,
                     isWorld,  isContinent,  isKingdom,  isProvince,
                     layer,  strokewidth,  opacity,
                     snapvertices,  matchtileborders,  dropshadow,
                     dropshadowcolor,  dropshadowoffsetx,  dropshadowoffsety,
                     dropshadowspread,  dropshadowradius,  innershadow,
                     innercolor,  inneroffsetx,  inneroffsety,
                     innerchoke,  innerradius,  boxblur,
                     boxblurwidth,  boxblurheight,  boxbluriters,  strokelinecap,
                     strokelinejoin,  iscolorfill,  colorfill,  istexturefill,
                     texturetype,  iscolorstroke,  strokecolor,  istexturestroke,
                     texturestroke);
            // The new shape goes into the map data only when it is not null, but it is still added
            // to the current objects.
            if (ms != null) {
                mapData.getShapes().add(ms);
            }
            mapUI.getCurrentObjects().add(ms);

            //Add an undo for the initial creation of the shape
            uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE,
                    ms, ms, null, null, null, null));
        }

        //Apply the click to each current shape
        for (MapObject mo : mapUI.getCurrentObjects()) {

            if (mo instanceof MapShape ms) {

                if (matchtileborders && (ms.getShape() instanceof Polygon)) {

                    // Converts the click to a tile and builds that tile's polygon; the 300.0
                    // values are passed as given to the canvas helper.
                    PointInt terrainloc = mapUI.getTerrainFromModelPt(modelpt.getX(), modelpt.getY());
                    Point2D pt = mapUI.canvas.calculateTerrainPointXY(terrainloc.getX(), terrainloc.getY(), 0.0, 0.0, 300.0, 300.0);
                    Polygon p = getPolygonMatchingTile(pt.getX(), pt.getY());

                    //If selected by polygon, remove the Tile's piece OR, if no pts, create the shape as the hexagon
                    Paint fill = ms.getShape().getFill();
                    // Shape.contains only tests the interior when the shape has a fill, so a
                    // temporary fill is set and the original fill restored right after the test.
                    ms.getShape().setFill(Color.ALICEBLUE); //So contains works.
                    boolean containsmodelpt = ms.getShape().contains(modelpt);
                    ms.getShape().setFill(fill);

                    //If shape is a Path (IE created as one), turn it into a polygon quickly
                    if (ms.getShape() instanceof Path) {
                        List<Point2D> pts = ms.getShapePoints();
                        // Two doubles per point plus two more, so the first point can be repeated
                        // at the end to close the polygon; e.g. 3 points give 8 values.
                        double[] ds = new double[pts.size() * 2 + 2];
                        int count = 0;
                        for (Point2D ptd : pts) {
                            ds[count] = ptd.getX();
                            count++;
                            ds[count] = ptd.getY();
                            count++;
                        }
                        // Assumes at least one point: with an empty path the array has length 2
                        // and ds[0], ds[1] are still the default zeros.
                        ds[ds.length - 2] = ds[0];
                        ds[ds.length - 1] = ds[1];
                        Polygon p2 = new Polygon(ds);
                        p2.setFill(ms.getShape().getFill());
                        ms.setShape(p2);
                    }

                    // Snapshot taken after any Path-to-Polygon conversion, so undo restores the
                    // polygon form rather than the original path.
                    MapShape oldms = ms.clone();
                    if (containsmodelpt) {

                        Shape oldshape = ms.getShape();
                        ms.setShape(subtractPolygon((Polygon) oldshape, p));

                        updateCurrentShapeSettings(ms, strokewidth, opacity, snapvertices, matchtileborders,
                                dropshadow, dropshadowcolor, dropshadowoffsetx, dropshadowoffsety,
                                dropshadowspread, dropshadowradius, innershadow, innercolor, inneroffsetx, inneroffsety,
                                innerchoke, innerradius, boxblur, boxblurwidth, boxblurheight, boxbluriters,
                                strokelinecap, strokelinejoin, iscolorfill, colorfill, istexturefill, texturetype,
                                iscolorstroke, strokecolor, istexturestroke, texturestroke);

                        //After subtracting the tile from the shape, add an undo
                        uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.SHAPE_PTS,
                                ms, ms.getShape(), oldshape, null, null, null));
                        // Skips the trailing MAP_SHAPE undo, so a subtraction records only the
                        // SHAPE_PTS change.
                        continue;
                    } else if (ms.getShapePoints().size() == 0) {
                        // A shape with no points yet becomes exactly the clicked tile's hexagon.
                        ms.setShape(p);

                        updateCurrentShapeSettings(ms, strokewidth, opacity, snapvertices, matchtileborders,
                                dropshadow, dropshadowcolor, dropshadowoffsetx, dropshadowoffsety,
                                dropshadowspread, dropshadowradius, innershadow, innercolor, inneroffsetx, inneroffsety,
                                innerchoke, innerradius, boxblur, boxblurwidth, boxblurheight, boxbluriters,
                                strokelinecap, strokelinejoin, iscolorfill, colorfill, istexturefill, texturetype,
                                iscolorstroke, strokecolor, istexturestroke, texturestroke);

                        uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE,
                                ms, ms, null, null, null, null));
                    } else {
                        //else clicking on empty space, combine the shape with this shape
                        //TODO consider doing a final union on the entire shape when complete
                        boolean shapefillwasnull = false;
                        Shape oldshape = ms.getShape();
                        // A null fill is replaced with opaque white for the same reason, so
                        // intersect sees an area; it is put back to null only when the shapes are
                        // combined.
                        if (oldshape.getFill() == null) {
                            shapefillwasnull = true;
                            oldshape.setFill(new Color(1, 1, 1, 1));
                        }
                        //Stop if they don't intersect
                        Shape intersect = Shape.intersect(ms.getShape(), p);
                        if (intersect instanceof Path && ((Path) intersect).getElements().size() != 0) {
                            ms.setShape(makeCombinedPolygon((Polygon) oldshape, p));
                            if (shapefillwasnull) {
                                oldshape.setFill(null);
                            }

                            updateCurrentShapeSettings(ms, strokewidth, opacity, snapvertices, matchtileborders,
                                    dropshadow, dropshadowcolor, dropshadowoffsetx, dropshadowoffsety,
                                    dropshadowspread, dropshadowradius, innershadow, innercolor, inneroffsetx, inneroffsety,
                                    innerchoke, innerradius, boxblur, boxblurwidth, boxblurheight, boxbluriters,
                                    strokelinecap, strokelinejoin, iscolorfill, colorfill, istexturefill, texturetype,
                                    iscolorstroke, strokecolor, istexturestroke, texturestroke);

                            //After combining the tile with the shape, add an undo
                            uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.SHAPE_PTS,
                                    ms, ms.getShape(), oldshape, null, null, null));
                        } else {
                            //Don't do anything
                            return;
                        }
                    }

                    // Records the full before and after shape, alongside the point-level undo
                    // above.
                    uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE,
                            ms, ms.clone(),
                            oldms, null, null, null));

                } else {
                    //Use the snapped point when the shape snaps to vertices
                    if (ms.isSnapVertices()) {
                        // From here on every later shape in the loop also uses the snapped point,
                        // since modelpt is reassigned.
                        modelpt = snapmodelpt;
                    }

                    //If inserting edges instead of last point.
                    if (Worldographer.getWorldographer() != null &&
                            (Worldographer.getWorldographer().worldographerMenuBar.addEdgesToShapesItem.isSelected())) {
                        PointInt terrainloc = mapUI.getTerrainFromModelPt(modelpt.getX(), modelpt.getY());
                        Point2D pt = mapUI.canvas.calculateTerrainPointXY(terrainloc.getX(), terrainloc.getY(), 0.0, 0.0, 300.0, 300.0);
                        Polygon p = getPolygonMatchingTile(pt.getX(), pt.getY());

                        //Sort points by distance
                        TreeMap<Double, Point2D> pointsSortedByDistance = new TreeMap<>();
                        for (int i = 0; i < p.getPoints().size(); i += 2) {
                            double distance = modelpt.distance(p.getPoints().get(i), p.getPoints().get(i + 1));
                            // TreeMap keys must be unique; a tie would overwrite a tile vertex, so
                            // the duplicate distance is nudged by up to plus or minus 0.000001.
                            if (pointsSortedByDistance.containsKey(distance)) {
                                //randomize, so don't end up with same value. Might need better solution later if
                                //larger numbers
                                distance = distance - 0.000001 + Math.random() * 0.000002;
                            }
                            pointsSortedByDistance.put(distance, new Point2D(p.getPoints().get(i), p.getPoints().get(i + 1)));
                        }

                        //Get the closest tile point(s) to the clicked point
                        List<Point2D> shapePoints = ms.getShapePoints();
                        if (shapePoints.size() == 0) {
                            // The values come out nearest first; a tile polygon has at least two
                            // vertices, so both next() calls are expected to succeed.
                            Iterator<Point2D> it = pointsSortedByDistance.values().iterator();
                            if (it != null && it.hasNext()) {
                                addPointToShape(ms, uag, mapUI.viewLevel, it.next(), isAltDown, useMoveTo, -1, true, isFractal, arcStart, arcExtent, arcType);
                                addPointToShape(ms, uag, mapUI.viewLevel, it.next(), isAltDown, useMoveTo, -1, true, isFractal, arcStart, arcExtent, arcType);
                            }
                        } else if (ms.getShape() instanceof Path) {
                            //Take the two closest tile points; if one of them lies on the first or last point
                            //of the path, add the other one at that end
                            Iterator<Point2D> it = pointsSortedByDistance.values().iterator();
                            // Takes the two tile vertices nearest the click, which are meant to be
                            // the ends of the tile edge being inserted.
                            Point2D closestNewPossiblePt = it.next();
                            Point2D closestNewPossiblePt2 = it.next();
                            double distance;
                            Point2D ptToAdd = null;
                            int position = -1;

                            //1. closest point matches point0: add the second closest at the start
                            distance = shapePoints.get(0).distance(closestNewPossiblePt);
                            // 0.1 is the tolerance for treating a tile vertex as the same as an
                            // existing path end.
                            if (distance < 0.1) {
                                ptToAdd = closestNewPossiblePt2;
                                position = 0;
                            }
                            //2. second closest matches point0: add the closest at the start
                            else {
                                distance = shapePoints.get(0).distance(closestNewPossiblePt2);
                                if (distance < 0.1) {
                                    ptToAdd = closestNewPossiblePt;
                                    position = 0;
                                }
                                //3. [shape]lastpoint[shape], consider intersection at the end
                                else {
                                    //TODO what if they close a shape?
                                    //TODO what if selected edge is wrong one?
                                    distance = shapePoints.get(shapePoints.size() - 1).distance(closestNewPossiblePt2);
                                    // Here position stays -1, so the point is appended at the end
                                    // of the path.
                                    if (distance < 0.1) {
                                        ptToAdd = closestNewPossiblePt;
                                    } else {
                                        //4. closest point matches the last point: add the second closest at the end
                                        distance = shapePoints.get(shapePoints.size() - 1).distance(closestNewPossiblePt);
                                        if (distance < 0.1) {
                                            ptToAdd = closestNewPossiblePt2;
                                        }
                                        //TODO else what if point not found?
                                    }
                                }
                            }

                            // When neither candidate touches an end of the path, nothing is added.
                            if (ptToAdd != null) {
                                // The isAltDown slot is passed true only when inserting at the
                                // start, in place of the user's modifier.
                                addPointToShape(ms, uag, mapUI.viewLevel, ptToAdd, position == 0, useMoveTo, position, true, isFractal, arcStart, arcExtent, arcType);
                            }
                        }
                        // Returns after the first shape in edge mode, so any further current
                        // shapes are left unchanged.
                        return;

                    } else {
                        //If for some reason there is a draggingObject and not using insert Edge... don't change it
                        if (mapUI.draggingObject == null) {
                            addPointToShape(ms, uag, mapUI.viewLevel, modelpt, isAltDown, useMoveTo, -1, true, isFractal, arcStart, arcExtent, arcType);
                        }
                    }
                }
            }
        }
    }
}
