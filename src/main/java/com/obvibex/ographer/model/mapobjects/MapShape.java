/*
 * Wraps a JavaFX Polygon, Path or Arc as a map object, and keeps the shape's drawing style, effect
 * settings, stroke and creation kinds, layer and map-scale flags with its geometry. The geometry
 * lives in one Shape node that the methods edit in place. move, updatePoint, removePoint and
 * fractalize change its coordinates, and convertShape rescales them between view levels through
 * MapData, recording the new level in currentShapeViewLevel so the next conversion starts from it.
 * makeIdenticalTo copies every setting, a fresh copy of the geometry, and the shape's stroke, fill
 * and opacity; clone builds on it. The static helpers flatten a shape into points for editing
 * handles and printing, and getXMLString writes all settings and points out as XML.
 */
package com.obvibex.ographer.model.mapobjects;

import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapDataIO;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.undo.UndoAction;
import com.obvibex.ographer.undo.UndoActionGroup;
import com.obvibex.ographer.undo.Undoable;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

/**
 * Class to support dynamically created shapes to map to the MapObjects framework
 *
 */
public class MapShape extends MapObject implements Undoable {
    /**
     * The single JavaFX node holding the geometry and its stroke, fill and opacity; most methods
     * here mutate it in place, and setShape or makeIdenticalTo swap it for another node.
     */
    private Shape shape;

    private ViewLevel highestViewLevel; //What is the highest ViewLevel to show this object?
    private ViewLevel currentShapeViewLevel; //What is the ViewLevel of the original shape? Used to compute the current drawn size and location

    private boolean snapVertices; //if polygon, keep vertices snapped to tile borders when moved
    private boolean matchTileBorders; //if polygon, match its vertices with tile borders
    /**
     * Free-form tag text, written to XML through MapDataIO.toEscapedXML.
     */
    private String tags;

    // drop shadow
    private boolean dropShadow = false;
    /**
     * The drop shadow, inner shadow and box blur settings are only stored, copied by
     * makeIdenticalTo and written out by getXMLString; nothing in this class applies them to the
     * shape.
     */
    private double dsSpread;
    private double dsRadius;
    private double dsOffsetX;
    private double dsOffsetY;
// inner shadow
    private boolean innerShadow = false;
    private double insChoke;
    private double insRadius;
    private double insOffsetX;
    private double insOffsetY;
    // box blur
    private boolean boxBlur = false;
    private double bbWidth;
    private double bbHeight;
    /**
     * Iteration count for the box blur; it is an int, so it is written to XML without a decimal
     * part.
     */
    private int bbIterations;

    /**
     * Shadow colours may be null; getXMLString then writes the literal text null for them.
     */
    private Color dsColor;
    private Color insColor;

    /**
     * Layer this shape belongs to; when null, the XML mapLayer attribute is written empty.
     */
    private MapLayer mapLayer;

    /**
     * Textures may be null; getXMLString writes an empty attribute for a missing texture and
     * otherwise its type field.
     */
    private TextureType fillTexture;
    private TextureType strokeTexture;
    private StrokeType strokeType;
    /**
     * Records how the shape was drawn; stored, copied and written to XML by its enum name.
     */
    private CreationType creationType;

    public enum CreationType { BASIC, CURVE, FRACTAL };

    /**
     * Map-scale flags set from the constructor, changed by setters and written to XML;
     * isGradientEdge is set only through its setter or makeIdenticalTo, and getXMLString does not
     * write it.
     */
    private boolean isWorld;
    private boolean isContinent;
    private boolean isKingdom;
    private boolean isProvince;
    private boolean isGradientEdge;

    /**
     * Extra line settings passed in at construction, then copied and serialized as plain numbers;
     * nothing in this class reads them for drawing.
     */
    private double extraLineLength;
    private double extraLineWidth;
    private double extraLineDistance;
    private double extraLineSeparation;

    /**
     * Stroke styles a shape may be drawn with; getXMLString writes the chosen name, or an empty
     * value when none is set.
     */
    public enum StrokeType { SIMPLE, CROSS_HATCH, DASHED, DOTTED, ELEVATION, ELEV_INVERTED, RAILROAD, COAST };

