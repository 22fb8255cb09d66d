/*
 * Renders a hex map onto a JavaFX canvas held in a scroll pane, and converts between screen
 * pixels, hex grid indices and model coordinates. Model coordinates treat a hex as 346 by 300
 * units (300 by 346 for rows) and are scaled to the current hex size from mapData. draw paints the
 * terrain grid for the current view level, then the map shapes, the features, the hover and
 * selection markers, and for icosahedral projections a translucent mask built from the north and
 * south outline methods. Items flagged GM-only are skipped unless showGMOnly is set. After
 * changing the view level, call recalculateMapSize and then draw, because the setters do neither.
 */
package com.obvibex.ographer.ui;

import com.obvibex.ographer.model.Feature;
import com.obvibex.ographer.model.HexOrientation;
import com.obvibex.ographer.model.MapData;
import com.obvibex.ographer.model.MapProjection;
import com.obvibex.ographer.model.MapShape;
import com.obvibex.ographer.model.Terrain;

import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;
import javafx.util.Pair;

public class MapUIOld extends BorderPane {
    Canvas canvas = new Canvas();
    /**
     * The canvas is sized to the whole map, so the scroll pane is the viewport onto it.
     */
    ScrollPane scrollPane = new ScrollPane(canvas);
    MapData mapData;

    /**
     * Selects which terrain grid, triangle size and shape and feature geometry are read from
     * mapData; WORLD until changed.
     */
    MapData.ViewLevel viewLevel = MapData.ViewLevel.WORLD;
	
	//used to show which Feature was selected
	Object selection = null;
	
	/**
	 * Held in model coordinates; draw converts it and marks it with a translucent orange circle of
	 * radius 15.
	 */
	Point2D hover = null;
	
	Object draggingObject = null;
	
	Point2D dragStart = null;
	
	MapShape currentShape = null;
	
	/**
	 * When false, draw skips terrain, shapes and features whose GM-only flag is set.
	 */
	boolean showGMOnly = false;
	
	/**
	 * Paints once on an 800 by 800 canvas, then resizes the canvas to the full map for the current
	 * view level and paints again.
	 */
	public MapUIOld(MapData md) {
		this.mapData = md;
		
		canvas.setWidth(800);
		canvas.setHeight(800);
		

		setCenter(scrollPane);
		draw();
		
		canvas.setWidth(computeTotalMapWidthPixelsCurrentHexSize());
		canvas.setHeight(computeTotalMapHeightPixelsCurrentHexSize());
		draw();
		
	}

	
	
	/**
	 * @return the showGMOnly
	 */
	public boolean isShowGMOnly() {
		return showGMOnly;
	}



	/**
	 * @param showGMOnly the showGMOnly to set
	 */
	public void setShowGMOnly(boolean showGMOnly) {
		// Nothing is repainted here; the flag is read on the next draw.
		this.showGMOnly = showGMOnly;
	}



	public MapData.ViewLevel getViewLevel() {
		return viewLevel;
	}



	public void setViewLevel(MapData.ViewLevel viewLevel) {
		// Only stores the level; the canvas keeps its size and contents until recalculateMapSize
		// and draw are called.
		this.viewLevel = viewLevel;
	}
	
	/**
	 * Resizes without repainting; call draw afterwards to fill the new area.
	 */
	public void recalculateMapSize() {
		canvas.setWidth(computeTotalMapWidthPixelsCurrentHexSize());
		canvas.setHeight(computeTotalMapHeightPixelsCurrentHexSize());
	}
	
	/**
	 * Columns overlap by a quarter hex, so each adds three quarters of a hex width; rows add a
	 * full width each, plus half a width for the odd rows shifted right. With 10 columns and
	 * hexWidth 40 this gives 300 for columns and 420 for rows. The terrain array is indexed
	 * [column][row].
	 */
	private double computeTotalMapWidthPixelsCurrentHexSize() {
		if( mapData.getHexOrientation() == HexOrientation.COLUMNS ) {
			return mapData.getTerrain(viewLevel).length * mapData.getHexWidth() * 3d / 4d;
		} else {
			return mapData.getTerrain(viewLevel).length * mapData.getHexWidth() + mapData.getHexWidth() / 2d;
		}
	}
	
