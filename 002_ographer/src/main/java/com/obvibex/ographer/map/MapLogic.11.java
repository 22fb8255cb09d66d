package com.obvibex.ographer.map;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.generator.city.CityDataGenerator;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.undo.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Shape;

public class MapLogic {

    public static List<Shape> generateMainRoadsHelper(int wd, int ht, String choice1, String choice2, String choice3, String choice4, int linklength, double linkvariance, Point2D intersectPoint, List<MapShape> coasts, boolean tangent) {

        // The variance is clamped to 0..2 because it scales the random midpoint shift in
        // fractalize.
        if (linkvariance < 0) {
            linkvariance = 0;
        }

        if (linkvariance > 2) {
            linkvariance = 2;
        }

        String[] options = new String[]{"12:00", "1:00", "2:00", "3:00", "4:00", "5:00", "6:00", "7:00", "8:00", "9:00", "10:00", "11:00"};
        int c1 = 2;
        int c2 = 8;
        int c3 = 11;
        int c4 = 5;

        List<Line> temphighways = new ArrayList<Line>();
        List<Shape> lines = new ArrayList<Shape>();
        List<Shape> lines2 = new ArrayList<Shape>();
        int attempts = 0;

        Path p = null;
        Path p2 = null;

        // Each pass draws four edge points, joins 0 to 1 and 2 to 3, and keeps the result only
        // when the two roads cross. When a point is passed in, the loop is skipped and p and p2
        // stay null, so the fractalize calls below throw.
        while (intersectPoint == null && attempts < 70) {
            attempts++;

            if ("Random".equals(choice1)) {
                c1 = (int) (Math.random() * options.length);
            } else {
                // A fixed choice "H:MM" becomes (H + 1) % 12, so "12:00" gives 1 and "3:00" gives
                // 4. The hour must come before the first colon, or parseInt throws.
                c1 = (Integer.parseInt(choice1.substring(0, choice1.indexOf(":"))) + 1) % 12;
            }
            if ("Random".equals(choice2)) {
                c2 = (int) (Math.random() * options.length);
            } else {
                c2 = (Integer.parseInt(choice2.substring(0, choice2.indexOf(":"))) + 1) % 12;
            }
            if ("Random".equals(choice3)) {
                c3 = (int) (Math.random() * options.length);
            } else {
                c3 = (Integer.parseInt(choice3.substring(0, choice3.indexOf(":"))) + 1) % 12;
            }
            if ("Random".equals(choice4)) {
                c4 = (int) (Math.random() * options.length);
            } else {
                c4 = (Integer.parseInt(choice4.substring(0, choice4.indexOf(":"))) + 1) % 12;
            }

            ArrayList<Point2D> endPoints = new ArrayList<Point2D>();

            endPoints.add(genEndPoint(c1, wd, ht));
            endPoints.add(genEndPoint(c2, wd, ht));
            endPoints.add(genEndPoint(c3, wd, ht));
            endPoints.add(genEndPoint(c4, wd, ht));
            temphighways.clear();

            p = new Path();
            p.getElements().add(new MoveTo(endPoints.get(0).getX(), endPoints.get(0).getY()));
            p.getElements().add(new LineTo(endPoints.get(1).getX(), endPoints.get(1).getY()));
            p2 = new Path();

            // In tangent mode the second road's ends are taken from the perpendicular through the
            // midpoint of the first road instead of from choices 3 and 4. When dy is 0 the slope
            // is infinite or NaN.
            if (tangent) {
                double dx = endPoints.get(1).getX() - endPoints.get(0).getX();
                double dy = endPoints.get(1).getY() - endPoints.get(0).getY();
                double interceptx = endPoints.get(0).getX() + (dx / 2.0);
                double intercepty = endPoints.get(0).getY() + (dy / 2.0);
                double negrecslope = -dx / dy;
                double b = intercepty / (negrecslope * intercepty);

                // A shallow perpendicular (|slope| < 0.5) is run from the left edge to the right
                // edge. A steeper one is run from the top edge to the bottom edge.
                if (negrecslope > -.5 && negrecslope < .5) {
                    endPoints.set(2, new Point2D(0, intercepty + b));
                    endPoints.set(3, new Point2D(wd, intercepty + (negrecslope * wd) + b));

                } else {
                    endPoints.set(2, new Point2D(interceptx - b / negrecslope, 0));
                    endPoints.set(3, new Point2D(interceptx + (ht - b) / negrecslope, ht));

                }

            }
            p2.getElements().add(new MoveTo(endPoints.get(2).getX(), endPoints.get(2).getY()));
            p2.getElements().add(new LineTo(endPoints.get(3).getX(), endPoints.get(3).getY()));
            intersectPoint = intersection(endPoints.get(0).getX(), endPoints.get(0).getY(), endPoints.get(1).getX(), endPoints.get(1).getY(), endPoints.get(2).getX(), endPoints.get(2).getY(), endPoints.get(3).getX(), endPoints.get(3).getY());

            // The crossing is also thrown away unless it lies in the middle half of the map. For
            // wd = 400 that means x from 100 to 300.
            if (intersectPoint != null && (intersectPoint.getX() < wd / 4 || intersectPoint.getX() > (wd / 4) * 3 || intersectPoint.getY() < ht / 4 || intersectPoint.getY() > (ht / 4) * 3)) {
                intersectPoint = null;
            }
        }

        // After 70 failed passes no roads are made and the list comes back empty.
        if (intersectPoint == null) {
            return new ArrayList<Shape>();
        }

        lines.add(fractalize(p, linklength, linkvariance));
        lines2.add(fractalize(p2, linklength, linkvariance));

        List<Shape> linesout = removeMainRoadsOverCoasts(coasts, lines);
        linesout.addAll(removeMainRoadsOverCoasts(coasts, lines2));

        return linesout;
    }