    /**
     * Stores the given settings and keeps the caller's node itself as this object's geometry,
     * without copying it. Effect settings, textures, snapVertices, matchTileBorders and
     * isGradientEdge keep their Java defaults of false, zero or null. gmOnly is a field inherited
     * from MapObject.
     */
    public MapShape(ViewLevel hvl, ViewLevel cvl, Shape s, CreationType creationtype,
            StrokeType st, boolean gmOnly, String tags,
            double extraLineDistance, double extraLineLength, double extraLineWidth, double extraLineSeparation,
            boolean isWorld, boolean isContinent, boolean isKingdom, boolean isProvince, MapLayer maplayer) {
        this.shape = s;
        this.highestViewLevel = hvl;
        this.currentShapeViewLevel = cvl;
        this.creationType = creationtype;
        this.strokeType = st;
        this.gmOnly = gmOnly;
        this.tags = tags;
        this.extraLineDistance = extraLineDistance;
        this.extraLineLength = extraLineLength;
        this.extraLineWidth = extraLineWidth;
        this.extraLineSeparation = extraLineSeparation;
        this.isWorld = isWorld;
        this.isContinent = isContinent;
        this.isKingdom = isKingdom;
        this.isProvince = isProvince;
        this.mapLayer = maplayer;
    }
    @Override
    public MapShape clone() {
        // The constructor arguments only seed the new object. makeIdenticalTo then overwrites
        // every field and, for Polygon, Path and Arc, replaces the shared shape with a fresh copy,
        // so edits to the clone leave this object's geometry alone.
        MapShape ms = new MapShape(highestViewLevel, currentShapeViewLevel, shape, creationType, strokeType, gmOnly, tags,
                extraLineLength, extraLineWidth, extraLineDistance, extraLineSeparation,
                isWorld, isContinent, isKingdom, isProvince, mapLayer);
        ms.makeIdenticalTo(this);
        return ms;
    }
    /**
     * Copies all settings and the geometry of another MapShape onto this one; any other Undoable
     * is ignored. For Polygon, Path and Arc the geometry is rebuilt as new nodes, so the two
     * objects no longer share points after the call.
     */
    @Override
    public void makeIdenticalTo(Undoable u) {
        if (u instanceof MapShape) {
            MapShape ms = (MapShape) u;

            // Style values are captured before setShape runs. When u is this object, ms.getShape()
            // would afterwards return the new node, which starts with JavaFX default stroke, fill
            // and opacity.
            Paint stroke = ms.getShape().getStroke();
            double strokeWidth = ms.getShape().getStrokeWidth();
            StrokeLineCap slc = ms.getShape().getStrokeLineCap();
            StrokeLineJoin slj = ms.getShape().getStrokeLineJoin();
            Paint fill = ms.getShape().getFill();
            double opacity = ms.getShape().getOpacity();

            this.highestViewLevel = ms.highestViewLevel;
            this.currentShapeViewLevel = ms.currentShapeViewLevel;
            this.gmOnly = ms.gmOnly;
            this.snapVertices = ms.snapVertices;
            this.matchTileBorders = ms.matchTileBorders;
            this.tags = ms.tags;

            this.extraLineDistance = ms.extraLineDistance;
            this.extraLineLength = ms.extraLineLength;
            this.extraLineWidth = ms.extraLineWidth;
            this.extraLineSeparation = ms.extraLineSeparation;

            this.dropShadow = ms.dropShadow;
            this.dsSpread = ms.dsSpread;
            this.dsRadius = ms.dsRadius;
            this.dsOffsetX = ms.dsOffsetX;
            this.dsOffsetY = ms.dsOffsetY;
            this.dsColor = ms.dsColor;

            this.innerShadow = ms.innerShadow;
            this.insRadius = ms.insRadius;
            this.insChoke = ms.insChoke;
            this.insOffsetX = ms.insOffsetX;
            this.insOffsetY = ms.insOffsetY;

            this.boxBlur = ms.boxBlur;
            this.bbWidth = ms.bbWidth;
            this.bbHeight = ms.bbHeight;
            this.bbIterations = ms.bbIterations;

            this.insColor = ms.insColor;
            this.mapLayer = ms.mapLayer;

            this.fillTexture = ms.fillTexture;
            this.strokeTexture = ms.strokeTexture;
            this.strokeType = ms.strokeType;
            this.creationType = ms.creationType;

            this.isWorld = ms.isWorld;
            this.isContinent = ms.isContinent;
            this.isKingdom = ms.isKingdom;
            this.isProvince = ms.isProvince;
            this.isGradientEdge = ms.isGradientEdge;

            // Shapes of any other type keep the current node, and the captured style is still
            // written back onto it below.
            if (ms.getShape() instanceof Polygon) {
                Polygon polygon = new Polygon();
                // Coordinates are boxed Double values in a flat x,y list, so copying the list
                // gives independent points.
                polygon.getPoints().addAll(((Polygon)ms.getShape()).getPoints());
                setShape(polygon);
            } else if (ms.getShape() instanceof Path) {
                Path copy = new Path();
                Path srcPath = (Path) ms.getShape();

                // Each element is rebuilt by type. MoveTo, LineTo, CubicCurveTo and ClosePath are
                // copied, and any other element type is left out of the copy.
                for (int i = 0; i < srcPath.getElements().size(); i++) {
                    PathElement pe = srcPath.getElements().get(i);
                    if (pe instanceof MoveTo) {
                        MoveTo mt = (MoveTo) pe;
                        MoveTo newMoveTo = new MoveTo(mt.getX(), mt.getY());
                        copy.getElements().add(newMoveTo);
                    } else if (pe instanceof LineTo) {
                        LineTo lt = (LineTo) pe;
                        LineTo newLineTo = new LineTo(lt.getX(), lt.getY());
                        copy.getElements().add(newLineTo);
                    } else if (pe instanceof CubicCurveTo) {
                        CubicCurveTo ct = (CubicCurveTo) pe;
                        CubicCurveTo newCurveTo = new CubicCurveTo(ct.getControlX1(), ct.getControlY1(),
                                ct.getControlX2(), ct.getControlY2(), ct.getX(), ct.getY());
                        copy.getElements().add(newCurveTo);
                    } else if (pe instanceof ClosePath) {
                        ClosePath newClosePath = new ClosePath();
                        copy.getElements().add(newClosePath);
                    }
                }
                // The fill rule is the only Path property copied besides the elements; the stroke
                // style follows after the branches.
                copy.setFillRule(srcPath.getFillRule());
                setShape(copy);
            } else if (ms.getShape() instanceof Arc) {
                // Every Arc geometry property is copied one by one, including type and sweep
                // length, so the new arc draws the same outline.
                Arc copy = new Arc();
                Arc srcArc = (Arc) ms.getShape();
                copy.setCenterX(srcArc.getCenterX());
                copy.setCenterY(srcArc.getCenterY());
                copy.setRadiusX(srcArc.getRadiusX());
                copy.setRadiusY(srcArc.getRadiusY());
                copy.setStartAngle(srcArc.getStartAngle());
                copy.setType(srcArc.getType());
                copy.setLength(srcArc.getLength());
                setShape(copy);
            }

            // Reapplies the source's stroke, width, cap, join, fill and opacity to whichever node
            // is now current.
            getShape().setStroke(stroke);
            getShape().setStrokeWidth(strokeWidth);
            getShape().setStrokeLineCap(slc);
            getShape().setStrokeLineJoin(slj);
            getShape().setFill(fill);
            getShape().setOpacity(opacity);
        }
    }

    public boolean isWorld() {
        return isWorld;
    }

    public void setWorld(boolean isWorld) {
        this.isWorld = isWorld;
    }

    public boolean isContinent() {
        return isContinent;
    }

    public void setContinent(boolean isContinent) {
        this.isContinent = isContinent;
    }

    public boolean isKingdom() {
        return isKingdom;
    }

    public void setKingdom(boolean isKingdom) {
        this.isKingdom = isKingdom;
    }

    public boolean isProvince() {
        return isProvince;
    }

