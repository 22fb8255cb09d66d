package com.obvibex.ographer.ui;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.undo.PointInt;
import com.obvibex.ographer.util.PointAndAngle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.CubicCurve;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;

public class MapUI extends BorderPane {

    final MapData mapData;

    public ViewLevel viewLevel;

    public class ResizableCanvas extends Canvas {

        // Approximates the curve length by summing 100 straight segments
        private double approximateLength(CubicCurve c) {
            double length = 0;
            double prevX = c.getStartX();
            double prevY = c.getStartY();
            for (int i = 1; i <= 100; i++) {
                double t = i / 100.0;
                Point2D p = getBezierPoint(c, t);
                length += Math.sqrt(Math.pow(p.getX() - prevX, 2) + Math.pow(p.getY() - prevY, 2));
                prevX = p.getX();
                prevY = p.getY();
            }
            return length;
        }

        // Point on the cubic bezier at parameter t (0..1)
        private Point2D getBezierPoint(CubicCurve c, double t) {
            double invT = 1 - t;
            double x = Math.pow(invT, 3) * c.getStartX() + 3 * Math.pow(invT, 2) * t * c.getControlX1()
                    + 3 * invT * Math.pow(t, 2) * c.getControlX2() + Math.pow(t, 3) * c.getEndX();
            double y = Math.pow(invT, 3) * c.getStartY() + 3 * Math.pow(invT, 2) * t * c.getControlY1()
                    + 3 * invT * Math.pow(t, 2) * c.getControlY2() + Math.pow(t, 3) * c.getEndY();
            return new Point2D(x, y);
        }

        // Point on the cubic bezier at t plus the tangent angle there, in degrees
        private PointAndAngle calculateBezierPointAndAngle(CubicCurve c, double t) {
            double invT = 1 - t;
            double x = Math.pow(invT, 3) * c.getStartX() + 3 * Math.pow(invT, 2) * t * c.getControlX1()
                    + 3 * invT * Math.pow(t, 2) * c.getControlX2() + Math.pow(t, 3) * c.getEndX();
            double y = Math.pow(invT, 3) * c.getStartY() + 3 * Math.pow(invT, 2) * t * c.getControlY1()
                    + 3 * invT * Math.pow(t, 2) * c.getControlY2() + Math.pow(t, 3) * c.getEndY();
            // first derivative of the curve
            double dx = 3 * Math.pow(invT, 2) * (c.getControlX1() - c.getStartX())
                    + 6 * invT * t * (c.getControlX2() - c.getControlX1())
                    + 3 * Math.pow(t, 2) * (c.getEndX() - c.getControlX2());
            double dy = 3 * Math.pow(invT, 2) * (c.getControlY1() - c.getStartY())
                    + 6 * invT * t * (c.getControlY2() - c.getControlY1())
                    + 3 * Math.pow(t, 2) * (c.getEndY() - c.getControlY2());
            return new PointAndAngle(x, y, Math.toDegrees(Math.atan2(dy, dx)));
        }

        /**
         * Measures with the context's current font, so set the font before calling; a new Text
         * node is built on every call.
         */
        private double getTextWidth(GraphicsContext gc, String charStr) {
            Text textNode = new Text(charStr);
            textNode.setFont(gc.getFont());
            return textNode.getLayoutBounds().getWidth();
        }