    /**
     * Points that fall inside any coast shape are dropped, and the road is broken there. The next
     * point on land starts a new MoveTo, so one road can come back as several pieces in one Path.
     * When there are no coasts, the input list itself is returned.
     */
    private static List<Shape> removeMainRoadsOverCoasts(List<MapShape> coasts, List<Shape> lines) {
        if (coasts.size() == 0) {
            return lines;
        }
        List<Shape> linesout = new ArrayList<Shape>();
        for (Shape l : lines) {
            Path lineout = new Path();
            Path p = (Path) l;
            List<Point2D> pts = new ArrayList<Point2D>();
            for (int i = 0; i < p.getElements().size(); i++) {
                PathElement pe = p.getElements().get(i);
                if (pe instanceof MoveTo) {
                    MoveTo mt = (MoveTo) pe;
                    pts.add(new Point2D(mt.getX(), mt.getY()));
                } else if (pe instanceof LineTo) {
                    LineTo lt = (LineTo) pe;
                    pts.add(new Point2D(lt.getX(), lt.getY()));
                }
            }
            boolean moveto = true;

            for (Point2D pt : pts) {
                boolean coastcontains = false;
                for (MapShape coast : coasts) {
                    if (coast.getShape().contains(pt)) {
                        coastcontains = true;
                        moveto = true;
                    }
                }
                if (!coastcontains) {
                    if (moveto) {
                        lineout.getElements().add(new MoveTo(pt.getX(), pt.getY()));
                        moveto = false;
                    } else {
                        lineout.getElements().add(new LineTo(pt.getX(), pt.getY()));
                    }
                }
            }
            linesout.add(lineout);
        }
        return linesout;
    }

    /**
     * The input must start with a MoveTo followed by a LineTo, or the casts fail. The segment is
     * split at a randomly shifted midpoint until every piece is no longer than maxsegmentlength.
     * The pieces are joined into one MoveTo followed by LineTos.
     */
    public static Path fractalize(Path input, int maxsegmentlength, double variance) {
        MoveTo mt = (MoveTo) input.getElements().get(0);
        LineTo lt = (LineTo) input.getElements().get(1);
        double length = Math.sqrt((mt.getX() - lt.getX()) * (mt.getX() - lt.getX()) + (mt.getY() - lt.getY()) * (mt.getY() - lt.getY()));
        if (length > maxsegmentlength) {
            Path p1 = new Path();
            p1.getElements().add(mt);
            // The shift is (max - max/2) * variance * random, using integer division. For max 40
            // and variance 1 this is up to 20, and it is taken off both dx and dy before halving.
            double diffx = lt.getX() - mt.getX() - (((maxsegmentlength - maxsegmentlength / 2)) * variance * Math.random());
            double diffy = lt.getY() - mt.getY() - (((maxsegmentlength - maxsegmentlength / 2)) * variance * Math.random());
            p1.getElements().add(new LineTo(mt.getX() + diffx / 2.0, mt.getY() + diffy / 2.0));
            Path p2 = new Path();
            p2.getElements().add(new MoveTo(mt.getX() + diffx / 2.0, mt.getY() + diffy / 2.0));
            p2.getElements().add(lt);
            p1 = fractalize(p1, maxsegmentlength, variance);
            p2 = fractalize(p2, maxsegmentlength, variance);
            // Only the LineTos of the second half are appended, because its MoveTo repeats the
            // point where the first half ends.
            for (PathElement pe : p2.getElements()) {
                if (pe instanceof MoveTo) {
                    MoveTo mtx = (MoveTo) pe;
                    lt = new LineTo(mtx.getX(), mtx.getY());
                } else if (pe instanceof LineTo) {
                    p1.getElements().add(pe);
                }
            }
            return p1;
        }
        return input;
    }