	/**
	 * Mirror of the width: columns add half a hex height because odd columns sit lower, while rows
	 * overlap and step three quarters of a hex height. Reads the first column's length, so the
	 * grid needs at least one column.
	 */
	private double computeTotalMapHeightPixelsCurrentHexSize() {
		if( mapData.getHexOrientation() == HexOrientation.COLUMNS ) {
			return mapData.getTerrain(viewLevel)[0].length * mapData.getHexHeight() + mapData.getHexHeight() / 2d;
		} else {
			return mapData.getTerrain(viewLevel)[0].length * mapData.getHexHeight() * 3d / 4d;
		}
	}
	
	
	/**
	 * Same layout at the base model hex size of 346 by 300. The columns case uses integer
	 * arithmetic, so 7 columns give 7*346*3 = 7266, which divides by 4 to 1816 with the half
	 * dropped.
	 */
	private double computeTotalMapWidthPixelsBaseHexSize() {
		if( mapData.getHexOrientation() == HexOrientation.COLUMNS ) {
			return mapData.getTerrain(viewLevel).length * 346 * 3 / 4;
		} else {
			return mapData.getTerrain(viewLevel).length * 300 + 150;
		}
	}
	
	/**
	 * The row case truncates the same way: 7 rows give 1816.
	 */
	private double computeTotalMapHeightPixelsBaseHexSize() {
		if( mapData.getHexOrientation() == HexOrientation.COLUMNS ) {
			return mapData.getTerrain(viewLevel)[0].length * 300 + 150;
		} else {
			return mapData.getTerrain(viewLevel)[0].length * 346 * 3/ 4;
		}
	}
	
	/**
	 * Passing -1 for both indices makes draw repaint the whole grid.
	 */
	public void draw() {
		draw(-1,-1);
	}
	
	
	
	public Pair<Integer,Integer> getTerrainClicked(double x,double y) {
		int i;
		int j;
		if( mapData.getHexOrientation() == HexOrientation.COLUMNS ) {
		// Columns step three quarters of a hex width, so with hexWidth 40 an x of 75 gives column
		// 2. The cast truncates toward zero, so a point above an odd column's first hex, such as y
		// 10 with hexHeight 40, still yields row 0. Indices are not checked against the terrain
		// array.
		i = (int)(x/(mapData.getHexWidth()*3d/4d));
		// Odd columns sit half a hex lower, so half a hex height is taken off y before dividing.
		// With hexHeight 40 and column 1, a y of 60 becomes 40 and falls in row 1. Rows mirror
		// this: rows step by three quarters of a hex height and odd rows sit half a hex right.
		j = (int)((i % 2 == 0?y: y-mapData.getHexHeight()/2d)/mapData.getHexHeight());
		} else {
		j = (int)(y/(mapData.getHexHeight()*3d/4d));
		i = (int)((j % 2 == 0?x: x-mapData.getHexWidth()/2d)/mapData.getHexWidth());
		}
		System.out.println("getTerrainClicked:" + i + "," + j);
		return new Pair<Integer,Integer>(i,j);
	}
	
	/**
	 * Inverse of getScreenCoordsFromModelCoords: pixels are divided by the current hex size and
	 * multiplied by the base size, so with hexWidth 40 in columns an x of 20 maps to 173.
	 */
	public Point2D getModelCoordsFromPointClicked(double x,double y) {
		System.out.println("getModelCoordsFromPointClicked:" + x + "," + y);

		if( mapData.getHexOrientation() == HexOrientation.COLUMNS ) {
			Point2D pt =  new Point2D(x/mapData.getHexWidth()*346d,y/mapData.getHexHeight()*300d);
			System.out.println("getModelCoordsFromPointClicked:" + pt);

			return pt;
		} else {
			return new Point2D(x/mapData.getHexWidth()*300d,y/mapData.getHexHeight()*346d);
		}
	}
	
	public Point2D getScreenCoordsFromModelCoords(double x,double y) {
		return getScreenCoordsFromModelCoords(x, y,mapData.getHexWidth(),mapData.getHexHeight(),mapData.getHexOrientation());
	}
	