        private void drawPath(GraphicsContext gc, double offseth, double offsetv, double hexHeight, double hexWidth, MapShape ms, Path p) {
            List<CubicCurve> cubicCurve = new ArrayList<>();
            if (ms.getStrokeType() == MapShape.StrokeType.COAST) {
                gc.setFill(null);
            }

            gc.beginPath();
            Point2D prevpt = null;

            double distancesincelasthash = 0;
            // This is the offset of each rail from the centre line. With hexWidth=60 and
            // separation 5 it is 3px each side, so the rails sit 6px apart.
            double railwidthoffset = (hexWidth / 100 * ms.getExtraLineSeparation());
            for (int i = 0; i < p.getElements().size(); i++) {
                PathElement pe = p.getElements().get(i);
                if (pe instanceof MoveTo mt) {
                    Point2D pt = getScreenCoordsFromModelCoords(mt.getX(), mt.getY(), offseth, offsetv, hexWidth, hexHeight);
                    gc.moveTo(pt.getX(), pt.getY());
                    prevpt = pt;
                } else if (pe instanceof ClosePath) {
                    gc.closePath();
                } else if (pe instanceof LineTo lt) {
                    Point2D pt = getScreenCoordsFromModelCoords(lt.getX(), lt.getY(), offseth, offsetv, hexWidth, hexHeight);
                    // Railroads draw only the two offset rails, never the centre line.
                    if (ms.getStrokeType() != MapShape.StrokeType.RAILROAD) {
                        gc.lineTo(pt.getX(), pt.getY());
                    }
                    if (prevpt != null && ms.getStrokeType() == MapShape.StrokeType.ELEVATION || ms.getStrokeType() == MapShape.StrokeType.ELEV_INVERTED) {
                        prevpt = pt;
                    }
                    if (ms.getStrokeType() == MapShape.StrokeType.RAILROAD) {
                        // A RAILROAD LineTo needs prevpt set by an earlier MoveTo or LineTo.
                        Point2D ptb = new Point2D(prevpt.getX(), prevpt.getY());
                        double distance = ptb.distance(pt);

                        double slopex = pt.getX() - ptb.getX();
                        double slopey = pt.getY() - ptb.getY();
                        double hypotlength = Math.sqrt(slopex * slopex + slopey * slopey);

                        // two parallel rails, offset to either side of the segment
                        gc.moveTo(ptb.getX() - slopey * railwidthoffset / hypotlength, ptb.getY() + slopex * railwidthoffset / hypotlength);
                        gc.lineTo(pt.getX() - slopey * railwidthoffset / hypotlength, pt.getY() + slopex * railwidthoffset / hypotlength);

                        gc.moveTo(ptb.getX() + slopey * railwidthoffset / hypotlength, ptb.getY() - slopex * railwidthoffset / hypotlength);
                        gc.lineTo(pt.getX() + slopey * railwidthoffset / hypotlength, pt.getY() - slopex * railwidthoffset / hypotlength);

                        distancesincelasthash += distance;

                        prevpt = pt;
                    }
                } else if (pe instanceof CubicCurveTo cubicTo) {
                    Point2D c1pt = getScreenCoordsFromModelCoords(cubicTo.getControlX1(), cubicTo.getControlY1(), offseth, offsetv, hexWidth, hexHeight);
                    Point2D c2pt = getScreenCoordsFromModelCoords(cubicTo.getControlX2(), cubicTo.getControlY2(), offseth, offsetv, hexWidth, hexHeight);
                    Point2D pt = getScreenCoordsFromModelCoords(cubicTo.getX(), cubicTo.getY(), offseth, offsetv, hexWidth, hexHeight);

                    gc.bezierCurveTo(c1pt.getX(), c1pt.getY(), c2pt.getX(), c2pt.getY(), pt.getX(), pt.getY());

                    // A curve is recorded only when its start point is known from an earlier
                    // element.
                    if (prevpt != null) {
                        CubicCurve cc =  new CubicCurve(prevpt.getX(), prevpt.getY(),
                                c1pt.getX(), c1pt.getY(),
                                c2pt.getX(), c2pt.getY(),
                                pt.getX(), pt.getY() );

                        cubicCurve.add( cc );

                    }
                    prevpt = pt;
                }
            }
        }


