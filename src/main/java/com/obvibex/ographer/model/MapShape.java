/*
 * Holds one editable map shape (a JavaFX Polygon, Path or Arc) together with its style, layer and
 * level flags, and supports undo through clone and makeIdenticalTo. Coordinates are kept in the
 * units of currentShapeViewLevel. getShape(ho, vl, ...) rescales the live shape in place whenever
 * the map switches level, then records the new level, so every call must pass the level now on
 * screen. getShapePoints lists the editable vertices, which updatePoint and removePoint find by
 * exact coordinate match. getXMLString writes the style fields plus that point list as one shape
 * element.
 */
package com.obvibex.ographer.model;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;

public class MapShape extends MapObject implements Undoable {

    /**
     * getXMLString stores this as its ordinal, so reordering or inserting constants changes what
     * saved values mean.
     */
    public static enum StrokeType {
        SIMPLE,
        DASHED,
        DOTTED;
    }
    /**
     * The live JavaFX node; getShape, updatePoint and removePoint edit it in place rather than
     * replacing it, so anything holding the same node sees the changes.
     */
    private Shape shape;
    private MapData.ViewLevel highestViewLevel; //highest viewlevel where this shape appears on the map
    /**
     * getShape compares the requested level against this and skips rescaling when they match, so
     * it must always name the units the current coordinates are in.
     */
    private MapData.ViewLevel currentShapeViewLevel; //to track unit conversion for user's zoom factor
    private boolean gmOnly;
    private boolean snapVertices;

    /**
     * Free text; escapeXml runs on it before it goes into the XML attribute.
     */
    private String tags;
    //style options
    private boolean dropShadow = false;
    private boolean innerShadow = false;
    private boolean boxBlur = false;
    /**
     * Style values below start at zero or null because the constructor leaves them alone;
     * makeIdenticalTo copies them and getXMLString writes them out.
     */
    private double dsSpread;
    private double dsRadius;
    private double dsOffsetX;
    private double dsOffsetY;
    private double insChoke;
    private double insRadius;
    private double insOffsetX;
    private double insOffsetY;
    private double bbWidth;
    private double bbHeight;
    private int bbIterations;

    private Color dsColor;
    private Color insColor;

    /**
     * Not set by the constructor, so a new shape has a null layer until setMapLayer is called, and
     * getXMLString then writes the text "null".
     */
    private MapData.Layer mapLayer;

    /**
     * Either texture may be null; getXMLString writes an empty attribute for a null one and the
     * type field otherwise.
     */
    private TextureType fillTexture;
    private TextureType strokeTexture;

    private StrokeType strokeType;

    private boolean isWorld;

    private boolean isContinent;

    private boolean isKingdom;

    private boolean isProvince;

    private boolean isGradientEdge;

    private boolean isCurve;

    /**
     * Sets only the geometry, level, stroke-type and classification fields; shadow, blur, texture,
     * layer, snap and gradient-edge settings keep their defaults until set or copied in.
     */
    public MapShape(MapData.ViewLevel hvl, MapData.ViewLevel cvl, Shape s, boolean iscurve, StrokeType st, boolean gmonly, String tags, 
            boolean isworld, boolean iscontinent, boolean iskingdom, boolean isprovince) {
        this.shape = s;
        this.highestViewLevel = hvl;
        this.currentShapeViewLevel = cvl;
        this.isCurve = iscurve;
        this.strokeType = st;
        this.gmOnly = gmonly;
        this.tags = tags;
        this.isWorld = isworld;
        this.isContinent = iscontinent;
        this.isKingdom = iskingdom;
        this.isProvince = isprovince;
    }

    /**
     * The copy shares the Shape object unless it is a Polygon, in which case it gets a fresh
     * Polygon with the same fill, stroke and points. Path and Arc copies still share the same Shape
     * instance, so moving a point in one moves it in the other.
     */
    @Override
    public Undoable clone() {
        // Passing this shape means the copy starts out sharing the same node; makeIdenticalTo then
        // brings over the style fields the constructor does not take.
        MapShape ms = new MapShape(highestViewLevel, currentShapeViewLevel, shape, isCurve, strokeType, gmOnly, tags, isWorld, isContinent, isKingdom, isProvince);
        ms.makeIdenticalTo(this);
        if (shape instanceof Polygon) {
            Polygon p = new Polygon();
            p.setFill(this.getShape().getFill());
            p.setStroke(this.getShape().getStroke());
            p.setStrokeWidth(this.getShape().getStrokeWidth());
            p.getPoints().addAll(((Polygon) this.getShape()).getPoints());
            ms.setShape(p);
        }
        return ms;
    }

