package com.obvibex.ographer.model;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.undo.UndoAction;
import com.obvibex.ographer.undo.UndoActionGroup;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

public class MapController {
    final MapData mapData;
    final MapUI mapUI;

    private Polygon getPolygonMatchingTile(double basex, double basey) {
        Polygon p;
        // The tile outline is always built at 300 x 300, whatever the map's tile size. Some
        // coordinates are truncated to int so the vertices land on whole pixels.
        double w = 300.0;
        double h = 300.0;
        // COLUMNS gives a flat-topped hexagon and ROWS a pointy-topped one. Any other orientation
        // produces a square.
        if (mapUI.getMapData().getTileOrientation() == HexOrientation.COLUMNS) {
            double[] pts = {
                    basex, (int)(basey + (h / 2)),
                    basex + (w / 4), (int)(basey + h),
                    basex + (w * 3 / 4), basey + h,
                    basex + w, basey + (h / 2),
                    basex + (w * 3 / 4), basey,
                    basex + (w / 4), basey
                    };
            p = new Polygon(pts);
        } else if (mapUI.getMapData().getTileOrientation() == HexOrientation.ROWS) {
            double[] pts = {
                    (int)(basex + (w / 2)), (int)(basey + h),
                    (int)(basex + w), (int)(basey + (h * 3 / 4) + .5),
                    (int)(basex + w), (int)(basey + (h / 4) + .5),
                    (int)(basex + (w / 2)), basey,
                    basex, (int)(basey + (h / 4) + .5),
                    basex, (int)(basey + (h * 3 / 4) + .5) };
            p = new Polygon(pts);
        } else { //default to square
            double[] pts = {
                    basex, basey,
                    basex, basey + h,
                    basex + w, basey + h,
                    basex + w, basey };
            p = new Polygon(pts);
        }
        return p;
    }

