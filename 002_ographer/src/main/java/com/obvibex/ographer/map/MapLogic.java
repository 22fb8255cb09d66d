package com.obvibex.ographer.map;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.task.GenerateEmpiresTask;
import com.obvibex.ographer.undo.UndoAction;
import com.obvibex.ographer.undo.UndoActionGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.util.Pair;

public class MapLogic
{
	final static String[] ALTERNATES = new String[]{"A","B","C","D"};
			
	public static boolean canceled;
	
	public static void addRivers(UndoActionGroup uag, Terrain[][] terrain, ViewLevel viewLevel, HexOrientation ho, GenerateEmpiresTask empiresTask , String riverType,
			List<Feature> features, List<MapShape> mapShapes, int numbertoadd, MapLayer ml)
	{
        canceled = false;
		// Rivers must run for about an eighth of the map's shorter side. Integer division, so a
		// map under 8 hexes on a side gives 0 and any length is accepted.
		int minLength = Math.min(terrain.length, terrain[0].length);
		minLength /= 8;
		
		int count = 0;
		int fails = 0;
		List<Terrain> terrainused = new ArrayList<>();
		int x = 0, y = 0;
		List<Double> points = new ArrayList<>();
		List<Point2D> linepoints = new ArrayList<>();
		List<Point2D> othersidepoints = null;
		Path path = null;
		double priorx, priory, nextx, nexty;
		// The attempt limit is 100 times the requested count, so a map with no valid starts still
		// ends. Setting canceled from elsewhere stops it between attempts.
		while (count < numbertoadd && fails < numbertoadd * 100 && !canceled)
		{
			if (empiresTask != null)
				empiresTask.updateMessage("Adding rivers: " + count + "/" + numbertoadd + " fails:" + fails + " min length:" + minLength);
			
			List<Terrain> tempterrainused = new ArrayList<>();
			// The start hex is picked at random, and a rejected pick loops back to here. Those
			// rejects never count as fails, so a map of only water, desert or used hexes keeps
			// looping until canceled.
			x = (int) (Math.random() * terrain.length);
			y = (int) (Math.random() * terrain[x].length);
			tempterrainused.add(terrain[x][y]);
			othersidepoints = new ArrayList<>();
			if (terrain[x][y].getTypeName().toLowerCase().contains("water") || terrain[x][y].getTypeName().toLowerCase().contains("desert") || terrainused.contains(terrain[x][y]))
				continue; //don't start river in water, desert or where another river already is
			
			if (ho == HexOrientation.COLUMNS)
			{
				if (riverType.equals("Features"))
				{
					priorx = x;
					priory = y;
				}
				else
				{
					// Pixel coordinates for a 300-unit hex grid, with a random jiggle of 75 to 225
					// inside the hex. In COLUMNS layout, columns sit 225 apart and odd columns
					// drop half a hex (150), so x=3, y=2 lands near 675+75..225 and 750+75..225.
					priorx = (x) * 300 * 3.0/4 + 75 + Math.random() * 150;
					priory = (y) * 300 + (x % 2 == 0 ? 0 : 150) + 75 + Math.random() * 150;
				}
			}
			else
			{
				if (riverType.equals("Features"))
				{
					priorx = x;
					priory = y;
				}
				else
				{
					priorx = (x) * 300 + (y % 2 == 0 ? 0 : 150) + 75 + Math.random() * 150;
					priory = (y) * 300 * 3.0/4 + 75 + Math.random() * 150;
				}
			}
			
			boolean firstpoint = true;
			boolean done = false;
			boolean intersectsitself = false;
			boolean success = false;
			int longriver = 0;
			
			// Crops and Animals at the start hex go up by 10%, capped at 90, even if the attempt
			// later fails.
			double crops = terrain[x][y].getExtraInfo().getOneResource("Crops");
			terrain[x][y].setOneResource("Crops", (byte) Math.min(90.0, crops * 1.1));
			double animals = terrain[x][y].getExtraInfo().getOneResource("Animals");
			terrain[x][y].setOneResource("Animals", (byte) Math.min(90.0, animals * 1.1));
		
			while (!done)
			{
				Pair<Pair<Integer, Integer>, Terrain> minAdjTerrain = getAnyLowerAdjTerrain(terrain, ho, x, y, tempterrainused);
				if (minAdjTerrain == null)
				{
					fails ++;
					break;
				}
				if (terrainused.contains(minAdjTerrain.getValue()) || tempterrainused.contains(minAdjTerrain.getValue()))
				{
					fails ++;
					break; //don't intersect other rivers
				}
				tempterrainused.add(minAdjTerrain.getValue());
				x = minAdjTerrain.getKey().getKey();
				y = minAdjTerrain.getKey().getValue();

				if (ho == HexOrientation.COLUMNS)
				{
					if (riverType.equals("Features"))
					{
						nextx = x;
						nexty = y;
					}
					else
					{
						// These steps have no random jiggle, unlike the ROWS branch below and the
						// start point above.
						nextx = (x) * 300 * 3.0/4 + 75;
						nexty = (y) * 300 + (x % 2 == 0 ? 0 : 150) + 75;
					}
				}
				else
				{
					if (riverType.equals("Features"))
					{
						nextx = x;
						nexty = y;
					}
					else
					{
						nextx = (x) * 300 + (y % 2 == 0 ? 0 : 150) + 75 + Math.random() * 150;
						nexty = (y) * 300 * 3.0/4 + 75 + Math.random() * 150;
					}
				}
				
				double rise = 0;
				double run;
				double slope = 0;
				// linepoints keeps the hex visited before each step. In Features mode these are
				// grid coordinates, and the later passes read x and y as column and row.
				linepoints.add(new Point2D(priorx, priory));
				if (firstpoint)
				{
					points.add(priorx);
					points.add(priory);
					firstpoint = false;
					path = new Path();
					path.getElements().add(new MoveTo(priorx, priory));
				}
				else
				{
					// Y is negated so that rise runs upward. A vertical step gives run 0, and the
					// slope becomes infinite or NaN.
					rise = -(nexty - priory);
					run = (nextx - priorx);
					slope = rise / run;

					addSidePoints(points, othersidepoints, priorx, priory, rise, slope);
    					
					//add some interior points plus for jiggle.
					double maxadjx = (nextx - priorx) / 20;
					double maxadjy = (nexty - priory) / 20;
					// Nine interior points per step, each spaced a tenth of the way along the
					// segment and shifted by up to ±1/20 of the segment's delta.
					for (int i = 1; i < 10; i++)
					{
						double adjx = Math.random() * maxadjx * 2 - maxadjx;
						double adjy = Math.random() * maxadjy * 2 - maxadjy;
						double newx = priorx + (nextx - priorx) / 10 * i;
						double newy = priory + (nexty - priory) / 10 * i;
						addSidePoints(points, othersidepoints, newx + adjx, newy + adjy, rise, slope);
					}

					path.getElements().add(new LineTo(priorx, priory));
				}

				priorx = nextx;
				priory = nexty;
								
				intersectsitself = false;
				// Each step appends points, so the pairs of segments tested here grow with the
				// river's length; a hit only leaves the inner loop and never sets
				// intersectsitself.
				for (int m = 0; m < points.size() - 4; m += 2)
				{
					for (int n = 0; n < m - 4; n += 2)
					{
						if (intersection(points.get(m).floatValue(), points.get(m+1).floatValue(), points.get(m+2).floatValue(), points.get(m+3).floatValue(), points.get(n).floatValue(), points.get(n+1).floatValue(), points.get(n+2).floatValue(), points.get(n+3).floatValue()) != null )
						{
							break;
						}
					}
					for (int n = m + 4; n < points.size() - 4; n += 2)
					{
						if (intersection(points.get(m).floatValue(), points.get(m+1).floatValue(), points.get(m+2).floatValue(), points.get(m+3).floatValue(), points.get(n).floatValue(), points.get(n+1).floatValue(), points.get(n+2).floatValue(), points.get(n+3).floatValue()) != null )
						{
							break;
						}
					}
				}
				// A river only fails here through intersectsitself, and nothing in this loop sets
				// it to true.
				if (intersectsitself)
				{
					fails ++;
					break;
				}
				
				// Reaching water ends the river, but only if it is long enough. A short river that
				// meets water counts as a fail and is thrown away, not cut short.
				if (terrain[x][y].getTypeName().toLowerCase().contains("water"))
				{
					// The length rule gets looser as fails rise: full minLength while fails <
					// numbertoadd/2, then 3/4 of it, then half. With a 64x80 map, minLength is 8,
					// so once enough attempts fail a river can reach water after only 4 steps.
					if (longriver < minLength && fails < numbertoadd / 2)
					{
						fails ++;
						break; //not a long enough river
					}
					if (longriver < minLength * 3 / 4 && fails < numbertoadd * 3 /4)
					{
						fails ++;
						break; //not a long enough river
					}
					if (longriver < minLength / 2)
					{
						fails ++;
						break; //definitely not a long enough river
					}
					addSidePoints(points,othersidepoints, priorx, priory, rise, slope);
					success = true;
					done = true;
				}
			
				longriver ++;
			}
			if (success)
			{
				// The hexes are claimed only on success, so later rivers can't start on or cross
				// this one.
				terrainused.addAll(tempterrainused);
									
				if (riverType.equals("Features"))
				{
					for (int i = 0; i < linepoints.size(); i++)
					{
						int entrance, exit, rotate = 0;
						Point2D pt = linepoints.get(i);
						// The last linepoint is the hex just before water, because the water hex
						// itself was never added. Index i-1 needs at least two points, and the
						// length rules make sure of that except when minLength is 0 or 1.
						if (i == linepoints.size() - 1)
						{
							//mouth

							Point2D priorPt = linepoints.get(i-1);
							entrance = getRiverHexEntranceOrExit(pt, priorPt);

							Map<Integer, Terrain> adjTerrain =  MapLogic.getAdjTerrainByDirections(terrain,ho,(int)pt.getX(), (int)pt.getY());
							List<Integer> adjWater = new ArrayList<>();
							// Adjacent faces are scanned from a random starting face, so the water
							// face chosen for the mouth varies. This hex touches the water hex the
							// river reached, so adjWater is not empty.
							int modifier = (int)(Math.random()*6);
							for (int j = (0 + modifier); j < (6 + modifier); j++)
							{
								if (adjTerrain.get(j % 6) != null && adjTerrain.get(j % 6).getTypeName().toLowerCase().contains("water"))
									adjWater.add(j % 6);
							}
							int mouthFace = adjWater.get(0);
							
							// The mouth feature's rotation comes from the water face, e.g. face 2
							// gives (120+240)%360 = 0.
							rotate = (mouthFace * 60 + 240) % 360;
							exit = mouthFace;

							addRiverHexSectionFeatureBasedOnEntranceExit(uag, features, viewLevel, ml, pt, priorPt, entrance, exit, true);
							
							// The hex center in COLUMNS layout: for column 3, row 2, x = 3*225+150
							// = 825 and y = 600+150+150 = 900. The same formula is used whatever
							// ho is.
							double terrainX = pt.getX() * 300.0 * 3.0/4.0 + 150.0;
							double terrainY = pt.getY() * 300.0 + (pt.getX() % 2.0 == 0.0 ? 0 : 150) + 150.0;

							Feature mouth = new Feature("Classic Water/Classic Shore Mouth One Side A", false, false, false, false, null, rotate, null, 101, 101, false, false, null, "", true, true, true, true, ml);
							mouth.setLocation(viewLevel, terrainX, terrainY);
							features.add(mouth);
							uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.FEATURE, mouth, null, null, null, null, null));
						}
						else if (i == 0)
						{
							//origin
							Point2D nextPt = linepoints.get(i+1);
							rotate = 0;
							
							double oTypeNum = Math.random();
							
							String featureType = "Classic Water/Classic River Origin A";
							if (oTypeNum < 0.25)
								featureType = "Classic Water/Classic River Origin B";
							else if (oTypeNum < 0.5)
								featureType = "Classic Water/Classic River Origin C";
							else if (oTypeNum < 0.75)
								featureType = "Classic Water/Classic River Origin D";
							
							// The origin art's rotation is chosen from which neighbour comes next.
							// Even and odd columns use different tables because odd columns sit
							// half a hex lower.
							if (pt.getX() == nextPt.getX())
							{
								if (pt.getY() < nextPt.getY())
									rotate = 240;
								else // (pt.getY() > nextPt.getY())
									rotate = 60;
							}
							else if ( pt.getX() % 2.0 == 0.0)
							{
								if (pt.getX() == nextPt.getX() + 1.0)
								{
									if (pt.getY() == nextPt.getY())
										rotate = 300;
									else
										rotate = 0;
								}
								else //pt.getX() == nextPt.getX() - 1
								{
									if (pt.getY() == nextPt.getY())
										rotate = 180;
									else
										rotate = 120;
										
								}		
							}
							else //odd
							{
								if (pt.getX() == nextPt.getX() + 1.0)
								{
									if (pt.getY() == nextPt.getY())
										rotate = 0;
									else
										rotate = 300;
								}
								else //pt.getX() == nextPt.getX() - 1
								{
									if (pt.getY() == nextPt.getY())
										rotate = 120;
									else
										rotate = 180;
										
								}		
							}
							
							Feature origin = new Feature(featureType, false, false, false, false, null, rotate, null, 101, 101, false, false, null, "", true, true, true, true, ml);
							double terrainX = pt.getX() * 300.0 * 3.0/4.0 + 150.0;
							double terrainY = pt.getY() * 300.0 + (pt.getX() % 2.0 == 0.0 ? 0 : 150) + 150.0;
							origin.setLocation(viewLevel, terrainX,terrainY);
							features.add(origin);
							uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.FEATURE, origin, null, null, null, null, null));
						}
						else
						{
							Point2D nextPt = linepoints.get(i+1);
							Point2D priorPt = linepoints.get(i-1);
							entrance = getRiverHexEntranceOrExit(pt, priorPt);
							exit = getRiverHexEntranceOrExit(pt, nextPt);

							MapLogic.addRiverHexSectionFeatureBasedOnEntranceExit(uag, features, viewLevel, ml, pt, priorPt, entrance, exit, false);
						}
					}
				}
				else 
				{
				
					Polygon p;
					//Make river!
					p = new Polygon();
					// The water point reached last is appended so the shape runs all the way to
					// the mouth.
					linepoints.add(new Point2D(priorx, priory)); //add the mouth
					
					//fractalize
				    List<Point2D> fractalizedpts = fractalize(linepoints, 80.0, 5.0);
					for (Point2D pt : fractalizedpts)
					{
						p.getPoints().add(pt.getX());
						p.getPoints().add(pt.getY());
					}
					
					//break into 10 sub paths
					int oneTenthPoints = fractalizedpts.size() / 10;
					double strokeWidth = 0.03;
					for (int i = 1; i < fractalizedpts.size(); i++)
					{
					    // A new Path starts every tenth of the points, and each is wider than the
					    // one before (0.03, 0.04, ...), so the river widens toward the mouth. Each
					    // new path begins at the previous point so there is no gap.
					    if (i % oneTenthPoints == 1)
					    {
						path = new Path();
						    path.setStroke(new Color(0.55, 0.7, 0.85, 1));
						MapShape ms = new MapShape(ViewLevel.WORLD, viewLevel, path, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false,"river",0,0,0,0,true, true, true, true, ml);
						if (riverType.equals("Shapes - Textured"))
						{
						    ImagePattern stroketexture = new ImagePattern(TextureType.ALL_TEXTURES.get("Sea").getIcon(), 0, 0, 50, 25, false);
						    ms.setStrokeTexture(TextureType.ALL_TEXTURES.get("Sea"));
						    path.setStroke(stroketexture);
						}
						path.setStrokeWidth(strokeWidth);
						strokeWidth += 0.01;
						path.setStrokeLineCap(StrokeLineCap.ROUND);
						path.setStrokeLineJoin(StrokeLineJoin.ROUND);
						mapShapes.add(ms);
						uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
						
						//startpoint
						path.getElements().add(new MoveTo(fractalizedpts.get(i-1).getX(), fractalizedpts.get(i-1).getY()));
					    }
						path.getElements().add(new LineTo(fractalizedpts.get(i).getX(), fractalizedpts.get(i).getY()));
					}
				}
				count++;
			}
			else
			{
				fails ++;
			}
			
			//clean up
			linepoints.clear();
			points.clear();
			othersidepoints.clear();
			path = new Path();
		}
	}

	private static void addRiverHexSectionFeatureBasedOnEntranceExit(UndoActionGroup uag, List<Feature> features, ViewLevel viewLevel, MapLayer ml, Point2D pt, Point2D priorPt, int entrance, int exit, boolean isMouth)
	{
		int rotate = 0;
		String riverFeature = "";
		// Entrance and exit are put in order so one table covers both flow directions. Only "0-1",
		// "0-2" and "0-3" art exists, and the others are made by rotating in steps of 60 degrees
		// per face.
		if (exit < entrance)
		{
			//swap
			int temp = exit;
			exit = entrance;
			entrance = temp;
		}
		
		if (entrance == 0)
		{
			if (exit == 1)
				riverFeature = "0-1";
			else if (exit == 2)
				riverFeature = "0-2";
			else if (exit == 3)
				riverFeature = "0-3";
			else if (exit == 4)
			{
				riverFeature =  "0-2";
				rotate = 240;
			}
			else //exit == 5
			{
				riverFeature =  "0-1";
				rotate = 300;
			}
		}
		else if (entrance == 1)
		{
			if (exit == 2)
			{
				riverFeature =  "0-1"; //1-2
				rotate = 60;
			}
			else if (exit == 3)
			{
				riverFeature = "0-2"; //1-3	
				rotate = 60;
			}
			else if (exit == 4)
			{
				riverFeature = "0-3"; //1-4 
				rotate = 60;
			}
			else //exit == 5
			{
				riverFeature = "0-2"; //1-5 
				rotate = 300;
			}
		}
		else if (entrance == 2)
		{
			if (exit == 3)
			{
				riverFeature = "0-1"; //2-3
				rotate = 120;
			}
			else if (exit == 4)
			{
				riverFeature =  "0-2"; //2-4 
				rotate = 120;
			}
			else //exit == 5
			{
				riverFeature = "0-3"; //2-5 
				rotate = 120;
			}
		}
		else if (entrance == 3)
		{
			if (exit == 4)
			{
				riverFeature =  "0-1"; //3-4 
				rotate = 180;
			}
			else //exit == 5
			{
				riverFeature = "0-2"; //3-5
				rotate = 180;
			}
		}
		else if (entrance == 4)
		{
			riverFeature = "0-1"; //4-5 
			rotate = 240;
		}

		// Random A–D art variant for interior hexes. The mouth hex always uses A.
		String featureType = "Classic Water/Classic River " + riverFeature + " " + ALTERNATES[(int)(Math.random()*4)]; 
		if (isMouth)
			featureType =  "Classic Water/Classic River " + riverFeature + " A"; 
		
		Feature river = new Feature(featureType, false, false, false, false, null, rotate, null, 101, 101, false, false, null, "river", true, true, true, true, ml);
		double terrainX = pt.getX() * 300.0 * 3.0/4.0 + 150.0;
		double terrainY = pt.getY() * 300.0 + (pt.getX() % 2.0 == 0.0 ? 0 : 150) + 150.0;
		
		river.setLocation(viewLevel, terrainX, terrainY);
		features.add(river);
		uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.FEATURE, river, null, null, null, null, null));
	}

	private static int getRiverHexEntranceOrExit(Point2D pt, Point2D otherPt) {
		int entrance = 0;
		// Faces are numbered 0 (top) clockwise to 5. The even/odd tables differ because odd
		// columns are offset half a hex down. A neighbour that matches no case returns 0.
		if (pt.getX() % 2.0 == 0.0)
		{
			//even column
			if (otherPt.getX() < pt.getX() && otherPt.getY() < pt.getY())
				entrance = 5;
			else if (otherPt.getX() == pt.getX() && otherPt.getY() < pt.getY())
				entrance = 0;
			else if (otherPt.getX() > pt.getX() && otherPt.getY() < pt.getY())
				entrance = 1;
			else if (otherPt.getX() > pt.getX() && otherPt.getY() == pt.getY())
				entrance = 2;
			else if (otherPt.getX() == pt.getX() && otherPt.getY() > pt.getY())
				entrance = 3;
			else if (otherPt.getX() < pt.getX() && otherPt.getY() == pt.getY())
				entrance = 4;	
		}
		else 
		{
			//odd column
			if (otherPt.getX() < pt.getX() && otherPt.getY() == pt.getY())
				entrance = 5;
			else if (otherPt.getX() == pt.getX() && otherPt.getY() < pt.getY())
				entrance = 0;
			else if (otherPt.getX() > pt.getX() && otherPt.getY() == pt.getY())
				entrance = 1;
			else if (otherPt.getX() > pt.getX() && otherPt.getY() >= pt.getY())
				entrance = 2;
			else if (otherPt.getX() == pt.getX() && otherPt.getY() > pt.getY())
				entrance = 3;
			else if (otherPt.getX() < pt.getX() && otherPt.getY() > pt.getY())
				entrance = 4;
		}
		return entrance;
	}	

	/** Splits each segment of a river line-list of points at randomly displaced midpoints
	 * until all segments are shorter than lengthlimit, so it looks more like a fractal.
	 */
	public static List<Point2D> fractalize(List<Point2D> pointsin, double lengthlimit, double maxchange)
	{
		ArrayList<Point2D> pointsout = new ArrayList<>();
		
		for (int i = 0; i < pointsin.size() - 1; i++)
		{
			Point2D thispt = pointsin.get(i);
			Point2D nextpt = pointsin.get(i + 1);
			pointsout.addAll(fractalizeHelper(thispt, nextpt, lengthlimit, maxchange));
		}
		
		return pointsout;
	}
	
	private static List<Point2D> fractalizeHelper(Point2D pt, Point2D nextpt, double lengthlimit, double maxchange)
	{
		ArrayList<Point2D> pointsout = new ArrayList<>();
		
		double distance = pt.distance(nextpt);
		if (distance < lengthlimit)
		{
			pointsout.add(nextpt);
			return pointsout;
		}
		
		// The midpoint moves by up to ±distance/maxchange on each axis, truncated to int.
		int dx = (int) (Math.random() * distance * 2 / maxchange - distance / maxchange);
		int dy = (int) (Math.random() * distance * 2 / maxchange - distance / maxchange);
		
		// The displacement is forced to at least 2 on one axis, so a split always bends. Negative
		// values below 2 also pass this check.
		if (dx < 2 && dy < 2)
		{
			if (Math.random() < 0.5)
				dy = 2;
			else
				dx = 2;
		}
			
		// Recursion ends once a piece is shorter than lengthlimit. Each call outputs only end
		// points, so pointsin's first point is never included in the result.
		Point2D midpoint = new Point2D((pt.getX() + nextpt.getX()) / 2 + dx, (pt.getY() + nextpt.getY()) / 2 + dy);
		pointsout.addAll(fractalizeHelper(pt, midpoint, lengthlimit, maxchange));
		pointsout.addAll(fractalizeHelper(midpoint, nextpt, lengthlimit, maxchange));
		
		return pointsout;
	}
	
/**
 * Take a line list and extrapolate edges around it to make it look like a winding river.
 */
	
	private static List<Point2D> makeLineIntoRiverPolygon(List<Point2D> pointsin)
	{
		ArrayList<Point2D> pointsout = new ArrayList<>();

		Point2D prevpt = pointsin.get(0);
		double railwidthoffset = 30;
		double slopex = 0, slopey = 0;
		for (int i = 0; i < pointsin.size(); i++)
		{
			Point2D pt = pointsin.get(i);
			Point2D nextpt = null;
			if (i < pointsin.size() - 1)
				nextpt = pointsin.get(i + 1);
			if (nextpt != null)
			{
				// The direction is taken from the previous point to the next one, so each border
				// point follows the local tangent. The last point reuses the final segment's
				// direction.
				slopex = nextpt.getX() - prevpt.getX();
				slopey = nextpt.getY() - prevpt.getY();
			}
			calculateRiverBorderPoints(pointsout, slopex, slopey, pt);
			prevpt = pt;
		}
		return pointsout;
	}
}