    @Override
    public void makeIdenticalTo(Undoable u) {
        // Any other Undoable is ignored and this object stays unchanged.
        if (u instanceof MapShape) {
            MapShape ms = (MapShape) u;
            this.highestViewLevel = ms.highestViewLevel;
            this.currentShapeViewLevel = ms.currentShapeViewLevel;
            this.gmOnly = ms.gmOnly;
            this.snapVertices = ms.snapVertices;
            this.tags = ms.tags;
            this.dropShadow = ms.dropShadow;
            this.dsSpread = ms.dsSpread;
            this.dsRadius = ms.dsRadius;
            this.dsOffsetX = ms.dsOffsetX;
            this.dsOffsetY = ms.dsOffsetY;
            this.dsColor = ms.dsColor;
            this.innerShadow = ms.innerShadow;
            this.insChoke = ms.insChoke;
            this.insRadius = ms.insRadius;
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
            this.isWorld = ms.isWorld;
            this.isContinent = ms.isContinent;
            this.isKingdom = ms.isKingdom;
            this.isProvince = ms.isProvince;
            this.isGradientEdge = ms.isGradientEdge;
            this.isCurve = ms.isCurve;
            System.out.println("make identical gmonly:" + this.gmOnly);
            // Only a Polygon source is duplicated. For a Path or Arc source this object keeps
            // whatever shape it already had, which after clone is the shared node.
            if (ms.shape instanceof Polygon) {
                Polygon p = new Polygon();
                p.setFill(ms.getShape().getFill());
                p.setStroke(ms.getShape().getStroke());
                p.setStrokeWidth(ms.getShape().getStrokeWidth());
                // The point values are copied into the new list, so dragging a vertex of one
                // polygon later does not move the other. Only fill, stroke and stroke width carry
                // over; other node properties start fresh.
                p.getPoints().addAll(((Polygon) ms.getShape()).getPoints());
                this.setShape(p);
            }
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

    public boolean isCurve() {
        return isCurve;
    }

    public void setCurve(boolean isCurve) {
        this.isCurve = isCurve;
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

    public MapData.Layer getMapLayer() {
        return mapLayer;
    }

    public void setMapLayer(MapData.Layer mapLayer) {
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

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    public MapData.ViewLevel getCurrentShapeViewLevel() {
        return currentShapeViewLevel;
    }

    public void setCurrentShapeViewLevel(MapData.ViewLevel currentShapeViewLevel) {
        this.currentShapeViewLevel = currentShapeViewLevel;
    }

    public boolean isGmOnly() {
        return gmOnly;
    }

    public void setGmOnly(boolean gmOnly) {
        this.gmOnly = gmOnly;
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
     * Converts the stored geometry to level vl using the factor from getConversionFactor. It
     * multiplies stroke width and coordinates in place, then records vl as the current level. A
     * factor of 0 leaves the geometry untouched but still records the new level. Arc shapes are
     * never rescaled.
     */
    public Shape getShape(HexOrientation ho, MapData.ViewLevel vl, int continentfactor, int kingdomfactor) {
        if (vl == currentShapeViewLevel) {
            return shape;
        }
        double factor = this.getConversionFactor(vl, currentShapeViewLevel, continentfactor, kingdomfactor);

        if (factor != 0) {

            if (shape instanceof Polygon) {
                Polygon p = (Polygon) shape;

                // Stroke width scales by the same factor as the points, so a width of 2 at factor
                // 3 becomes 6.
                p.setStrokeWidth(p.getStrokeWidth() * factor);

                // Points are stored flat as x0, y0, x1, y1, ..., so stepping by 2 visits one
                // vertex per pass and assumes an even-length list.
                for (int i = 0; i < p.getPoints().size(); i += 2) {
                    double x = p.getPoints().get(i);
                    double y = p.getPoints().get(i + 1);
                    if (ho == HexOrientation.COLUMNS) {
                        //to zoom in we need to subtract so that we don't end up in the positive quadrant
                        //to zoom out we need to add so we don't end up in the negative quadrant
                        if (factor > 1) {
                            // Column example at factor 2: (1000, 800) becomes (2000 - 865, 1600 -
                            // 750) = (1135, 850). The zoom-out branch at factor 0.5 maps it back:
                            // ((1135 + 865) * 0.5, (850 + 750) * 0.5) = (1000, 800).
                            p.getPoints().set(i, (x * factor - 865d));
                            p.getPoints().set(i + 1, (y * factor - 750d));
                        } else {
                            p.getPoints().set(i, (x + 865d) * factor);
                            p.getPoints().set(i + 1, (y + 750d) * factor);
                        }
                    } else {
                        if (factor > 1) {
                            // Row example at factor 2: x = 1000 becomes 2000 - 750 = 1250. Going
                            // back at factor 0.5 gives (1250 + 750) * 0.5 = 1000.
                            p.getPoints().set(i, (x * factor - 750d));
                            // Row layout applies no y offset either way, as feature locations
                            // do in MapData.updateFeatureLocationNewLevel.
                            p.getPoints().set(i + 1, (y * factor - 0d));
                        } else {
                            p.getPoints().set(i, (x + 750d) * factor);
                            p.getPoints().set(i + 1, (y + 0d) * factor);
                        }
                    }
                }
            } else if (shape instanceof Path) {
                Path p = (Path) shape;

                // Path elements use the 865 and 750 offsets whatever ho is, and only MoveTo and
                // LineTo coordinates move.
                p.setStrokeWidth(p.getStrokeWidth() * factor);

                for (int i = 0; i < p.getElements().size(); i++) {
                    PathElement pe = p.getElements().get(i);

                    // curve segments are not rescaled
                    if (factor > 1) {
                        if (pe instanceof MoveTo) {
                            MoveTo mt = (MoveTo) pe;
                            mt.setX(mt.getX() * factor - 865d);
                            mt.setY(mt.getY() * factor - 750d);
                        } else if (pe instanceof LineTo) {
                            LineTo lt = (LineTo) pe;
                            lt.setX(lt.getX() * factor - 865d);
                            lt.setY(lt.getY() * factor - 750d);
                        }
                    } else {
                        if (pe instanceof MoveTo) {
                            MoveTo mt = (MoveTo) pe;
                            mt.setX((mt.getX() + 865d) * factor);  //shift over subtracted value
                            mt.setY((mt.getY() + 750d) * factor);
                        } else if (pe instanceof LineTo) {
                            LineTo lt = (LineTo) pe;
                            lt.setX((lt.getX() + 865d) * factor);
                            lt.setY((lt.getY() + 750d) * factor);
                        }
                    }
                }

            }
        }

        //prep for next change
        currentShapeViewLevel = vl;
        return shape;
    }

    /**
     * Removes only the first vertex that matches pt exactly. Shape types other than Polygon and
     * Path are left unchanged.
     */
    public void removePoint(Point2D pt) {
        if (shape instanceof Polygon) {
            Polygon p = (Polygon) shape;
            int removeindex = -1;
            // The search scans x positions only, so a match always sets removeindex to the index
            // of an x value.
            for (int i = 0; i < p.getPoints().size(); i += 2) {
                if (pt.getX() == p.getPoints().get(i) && pt.getY() == p.getPoints().get(i + 1)) {
                    removeindex = i;
                    break;
                }
            }
            if (removeindex >= 0) {
                // Removing the x shifts its y down into the same index, so the second remove at
                // removeindex deletes the y. For example, with [10, 20, 30, 40] and pt (30, 40),
                // removing index 2 twice leaves [10, 20].
                p.getPoints().remove(removeindex);
            }
            if (removeindex >= 0) {
                p.getPoints().remove(removeindex);
            }
        } else if (shape instanceof Path) {
            Path p = (Path) shape;
            PathElement toremove = null;

            for (int i = 0; i < p.getElements().size(); i++) {
                PathElement pe = p.getElements().get(i);
                if (pe instanceof MoveTo) {
                    MoveTo mt = (MoveTo) pe;
                    if (mt.getX() == pt.getX() && mt.getY() == pt.getY()) {
                        toremove = pe;
                        break;
                    }
                } else if (pe instanceof LineTo) {
                    LineTo lt = (LineTo) pe;
                    if (lt.getX() == pt.getX() && lt.getY() == pt.getY()) {
                        toremove = pe;
                        break;
                    }
                } else if (pe instanceof CubicCurveTo) {
                    CubicCurveTo ct = (CubicCurveTo) pe;
                    //consider this point OR either of the control points
                    if ((ct.getX() == pt.getX() && ct.getY() == pt.getY())
                            || (ct.getControlX1() == pt.getX() && ct.getControlY1() == pt.getY())
                            || (ct.getControlX2() == pt.getX() && ct.getControlY2() == pt.getY())) {
                        toremove = pe;
                        break;
                    }
                }
            }
            if (toremove != null) {
                System.out.println("removing:" + toremove);
                p.getElements().remove(toremove);
            }
        }
    }

    /**
     * Returns a new list in node order, so callers can change it without touching the shape.
     * Polygon and Path points come out in drawing order. An Arc gives its center followed by
     * center plus radii, e.g. center (5, 5) with radii (2, 3) gives (5, 5) then (7, 8). Any other
     * shape type gives an empty list.
     */
    public List<Point2D> getShapePoints() {
        List<Point2D> pts = new ArrayList<>();
        if (shape instanceof Polygon) {
            Polygon p = (Polygon) shape;

            double[] xs = new double[p.getPoints().size() / 2];
            double[] ys = new double[p.getPoints().size() / 2];

            for (int i = 0; i < p.getPoints().size(); i += 2) {
                xs[i / 2] = p.getPoints().get(i);
                ys[i / 2] = p.getPoints().get(i + 1);

                pts.add(new Point2D(p.getPoints().get(i), p.getPoints().get(i + 1)));
            }
        } else if (shape instanceof Arc) {
            Arc a = (Arc) shape;
            pts.add(new Point2D(a.getCenterX(), a.getCenterY()));
            //move this point too
            pts.add(new Point2D(a.getCenterX() + a.getRadiusX(), a.getCenterY() + a.getRadiusY()));
        } else if (shape instanceof Path) {
            Path p = (Path) shape;
            for (int i = 0; i < p.getElements().size(); i++) {
                PathElement pe = p.getElements().get(i);
                if (pe instanceof MoveTo) {
                    MoveTo mt = (MoveTo) pe;
                    pts.add(new Point2D(mt.getX(), mt.getY()));
                } else if (pe instanceof LineTo) {
                    LineTo lt = (LineTo) pe;
                    pts.add(new Point2D(lt.getX(), lt.getY()));
                } else if (pe instanceof CubicCurveTo) {
                    CubicCurveTo ct = (CubicCurveTo) pe;
                    // For each cubic segment the end point comes first and then control points 1
                    // and 2; getXMLString writes the points in this same order.
                    pts.add(new Point2D(ct.getX(), ct.getY()));
                    pts.add(new Point2D(ct.getControlX1(), ct.getControlY1()));
                    pts.add(new Point2D(ct.getControlX2(), ct.getControlY2()));
                }
            }
        }
        return pts;
    }

    /**
     * Moves only the first point that exactly equals oldpt; later duplicates stay put. A point
     * missing from the shape, or an Arc shape, changes nothing.
     */
    public void updatePoint(Point2D oldpt, Point2D newpt) {
        if (shape instanceof Polygon) {
            Polygon p = (Polygon) shape;
            for (int i = 0; i < p.getPoints().size(); i += 2) {
                // Compares boxed Double values with equals, so the match has to be exact; oldpt
                // normally comes from getShapePoints.
                if (p.getPoints().get(i).equals(oldpt.getX()) && p.getPoints().get(i + 1).equals(oldpt.getY())) {
                    p.getPoints().set(i, newpt.getX());
                    p.getPoints().set(i + 1, newpt.getY());
                    break;
                }
            }
        } else if (shape instanceof Path) {
            Path p = (Path) shape;
            for (int i = 0; i < p.getElements().size(); i++) {
                PathElement pe = p.getElements().get(i);

                if (pe instanceof MoveTo) {
                    MoveTo mt = (MoveTo) pe;
                    if (mt.getX() == oldpt.getX() && mt.getY() == oldpt.getY()) {
                        mt.setX(newpt.getX());
                        mt.setY(newpt.getY());
                        break;
                    }
                } else if (pe instanceof LineTo) {
                    LineTo lt = (LineTo) pe;
                    if (lt.getX() == oldpt.getX() && lt.getY() == oldpt.getY()) {
                        lt.setX(newpt.getX());
                        lt.setY(newpt.getY());
                        break;
                    }
                } else if (pe instanceof CubicCurveTo) {
                    CubicCurveTo ct = (CubicCurveTo) pe;
                    // Within a cubic segment the end point is tried first, then control 1, then
                    // control 2. If two of them coincide, only the first one in that order moves.
                    if (ct.getX() == oldpt.getX() && ct.getY() == oldpt.getY()) {
                        ct.setX(newpt.getX());
                        ct.setY(newpt.getY());
                        break;
                    } else if (ct.getControlX1() == oldpt.getX() && ct.getControlY1() == oldpt.getY()) {
                        ct.setControlX1(newpt.getX());
                        ct.setControlY1(newpt.getY());
                        break;
                    } else if (ct.getControlX2() == oldpt.getX() && ct.getControlY2() == oldpt.getY()) {
                        ct.setControlX2(newpt.getX());
                        ct.setControlY2(newpt.getY());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Replaces the node without changing currentShapeViewLevel, so the new shape's coordinates
     * must already be in that level's units.
     */
    public void setShape(MapData.ViewLevel vl, Shape shape) {

        this.shape = shape;
    }

    /**
     * @return the highestViewLevel
     */
    public MapData.ViewLevel getHighestViewLevel() {
        return highestViewLevel;
    }

    /**
     * @param highestViewLevel the highestViewLevel to set
     */
    public void setHighestViewLevel(MapData.ViewLevel highestViewLevel) {
        this.highestViewLevel = highestViewLevel;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    // escapes text for use inside a double-quoted XML attribute
    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Writes one shape element whose attributes hold the flags, style numbers, layer and levels,
     * with one point child per entry of getShapePoints. isCurve and isGradientEdge are not among
     * the attributes.
     */
    public String getXMLString() {
        StringBuilder sb = new StringBuilder("<shape ");

        // type is the node's simple class name, for example Polygon, Path or Arc.
        sb.append(" type=\"" + shape.getClass().getSimpleName() + "\" isGMOnly=\"" + isGmOnly() + "\" isSnapVertices=\"" + isSnapVertices() + "\" tags=\"" + escapeXml(getTags()) + "\"");

        sb.append(" isDropShadow=\"" + isDropShadow() + "\" isInnerShadow=\"" + isInnerShadow() + "\" isBoxBlur=\"" + isBoxBlur() + "\"");

        sb.append(" isWorld=\"" + isWorld() + "\" isContinent=\"" + isContinent() + "\" isKingdom=\"" + isKingdom() + "\" isProvince=\"" + isProvince() + "\"");

        sb.append(" dsSpread=\"" + dsSpread + "\" dsRadius=\"" + dsRadius
                + "\" dsOffsetX=\"" + dsOffsetX + "\" dsOffsetY=\"" + dsOffsetY + "\"");

        sb.append(" insChoke=\"" + insChoke + "\" insRadius=\"" + insRadius
                + "\" insOffsetX=\"" + insOffsetX + "\" insOffsetY=\"" + insOffsetY + "\"");

        sb.append(" bbWidth=\"" + bbWidth + "\" bbHeight=\"" + bbHeight
                + "\" bbIterations=\"" + bbIterations + "\" mapLayer=\"" + mapLayer + "\"");

        sb.append(" fillTexture=\"" + ((fillTexture != null) ? fillTexture.type : "") + "\" strokeTexture=\"" + ((strokeTexture != null) ? strokeTexture.type : "") + "\" strokeType=\"" + ((strokeType != null) ? strokeType.ordinal() : "") + "\"");

        sb.append(" highestViewLevel=\"" + highestViewLevel + "\" currentShapeViewLevel=\"" + currentShapeViewLevel + "\"");

        // Fill and stroke are written only when they are plain Colors. Other paints leave the
        // attribute out, and colors appear as red, green, blue and opacity in the 0 to 1 range.
        if (shape.getFill() instanceof Color) {
            Color c = (Color) shape.getFill();
            sb.append(" fillColor=\"" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getOpacity() + "\"");
        }
        if (shape.getStroke() instanceof Color) {
            Color c = (Color) shape.getStroke();
            sb.append(" strokeColor=\"" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getOpacity() + "\"");
        }

        sb.append(" strokeWidth=\"" + shape.getStrokeWidth() + "\"");

        // A missing shadow color is written as the literal text "null" rather than being left out.
        if (dsColor != null) {
            sb.append(" dsColor=\"" + dsColor.getRed() + "," + dsColor.getGreen() + "," + dsColor.getBlue() + "," + dsColor.getOpacity() + "\"");
        } else {
            sb.append(" dsColor=\"null\"");
        }
        if (insColor != null) {
            sb.append(" insColor=\"" + insColor.getRed() + "," + insColor.getGreen() + "," + insColor.getBlue() + "," + insColor.getOpacity() + "\"");
        } else {
            sb.append(" insColor=\"null\"");
        }
        sb.append(">\n");

        for (Point2D pt : getShapePoints()) {
            sb.append(" <point x=\"" + pt.getX() + "\" y=\"" + pt.getY() + "\"/>\n");
        }
        sb.append("</shape>\n");

        return sb.toString();
    }
}