	/**
	 * Static so callers can convert with any hex size and orientation; with hexWidth 40 in
	 * columns, a model x of 346 lands at pixel 40.
	 */
	public static Point2D getScreenCoordsFromModelCoords(double x,double y, double hexw, double hexh, HexOrientation orientation) {
		Point2D out;
		if( orientation == HexOrientation.COLUMNS ) {
			out =  new Point2D(x*hexw/346,y*hexh/300);
		} else {
			out =  new Point2D(x*hexw/300,y*hexh/346);
		}
		return out;
	}


	/**
	 * Non-negative hexx and hexy repaint only that hex; any negative index repaints the whole
	 * grid. Shapes, features, markers and the mask are repainted on top of the terrain in either
	 * case.
	 */
	public void draw(int hexx, int hexy) {
		long time = System.currentTimeMillis();
		
		
		
		GraphicsContext gc = canvas.getGraphicsContext2D();
		Terrain[][] t = mapData.getTerrain(viewLevel);
		double hexHeight = mapData.getHexHeight();
		double hexWidth = mapData.getHexWidth();
		
		if( mapData.getHexOrientation() == HexOrientation.COLUMNS ) {
			// Column x is placed at three quarters of a hex width per step, and odd columns are
			// pushed down half a hex height, matching getTerrainClicked.
			if( hexx >= 0 && hexy >= 0 ) {
                if (t[hexx][hexy].isGMOnly() && !isShowGMOnly()) {
                    //do nothing
                } else {
                    t[hexx][hexy].paint(gc,hexx * hexWidth * 3d / 4d, hexy * hexHeight + (hexx % 2 == 0 ? 0 : hexHeight / 2d), hexWidth, hexHeight, Color.DARKGRAY, mapData.getHexOrientation());
                    t[hexx][hexy].paintText(gc,hexx, hexy, hexx * hexWidth * 3d / 4d, hexy * hexHeight + (hexx % 2 == 0 ? 0 : hexHeight / 2d), hexWidth, hexHeight, Color.DARKGRAY, mapData.getHexOrientation());
                }
			} else {
                // Rows are the outer loop and columns the inner, with t indexed [column][row].
                for (int y = 0; y < t[0].length; y++) {
                    for (int x = 0; x < t.length; x++) {
                        if (t[x][y].isGMOnly() && !isShowGMOnly()) {
                            //do nothing
                        } else {

                            t[x][y].paint(gc, x * hexWidth * 3d / 4d, y * hexHeight + (x % 2 == 0 ? 0 : hexHeight / 2d), hexWidth, hexHeight, Color.DARKGRAY, mapData.getHexOrientation());
                            t[x][y].paintText(gc, x, y, x * hexWidth * 3d / 4d, y * hexHeight + (x % 2 == 0 ? 0 : hexHeight / 2d), hexWidth, hexHeight, Color.DARKGRAY, mapData.getHexOrientation());
                        }
                    }
                }
            }
		} else {
			// Row y is placed at three quarters of a hex height per step, and odd rows are pushed
			// right half a hex width.
			if( hexx >= 0 && hexy >= 0 ) {
                if (t[hexx][hexy].isGMOnly() && !isShowGMOnly()) {
                    //do nothing
                } else {
                    t[hexx][hexy].paint(gc,hexx * hexWidth + (hexy % 2 == 0 ? 0 : hexWidth / 2d), hexy * hexHeight * 3d / 4d, hexWidth, hexHeight, Color.DARKGRAY, mapData.getHexOrientation());
                    t[hexx][hexy].paintText(gc,hexx, hexy, hexx * hexWidth + (hexy % 2 == 0 ? 0 : hexWidth / 2d), hexy * hexHeight * 3d / 4d, hexWidth, hexHeight, Color.DARKGRAY, mapData.getHexOrientation());
                }
			} else {
                for (int y = 0; y < t[0].length; y++) {
                    for (int x = 0; x < t.length; x++) {
                        if (t[x][y].isGMOnly() && !isShowGMOnly()) {
                            //do nothing
                        } else {

                            t[x][y].paint(gc, x * hexWidth + (y % 2 == 0 ? 0 : hexWidth / 2d), y * hexHeight * 3d / 4d, hexWidth, hexHeight, Color.DARKGRAY, mapData.getHexOrientation());
                            t[x][y].paintText(gc, x, y, x * hexWidth + (y % 2 == 0 ? 0 : hexWidth / 2d), y * hexHeight * 3d / 4d, hexWidth, hexHeight, Color.DARKGRAY, mapData.getHexOrientation());
                        }
                    }
                }
            }
		}
			
		// Shapes are drawn after all terrain so they sit on top; each is built in model
		// coordinates and its points are converted to pixels here.
		for(MapShape ms: mapData.getShapes()) {
            System.out.println("draw ms gmonly:" + ms.isGmOnly());
            if (ms.isGmOnly() && !isShowGMOnly()) {
                //do nothing
            } else {
                Shape s = ms.getShape(mapData.getHexOrientation(), viewLevel, mapData.getContinentFactor(), mapData.getKingdomFactor());
                gc.setFill(s.getFill());
                gc.setStroke(s.getStroke());
                // Stroke width is scaled by the hex width, so a width of 0.1 with hexWidth 40
                // draws a 4 pixel line.
                gc.setLineWidth(s.getStrokeWidth() * mapData.getHexWidth());
                if (s instanceof Polygon) {
                    Polygon p = (Polygon) s;
                    // Polygon points come as a flat list of x, y pairs, so each array holds half
                    // as many entries as the list.
                    double[] xs = new double[p.getPoints().size() / 2];
                    double[] ys = new double[p.getPoints().size() / 2];
                    for (int i = 0; i < p.getPoints().size(); i += 2) {
                        double x = (double) p.getPoints().get(i);
                        double y = (double) p.getPoints().get(i + 1);
                        Point2D pt = getScreenCoordsFromModelCoords(x, y, hexWidth, hexHeight, mapData.getHexOrientation());
                        xs[i / 2] = pt.getX();
                        ys[i / 2] = pt.getY();
                    }
                    gc.fillPolygon(xs, ys, xs.length);
                    // A zero stroke width leaves the polygon filled with no outline.
                    if (s.getStrokeWidth() != 0) {
                        gc.strokePolygon(xs, ys, xs.length);
                    }

                    System.out.println("polygon");
                } else if (s instanceof Path) {
                    Path p = (Path) s;
                    gc.beginPath();
                    // Only MoveTo and LineTo elements become canvas path steps; any other element
                    // type adds nothing to the path.
                    for (int i = 0; i < p.getElements().size(); i++) {
                        PathElement pe = p.getElements().get(i);
                        if (pe instanceof MoveTo) {
                            MoveTo mt = (MoveTo) pe;
                            Point2D pt = getScreenCoordsFromModelCoords(mt.getX(), mt.getY(), hexWidth, hexHeight, mapData.getHexOrientation());
                            gc.moveTo(pt.getX(), pt.getY());
                        } else if (pe instanceof LineTo) {
                            LineTo lt = (LineTo) pe;
                            Point2D pt = getScreenCoordsFromModelCoords(lt.getX(), lt.getY(), hexWidth, hexHeight, mapData.getHexOrientation());
                            gc.lineTo(pt.getX(), pt.getY());
                        }
                        System.out.println("painting pt:" + pe);
                    }
                    // Paths are only stroked, never filled.
                    gc.stroke();
                    System.out.println("polyline");
                }
            }
		}
		// Resets the width set for shapes before features paint.
		gc.setLineWidth(1);


		for(Feature f: mapData.getFeatures()) {
            System.out.println("f.gmonly:" + f.isGMOnly() + "isShowGMOnly():" + isShowGMOnly());
            if (f.isGMOnly() && !isShowGMOnly()) {
                //do nothing
            } else {
                // Features are passed a zero origin with the hex size and view level rather than a
                // pixel position.
                f.paint(gc, 0, 0, hexWidth, hexHeight, Color.DARKGRAY, mapData.getHexOrientation(), viewLevel);
            }
		}
		
		if( hover != null ) {
			Point2D pt = getScreenCoordsFromModelCoords(hover.getX(), hover.getY(), hexWidth, hexHeight, mapData.getHexOrientation());
			gc.setFill(new Color(1,.6,0d,0.4));
			gc.fillOval(pt.getX()-15, pt.getY()-15, 30, 30);
		}
		
		// Only a Feature selection is highlighted: a half-transparent yellow circle of radius 15
		// at its location for the current view level.
		if( selection != null && selection instanceof Feature) {
			Point2D modelpt = ((Feature)selection).getLocation(viewLevel);
			Point2D pt = getScreenCoordsFromModelCoords(modelpt.getX(), modelpt.getY(), hexWidth, hexHeight, mapData.getHexOrientation());
			
			gc.setFill(new Color(1,1,0d,.5));
			gc.fillOval(pt.getX()-15, pt.getY()-15, 30, 30);
		}
		
		// The mask is painted last so it covers terrain, shapes and markers.
		if( mapData.getMapProjection() == MapProjection.ICOSAHEDRAL ) {
			paintIcosahedralMask(gc, mapData);
		}

		System.out.println("Time:" + (System.currentTimeMillis()-time) + " Mem max:" + Runtime.getRuntime().maxMemory()+ " Total:" + Runtime.getRuntime().totalMemory()+ " Used:" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
	}
	
	/**
	 * Paints the north and south mask polygons at half opacity with whichever fill the context
	 * already holds, since no fill is set here. Alpha is put back to 1 afterwards so later drawing
	 * is opaque.
	 */
	public void paintIcosahedralMask(GraphicsContext gc, MapData data) {
		double triangleSize = data.getTriangleSize(viewLevel);
		double hexWidth = data.getHexWidth();
		double hexHeight = data.getHexHeight();
		
		gc.setGlobalAlpha(0.5);
		
		if( data.getHexOrientation() == HexOrientation.COLUMNS ) {
			double[] x2s = getNorthXsColumns(triangleSize,hexWidth,hexHeight);
			double[] y2s = getNorthYsColumns(triangleSize,hexWidth,hexHeight);
			gc.fillPolygon(x2s, y2s,x2s.length);
		
			double[] xs = getSouthXsColumns(triangleSize, hexWidth, hexHeight);
			double[] ys = getSouthYsColumns(triangleSize, hexWidth, hexHeight);
			gc.fillPolygon(xs, ys, xs.length);
		} else {
			//row here
		
			double[] x2s = getNorthXsRows(triangleSize,hexWidth,hexHeight);
			double[] y2s = getNorthYsRows(triangleSize,hexWidth,hexHeight);
			gc.fillPolygon(x2s, y2s,x2s.length);
		
			double[] xs = getSouthXsRows(triangleSize, hexWidth, hexHeight);
			double[] ys = getSouthYsRows(triangleSize, hexWidth, hexHeight);
			gc.fillPolygon(xs, ys, xs.length);
		}
		gc.setGlobalAlpha(1);
	}
	
	
	/**
	 * Outline of the region above five triangle tips. Points start at the left edge at
	 * triangle-row depth and follow a zigzag whose peaks sit half a hex below the top at half-step
	 * positions. The outline then crosses at twice the depth, climbs the right side and returns
	 * along the top. offset is half a hex width when triangleSize is even and a full width when it
	 * is odd; with triangleSize 4 and hexWidth 40 the step is 120 and the first peak x is 80.
	 */
	public double[] getNorthXsColumns(double triangleSize,double hexWidth,double hexHeight) {
		double offset = (triangleSize) % 2 == 0?hexWidth/2d:hexWidth;
		double xs[] = new double[] {0,offset,triangleSize*.5*hexWidth*3d/4d+offset,triangleSize*1*hexWidth*3d/4d+offset,triangleSize*1.5*hexWidth*3d/4d+offset,
				triangleSize*2*hexWidth*3d/4d+offset,triangleSize*2.5*hexWidth*3d/4d+offset,triangleSize*3*hexWidth*3d/4d+offset,
				triangleSize*3.5*hexWidth*3d/4d+offset,triangleSize*4*hexWidth*3d/4d+offset,triangleSize*4.5*hexWidth*3d/4d+offset,
				triangleSize*5.5*hexWidth*3d/4d+offset,triangleSize*5.5*hexWidth*3d/4d+hexWidth*3d+offset,triangleSize*5.5*hexWidth*3d/4d+hexWidth*3d+offset,
				0};
		return xs;
	 }
	
	/**
	 * With triangleSize 4 and hexHeight 40, the valleys sit at 4*30+20 = 140, the peaks at 20, and
	 * the right edge at 260 before climbing to 0.
	 */
	public double[] getNorthYsColumns(double triangleSize,double hexWidth,double hexHeight) {
		double ht3quarter = hexHeight*3d/4d;
		double offset = 0;
		double ys[] = new double[] { triangleSize*ht3quarter+hexHeight/2d+offset,triangleSize*ht3quarter+hexHeight/2d+offset,.5*hexHeight+offset,
				triangleSize*ht3quarter+hexHeight/2d+offset,.5*hexHeight+offset,
				triangleSize*ht3quarter+hexHeight/2d+offset,.5*hexHeight+offset,
				triangleSize*ht3quarter+hexHeight/2d+offset,.5*hexHeight+offset,
				triangleSize*ht3quarter+hexHeight/2d+offset,.5*hexHeight+offset,
				2*triangleSize*ht3quarter+hexHeight/2d+offset,2*triangleSize*ht3quarter+hexHeight/2d+offset,0,0
				};
		return ys;
	 }
	
	/**
	 * South counterpart: the zigzag's lower points, at whole multiples of the step from 1 to 5,
	 * reach three times the triangle depth, while the points between sit at twice it. The first
	 * lower x is truncated to a whole number before offset is added.
	 */
	public double[] getSouthXsColumns(double triangleSize,double hexWidth,double hexHeight) {
		double offset = (triangleSize) % 2 == 0?hexWidth/2d:hexWidth;
		double[] xs = new double[] {0,offset,(int)(triangleSize*1*hexWidth*3d/4d)+offset,triangleSize*1.5*hexWidth*3d/4d+offset,triangleSize*2*hexWidth*3d/4d+offset,
				triangleSize*2.5*hexWidth*3d/4d+offset,triangleSize*3*hexWidth*3d/4d+offset,triangleSize*3.5*hexWidth*3d/4d+offset,
				triangleSize*4*hexWidth*3d/4d+offset,triangleSize*4.5*hexWidth*3d/4d+offset,triangleSize*5*hexWidth*3d/4d+offset,
				triangleSize*5.5*hexWidth*3d/4d+offset,triangleSize*5.5*hexWidth*3d/4d+hexWidth*3d+offset,triangleSize*5.5*hexWidth*3d/4d+hexWidth*3d+offset,
				0};

		return xs;
	 }
	
	/**
	 * Every y includes half a hex height; with triangleSize 4 and hexHeight 40 the start sits at
	 * 140, the upper points at 2*4*30+20 = 260, the lower tips at 380 and the bottom edge at
	 * (12+2)*30+20 = 440.
	 */
	public double[] getSouthYsColumns(double triangleSize,double hexWidth,double hexHeight) {
		double ht3quarter = hexHeight*3d/4d;
		double offset = hexHeight/2d;
		double[] ys = new double[] {  
				triangleSize*ht3quarter+offset, triangleSize*ht3quarter+offset, triangleSize*3*ht3quarter+offset,triangleSize*2*ht3quarter+offset,
				triangleSize*3*ht3quarter+offset,triangleSize*2*ht3quarter+offset,
				triangleSize*3*ht3quarter+offset,triangleSize*2*ht3quarter+offset,
				triangleSize*3*ht3quarter+offset,triangleSize*2*ht3quarter+offset,
				triangleSize*3*ht3quarter+offset,triangleSize*2*ht3quarter+offset,
				triangleSize*2*ht3quarter+offset,(triangleSize*3+2)*ht3quarter+offset,(triangleSize*3+2)*ht3quarter+offset,(triangleSize*3+2)*ht3quarter+offset
				};
		return ys;
	 }
	
	/**
	 * Row layout of the north outline, with the same point order but steps of a full hex width,
	 * matching the spacing of hexes within a row.
	 */
	public double[] getNorthXsRows(double triangleSize,double hexWidth,double hexHeight) {
		double offset = (triangleSize) % 2 == 0?hexWidth/2d:hexWidth;
		double xs[] = new double[] {0,offset,triangleSize*.5*hexWidth+offset,triangleSize*1*hexWidth+offset,triangleSize*1.5*hexWidth+offset,
				triangleSize*2*hexWidth+offset,triangleSize*2.5*hexWidth+offset,triangleSize*3*hexWidth+offset,
				triangleSize*3.5*hexWidth+offset,triangleSize*4*hexWidth+offset,triangleSize*4.5*hexWidth+offset,
				triangleSize*5.5*hexWidth+offset,triangleSize*5.5*hexWidth+hexWidth*3+offset,triangleSize*5.5*hexWidth+hexWidth*3+offset,
				0};
		return xs;
	 }
	
	public double[] getNorthYsRows(double triangleSize,double hexWidth,double hexHeight) {
		// Row spacing here is three quarters of a hex height plus 0.5, and each y adds 3. With
		// hexHeight 40 and triangleSize 4 that gives 30.5, valleys at 30.5*4.5+3 = 140.25 (the
		// first truncated to 140) and peaks at 18.25.
		double ht3quarter = (hexHeight)*3d/4d+.5;
		double ys[] = new double[] { (int)(ht3quarter*(triangleSize+.5)+3),ht3quarter*(triangleSize+.5)+3,ht3quarter*.5+3,
				ht3quarter*(triangleSize+.5)+3,ht3quarter*.5+3,
				ht3quarter*(triangleSize+.5)+3,ht3quarter*.5+3,
				ht3quarter*(triangleSize+.5)+3,ht3quarter*.5+3,
				ht3quarter*(triangleSize+.5)+3,ht3quarter*.5+3,
				ht3quarter*(2*triangleSize+.5)+3,ht3quarter*(2*triangleSize+.5)+3,0,0
				};
		return ys;
	 }
	
	public double[] getSouthXsRows(double triangleSize,double hexWidth,double hexHeight) {
		// Same point order as the column south outline but with full hex width steps; the first
		// lower x is truncated before offset is added.
		double offset = (triangleSize) % 2 == 0?hexWidth/2d:hexWidth;
		double[] xs = new double[] {0,offset,(int)(triangleSize*1*hexWidth)+offset,triangleSize*1.5*hexWidth+offset,
				triangleSize*2*hexWidth+offset, triangleSize*2.5*hexWidth+offset,
				triangleSize*3*hexWidth+offset,triangleSize*3.5*hexWidth+offset,
				triangleSize*4*hexWidth+offset,triangleSize*4.5*hexWidth+offset,triangleSize*5*hexWidth+offset,
				triangleSize*5.5*hexWidth+offset,triangleSize*5.5*hexWidth+hexWidth*3+offset,triangleSize*5.5*hexWidth+hexWidth*3+offset,
				0};

		return xs;
	 }
	
	public double[] getSouthYsRows(double triangleSize,double hexWidth,double hexHeight) {
		// With hexHeight 40 and triangleSize 4, the upper points sit at 30.5*8.5+3 = 262.25, the
		// lower tips at 30.5*12.5+3 = 384.25 and the bottom edge at 30.5*13.5+3 = 414.75.
		double ht3quarter = (hexHeight)*3d/4d+.5;
		double[] ys = new double[] {  
				ht3quarter*(triangleSize+.5)+3, ht3quarter*(triangleSize+.5)+3, 
				ht3quarter*(3*triangleSize+.5)+3,ht3quarter*(2*triangleSize+.5)+3,
				ht3quarter*(3*triangleSize+.5)+3,ht3quarter*(2*triangleSize+.5)+3,
				ht3quarter*(3*triangleSize+.5)+3,ht3quarter*(2*triangleSize+.5)+3,
				ht3quarter*(3*triangleSize+.5)+3,ht3quarter*(2*triangleSize+.5)+3,
				ht3quarter*(3*triangleSize+.5)+3,ht3quarter*(2*triangleSize+.5)+3,
				ht3quarter*(2*triangleSize+.5)+3,ht3quarter*(3*triangleSize+1.5)+3,
				ht3quarter*(3*triangleSize+1.5)+3,ht3quarter*(3*triangleSize+1.5)+3
				};
		return ys;
	 }
}