        private void drawPathExtraLines(GraphicsContext gc, double offseth, double offsetv, double hexHeight, double hexWidth, MapShape ms, Path p) {
            gc.beginPath();
            Point2D prevpt = null;

            double distancesincelasthash = 0;
            // Spacing between extra lines is a percentage of hexWidth. With hexWidth=60, a
            // distance of 25 gives 15px, and 0 falls back to hexWidth/6 = 10px.
            double threshold = ms.getExtraLineDistance() / 100.0 * hexWidth;
            if (threshold == 0) {
                threshold = hexWidth / 6;
            }
            // Tick length is also a percentage of hexWidth, and 0 falls back to hexWidth/8 (7.5px
            // at hexWidth=60).
            double elevationLength = ms.getExtraLineLength() / 100.0 * hexWidth;
            if (elevationLength == 0) {
                elevationLength = hexWidth / 8;
            }

            double extraLineWidth = ms.getExtraLineWidth() / 100.0 * hexWidth;
            // A zero width keeps whatever line width the context already has.
            if (extraLineWidth == 0) {
                extraLineWidth = gc.getLineWidth();
            }

            for (int i = 0; i < p.getElements().size(); i++) {
                PathElement pe = p.getElements().get(i);
                if (pe instanceof MoveTo mt) {
                    Point2D pt = getScreenCoordsFromModelCoords(mt.getX(), mt.getY(), offseth, offsetv, hexWidth, hexHeight);
                    gc.moveTo(pt.getX(), pt.getY());
                    prevpt = pt;
                } else if (pe instanceof ClosePath) {
                    gc.closePath();
                } else if (pe instanceof LineTo lt) {
                    Point2D pt = getScreenCoordsFromModelCoords(lt.getX(), lt.getY(), offseth, offsetv, hexWidth, hexHeight);
                    if (ms.getStrokeType() == MapShape.StrokeType.CROSS_HATCH) {
                        // A LineTo here needs a preceding MoveTo, since prevpt is read directly.
                        Point2D ptb = new Point2D(prevpt.getX(), prevpt.getY());
                        Point2D ptCrossHatchDestination = null;
                        double distance = ptb.distance(pt);
                        double slopex;
                        double slopey;
                        int crossCount = 0;
                        double crossHatchDistanceX = 0;
                        double crossHatchDistanceY = 0;
                        double crossHatchDistanceFactor = Math.random() * 0.5 + 0.25;
                        // Seeded from the segment start, so the same screen position gives the
                        // same hatch offsets on every redraw.
                        Random r = new Random((int) ptb.getX() + (int) ptb.getY());
                        // Marks fall every threshold pixels along the line. Leftover distance
                        // carries across vertices in distancesincelasthash, so spacing stays even
                        // across joins. With threshold 10, carry 4 and a 25px segment, marks land
                        // 6 and 16px in and 9px carries on.
                        while (distance + distancesincelasthash >= threshold) {
                            slopex = pt.getX() - ptb.getX();
                            slopey = pt.getY() - ptb.getY();
                            // This is the fraction of the remaining segment needed to reach the
                            // next mark. ptb then advances to that point.
                            double proportion = (threshold - distancesincelasthash) / distance;
                            double intersectx = slopex * proportion;
                            double intersecty = slopey * proportion;
                            double hypotlength = Math.sqrt(slopex * slopex + slopey * slopey);
                            ptb = new Point2D(ptb.getX() + intersectx, ptb.getY() + intersecty);

                            // pick a new random offset every third hatch
                            if (crossCount % 3 == 0) {
                                // The factor lies in -0.35..0.65 and is redrawn on hatches 0, 3, 6
                                // and so on. The first hatch always takes it from r rather than
                                // the value set above.
                                crossHatchDistanceFactor = (r.nextDouble() - 0.5) + .15;
                            }
                            crossCount++;
                            crossHatchDistanceX = ptb.getX() + intersectx * crossHatchDistanceFactor;
                            crossHatchDistanceY = ptb.getY() + intersecty * crossHatchDistanceFactor;

                            gc.setLineWidth(extraLineWidth);
                            gc.moveTo(ptb.getX(), ptb.getY());
                            if (ms.getStrokeType() == MapShape.StrokeType.CROSS_HATCH) {
                                // (-slopey, slopex)/hypotlength is the unit normal of the segment.
                                // Scaling it by elevationLength makes each tick that long whatever
                                // the segment's length.
                                gc.lineTo(crossHatchDistanceX - slopey * elevationLength / hypotlength, crossHatchDistanceY + slopex * elevationLength / hypotlength);
                            } else {
                                gc.lineTo(crossHatchDistanceX + slopey * elevationLength / hypotlength, crossHatchDistanceY - slopex * elevationLength / hypotlength);
                            }
                            // This leaves the pen at the segment end so the path continues from
                            // the vertex.
                            gc.moveTo(pt.getX(), pt.getY());

                            distancesincelasthash = 0;
                            distance = ptb.distance(pt);
                        }

                        distancesincelasthash += distance;
                        prevpt = pt;
                    }

                    if (prevpt != null && ms.getStrokeType() == MapShape.StrokeType.ELEVATION || ms.getStrokeType() == MapShape.StrokeType.ELEV_INVERTED) {
                        Point2D ptb = new Point2D(prevpt.getX(), prevpt.getY());
                        double distance = ptb.distance(pt);
                        double slopex;
                        double slopey;
                        while (distance + distancesincelasthash >= threshold) {
                            slopex = pt.getX() - ptb.getX();
                            slopey = pt.getY() - ptb.getY();
                            double proportion = (threshold - distancesincelasthash) / distance;
                            double intersectx = slopex * proportion;
                            double intersecty = slopey * proportion;
                            double hypotlength = Math.sqrt(slopex * slopex + slopey * slopey);
                            ptb = new Point2D(ptb.getX() + intersectx, ptb.getY() + intersecty);

                            gc.setLineWidth(extraLineWidth);
                            gc.moveTo(ptb.getX(), ptb.getY());
                            // ELEVATION ticks go to one side of the line and ELEV_INVERTED ticks
                            // to the opposite side.
                            if (ms.getStrokeType() == MapShape.StrokeType.ELEVATION) {
                                gc.lineTo(ptb.getX() - slopey * elevationLength / hypotlength, ptb.getY() + slopex * elevationLength / hypotlength);
                            } else {
                                gc.lineTo(ptb.getX() + slopey * elevationLength / hypotlength, ptb.getY() - slopex * elevationLength / hypotlength);
                            }
                            gc.moveTo(pt.getX(), pt.getY());

                            distancesincelasthash = 0;
                            distance = ptb.distance(pt);
                        }

                        distancesincelasthash += distance;
                        prevpt = pt;

                    }
                    if (ms.getStrokeType() == MapShape.StrokeType.RAILROAD) {
                        Point2D ptb = new Point2D(prevpt.getX(), prevpt.getY());
                        double distance = ptb.distance(pt);
                        double slopex;
                        double slopey;
                        double hypotlength;
                        // railroad ties across the segment
                        while (distance + distancesincelasthash >= threshold) {
                            slopex = pt.getX() - ptb.getX();
                            slopey = pt.getY() - ptb.getY();
                            hypotlength = Math.sqrt(slopex * slopex + slopey * slopey);
                            double proportion = (threshold - distancesincelasthash) / distance;

                            double intersectx = slopex * proportion;
                            double intersecty = slopey * proportion;
                            ptb = new Point2D(ptb.getX() + intersectx, ptb.getY() + intersecty);

                            gc.moveTo(ptb.getX() - slopey * elevationLength / hypotlength, ptb.getY() + slopex * elevationLength / hypotlength);
                            gc.lineTo(ptb.getX() + slopey * elevationLength / hypotlength, ptb.getY() - slopex * elevationLength / hypotlength);
                            gc.moveTo(pt.getX(), pt.getY());

                            distancesincelasthash = 0;
                            distance = ptb.distance(pt);
                        }

                        distancesincelasthash += distance;
                        prevpt = pt;

                    }
                } else if (pe instanceof CubicCurveTo cubicTo) {
                    Point2D c1pt = getScreenCoordsFromModelCoords(cubicTo.getControlX1(), cubicTo.getControlY1(), offseth, offsetv, hexWidth, hexHeight);
                    Point2D c2pt = getScreenCoordsFromModelCoords(cubicTo.getControlX2(), cubicTo.getControlY2(), offseth, offsetv, hexWidth, hexHeight);
                    Point2D pt = getScreenCoordsFromModelCoords(cubicTo.getX(), cubicTo.getY(), offseth, offsetv, hexWidth, hexHeight);
                    gc.bezierCurveTo(c1pt.getX(), c1pt.getY(), c2pt.getX(), c2pt.getY(), pt.getX(), pt.getY());
                }
            }
        }