    public void setProvince(boolean isProvince) {
        this.isProvince = isProvince;
    }

    public boolean isGradientEdge() {
        return isGradientEdge;
    }

    public void setGradientEdge(boolean isGradientEdge) {
        this.isGradientEdge = isGradientEdge;
    }

    public double getExtraLineLength() {
        return extraLineLength;
    }

    public void setExtraLineLength(double extraLineLength) {
        this.extraLineLength = extraLineLength;
    }

    public double getExtraLineWidth() {
        return extraLineWidth;
    }

    public void setExtraLineWidth(double extraLineWidth) {
        this.extraLineWidth = extraLineWidth;
    }

    public double getExtraLineDistance() {
        return extraLineDistance;
    }

    public void setExtraLineDistance(double extraLineDistance) {
        this.extraLineDistance = extraLineDistance;
    }

    public double getExtraLineSeparation() {
        return extraLineSeparation;
    }

    public void setExtraLineSeparation(double extraLineSeparation) {
        this.extraLineSeparation = extraLineSeparation;
    }

    public CreationType getCreationType() {
        return creationType;
    }

    public void setCreationType(CreationType creationType) {
        this.creationType = creationType;
    }

    public StrokeType getStrokeType() {
        return strokeType;
    }

    public void setStrokeType(StrokeType strokeType) {
        this.strokeType = strokeType;
    }

    public boolean isSnapVertices() {
        return snapVertices;
    }

    public void setSnapVertices(boolean snapVertices) {
        this.snapVertices = snapVertices;
    }
    public boolean isMatchTileBorders() {
        return matchTileBorders;
    }

    public void setMatchTileBorders(boolean matchTile) {
        this.matchTileBorders = matchTile;
    }

    public TextureType getFillTexture() {
        return fillTexture;
    }

    public void setFillTexture(TextureType fillTexture) {
        this.fillTexture = fillTexture;
    }

    public TextureType getStrokeTexture() {
        return strokeTexture;
    }

    public void setStrokeTexture(TextureType strokeTexture) {
        this.strokeTexture = strokeTexture;
    }

    public MapLayer getMapLayer() {
        return mapLayer;
    }

    public void setMapLayer(MapLayer mapLayer) {
        this.mapLayer = mapLayer;
    }
    public boolean isBoxBlur() {
        return boxBlur;
    }

    public void setBoxBlur(boolean boxBlur) {
        this.boxBlur = boxBlur;
    }

    public double getBbWidth() {
        return bbWidth;
    }

    public void setBbWidth(double bbWidth) {
        this.bbWidth = bbWidth;
    }

    public double getBbHeight() {
        return bbHeight;
    }

    public void setBbHeight(double bbHeight) {
        this.bbHeight = bbHeight;
    }

    public int getBbIterations() {
        return bbIterations;
    }

    public void setBbIterations(int bbIterations) {
        this.bbIterations = bbIterations;
    }
    public boolean isInnerShadow() {
        return innerShadow;
    }

    public void setInnerShadow(boolean innerShadow) {
        this.innerShadow = innerShadow;
    }

    public double getInsChoke() {
        return insChoke;
    }

    public void setInsChoke(double insChoke) {
        this.insChoke = insChoke;
    }

    public double getInsRadius() {
        return insRadius;
    }

    public void setInsRadius(double insRadius) {
        this.insRadius = insRadius;
    }

    public double getInsOffsetX() {
        return insOffsetX;
    }

    public void setInsOffsetX(double insOffsetX) {
        this.insOffsetX = insOffsetX;
    }

    public double getInsOffsetY() {
        return insOffsetY;
    }

    public void setInsOffsetY(double insOffsetY) {
        this.insOffsetY = insOffsetY;
    }

    public Color getInsColor() {
        return insColor;
    }

    public void setInsColor(Color insColor) {
        this.insColor = insColor;
    }

    public Shape getShape() {
        return shape;
    }

    /**
     * Swaps the node but leaves currentShapeViewLevel unchanged; later conversions treat the new
     * coordinates as being at that level.
     */
    public void setShape(Shape shape) {
        this.shape = shape;
    }

    public ViewLevel getCurrentShapeViewLevel() {
        return currentShapeViewLevel;
    }

    /**
     * Only relabels the level and moves no point, unlike convertShape.
     */
    public void setCurrentShapeViewLevel(ViewLevel currentShapeViewLevel) {
        this.currentShapeViewLevel = currentShapeViewLevel;
    }

    public boolean isDropShadow() {
        return dropShadow;
    }

    public void setDropShadow(boolean dropShadow) {
        this.dropShadow = dropShadow;
    }

    public double getDsSpread() {
        return dsSpread;
    }

    public void setDsSpread(double dsSpread) {
        this.dsSpread = dsSpread;
    }

    public double getDsRadius() {
        return dsRadius;
    }

    public void setDsRadius(double dsRadius) {
        this.dsRadius = dsRadius;
    }

    public double getDsOffsetX() {
        return dsOffsetX;
    }

    public void setDsOffsetX(double dsOffsetX) {
        this.dsOffsetX = dsOffsetX;
    }

    public double getDsOffsetY() {
        return dsOffsetY;
    }

    public void setDsOffsetY(double dsOffsetY) {
        this.dsOffsetY = dsOffsetY;
    }

    public Color getDsColor() {
        return dsColor;
    }

    public void setDsColor(Color dsColor) {
        this.dsColor = dsColor;
    }

