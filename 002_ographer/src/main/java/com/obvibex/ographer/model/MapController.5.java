package com.obvibex.ographer.model;
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.toolbox.WLogger;
import com.obvibex.ographer.undo.UndoAction;
import com.obvibex.ographer.undo.UndoActionGroup;
import com.obvibex.ographer.undo.Undoable;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.paint.Paint;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.Line;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

public class MapController
{
    final MapData mapData;
    final MapUI mapUI;
    private final WLogger loggerUI;

    /**
     * Subtract the later shape from the first shape.
     * This consisted of finding the shared lines in both shapes so that they can be dropped.
     * But the shape1's points from the start up til the first common line
     * plus the shape2's points starting at the first common line then going all the way around back to the common line
     * must be part of the resulting shape.
     *
     * Note: currently only supports polygons with an outer contour only
     */
    Polygon subtractPolygon(Polygon a, Polygon b)
    {
        List<Line> linesa = new ArrayList<>();
        // Walks a's flat x,y list two values at a time, one edge per vertex. The modulo wraps the
        // last vertex back to the first so the contour closes; with 3 vertices (6 values), i=4
        // gives end indices 0 and 1.
        for (int i = 0; i < a.getPoints().size() - 1;i+=2)
        {
            linesa.add(new Line(a.getPoints().get(i),a.getPoints().get(i+1),a.getPoints().get((i+2)%a.getPoints().size()),a.getPoints().get((i+3)%a.getPoints().size())));
        }

        List<Line> linesb = new ArrayList<>();
        // Walks b's vertices backwards and swaps start and end, so every b edge runs opposite to
        // its order in b. If both polygons wind the same way, a shared border runs in opposite
        // directions in each, so reversing b makes it run the same way as in a.
        for (int i = b.getPoints().size() - 2; i >= 0;i-=2)
        {
            linesb.add(new Line(b.getPoints().get((i+2)%b.getPoints().size()),b.getPoints().get((i+3)%b.getPoints().size()),b.getPoints().get(i),b.getPoints().get(i+1)));
        }

        List<Line> linesbeforematcha = new ArrayList<>();
        List<Line> resultlinesa = new ArrayList<>();
        List<Line> removefromb = new ArrayList<>();
        // Flips on a's first shared edge. Unshared a edges before it go to linesbeforematcha, and
        // unshared edges after it go to resultlinesa.
        boolean ahadmatches = false;
        for (Line linea : linesa)
        {
            boolean match = false;
            for (Line lineb : linesb)
            {
                if (areLinesSame(linea,lineb))
                {
                    match = true;
                    // Only the first b edge that matches is marked, so one a edge removes at most
                    // one b edge.
                    removefromb.add(lineb);
                    break;
                }
            }
            if (match)
            {
                ahadmatches = true;
            }
            else
            {
                if (ahadmatches)
                {
                    resultlinesa.add(linea);
                }
                else
                {
                    linesbeforematcha.add(linea);
                }
            }
        }

        // What is left in linesb is b's outline without the shared border.
        linesb.removeAll(removefromb);

        Polygon p = new Polygon();
        // The edges after the shared run come first, then the ones before it. This gives one
        // unbroken walk of a's kept boundary, ending where the shared border begins.
        for (Line l : resultlinesa)
        {
            p.getPoints().add(l.getStartX());
            p.getPoints().add(l.getStartY());
        }

        for (Line l : linesbeforematcha)
        {
            p.getPoints().add(l.getStartX());
            p.getPoints().add(l.getStartY());
        }

        //using b's lines, find the last line in b which starts where a's lines end
        Point2D endpt;
        // endpt is the end of the last a edge added to p, where the walk has to continue along b.
        if (linesbeforematcha.size() > 0)
        {
            endpt = new Point2D(linesbeforematcha.get(linesbeforematcha.size()-1).getEndX(), linesbeforematcha.get(linesbeforematcha.size()-1).getEndY());
        }
        else
        {
            endpt = new Point2D(resultlinesa.get(resultlinesa.size()-1).getEndX(), resultlinesa.get(resultlinesa.size()-1).getEndY());
        }
        // Compares with a tolerance of 1 unit on each axis, not exact equality. If several b edges
        // fit, the last one wins. If none fits, start stays 0 and b is added from its first
        // remaining edge.
        int start = 0;
        for (int i = 0; i < linesb.size();i++)
        {
            if (Math.abs(linesb.get(i).getStartX() - endpt.getX()) < 1 && Math.abs(linesb.get(i).getStartY() - endpt.getY())<1)
            {
                start = i;
            }
        }

        // Rotates linesb so the output continues from the b edge that meets a's end, then adds
        // every remaining b edge once.
        for (int i = 0; i < linesb.size(); i++)
        {
            Line l = linesb.get((i + start) % linesb.size());
            p.getPoints().add(l.getStartX());
            p.getPoints().add(l.getStartY());
        }

        return p;
    }