    /**
     * Returns flat x,y pairs. A segment with both ends off the map is not split further.
     */
    public static List<Double> fractalize(double x1, double y1, double x2, double y2, int maxsegmentlength, double variance, double mapwidth, double mapheight) {
        List<Double> pts = new ArrayList<Double>();

        double length = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
        pts.add(x1);
        pts.add(y1);
        boolean pt1offmap = ((x1 < 0) || (y1 < 0) || (x1 > mapwidth) || (y1 > mapheight));
        boolean pt2offmap = ((x2 < 0) || (y2 < 0) || (x2 > mapwidth) || (y2 > mapheight));
        boolean bothptsoffmap = pt1offmap && pt2offmap;

        if (length > maxsegmentlength && !bothptsoffmap) {
            double diffx = x2 - x1 - ((maxsegmentlength - maxsegmentlength / 2) * variance * Math.random());
            double diffy = y2 - y1 - ((maxsegmentlength - maxsegmentlength / 2) * variance * Math.random());
            // The midpoint is added again after the first half, and each half already holds its
            // own ends, so neighbouring pieces repeat their shared points.
            pts.addAll(fractalize(x1, y1, x1 + diffx / 2.0, y1 + diffy / 2.0, maxsegmentlength, variance, mapwidth, mapheight));
            pts.add(x1 + diffx / 2.0);
            pts.add(y1 + diffy / 2.0);

            pts.addAll(fractalize(x1 + diffx / 2.0, y1 + diffy / 2.0, x2, y2, maxsegmentlength, variance, mapwidth, mapheight));
        }
        pts.add(x2);
        pts.add(y2);

        return pts;

    }

    /**
     * Crossing of two finite segments, from the two segment parameters ua and ub. It returns null
     * when the segments are parallel (including collinear) or when they do not meet within both
     * segments. Endpoints count as meeting.
     */
    public static Point2D intersection(double x1, double y1, double x2, double y2,
            double x3, double y3, double x4, double y4) {
        double denom = ((y4 - y3) * (x2 - x1)) - ((x4 - x3) * (y2 - y1));

        if (denom == 0) {
            return null; // Lines are parallel.
        }

        double ua = (((x4 - x3) * (y1 - y3)) - ((y4 - y3) * (x1 - x3))) / denom;
        double ub = (((x2 - x1) * (y1 - y3)) - ((y2 - y1) * (x1 - x3))) / denom;

        if (ua >= 0 && ua <= 1 && ub >= 0 && ub <= 1) {
            return new Point2D(x1 + ua * (x2 - x1), y1 + ua * (y2 - y1));
        }

        return null;
    }

    public static Map<String, Object> createStructureNoteDetails(String fname, double x, double y) {
        return CityDataGenerator.getNoteData(fname);
    }

    // Maps a clock position (0-11) to a random point just outside the matching map edge
    private static Point2D genEndPoint(int s1, int width, int height) {
        Point2D endpt1 = null;
        for (int i = 0; i < 12; i++) {
            if (i < 3 && i == s1) {
                endpt1 = new Point2D((int) ((width / 3) * Math.random()) + (i * width / 3), -1);
            } else if (s1 < 6 && i == s1) {
                endpt1 = new Point2D(width + 1, (int) ((height / 3) * Math.random()) + ((i - 3) * height / 3));
            } else if (s1 < 9 && i == s1) {
                endpt1 = new Point2D(width - ((int) ((width / 3) * Math.random()) + ((i - 6) * width / 3)), height + 1);
            } else if (i == s1) {
                endpt1 = new Point2D(-1, height - ((int) ((height / 3) * Math.random()) + ((i - 9) * height / 3)));
            }
        }
        return endpt1;
    }