    /**
     * Appends pt2 to the end of the outline and splits long segments by midpoint displacement. If
     * the gap from the last point to pt2 is under sublength, pt2 is appended directly and an ADD
     * undo action goes into uag. Otherwise a randomly shifted midpoint is first appended by
     * recursion, then pt2, so points land in order along the line. sublength must be above zero
     * for the recursion to stop.
     */
    public void fractalize(UndoActionGroup uag, Point2D pt2, int sublength, int maxchange) {
        if (this.shape instanceof Polygon) {
            Polygon polygon = (Polygon) this.shape;
            // An empty polygon just takes pt2 as its first vertex, and no undo action is recorded
            // for it.
            if ( ((Polygon) this.shape).getPoints().size() == 0) {
                //trivial starting point
                polygon.getPoints().add(pt2.getX());
                polygon.getPoints().add(pt2.getY());
            } else {
                // The last x,y pair in the flat list is the point the new segment starts from.
                Point2D priorPt = new Point2D(polygon.getPoints().get(polygon.getPoints().size()-2), polygon.getPoints().get(polygon.getPoints().size()-1));
                double distance = priorPt.distance(pt2);

                // Example: with sublength 10, a last point at (0,0) and pt2 at (6,0), the distance
                // of 6 is under 10, so (6,0) is appended as is.
                if (distance < sublength) {
                    polygon.getPoints().add(pt2.getX());
                    polygon.getPoints().add(pt2.getY());
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, this, new Point2D(pt2.getX(), pt2.getY()), null, null, null, null));
                } else {
                    //recurse with a randomly displaced midpoint, displacement scaled by distance/maxchange
                    int dx = (int) (Math.random() * distance*2/maxchange - distance/maxchange);
                    int dy = (int) (Math.random() * distance*2/maxchange - distance/maxchange);

                    // The true midpoint plus the displacement; with the prior point (0,0), pt2
                    // (100,0), dx 3 and dy -5 it is (53,-5).
                    Point2D midpoint = new Point2D((priorPt.getX()+pt2.getX()) / 2 + dx,
                            (priorPt.getY()+pt2.getY()) / 2 + dy);
                    // This first call appends the midpoint and any points before it, leaving the
                    // midpoint last, so the second call measures from it.
                    fractalize(uag, midpoint, sublength, maxchange);
                    fractalize(uag, pt2, sublength, maxchange);
                }
            }
        } else if (this.shape instanceof Path) {
            Path path = (Path) this.shape;

            // The path's last element gives the start point. It is read as a LineTo and otherwise
            // cast to MoveTo, so the path must not be empty and must end in one of those two.
            PathElement priorpe = path.getElements().get(path.getElements().size()-1);

            Point2D priorpt = null;
            if (priorpe instanceof LineTo) {
                priorpt = new Point2D(((LineTo)priorpe).getX(), ((LineTo)priorpe).getY());
            } else {
                priorpt = new Point2D(((MoveTo)priorpe).getX(), ((MoveTo)priorpe).getY());
            }

            double distance = priorpt.distance(pt2);

            if (distance < sublength) {
                LineTo lineTo = new LineTo();
                lineTo.setX(pt2.getX());
                lineTo.setY(pt2.getY());
                path.getElements().add(lineTo);

                // The undo action carries the new LineTo node itself and its index in the element
                // list.
                uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, this, lineTo, null, path.getElements().indexOf(lineTo), null, null));
            } else {
                //recurse with a randomly displaced midpoint, displacement scaled by distance/maxchange
                int dx = (int) (Math.random() * distance*2/maxchange - distance/maxchange);
                int dy = (int) (Math.random() * distance*2/maxchange - distance/maxchange);

                Point2D midpoint = new Point2D((priorpt.getX()+pt2.getX()) / 2 + dx,
                        (priorpt.getY()+pt2.getY()) / 2 + dy);
                fractalize(uag, midpoint, sublength, maxchange);
                fractalize(uag, pt2, sublength, maxchange);
            }
        }
    }

    /**
     * Returns the shape at view level newvl, first converting it in place when it is at another
     * level. The stored node itself changes, so anyone already holding it sees the new
     * coordinates. With a null shape the conversion only updates the level, and null is returned.
     */
    public Shape getShape(MapData mapdata, ViewLevel newvl) {
        // ViewLevel values are compared by reference; a match skips conversion entirely.
        if (newvl == currentShapeViewLevel && shape != null) {
            return shape;
        }
        convertShape(mapdata, newvl);
        return shape;
    }

    public void convertShape(MapData mapdata, ViewLevel newvl) {
        // The factor comes from getConversionFactor with the view's continent, kingdom and
        // province factors. It is used only to scale Arc radii, while every point goes through
        // mapdata.calculateCoordinateAtNewLevel.
        double factor = getConversionFactor(newvl, currentShapeViewLevel,
                mapdata.getView().getContinentFactor(), mapdata.getView().getKingdomFactor(), mapdata.getView().getProvinceFactor());

        if (shape instanceof Polygon) {
            Polygon polygon = (Polygon) shape;
            for (int i = 0; i < polygon.getPoints().size(); i += 2) {
                double x = polygon.getPoints().get(i);
                double y = polygon.getPoints().get(i + 1);

                // Points are converted from currentShapeViewLevel, so that field must still hold
                // the old level until all loops end.
                Point2D convertedpt = mapdata.calculateCoordinateAtNewLevel(currentShapeViewLevel, newvl, x, y);
                polygon.getPoints().set(i, convertedpt.getX());
                polygon.getPoints().set(i+1, convertedpt.getY());
            }
        } else if (shape instanceof Path) {
            Path path = (Path) shape;

            for (int i = 0; i < path.getElements().size(); i++) {
                PathElement pe = path.getElements().get(i);
                if (pe instanceof MoveTo) {
                    MoveTo mt = (MoveTo) pe;
                    Point2D convertedpt = mapdata.calculateCoordinateAtNewLevel(currentShapeViewLevel, newvl, mt.getX(), mt.getY());
                    mt.setX(convertedpt.getX());
                    mt.setY(convertedpt.getY());
                } else if (pe instanceof LineTo) {
                    LineTo lt = (LineTo) pe;
                    Point2D convertedpt = mapdata.calculateCoordinateAtNewLevel(currentShapeViewLevel, newvl, lt.getX(), lt.getY());
                    lt.setX(convertedpt.getX());
                    lt.setY(convertedpt.getY());
                } else if (pe instanceof CubicCurveTo) {
                    CubicCurveTo ct = (CubicCurveTo) pe;
                    // A curve's end point and both control points are converted separately, so the
                    // curve keeps its form at the new level.
                    Point2D convertedpt = mapdata.calculateCoordinateAtNewLevel(currentShapeViewLevel, newvl, ct.getX(), ct.getY());
                    ct.setX(convertedpt.getX());
                    ct.setY(convertedpt.getY());

                    Point2D convertedc1pt = mapdata.calculateCoordinateAtNewLevel(currentShapeViewLevel, newvl, ct.getControlX1(), ct.getControlY1());
                    ct.setControlX1(convertedc1pt.getX());
                    ct.setControlY1(convertedc1pt.getY());

                    Point2D convertedc2pt = mapdata.calculateCoordinateAtNewLevel(currentShapeViewLevel, newvl, ct.getControlX2(), ct.getControlY2());
                    ct.setControlX2(convertedc2pt.getX());
                    ct.setControlY2(convertedc2pt.getY());
                }
                //no close path
            }
        } else if (shape instanceof Arc) {
            Arc arc = (Arc) shape;

            // Only the center is mapped as a coordinate; the radii are lengths, so they are
            // multiplied by factor instead.
            Point2D convertedpt = mapdata.calculateCoordinateAtNewLevel(currentShapeViewLevel, newvl,
                    arc.getCenterX(), arc.getCenterY());
            arc.setCenterX(convertedpt.getX());
            arc.setCenterY(convertedpt.getY());
            arc.setRadiusX(arc.getRadiusX()*factor);
            arc.setRadiusY(arc.getRadiusY()*factor);
        }
        // Set last, because each conversion above reads currentShapeViewLevel as its source level,
        // and the next call must start from newvl.
        currentShapeViewLevel = newvl;
    }
    /**
     * Move this shape by diffx, diffy
     * @param diffx Amount to move the shape's origin by in the x direction
     * @param diffy Amount to move the shape's origin by in the y direction
     */
    public void move(double diffx, double diffy) {
        // Every stored coordinate shifts by the same amount, curve control points included, so
        // curves keep their form.
        if (shape instanceof Polygon) {
            Polygon polygon = (Polygon) shape;
            for (int i = 0; i < polygon.getPoints().size(); i += 2) {
                double x = polygon.getPoints().get(i);
                double y = polygon.getPoints().get(i + 1);
                polygon.getPoints().set(i, x + diffx);
                polygon.getPoints().set(i+1, y + diffy);
            }
        } else if (shape instanceof Path) {
            Path path = (Path) shape;

            for (int i = 0; i < path.getElements().size(); i++) {
                PathElement pe = path.getElements().get(i);
                if (pe instanceof MoveTo) {
                    MoveTo mt = (MoveTo) pe;
                    mt.setX(mt.getX()+diffx);
                    mt.setY(mt.getY()+diffy);
                } else if (pe instanceof LineTo) {
                    LineTo lt = (LineTo) pe;
                    lt.setX(lt.getX()+diffx);
                    lt.setY(lt.getY()+diffy);
                } else if (pe instanceof CubicCurveTo) {
                    CubicCurveTo ct = (CubicCurveTo) pe;
                    ct.setX(ct.getX()+diffx);
                    ct.setY(ct.getY()+diffy);
                    ct.setControlX1(ct.getControlX1()+diffx);
                    ct.setControlY1(ct.getControlY1()+diffy);
                    ct.setControlX2(ct.getControlX2()+diffx);
                    ct.setControlY2(ct.getControlY2()+diffy);
                }
            }
        } else if (shape instanceof Arc) {
            // Only the arc's center moves; radius, start angle and length stay the same.
            Arc arc = (Arc) shape;
            arc.setCenterX(arc.getCenterX()+diffx);
            arc.setCenterY(arc.getCenterY()+diffy);
        }
    }

    /**
     * Removes the first vertex that equals pt under == on doubles, so a point computed some other
     * way may fail to match. Nothing is recorded for undo, and nothing happens when no vertex
     * matches.
     */
    public void removePoint(Point2D pt) {
        if (shape instanceof Polygon) {
            Polygon polygon = (Polygon) shape;

            int removeindex = -1;
            for (int i = 0; i < polygon.getPoints().size(); i += 2) {
                if (pt.getX() == polygon.getPoints().get(i) &&
                        pt.getY() == polygon.getPoints().get(i + 1)) {
                    removeindex = i;
                    break;
                }
            }
            // Removing at the same index twice drops x, then the y that shifted into its place.
            // Example: points [1,2,3,4] with pt (3,4) give removeindex 2 and leave [1,2].
            if (removeindex >= 0) {
                polygon.getPoints().remove(removeindex);
            }
            if (removeindex >= 0) {
                polygon.getPoints().remove(removeindex);
            }
        } else if (shape instanceof Path) {
            Object o = null;
            Path path = (Path) shape;
            for (int i = 0; i < path.getElements().size(); i++) {
                PathElement pe = path.getElements().get(i);
                if (pe instanceof MoveTo) {
                    MoveTo mt = (MoveTo) pe;
                    if (mt.getX() == pt.getX() && mt.getY() == pt.getY()) {
                        o = pe;
                        //move the MoveTo onto the next point and remove that point instead
                        if (i+1 < path.getElements().size() && path.getElements().get(i+1) instanceof LineTo) {
                            LineTo next = (LineTo) path.getElements().get(i+1);
                            mt.setX(next.getX());
                            mt.setY(next.getY());
                            o = next;
                        }
                        break;
                    }
                } else if (pe instanceof LineTo) {
                    LineTo lt = (LineTo) pe;
                    if (lt.getX() == pt.getX() && lt.getY() == pt.getY()) {
                        o = pe;
                        break;
                    }
                } else if (pe instanceof CubicCurveTo) {
                    CubicCurveTo ct = (CubicCurveTo) pe;
                    // A curve is removed whole when pt matches its end point or either control
                    // point.
                    if ( (ct.getX() == pt.getX() && ct.getY() == pt.getY()) ||
                            (ct.getControlX1() == pt.getX() && ct.getControlY1() == pt.getY()) ||
                            (ct.getControlX2() == pt.getX() && ct.getControlY2() == pt.getY()) ) {
                        o = pe;
                        break;
                    }
                }
                //skipping Close Path
            }
            if (o != null) {
                path.getElements().remove(o);
            }
        }
    }

    /**
     * Writes a shape's coordinates to standard output for debugging. Polygon pairs are printed
     * with no separator between them, and the method returns after them; Arc and Path output is
     * followed by the final line, as is the output for any other shape.
     */
    public static void printShapePointsImproved(Shape shape) {
        if (shape instanceof Polygon) {
            Polygon polygon = (Polygon) shape;
            System.out.print("print shape Polygon:");
            for (int i = 0; i < polygon.getPoints().size(); i += 2) {
                try {
                    System.out.print(polygon.getPoints().get(i) + "," + polygon.getPoints().get(i + 1));
                } catch (ArrayIndexOutOfBoundsException e) {
                }
            }
            return;
        } else if (shape instanceof Arc) {
            Arc arc = (Arc) shape;
            System.out.println("print shape Arc center:"+arc.getCenterX()+","+arc.getCenterY()+
                    " radius:"+arc.getRadiusX()+","+arc.getRadiusY());
        } else if (shape instanceof Path) {
            Path path = (Path) shape;

            for (int i = 0; i < path.getElements().size(); i++) {
                PathElement pe = path.getElements().get(i);
                if (pe instanceof MoveTo) {
                    MoveTo mt = (MoveTo) pe;
                    System.out.print(" moveto:"+mt.getX()+","+mt.getY());
                } else if (pe instanceof LineTo) {
                    LineTo lt = (LineTo) pe;
                    System.out.print(" lineto:"+lt.getX()+","+lt.getY());
                } else if (pe instanceof CubicCurveTo) {
                    CubicCurveTo ct = (CubicCurveTo) pe;
                    System.out.print(" cubiccurveto:"+ct.getX()+","+ct.getY() +
                            " control1:" + ct.getControlX1() + "," + ct.getControlY1() +
                            " control2:" + ct.getControlX2() + "," + ct.getControlY2() );
                } else if (pe instanceof ClosePath) {
                    System.out.print(" close");
                } else {
                    System.out.println(" unknown type: " + pe);
                }
            }
            System.out.println();
        }
        System.out.println("print shape none");
        return;
    }
    /**
     * Returns the shape's points grouped by subpath: one group for a Polygon or Arc, one per
     * MoveTo for a Path, and null for any other shape type or null. An Arc yields its center and
     * the corner at center plus radii, the same two handles updatePoint recognizes.
     */
    public static List<List<Point2D>> getShapePointsImproved(Shape shape) {
        if (shape instanceof Polygon) {
            Polygon polygon = (Polygon) shape;
            List<Point2D> pts = new ArrayList<Point2D>();
            for (int i = 0; i < polygon.getPoints().size(); i += 2) {
                try {
                    pts.add(new Point2D(polygon.getPoints().get(i),polygon.getPoints().get(i + 1)));
                } catch (ArrayIndexOutOfBoundsException e){}
            }
            List<List<Point2D>> list = new ArrayList<List<Point2D>>();
            list.add(pts);
            return list;
        } else if (shape instanceof Arc) {
            Arc arc = (Arc) shape;
            List<Point2D> pts = new ArrayList<Point2D>();
            pts.add( new Point2D(arc.getCenterX(),arc.getCenterY()));
            pts.add( new Point2D(arc.getCenterX()+arc.getRadiusX(),arc.getCenterY()+arc.getRadiusY()));
            List<List<Point2D>> list = new ArrayList<List<Point2D>>();
            list.add(pts);
            return list;
        } else if (shape instanceof Path) {
            Path path = (Path) shape;
            List<List<Point2D>> list = new ArrayList<List<Point2D>>();
            List<Point2D> pts = null;
            for (int i = 0; i < path.getElements().size(); i++) {
                PathElement pe = path.getElements().get(i);
                // A MoveTo closes the current group and starts a new one; LineTo or curve elements
                // before any MoveTo open a group of their own.
                if (pe instanceof MoveTo) {
                    if (pts != null) {
                        list.add(pts);
                    }
                    pts = new ArrayList<Point2D>();
                    MoveTo mt = (MoveTo) pe;
                    pts.add(new Point2D(mt.getX(),mt.getY()));
                } else if (pe instanceof LineTo) {
                    if (pts == null) { pts = new ArrayList<Point2D>();}
                    LineTo lt = (LineTo) pe;
                    pts.add(new Point2D(lt.getX(),lt.getY()));
                } else if (pe instanceof CubicCurveTo) {
                    if (pts == null) { pts = new ArrayList<Point2D>();}
                    CubicCurveTo ct = (CubicCurveTo) pe;
                    // Curves add the end point first, then control points 1 and 2, the same order
                    // as getShapePoints.
                    pts.add(new Point2D(ct.getX(),ct.getY()));
                    pts.add(new Point2D(ct.getControlX1(),ct.getControlY1()));
                    pts.add(new Point2D(ct.getControlX2(),ct.getControlY2()));
                }
            }
            // The last group is added after the loop, since no later MoveTo closes it; a path with
            // no point elements yields an empty list.
            if (pts != null) {
                list.add(pts);
            }
            return list;
        }
        return null;
    }

    /**
     * Flat list of every editable point: vertices for a Polygon, center and radius corner for an
     * Arc, and element and control points for a Path. Other shapes, and null, give an empty list
     * rather than null.
     */
    public static List<Point2D> getShapePoints(Shape shape) {
        List<Point2D> pts = new ArrayList<Point2D>();
        if (shape instanceof Polygon) {
            Polygon polygon = (Polygon) shape;
            // Stopping at size minus one skips a trailing x that has no y. Double.equals treats
            // any NaN as equal to Double.NaN, so a pair with a NaN coordinate is left out.
            for (int i = 0; i < polygon.getPoints().size()-1; i += 2) {
                try {
                    if (!polygon.getPoints().get(i).equals(Double.NaN) &&
                            !polygon.getPoints().get(i + 1).equals(Double.NaN)) {
                        pts.add(new Point2D(polygon.getPoints().get(i), polygon.getPoints().get(i + 1)));
                    }
                } catch (ArrayIndexOutOfBoundsException e){}
            }
        } else if (shape instanceof Arc) {
            Arc arc = (Arc) shape;
            pts.add( new Point2D(arc.getCenterX(),arc.getCenterY()));
            pts.add( new Point2D(arc.getCenterX()+arc.getRadiusX(),arc.getCenterY()+arc.getRadiusY()));
        } else if (shape instanceof Path) {
            Path path = (Path) shape;

            for (int i = 0; i < path.getElements().size(); i++) {
                PathElement pe = path.getElements().get(i);
                if (pe instanceof MoveTo) {
                    MoveTo mt = (MoveTo) pe;
                   // ClosePath elements carry no coordinates and add nothing.
                   pts.add(new Point2D(mt.getX(),mt.getY()));
                } else if (pe instanceof LineTo) {
                    LineTo lt = (LineTo) pe;
                    pts.add(new Point2D(lt.getX(),lt.getY()));
                } else if (pe instanceof CubicCurveTo) {
                    CubicCurveTo ct = (CubicCurveTo) pe;
                    pts.add(new Point2D(ct.getX(),ct.getY()));
                    pts.add(new Point2D(ct.getControlX1(),ct.getControlY1()));
                    pts.add(new Point2D(ct.getControlX2(),ct.getControlY2()));
                }
            }
        }
        return pts;
    }

    public List<Point2D> getShapePoints() {
        return getShapePoints(shape);
    }

    /**
     * Moves the first point equal to oldpt to newpt and stops. The Polygon branch compares with
     * Double.equals, which, unlike the == used for Path and Arc, treats 0.0 and -0.0 as different
     * and NaN as equal to itself. No undo action is recorded.
     */
    public void updatePoint(Point2D oldpt, Point2D newpt) {
        if (shape instanceof Polygon) {
            Polygon polygon = (Polygon) shape;
            for (int i = 0; i < polygon.getPoints().size(); i += 2) {
                if (polygon.getPoints().get(i).equals(oldpt.getX()) &&
                        polygon.getPoints().get(i + 1).equals(oldpt.getY())) {
                    polygon.getPoints().set(i, newpt.getX());
                    polygon.getPoints().set(i + 1, newpt.getY());
                    return;
                }
            }
        } else if (shape instanceof Path) {
            Path path = (Path) shape;

            for (int i = 0; i < path.getElements().size(); i++) {
                PathElement pe = path.getElements().get(i);
                if (pe instanceof MoveTo) {
                    MoveTo mt = (MoveTo) pe;
                    if (mt.getX() == oldpt.getX() &&
                            mt.getY() == oldpt.getY()) {
                        mt.setX(newpt.getX());
                        mt.setY(newpt.getY());
                        return;
                    }
                } else if (pe instanceof LineTo) {
                    LineTo lt = (LineTo) pe;
                    if (lt.getX() == oldpt.getX() &&
                            lt.getY() == oldpt.getY()) {
                        lt.setX(newpt.getX());
                        lt.setY(newpt.getY());
                        return;
                    }
                } else if (pe instanceof CubicCurveTo) {
                    CubicCurveTo ct = (CubicCurveTo) pe;
                    // Within a curve the end point is checked before the two control points, so
                    // when a control point sits on the end point, the end point is the one moved.
                    if (ct.getX() == oldpt.getX() &&
                            ct.getY() == oldpt.getY()) {
                        ct.setX(newpt.getX());
                        ct.setY(newpt.getY());
                        return;
                    }
                    if (ct.getControlX1() == oldpt.getX() &&
                            ct.getControlY1() == oldpt.getY()) {
                        ct.setControlX1(newpt.getX());
                        ct.setControlY1(newpt.getY());
                        return;
                    }
                    if (ct.getControlX2() == oldpt.getX() &&
                            ct.getControlY2() == oldpt.getY()) {
                        ct.setControlX2(newpt.getX());
                        ct.setControlY2(newpt.getY());
                        return;
                    }
                }
            }
        } else if (shape instanceof Arc) {
            Arc arc = (Arc) shape;
            // The Arc has two handles: its center, which moves the arc, and the corner at center
            // plus radii, which resizes it. Example: center (10,10) with radii (5,5) has its
            // handle at (15,15); moving it to (18,7) sets the radii to (8,3).
            if (arc.getCenterX() == oldpt.getX() &&
                    arc.getCenterY() == oldpt.getY()) {
                arc.setCenterX(newpt.getX());
                arc.setCenterY(newpt.getY());
            } else if (arc.getCenterX()+arc.getRadiusX() == oldpt.getX() &&
                    arc.getCenterY()+arc.getRadiusY() == oldpt.getY()) {
                arc.setRadiusX(Math.abs(arc.getCenterX() - newpt.getX()));
                arc.setRadiusY(Math.abs(arc.getCenterY() - newpt.getY()));
            }
        }
    }

    public String getTags() {
        return tags;
    }
    public void setTags(String tags) {
        this.tags = tags;
    }

    /**
     * Judges the kind by the second element only, so a Path whose second element is a CubicCurveTo
     * counts as a curve; Polygons, Arcs and paths of fewer than two elements do not.
     */
    public boolean isCurve() {
        if (shape instanceof Path) {
            Path path = (Path) shape;
            if (path.getElements().size() > 1) {
                return (path.getElements().get(1) instanceof CubicCurveTo);
            }
        }
        return false;
    }

    /**
     * Serializes the shape as one shape element, with all settings and style as attributes
     * followed by one p child per point. A null shape yields an empty string.
     */
    public String getXMLString() {
        if (shape == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<shape ");
        // Tags and the layer name pass through MapDataIO.toEscapedXML; the other attributes are
        // numbers, booleans or enum names written directly.
        sb.append(" type=\"").append(shape.getClass().getSimpleName()).append("\" isCurve=\"").append(isCurve()).append("\" isGMOnly=\"").append(isGmOnly()).append("\" isSnapVertices=\"").append(isSnapVertices()).append("\" isMatchTileBorders=\"").append(isMatchTileBorders()).append("\" tags=\"").append(MapDataIO.toEscapedXML(getTags())).append("\" creationType=\"").append(creationType).append("\"");
        sb.append(" isDropShadow=\"").append(isDropShadow()).append("\" isInnerShadow=\"").append(isInnerShadow()).append("\" isBoxBlur=\"").append(isBoxBlur()).append("\"");
        sb.append(" extraLineDistance=\"").append(extraLineDistance).append("\" extraLineLength=\"").append(extraLineLength)
        .append("\" extraLineWidth=\"" + extraLineWidth).append("\" extraLineSeparation=\"" + extraLineSeparation + "\"");
        sb.append(" isWorld=\"").append(isWorld())
        .append("\" isContinent=\"").append(isContinent())
        .append("\" isKingdom=\"").append(isKingdom())
        .append("\" isProvince=\"").append(isProvince()).append("\"");
        sb.append(" dsSpread=\"").append(dsSpread).append("\" dsRadius=\"").append(dsRadius)
        .append("\" dsOffsetX=\"").append(dsOffsetX).append("\" dsOffsetY=\"").append(dsOffsetY).append("\"");
        sb.append(" insChoke=\"").append(insChoke).append("\" insRadius=\"").append(insRadius)
        .append("\" insOffsetX=\"").append(insOffsetX).append("\" insOffsetY=\"").append(insOffsetY).append("\"");
        sb.append(" bbWidth=\"").append(bbWidth).append("\" bbHeight=\"").append(bbHeight)
        .append("\" bbIterations=\"").append(bbIterations).append("\" mapLayer=\"").append(mapLayer == null ? "" : MapDataIO.toEscapedXML(mapLayer.getName())).append("\"");
        sb.append(" fillTexture=\"").append(fillTexture != null ? fillTexture.type : "").append("\" strokeTexture=\"").append(strokeTexture != null ? strokeTexture.type : "").append("\" strokeType=\"").append(strokeType != null ? strokeType.toString() : "").append("\"");
        // View levels are written in their string form.
        sb.append(" highestViewLevel=\"").append(highestViewLevel).append("\" currentShapeViewLevel=\"").append(currentShapeViewLevel).append("\"");
        sb.append(" lineCap=\"").append(shape.getStrokeLineCap()).append("\"");
        sb.append(" lineJoin=\"").append(shape.getStrokeLineJoin()).append("\"");
        sb.append(" opacity=\"").append(shape.getOpacity()).append("\"");
        if (getShape() instanceof Path) {
            sb.append(" fillRule=\"").append(((Path)getShape()).getFillRule()).append("\"");
        }
        // Only plain Color paints are written, as red, green, blue and opacity components in the 0
        // to 1 range; a gradient or other paint leaves the attribute out.
        if (shape.getFill() instanceof Color) {
            Color fillColor = (Color) shape.getFill();
            sb.append(" fillColor=\"").append(fillColor.getRed()).append(",").append(fillColor.getGreen()).append(",").append(fillColor.getBlue()).append(",").append(fillColor.getOpacity()).append("\"");
        }
        if (shape.getStroke() instanceof Color) {
            Color strokeColor = (Color) shape.getStroke();
            sb.append(" strokeColor=\"").append(strokeColor.getRed()).append(",").append(strokeColor.getGreen()).append(",").append(strokeColor.getBlue()).append(",").append(strokeColor.getOpacity()).append("\"");
        }
        sb.append(" strokeWidth=\"").append(shape.getStrokeWidth()).append("\"");
        if (dsColor != null) {
            sb.append(" dsColor=\"").append(dsColor.getRed()).append(",").append(dsColor.getGreen()).append(",").append(dsColor.getBlue()).append(",").append(dsColor.getOpacity()).append("\"");
        } else {
            // A missing shadow colour is written as the text null rather than left out, unlike
            // fill and stroke.
            sb.append(" dsColor=\"null\"");
        }
        if (insColor != null) {
            sb.append(" insColor=\"").append(insColor.getRed()).append(",").append(insColor.getGreen()).append(",").append(insColor.getBlue()).append(",").append(insColor.getOpacity()).append("\"");
        } else {
            sb.append(" insColor=\"null\"");
        }
        if (shape instanceof Arc) {
            Arc arc = (Arc)shape;
            // Arc-only attributes; the arc's center and radius corner appear as p children below.
            sb.append(" length=\"").append(arc.getLength()).append("\" startAngle=\"").append(arc.getStartAngle()).append("\" arcType=\"").append(arc.getType()).append("\" ");
        }
        sb.append(">\n");

        // Path elements keep full double precision and a type marker: m for MoveTo, c for curves
        // with their control points, close for ClosePath, and none for LineTo.
        if (getShape() instanceof Path) {
            for (PathElement pe : ((Path)getShape()).getElements()) {
                if (pe instanceof LineTo) {
                    sb.append(" <p x=\"").append(((LineTo)pe).getX()).append("\" y = \"").append(((LineTo)pe).getY()).append("\"/>\n");
                } else if (pe instanceof MoveTo) {
                    sb.append(" <p type=\"m\" x=\"").append(((MoveTo)pe).getX()).append("\" y = \"").append(((MoveTo)pe).getY()).append("\"/>\n");
                } else if (pe instanceof CubicCurveTo) {
                    sb.append(" <p type=\"c\" x=\"").append(((CubicCurveTo)pe).getX()).append("\" y = \"").append(((CubicCurveTo)pe).getY()).append("\"")
                    .append(" cx1=\"").append(((CubicCurveTo)pe).getControlX1()).append("\" cy1 = \"").append(((CubicCurveTo)pe).getControlY1()).append("\"")
                    .append(" cx2=\"").append(((CubicCurveTo)pe).getControlX2()).append("\" cy2 = \"").append(((CubicCurveTo)pe).getControlY2()).append("\"/>\n");
                } else if (pe instanceof ClosePath) {
                    sb.append(" <p type=\"close\"/>\n");
                }
            }
        } else {
            // Polygon and Arc points come from getShapePoints and are cast to int, dropping any
            // fractional part, so 12.7 becomes 12.
            for (Point2D pt : getShapePoints()) {
                sb.append(" <p x=\"").append((int)pt.getX()).append("\" y=\"").append((int)pt.getY()).append("\"/>\n");
            }
        }
        sb.append("</shape>\n");
        return sb.toString();
    }
}