        private Map<String, Integer> calculateTerrainDrawStartAndEnds(int hexx, int hexy, double offseth, double offsetv, double hexHeight, double  hexWidth) {
            Terrain[][] t = mapData.getTerrain(viewLevel);

            int xstart = Math.max(hexx - 2, 0);
            // A negative hexx means no centre column, so the whole width is used; otherwise the
            // range is hexx±2 clamped to the array, with the end exclusive. For example, hexx=5
            // with 40 columns gives 3..7.
            int xend = hexx < 0 ? t.length : Math.min(hexx + 2, t.length);
            int ystart = Math.max(hexy - 2, 0);
            // Same rule as the columns: a negative hexy takes every row, otherwise hexy±2 clamped
            // to t[0].length.
            int yend = hexy < 0 ? t[0].length : Math.min(hexy + 2, t[0].length);

            //If one of them (probably both) are zero, reset start to the first canvas point
            if (xstart == 0 && ystart == 0) {
                PointInt start = getTerrainFromModelPt(((offseth * 300) / hexWidth), ((offsetv * 300) / hexHeight));
                // One tile of margin before the first visible tile, never below 0.
                xstart = Math.max(start.getX() - 1, 0);
                ystart = Math.max(start.getY() - 1, 0);
            }

            //If both are at the map's bounds, reset end to the last visible canvas point
            if (xend == t.length && yend == t[0].length) {
                // The far edge is the offset plus this canvas's current width and height,
                // converted the same way as the start.
                PointInt end = getTerrainFromModelPt(((offseth + getWidth()) * 300) / hexWidth, ((offsetv + getHeight()) * 300) / hexHeight);
                // Two tiles of margin past the last visible tile, clamped so the end stays a valid
                // exclusive bound.
                xend = Math.min(end.getX() + 2, t.length);
                yend = Math.min(end.getY() + 2, t[0].length);
            }

            // Callers must read the exact keys "xstart", "xend", "ystart" and "yend".
            Map<String, Integer> out = new HashMap<>();

            out.put("xstart", xstart);
            out.put("xend", xend);
            out.put("ystart", ystart);
            out.put("yend", yend);

            return out;
        }