    public void addShapeComplete(MapShape ms) {
        mapUI.getMapData().getShapes().add(ms);
        // The shape is added to the map before the undo entry is pushed, so undoing ADD has
        // something to remove.
        getUndoRedoHandler().push(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
    }

    public MapShape createNewCurrentShape(ViewLevel vl, Shape shape, MapShape.CreationType creationtype,
                                          MapShape.StrokeType linetype, boolean gmonly, String tags,
                                          double extraLineDistance, double extraLineLength, double extraLineWidth, double extraLineSeparation,
                                          boolean isWorld, boolean isContinent, boolean isKingdom, boolean isProvince, MapLayer layer, double strokewidth, double opacity,
                                          boolean snapvertices, boolean matchtileborders,
                                          boolean dropshadow, Color dropshadowcolor, double dropshadowoffsetx, double dropshadowoffsety, double dropshadowspread, double dropshadowradius,
                                          boolean innershadow, Color innercolor, double inneroffsetx, double inneroffsety, double innerchoke, double innerradius, boolean boxblur, double boxblurwidth, double boxblurheight, int boxbluriters,
                                          StrokeLineCap strokelinecap, StrokeLineJoin strokelinejoin,
                                          boolean iscolorfill, Color colorfill, boolean istexturefill, TextureType texturetype,
                                          boolean iscolorstroke, Color strokecolor, boolean istexturestroke, TextureType texturestroke
    ) {
        // The same view level is passed twice, as both of the first two MapShape arguments.
        MapShape ms = new MapShape(vl, vl, shape, creationtype, linetype, gmonly, tags, extraLineDistance, extraLineLength, extraLineWidth, extraLineSeparation, isWorld, isContinent, isKingdom, isProvince, layer);
        updateCurrentShapeSettings(ms, strokewidth, opacity, snapvertices, matchtileborders,
                dropshadow, dropshadowcolor, dropshadowoffsetx, dropshadowoffsety, dropshadowspread, dropshadowradius,
                innershadow, innercolor, inneroffsetx, inneroffsety, innerchoke, innerradius, boxblur, boxblurwidth, boxblurheight, boxbluriters,
                strokelinecap, strokelinejoin,
                iscolorfill, colorfill, istexturefill, texturetype,
                iscolorstroke, strokecolor, istexturestroke, texturestroke
        );
        return ms;
    }
    public void updateCurrentShapeSettings(MapShape ms, double strokewidth, double opacity, boolean snapvertices, boolean matchtileborders,
                                           boolean dropshadow, Color dropshadowcolor, double dropshadowoffsetx, double dropshadowoffsety, double dropshadowspread, double dropshadowradius,
                                           boolean innershadow, Color innercolor, double inneroffsetx, double inneroffsety, double innerchoke, double innerradius, boolean boxblur, double boxblurwidth, double boxblurheight, int boxbluriters,
                                           StrokeLineCap strokelinecap, StrokeLineJoin strokelinejoin,
                                           boolean iscolorfill, Color colorfill, boolean istexturefill, TextureType texturetype,
                                           boolean iscolorstroke, Color strokecolor, boolean istexturestroke, TextureType texturestroke
    ) {
        // The null check uses the no-argument getShape(), while most writes below go through
        // getShape(mapData, viewLevel). Both are expected to refer to the same shape.
        if (ms == null || ms.getShape() == null) { //nothing to update without a shape
            return;
        }

        ms.getShape(mapData,mapUI.viewLevel).setStrokeWidth(strokewidth);
        ms.getShape(mapData,mapUI.viewLevel).setOpacity(opacity);
        ms.setSnapVertices(snapvertices);
        ms.setMatchTileBorders(matchtileborders);
        ms.setDropShadow(dropshadow);
        ms.setDsColor(dropshadowcolor);
        ms.setDsOffsetX(dropshadowoffsetx);
        ms.setDsOffsetY(dropshadowoffsety);
        ms.setDsSpread(dropshadowspread);
        ms.setDsRadius(dropshadowradius);
        ms.setInnerShadow(innershadow);
        ms.setInsColor(innercolor);
        ms.setInsOffsetX(inneroffsetx);
        ms.setInsOffsetY(inneroffsety);
        ms.setInsChoke(innerchoke);
        ms.setInsRadius(innerradius);
        ms.setBoxBlur(boxblur);
        ms.setBbWidth(boxblurwidth);
        ms.setBbHeight(boxblurheight);
        ms.setBbIterations(boxbluriters);

        ms.getShape().setStrokeLineCap(strokelinecap);
        ms.getShape().setStrokeLineJoin(strokelinejoin);

        //Color Fill
        if (iscolorfill) {
            ms.getShape(mapData,mapUI.viewLevel).setFill(colorfill);
        //Texture Fill
        } else if (istexturefill && texturetype != null){
            Image fillicon = texturetype.getIcon();
            // The texture pattern is sized to one tile, so fills repeat once per tile.
            ms.getShape(mapData,mapUI.viewLevel).setFill(new ImagePattern(fillicon, 0, 0, mapData.getTileWidth(), mapData.getTileHeight(), false));
            ms.setFillTexture(texturetype);
        //No Fill
        } else {
            ms.getShape(mapData,mapUI.viewLevel).setFill(null);
        }

        //Color Stroke
        if (iscolorstroke) {
            ms.getShape(mapData,mapUI.viewLevel).setStroke(strokecolor);
            //Texture Stroke
        } else if (istexturestroke && texturestroke != null) {
            // Texture strokes repeat on a fixed 50 x 25 cell, regardless of tile size.
            ms.getShape(mapData,mapUI.viewLevel).setStroke(new ImagePattern(texturestroke.getIcon(), 0, 0, 50,25, false));
            ms.setStrokeTexture(texturestroke);
        }
    }


    public void deletePointFromShape(boolean undoEnabled, MapShape ms, Point2D pt) {
        // Snapshots are taken before and after the removal so the undo MODIFY can restore either
        // state.
        MapShape oldms = ms.clone();
        ms.removePoint(pt);
        MapShape newms = ms.clone();
        if (undoEnabled)
            mapUI.getController().getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, newms, oldms, null, null, null));
    }

    private void addPointToShape(MapShape ms, UndoActionGroup uag, ViewLevel vl, Point2D modelpt, boolean isAltDown, boolean useMoveTo, int position, boolean undoable, boolean isFractal, double arcStart, double arcExtent, ArcType arcType) {
        if (ms.getShape(mapData,vl) instanceof Polygon) {
            // A non-negative position forces an insert even without Alt. Such inserts push their
            // own undo entry instead of adding to uag.
            if (isAltDown || position >= 0) {
                Polygon p = ((Polygon)ms.getShape(mapData,vl));
                insertPointInPolygon(modelpt, p, position, ms, undoable);
            } else if (isFractal) {
                ms.fractalize(uag, modelpt, 50, 8);
                if (undoable)
                    getUndoRedoHandler().push(uag);
            } else {
                Polygon p = ((Polygon) ms.getShape(mapData,vl));
                p.getPoints().addAll(modelpt.getX(), modelpt.getY());
                if (undoable)
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, ms, modelpt, null, null, null, null));
            }
        } if (ms.getShape(mapData,vl) instanceof Arc) {
            Arc a = ((Arc)ms.getShape(mapData,vl));
            a.setStartAngle(arcStart);
            a.setLength(arcExtent);
            a.setType(arcType);
            Point2D origcenter = new Point2D(a.getCenterX(), a.getCenterY());
            Point2D origradius = new Point2D(a.getRadiusX(), a.getRadiusY());
            // A centre at (0,0) is taken to mean no centre has been set yet, so the first click
            // sets the centre. Later clicks set the radii from the distance to that centre. An arc
            // genuinely centred at the origin can therefore never get its radius from a click.
            if (a.getCenterX() == 0 && a.getCenterY() == 0) {
                a.setCenterX(modelpt.getX());
                a.setCenterY(modelpt.getY());
            } else {
                double x = modelpt.getX() - a.getCenterX();
                double y = modelpt.getY() - a.getCenterY();
                a.setRadiusX(Math.abs(x));
                a.setRadiusY(Math.abs(y));
            }
            // The undo entry holds the new and original centre and radius, so either click can be
            // reverted.
            if (undoable)
                uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, ms,
                        new Point2D(a.getCenterX(), a.getCenterY()), origcenter,
                        new Point2D(a.getRadiusX(), a.getRadiusY()), origradius, null));
        } if (ms.getShape(mapData,vl) instanceof Path) {
            Path p = ((Path)ms.getShape(mapData,vl));
            // An empty path must start with a MoveTo, whatever the creation type.
            if (p.getElements().size() == 0) {
                MoveTo moveTo = new MoveTo();
                moveTo.setX(modelpt.getX());
                moveTo.setY(modelpt.getY());
                p.getElements().add(moveTo);
                if (undoable)
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, ms, moveTo, null, p.getElements().indexOf(moveTo), null, null));
            } else if (ms.getCreationType() == MapShape.CreationType.CURVE) {
                if (isAltDown) { //Alt inserts a straight line segment
                    LineTo lineTo = new LineTo();
                    lineTo.setX(modelpt.getX());
                    lineTo.setY(modelpt.getY());
                    insertPointInPath(modelpt, p, lineTo, position, ms, undoable);
                } else {
                    // A curve takes three clicks: control point 1, then control point 2, then the
                    // endpoint. Only the third click adds a segment and resets both control
                    // points.
                    if (mapUI.curveTo1 != null && mapUI.curveTo2 != null) {
                        CubicCurveTo cubicTo = new CubicCurveTo();
                        cubicTo.setControlX1(mapUI.curveTo1.getX());
                        cubicTo.setControlY1(mapUI.curveTo1.getY());
                        cubicTo.setControlX2(mapUI.curveTo2.getX());
                        cubicTo.setControlY2(mapUI.curveTo2.getY());
                        cubicTo.setX(modelpt.getX());
                        cubicTo.setY(modelpt.getY());
                        p.getElements().add(cubicTo);
                        if (undoable)
                            uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, ms, cubicTo, null, p.getElements().indexOf(cubicTo), null, null));
                        mapUI.curveTo1 = null; //Formation of Curve complete, clear out partial points.
                        mapUI.curveTo2 = null;
                    } else if (mapUI.curveTo1 == null) {
                        mapUI.curveTo1 = modelpt; //Set curve control point #1
                    } else {
                        mapUI.curveTo2 = modelpt; //Set curve control point #2
                    }
                }
            } else {
                if (useMoveTo) {
                    MoveTo moveTo = new MoveTo();
                    moveTo.setX(modelpt.getX());
                    moveTo.setY(modelpt.getY());
                    p.getElements().add(moveTo);
                    if (undoable)
                        uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, ms, moveTo, null, p.getElements().indexOf(moveTo), null, null));
                } else {
                    LineTo lineTo = new LineTo();
                    lineTo.setX(modelpt.getX());
                    lineTo.setY(modelpt.getY());
                    if (isAltDown) {
                        System.out.println("adding line to path:" + position);
                        insertPointInPath(modelpt, p, lineTo, position, ms, undoable);
                    } else if (isFractal) {
                        ms.fractalize(uag, modelpt, 50, 8);
                    } else {
                        p.getElements().add(lineTo);
                        if (undoable)
                            uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, ms, lineTo, null, p.getElements().indexOf(lineTo), null, null));
                    }
                }
            }
        }
    }

    /**
     * Finds the closest vertex of the polygon and inserts the point next to it,
     * on the side of the nearer neighbouring vertex, unless a position is given.
     */
    public void insertPointInPolygon(Point2D modelpt, Polygon p, int position, MapShape ms, boolean undoable) {
        double mindistance = Double.MAX_VALUE;
        int closestindex = -1;

        // A given position is used as a raw index into the flat coordinate list, with no search
        // and no neighbour check. It must be even and no larger than the list size.
        if (position >= 0) {
            closestindex = position;
        } else {
            // Points are stored as a flat x,y list, so the loop steps by 2 and closestindex is
            // always even.
            for (int i = 0; i < p.getPoints().size(); i = i + 2) {
                double distance = modelpt.distance(p.getPoints().get(i), p.getPoints().get(i + 1));
                if (distance < mindistance) {
                    mindistance = distance;
                    closestindex = i;
                }
            }

            // Wrap-around neighbours of the nearest vertex: adding size before subtracting keeps
            // the index non-negative. With 8 values (4 vertices) and closestindex 0, the prior
            // pair is at 6 and 7, and the next pair is at 2 and 3. A polygon with no points leaves
            // closestindex at -1, and this lookup then fails.
            double priordistance = modelpt.distance(p.getPoints().get((p.getPoints().size() + closestindex - 2) % p.getPoints().size()),
                    p.getPoints().get((p.getPoints().size() + closestindex - 1) % p.getPoints().size()));
            double nextdistance = modelpt.distance(p.getPoints().get((closestindex + 2) % p.getPoints().size()),
                    p.getPoints().get((closestindex + 3) % p.getPoints().size()));
            // When the next vertex is nearer than the prior one, the point belongs on the edge
            // toward it, so the insert index moves one pair (two values) forward.
            if (nextdistance < priordistance) {
                closestindex = closestindex + 2;
            }
        }

        MapShape msold = ms.clone();
        // Inserting Y first and then X at the same index leaves them in X,Y order, so the new
        // vertex lands before the old vertex at closestindex. Swapping the two calls would store
        // the pair reversed.
        p.getPoints().add(closestindex, modelpt.getY());
        p.getPoints().add(closestindex, modelpt.getX());
        MapShape msnew = ms.clone();
        if (undoable)
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, msnew, msold, closestindex, null, null));
    }

    /**
     * Inserts a vertex into a path near its closest endpoint, or at position when that is
     * non-negative. A given position is still routed through the start, end and middle branches
     * below.
     */
    public void insertPointInPath(Point2D modelpt, Path p, LineTo lineTo, int position, MapShape ms, boolean undoable) {
        double mindistance = Double.MAX_VALUE;
        int closestindex = -1;

        if (position >= 0) {
            closestindex = position;
        } else {
            int count = 0;
            // count is the element index across all element kinds, so closestindex can be used
            // directly with getElements().
            for (PathElement pe : p.getElements()) {
                if (pe instanceof LineTo) {
                    double distance = modelpt.distance(((LineTo) pe).getX(), ((LineTo) pe).getY());
                    if (distance < mindistance) {
                        mindistance = distance;
                        closestindex = count;
                    }
                } if (pe instanceof CubicCurveTo) {
                    double distance = modelpt.distance(((CubicCurveTo) pe).getX(), ((CubicCurveTo) pe).getY());
                    if (distance < mindistance) {
                        mindistance = distance;
                        closestindex = count;
                    }
                } else if (pe instanceof MoveTo) {
                    double distance = modelpt.distance(((MoveTo) pe).getX(), ((MoveTo) pe).getY());
                    if (distance < mindistance) {
                        mindistance = distance;
                        closestindex = count;
                    }
                }
                count++;
            }
        }
        // A new point nearest the start becomes the new MoveTo, and the old start becomes a LineTo
        // right after it. The path then still begins with a MoveTo.
        if (closestindex == 0) { //If at start of the path, add line to the front
            MapShape msold = ms.clone();
            PathElement oldStart = p.getElements().get(0);
            Point2D oldPt = null;
            if (oldStart instanceof MoveTo) {
                MoveTo oldStartMoveTo = (MoveTo) oldStart;
                oldPt = new Point2D(oldStartMoveTo.getX(), oldStartMoveTo.getY());
            } else if (oldStart instanceof LineTo) {
                LineTo oldStartLineTo = (LineTo) oldStart;
                oldPt = new Point2D(oldStartLineTo.getX(), oldStartLineTo.getY());
            }
            // When element 0 is a CubicCurveTo, oldPt stays null and the path is left unchanged.
            // An undo entry is still pushed in that case.
            if (oldPt != null) {
                p.getElements().remove(0); //Remove the old Start point
                MoveTo newStart = new MoveTo();
                newStart.setX(lineTo.getX()); //Add new start point using the modelpt from lineTo
                newStart.setY(lineTo.getY());
                lineTo.setX(oldPt.getX()); //Change the lineTo to the oldStart
                lineTo.setY(oldPt.getY());
                // addFirst is called twice, so the new MoveTo ends up ahead of the reused lineTo.
                p.getElements().addFirst(lineTo); //add the old Start lineTo
                p.getElements().addFirst(newStart); //add the new Start to the very front
            }
            MapShape msnew = ms.clone();
            if (undoable)
                getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, msnew, msold, closestindex, null, null));
        } else if (closestindex == p.getElements().size() - 1) {
            MapShape msold = ms.clone();
            p.getElements().add(closestindex, lineTo);
            MapShape msnew = ms.clone();
            if (undoable)
                getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, msnew, msold, closestindex, null, null));
        } else {
            MapShape msold = ms.clone();
            PathElement priorpe = p.getElements().get(closestindex);
            double priordistance = Double.MAX_VALUE;
            if (priorpe instanceof LineTo) {
                priordistance = modelpt.distance(((LineTo) priorpe).getX(), ((LineTo) priorpe).getY());
            } else if (priorpe instanceof CubicCurveTo) {
                priordistance = modelpt.distance(((CubicCurveTo) priorpe).getX(), ((CubicCurveTo) priorpe).getY());
            }else if (priorpe instanceof MoveTo) {
                priordistance = modelpt.distance(((MoveTo) priorpe).getX(), ((MoveTo) priorpe).getY());
            }

            // closestindex is neither first nor last here, so closestindex+1 always exists.
            PathElement nextpe = p.getElements().get(closestindex+1);
            double nextdistance = Double.MAX_VALUE;
            if (nextpe instanceof LineTo) {
                nextdistance = modelpt.distance(((LineTo) nextpe).getX(), ((LineTo) nextpe).getY());
            } else if (nextpe instanceof CubicCurveTo) {
                nextdistance = modelpt.distance(((CubicCurveTo) nextpe).getX(), ((CubicCurveTo) nextpe).getY());
            } else if (nextpe instanceof MoveTo) {
                nextdistance = modelpt.distance(((MoveTo) nextpe).getX(), ((MoveTo) nextpe).getY());
            }

            // The comparison uses the point at closestindex and the one after it. It inserts
            // before the next element only when that element is nearer.
            if (nextdistance < priordistance) {
                closestindex = closestindex + 1;
            }

            // Curve shapes get a cubic segment whose control points are 150 units (50 * 3) away on
            // each diagonal. For a point at (400, 400), the controls are (250, 250) and (550,
            // 550).
            if (ms.getCreationType() == MapShape.CreationType.CURVE) {
                CubicCurveTo cubicTo = new CubicCurveTo();
                cubicTo.setControlX1(modelpt.getX() - 50 * 3);
                cubicTo.setControlY1(modelpt.getY() - 50 * 3);
                cubicTo.setControlX2(modelpt.getX() + 50 * 3);
                cubicTo.setControlY2(modelpt.getY() + 50 * 3);
                cubicTo.setX(modelpt.getX());
                cubicTo.setY(modelpt.getY());
                p.getElements().add(closestindex, cubicTo);
            } else {
                p.getElements().add(closestindex, lineTo);
            }
            MapShape msnew = ms.clone();
            if (undoable)
                getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, msnew, msold, closestindex, null, null));
        }
    }
}