    /**
     * Records the removal before removing, so undo gets a clone of the shape as it was. With a
     * group the action joins it; without one it is pushed on its own.
     */
    public void deleteShape(MapShape ms, UndoActionGroup uag)
    {
        //Remove from data model and undo stack
        Undoable oldval = ms.clone();
        UndoAction undoaction = new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.MAP_SHAPE, ms, null, oldval, null, null, null);
        if (uag != null)
            uag.addAction(undoaction);
        else
            getUndoRedoHandler().push(undoaction);

        //Remove from UI
        mapUI.getCurrentObjects().remove(ms);
        mapData.getShapes().remove(ms);
    }

    /**
     * All removals share one group that is pushed once, so a single undo restores every deleted
     * shape.
     */
    public void deleteShapes(List<MapShape> todeletelist)
    {
        //Remove from data model and undo stack
        UndoActionGroup uag = new UndoActionGroup();

        for (MapShape todelete : todeletelist )
        {
            deleteShape(todelete, uag);
        }

        //Remove from UI
        mapUI.getCurrentObjects().clear();

        getUndoRedoHandler().push(uag);
    }

    /**
     * Shapes are handled in list order, and each move changes the indices seen by the next one.
     * Moves are recorded as new index and old index.
     */
    public void moveShapeUp(List<MapObject> shapes)
    {
        UndoActionGroup uag = new UndoActionGroup();
        for (MapObject mo : shapes)
        {
            if (mo instanceof MapShape ms)
            {
                MapData mapData = mapUI.getMapData();
                int oldindex = mapData.getShapes().indexOf(ms);
                // After the remove, oldindex points at the shape that was just above ms, so the
                // search starts with its neighbour above.
                mapData.getShapes().remove(ms);
                boolean moved = false;
                for (int i = oldindex; i < mapData.getShapes().size(); i++ )
                {
                    if (ms.getShape().intersects(mapData.getShapes().get(i).getShape().getBoundsInLocal()))
                    {
                        // Puts ms just above the first higher shape whose bounds it overlaps,
                        // skipping shapes it does not overlap. The new index is read after
                        // inserting.
                        mapData.getShapes().add(Math.min(mapData.getShapes().size(),i + 1),ms);
                        uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.MAP_SHAPE, ms, mapData.getShapes().indexOf(ms), oldindex, null, null, null));
                        moved = true;
                        break;
                    }
                }
                // If no higher shape overlaps, ms goes to the end of the list.
                if (!moved)
                {
                    mapData.getShapes().add(ms);
                    uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.MAP_SHAPE, ms, mapData.getShapes().indexOf(ms), oldindex, null, null, null));
                }
            }
        }
        getUndoRedoHandler().push(uag);
    }

    public void moveShapeDown(List<MapObject> shapes)
    {
        UndoActionGroup uag = new UndoActionGroup();
        for (MapObject mo : shapes)
        {
            if (mo instanceof MapShape ms)
            {
                MapData mapData = mapUI.getMapData();
                int oldindex = mapData.getShapes().indexOf(ms);
                mapData.getShapes().remove(ms);
                boolean moved = false;
                // Searches downward from the shape just below ms. Inserting at i puts ms directly
                // below the first overlapping shape.
                for (int i = oldindex - 1; i >= 0; i-- )
                {
                    if (ms.getShape().intersects(mapData.getShapes().get(i).getShape().getBoundsInLocal()))
                    {
                        mapData.getShapes().add(Math.min(mapData.getShapes().size(),i),ms);
                        uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.MAP_SHAPE, ms, mapData.getShapes().indexOf(ms), oldindex, null, null, null));
                        moved = true;
                        break;
                    }
                }
                // If no lower shape overlaps, ms goes to index 0.
                if (!moved)
                {
                    mapData.getShapes().add(0,ms);
                    uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.MAP_SHAPE, ms, mapData.getShapes().indexOf(ms), oldindex, null, null, null));
                }
            }
        }
        getUndoRedoHandler().push(uag);
    }

    public void moveShapeBottom(List<MapObject> shapes)
    {
        UndoActionGroup uag = new UndoActionGroup();
        for (MapObject mo : shapes)
        {
            if (mo instanceof MapShape ms)
            {
                // Moves each shape to index 0. With several shapes, the last one handled ends up
                // lowest.
                int oldindex = mapUI.getMapData().getShapes().indexOf(ms);
                mapUI.getMapData().getShapes().remove(ms);
                (mapUI.getMapData().getShapes()).add(0,ms);
                uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.MAP_SHAPE, ms, mapUI.getMapData().getShapes().indexOf(ms), oldindex, null, null, null));
            }
        }
        getUndoRedoHandler().push(uag);
    }

    public void moveShapeTop(List<MapObject> shapes)
    {
        UndoActionGroup uag = new UndoActionGroup();
        for (MapObject mo : shapes)
        {
            if (mo instanceof MapShape ms)
            {
                // Appends each shape to the end. With several shapes, the last one handled ends up
                // at the end.
                int oldindex = mapUI.getMapData().getShapes().indexOf(ms);
                mapUI.getMapData().getShapes().remove(ms);
                (mapUI.getMapData().getShapes()).add(ms);
                uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.MAP_SHAPE, ms, mapUI.getMapData().getShapes().indexOf(ms), oldindex, null, null, null));
            }
        }
        getUndoRedoHandler().push(uag);
    }

    public void joinShapes(boolean undoEnabled)
    {
        // The first selected object must be a MapShape. It is the base that the other selected
        // shapes are merged into, and it keeps its styling.
        if (mapUI.getCurrentObjects().size() > 1 && mapUI.getCurrentObjects().get(0) instanceof MapShape orig)
        {
            loggerUI.addLogText("joining shapes", false);

            UndoActionGroup uag = new UndoActionGroup();

            // Cloned before any union so undo can restore the base's original geometry.
            MapShape dupe = orig.clone();
            Paint fill = orig.getShape().getFill();
            Paint stroke = orig.getShape().getStroke();
            double width = orig.getShape().getStrokeWidth();
            StrokeLineCap lineCap = orig.getShape().getStrokeLineCap();
            StrokeLineJoin lineJoin = orig.getShape().getStrokeLineJoin();
            double opacity = orig.getShape().getOpacity();

            Shape newShape = null;
            for (int i = 1; i < mapUI.getCurrentObjects().size(); i++)
            {
                if(mapUI.getCurrentObjects().get(i) instanceof MapShape)
                {
                    Shape s = ((MapShape)mapUI.getCurrentObjects().get(i)).getShape();
                    newShape = Shape.union(orig.getShape(),s);
                    orig.setShape(newShape);
                    // Restore the original shape's properties, which the union does not carry over
                    newShape.setStroke(stroke);
                    newShape.setStrokeWidth(width);
                    newShape.setStrokeLineCap(lineCap);
                    newShape.setStrokeLineJoin(lineJoin);
                    newShape.setFill(fill);
                    newShape.setOpacity(opacity);
                    // Delete the shape that was merged in
                    mapUI.getController().deleteShape((MapShape)mapUI.getCurrentObjects().get(i),uag);
                    loggerUI.addLogText("joined shapes", false);
                }
            }
            mapUI.draw();
            // Undo is pushed only if at least one union happened and undo is on. Without that, the
            // deletes added to uag are never pushed.
            if (newShape != null && undoEnabled)
            {
                uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, orig, newShape, dupe.getShape(), null, null, null));
                getUndoRedoHandler().push(uag);
            }
        }
    }

    /**
     * Turns each open Path into a filled polygon outline that tapers from mouthWidth to endWidth.
     */
    public void updateShapeToRiver(List<MapObject> mapShapes, Double mouthWidth, Double endWidth, String mouthEnd)
    {
        for (MapObject mo : mapShapes)
        {
            if (mo instanceof MapShape ms && ms.getShape() instanceof Path)
            {
                //A path with curve segments stops the whole conversion
                for (PathElement pe: ((Path)ms.getShape()).getElements())
                {
                    // This return stops the whole call, so shapes later in the list are not
                    // converted either.
                    if (pe instanceof CubicCurveTo)
                        return;
                }

                Shape oldShape = ms.getShape();

                List<Point2D> pts = ms.getShapePoints();
                List<Point2D> ptsOut = new ArrayList<>();
                double width = mouthWidth;
                // Width falls by a fixed step per point. For example, mouth 10, end 4 and 6 points
                // give a step of 1, widths 9 down to 4, and outline widths 13.5 down to 6 after
                // the 1.5 factor.
                double widthAdjustment = (mouthWidth - endWidth)/ pts.size();

                // Walks the points from whichever end lies on the mouthEnd side, so that end gets
                // the widest width. For "Right", if the first point is left of the last one, the
                // walk starts at the last point.
                if (    (pts.get(0).getX() < pts.get(pts.size()-1).getX() && "Right".equals(mouthEnd)) ||
                        (pts.get(0).getX() > pts.get(pts.size()-1).getX() && "Left".equals(mouthEnd)) ||
                        (pts.get(0).getY() < pts.get(pts.size()-1).getY() && "Bottom".equals(mouthEnd)) ||
                        (pts.get(0).getY() > pts.get(pts.size()-1).getY() && "Top".equals(mouthEnd))
                )
                {
                    //loop in reverse
                    for (int i = pts.size() -1; i >= 0; i--)
                    {
                        width -= widthAdjustment;
                        convertLineToPolygonHelper(pts, ptsOut, i, width * 1.5);
                    }
                }
                else
                {
                    for (int i = 0; i < pts.size(); i++)
                    {
                        width -= widthAdjustment;
                        convertLineToPolygonHelper(pts, ptsOut, i, width * 1.5);
                    }
                }

                Double[] ptsoutarray = new Double[ptsOut.size() * 2];
                for (int i = 0; i < ptsOut.size(); i++)
                {
                    ptsoutarray[i * 2] = ptsOut.get(i).getX();
                    ptsoutarray[i * 2 + 1] = ptsOut.get(i).getY();
                }

                Polygon p = new Polygon();
                p.getPoints().addAll(ptsoutarray);
                // The fill takes the old line's stroke colour so the river keeps its look, and a
                // stroke width of 0 leaves only the fill showing.
                p.setFill(ms.getShape().getStroke());
                p.setStroke(ms.getShape().getStroke());
                p.setStrokeWidth(0);
                p.setStrokeLineCap(StrokeLineCap.ROUND);
                p.setStrokeLineJoin(StrokeLineJoin.ROUND);
                ms.setShape(p);

                // Each converted shape pushes its own undo action, so converting several rivers
                // takes several undos.
                getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY_SHAPE, UndoAction.Thing.MAP_SHAPE, ms, p, oldShape, null, null, null));
            }
        }
    }

    /**
     * Like the other update methods, this changes the shapes even when undo is off; undoEnabled
     * only decides whether the group is pushed.
     */
    public void updateShapeStrokeType(boolean undoEnabled, List<MapObject> mapshapes, MapShape.StrokeType newValue)
    {
        UndoActionGroup uag = new UndoActionGroup();

        for (MapObject mo : mapshapes)
        {
            if (mo instanceof MapShape ms) {
                MapShape old = ms.clone();
                ms.setStrokeType(newValue);
                uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
            }
        }
        if (undoEnabled) getUndoRedoHandler().push(uag);
    }

    public void updateShapeStrokeWidth(boolean undoEnabled, List<MapObject> mapshapes, Double newValue)
    {
        UndoActionGroup uag = new UndoActionGroup();

        for (MapObject mo : mapshapes)
        {
            if (mo instanceof MapShape ms) {
                MapShape old = ms.clone();
                // The input is in hundredths, so 250 gives a stroke width of 2.5.
                ms.getShape().setStrokeWidth(newValue / 100);
                uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, ms.clone(), old, "strokewidth", null, null));
            }
        }
        if (undoEnabled) getUndoRedoHandler().push(uag);
    }

    public void updateShapeColorStroke(boolean undoEnabled, List<MapObject> mapshapes, Color newValue)
    {
        UndoActionGroup uag = new UndoActionGroup();

        for (MapObject mo : mapshapes)
        {
            if (mo instanceof MapShape ms)
            {
                MapShape old = ms.clone();
                ms.getShape().setStroke(newValue);
                uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, ms.clone(), old, "strokecolor", null, null));
            }
        }
        if (undoEnabled) getUndoRedoHandler().push(uag);

    }

    public void updateShapeTextureStroke(boolean undoEnabled, List<MapObject> mapshapes, TextureType newValue)
    {
        UndoActionGroup uag = new UndoActionGroup();

        for (MapObject mo : mapshapes)
        {
            if (mo instanceof MapShape ms) {
                MapShape old = ms.clone();
                // The texture icon is tiled in 50 by 25 pixel cells at absolute size, since
                // proportional is false.
                final ImagePattern newtexture = new ImagePattern(newValue.getIcon(), 0, 0, 50, 25, false);
                ms.setStrokeTexture(newValue);
                ms.getShape(mapUI.getMapData(), mapUI.viewLevel).setStroke(newtexture);
                uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, ms.clone(), old, "strokecolor", newtexture, null));
            }
        }
        if (undoEnabled) getUndoRedoHandler().push(uag);
    }

    public void updateShapeNoFill(boolean undoEnabled, List<MapObject> mapshapes)
    {
        UndoActionGroup uag = new UndoActionGroup();

        for (MapObject mo : mapshapes)
        {
            if (mo instanceof MapShape ms)
            {
                MapShape old = ms.clone();
                ms.setFillTexture(null);
                ms.getShape(mapUI.getMapData(), mapUI.viewLevel).setFill(null);
                uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
            }
        }
        if (undoEnabled) getUndoRedoHandler().push(uag);
    }

    public void updateShapeColorFill(boolean undoEnabled, List<MapObject> mapshapes, Color newValue)
    {
        UndoActionGroup uag = new UndoActionGroup();
        for (MapObject mo : mapshapes)
        {
            if (mo instanceof MapShape ms)
            {
                // Every shape adds to the shared group, so one undo reverts the fill on all of
                // them.
                updateShapeColorFill(undoEnabled, uag, ms, newValue);
            }
        }

        if (undoEnabled) getUndoRedoHandler().push(uag);
    }

    /**
     * A given group takes precedence. undoEnabled is checked only when uag is null and the action
     * would be pushed alone.
     */
    public void updateShapeColorFill(boolean undoEnabled, UndoActionGroup uag, MapShape ms, Color newValue)
    {
        MapShape old = ms.clone();
        ms.getShape().setFill(newValue);
        UndoAction ua = new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null);

        if (uag != null)
        {
            uag.addAction(ua);
        }
        else
        {
            if (undoEnabled) getUndoRedoHandler().push(ua);
        }
    }

    public void updateShapeTextureFill(boolean undoEnabled, List<MapObject> mapshapes, TextureType newValue)
    {
        UndoActionGroup uag = new UndoActionGroup();
        for (MapObject mo : mapshapes)
        {
            if (mo instanceof MapShape ms)
            {
                updateShapeTextureFill(undoEnabled, uag, ms, newValue);
            }
        }

        if (undoEnabled) getUndoRedoHandler().push(uag);
    }

    public void updateShapeTextureFill(boolean undoEnabled, UndoActionGroup uag, MapShape ms, TextureType newValue)
    {
        MapShape old = ms.clone();
        // Same 50 by 25 absolute tiling as the stroke texture. The pattern is also passed to the
        // undo action.
        final ImagePattern newtexture = new ImagePattern(newValue.getIcon(), 0, 0, 50, 25, false);
        ms.setFillTexture(newValue);
        ms.getShape(mapUI.getMapData(), mapUI.viewLevel).setFill(newtexture);
        UndoAction ua = new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, ms.clone(), old, "fillcolor", newtexture, null);

        if (uag != null)
        {
            uag.addAction(ua);
        }
        else
        {
            if (undoEnabled) getUndoRedoHandler().push(ua);
        }
    }

    public void updateShapeOpacity(boolean undoEnabled, List<MapObject> mapshapes, Double newValue)
    {
        UndoActionGroup uag = new UndoActionGroup();

        for (MapObject mo : mapshapes)
        {
            if (mo instanceof MapShape ms)
            {
                MapShape old = ms.clone();
                // The input is in hundredths, so 50 gives an opacity of 0.5.
                ms.getShape().setOpacity(newValue / 100);
                uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
            }
        }
        if (undoEnabled) getUndoRedoHandler().push(uag);
    }

    public void updateShapeTags(boolean undoEnabled, List<MapObject> mapshapes, String newValue)
    {
        UndoActionGroup uag = new UndoActionGroup();

        for (MapObject mo : mapshapes)
        {
            if (mo instanceof MapShape ms)
            {
                MapShape old = ms.clone();
                ms.setTags(newValue);
                uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
            }
        }
        if (undoEnabled) getUndoRedoHandler().push(uag);
    }

    public void updateShapeWorld(boolean undoEnabled, List<MapObject> mapshapes, boolean newValue)
    {
        UndoActionGroup uag = new UndoActionGroup();

        for (MapObject mo : mapshapes)
        {
            if (mo instanceof MapShape ms)
            {
                // Each shape's change goes into the shared group, which is pushed once at the end
                // if undo is on.
                updateShapeWorld(undoEnabled, ms, newValue, uag);
            }
        }
        if (undoEnabled) getUndoRedoHandler().push(uag);
    }
}