    /**
     * Everything is shifted by diff, and whatever then lies off the map is deleted. Shapes move
     * only when viewLevel equals vl. A shape is kept if any one of its points is strictly inside
     * the map.
     */
    public static void adjustShapesLabelsFeatures(MapData mapData, ViewLevel viewLevel, Point2D diff, ViewLevel vl, double mapWidth, double mapHeight) {

        if (viewLevel == vl) {
            List<MapShape> shapesRemove = new ArrayList<>();
            for (MapShape ms : mapData.getShapes()) {
                boolean remove = true;
                ms.move(diff.getX(), diff.getY());
                List<Point2D> pts = ms.getShapePoints();
                for (Point2D pt : pts) {
                    if (pt.getX() > 0 && pt.getX() < mapWidth && pt.getY() > 0 && pt.getY() < mapHeight) {
                        remove = false;
                        break;
                    }
                }
                if (remove) {
                    shapesRemove.add(ms);
                }
            }
            mapData.getShapes().removeAll(shapesRemove);
        }

        // Features and labels use vl, while notes use viewLevel.
        List<Feature> featuresRemove = new ArrayList<>();
        for (Feature f : mapData.getFeatures()) {
            //null check
            if (f.getLocation(vl) != null) {
                Point2D pt = f.getLocation(vl);
                if (pt != null) {
                    pt = pt.add(diff);
                    f.setLocation(vl, pt);
                    // Bounds are inclusive here, so a point exactly on an edge stays.
                    if (pt.getX() < 0 || pt.getY() < 0 || pt.getX() > mapWidth || pt.getY() > mapHeight) {
                        featuresRemove.add(f);
                    }
                }
            }
        }
        mapData.getFeatures().removeAll(featuresRemove);

        List<MapLabel> labelsRemove = new ArrayList<>();
        for (MapLabel ml : mapData.getMapLabels()) {
            //Skip labels without a location at this view level
            if (ml.getLocation(vl) != null) {
                Point2D pt = ml.getLocation(vl);

                //add translation offset
                if (pt != null) {
                    pt = pt.add(diff);
                    ml.setLocationAndScale(vl, new LocationAndScale(ml.getScale(vl), pt));

                    //remove off-map labels
                    if (pt.getX() < 0 || pt.getY() < 0 || pt.getX() > mapWidth || pt.getY() > mapHeight) {
                        labelsRemove.add(ml);
                    }

                }
            }
        }

        mapData.getMapLabels().removeAll(labelsRemove);
        
        //Notes
        List<Note> notesRemove = new ArrayList<>();
        for( Note n : mapData.getNotes() ) {
            Point2D pt = n.getLocation(viewLevel);
            if(pt != null) {
                pt = new Point2D(pt.getX()+diff.getX(), pt.getY()+diff.getY() );
                n.setLocation(viewLevel, pt);
                
                if(pt.getX() < 0 || pt.getY() < 0 || pt.getX() > mapWidth || pt.getY() > mapHeight ) {
                    notesRemove.add(n);
                }
            }
        }
        mapData.getNotes().removeAll(notesRemove);
        
        // The terrain keys are rebuilt into new maps rather than changed in place. A Point key
        // changed in place could no longer be found by hash. Entries that move off the map are
        // left out.
        Map<MapLayer, Map<Point, Terrain>> extraTerrainNew = new HashMap<>();
        for( MapLayer ml : mapData.getExtraTerrainByLayer().keySet()) {
            Map<Point, Terrain> map = mapData.getExtraTerrainByLayer().get(ml);
            Map<Point, Terrain> newMap = new HashMap<>();
            for( Point pt : map.keySet()  ) {
                Point newPt = new Point(pt.getX()+diff.getX(), pt.getY()+diff.getY());
                // The bounds are inclusive, so terrain exactly on an edge is kept. When two old
                // points land on one new point, the later one in iteration order replaces the
                // earlier.
                if(newPt.getX() >= 0 && newPt.getY() >= 0 && newPt.getX() <= mapWidth && newPt.getY() <= mapHeight) {
                    newMap.put(newPt, map.get(pt));
                    System.out.println( pt.getX()+","+pt.getY()+" as "+newPt.getX()+","+newPt.getY() +" terrain:"+newMap.get(newPt).getTypeName());
                }
            }
            extraTerrainNew.put(ml, newMap);
        }
        mapData.getExtraTerrainByLayer().clear();
        mapData.getExtraTerrainByLayer().putAll(extraTerrainNew);
    }

}