        // Set the GM-only flag of every terrain tile the selection touches
        public void setTerrainGMOnly(Shape polyselected, boolean gmonly) {
            final double offseth = 0;
            final double offsetv = 0;
            final Terrain[][] t = mapData.getTerrain(viewLevel);

            final double wpt75 = mapData.getTileWidth() * .75;
            final double hpt75 = mapData.getTileHeight() * .75;

            // Shape.intersect only counts filled and stroked area, so both shapes need a non-null
            // fill. The 1px stroke widens each outline slightly, so shapes that only touch at an
            // edge still count as overlapping.
            polyselected.setStrokeWidth(1);
            polyselected.setStroke(Color.RED);
            polyselected.setFill(Color.RED);

            for (int y = 0; y < t[0].length; y++) {
                for (int x = 0; x < t.length; x++) {
                    // Tiles with no terrain type are skipped and keep their flags.
                    if (t[x][y].getType() != null) {
                        Point2D pt = calculateTerrainPointXY(x, y, offseth, offsetv, mapData.getTileWidth(), mapData.getTileHeight());
                        Polygon terrainp = t[x][y].getPolygon(pt.getX(), pt.getY(), mapData.getTileWidth(), mapData.getTileHeight(), wpt75, hpt75, mapData.getTileOrientation());

                        terrainp.setFill(Color.RED);
                        terrainp.setStrokeWidth(1);
                        terrainp.setStroke(Color.RED);

                        Shape s = Shape.intersect(terrainp, polyselected);

                        //path with no elements means no overlap
                        if (s instanceof Path && ((Path) s).getElements().size() > 0) {
                            // Both the stored flag and the temporary flag are set together.
                            t[x][y].setGmOnly(gmonly);
                            t[x][y].setTempGMOnly(gmonly);
                        }
                    }
                }
            }
        }
    }
}
