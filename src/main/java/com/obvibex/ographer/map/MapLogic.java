/*
 * Generates and edits content on a hex grid of 300-pixel tiles in COLUMNS or ROWS layout: downhill
 * rivers, coasts as features or textured polygons, isometric mountains, empires with settlements
 * and borders, road networks, hex-crawl encounters, blank-terrain filling, elevation smoothing,
 * wall gaps for doors and content shifting. Neighbour lookups go through three helpers that share
 * one side numbering 0-5, and grid indices become pixel centres by the same formulas throughout.
 * Most generators add items to the MapData lists and record them in the caller's UndoActionGroup.
 * Some calls must come first: the setupShores methods fill the maps the per-tile coast methods
 * read, the replaceMountainsSetup methods fill replaceTerrainSingleHex's lists, and createNation
 * feeds createNationPostActions.
 */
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
import javafx.application.Platform;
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
import com.obvibex.ographer.ui.Worldographer;
import java.util.HashMap;
import java.util.TreeMap;
import com.obvibex.ographer.undo.PointInt;
import com.obvibex.ographer.model.typesstyles.TerrainType;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.undo.Point;
import com.obvibex.ographer.undo.UndoRedoHandler;
import java.util.Objects;
import javafx.scene.image.Image;
import javafx.scene.shape.Shape;
import com.obvibex.ographer.information.Information;
import com.obvibex.ographer.information.Nation;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.Note;
import java.util.HashSet;
import java.util.Set;
import javafx.scene.text.TextAlignment;
import java.util.Random;
import javafx.scene.shape.CubicCurveTo;
import com.obvibex.ographer.generator.world.WorldAndNameData;
import com.obvibex.ographer.information.Culture;
import javafx.scene.shape.PathElement;
import com.obvibex.ographer.model.typesstyles.ResourceType;
import javafx.scene.shape.Rectangle;
import com.obvibex.ographer.generator.city.CityDataGenerator;
import javafx.scene.shape.Line;


/**
 * Every member is static and the only static field that changes is canceled, so separate calls
 * share nothing else; each method works on the Terrain[][], MapData and lists passed to it.
 */
public class MapLogic
{
	/**
	 * Variant letters for river section features. Ordinary sections take one at random through
	 * (int)(Math.random()*4), which is 0 to 3, while a mouth section always uses A.
	 */
	final static String[] ALTERNATES = new String[]{"A","B","C","D"};
			
	/**
	 * Set to false when addRivers starts and read only by its outer loop, once per attempt.
	 * Setting it true from another thread stops the run after the current attempt and keeps the
	 * rivers already added.
	 */
	public static boolean canceled;
	
	/**
	 * Adds up to numbertoadd rivers. Each attempt picks a random start hex, walks downhill one
	 * neighbour at a time through getAnyLowerAdjTerrain until it steps into water, and keeps the
	 * river only if it is long enough and touches no river kept earlier in this call. With
	 * riverType "Features" a kept river becomes per-hex tile features; otherwise it becomes
	 * stroked path shapes. Every added item goes into features or mapShapes, is recorded in uag
	 * and is put on layer ml.
	 */
	public static void addRivers(UndoActionGroup uag, Terrain[][] terrain, ViewLevel viewLevel, HexOrientation ho, GenerateEmpiresTask empiresTask , String riverType,
			List<Feature> features, List<MapShape> mapShapes, int numbertoadd, MapLayer ml)
	{
        // Cleared first so that a cancel left over from a previous run does not end this run
        // before it starts.
        canceled = false;
		// Minimum river length in steps is an eighth of the shorter grid side, using integer
		// division: 200 by 120 hexes gives 15, and a side under 8 hexes gives 0, which lets a
		// river of any length through.
		int minLength = Math.min(terrain.length, terrain[0].length);
		minLength /= 8;
		
		// count is the number of rivers kept, fails counts rejected walks and skips counts
		// rejected start hexes; both kinds of rejection feed the stopping limit of the loop below.
		int count = 0;
		int fails = 0;
		int skips = 0;
		// Hexes of every river kept during this call. A start on one of them is skipped and a step
		// onto one ends the walk, so rivers neither start inside nor cross each other. Hexes of
		// rivers made by earlier calls are not in it.
		List<Terrain> terrainused = new ArrayList<>();
		int x = 0, y = 0;
		// Flat x,y pairs of offset points that addSidePoints adds for the current river; cleared
		// after each attempt.
		List<Double> points = new ArrayList<>();
		// Centre line of the current river, one point per land hex visited. It holds grid indices
		// for "Features" and pixel coordinates for the shape types, so the two renderers below
		// read it differently.
		List<Point2D> linepoints = new ArrayList<>();
		List<Point2D> othersidepoints = null;
		Path path = null;
		double priorx, priory, nextx, nexty;
		// Stops when numbertoadd rivers exist, when fails plus skips reach 100 times numbertoadd
		// (500 rejections for 5 rivers), or on cancel, so a map with no usable start still ends.
		while (count < numbertoadd && fails + skips < numbertoadd * 100 && !canceled)
		{
			// empiresTask may be null; then no progress message is sent.
			if (empiresTask != null)
				empiresTask.updateMessage("Adding rivers: " + count + "/" + numbertoadd + " fails:" + fails + " min length:" + minLength);
			
			// Hexes of this attempt only. They join terrainused when the river is kept and are
			// dropped otherwise, so a failed attempt claims nothing.
			List<Terrain> tempterrainused = new ArrayList<>();
			// The start hex is picked at random, and a rejected pick loops back to here. Those
			// rejects count as skips toward the attempt limit but not as fails, so the length
			// rule below is unchanged and a map of only water, desert or used hexes still ends.
			x = (int) (Math.random() * terrain.length);
			y = (int) (Math.random() * terrain[x].length);
			tempterrainused.add(terrain[x][y]);
			// Created before the start check, so every attempt, skipped or not, has its own list
			// for addSidePoints and for the clean-up at the end of the loop.
			othersidepoints = new ArrayList<>();
			if (terrain[x][y].getTypeName().toLowerCase().contains("water") || terrain[x][y].getTypeName().toLowerCase().contains("desert") || terrainused.contains(terrain[x][y]))
			{
				skips ++;
				continue; //don't start river in water, desert or where another river already is
			}
			
			// Start point. For "Features" it is the grid indices themselves; otherwise a pixel
			// point, with COLUMNS columns 225 apart and odd columns 150 lower. For x=4, y=2 that
			// gives priorx 975 to 1125 and priory 675 to 825, a random spot in the central
			// 150-pixel square of the hex centred at (1050, 750).
			if (ho == HexOrientation.COLUMNS)
			{
				if (riverType.equals("Features"))
				{
					priorx = x;
					priory = y;
				}
				else
				{
					priorx = (x) * 300 * 3.0/4 + 75 + Math.random() * 150;
					priory = (y) * 300 + (x % 2 == 0 ? 0 : 150) + 75 + Math.random() * 150;
				}
			}
			else
			{
				// ROWS layout: rows are 225 apart and odd rows shift 150 to the right, so the same
				// random 150-pixel square sits in the middle of hex (x, y).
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
			
			// firstpoint marks the first step, which opens the path instead of adding side points.
			// success is set only when water is reached and the length rules pass. longriver
			// counts steps and is compared with minLength.
			boolean firstpoint = true;
			boolean done = false;
			boolean intersectsitself = false;
			boolean success = false;
			int longriver = 0;
			
			// Before the walk, the start hex gets 10% more Crops and Animals, capped at 90. This
			// stays even if the attempt is later rejected. A value of 50 becomes 55, and 85
			// becomes 90 rather than 93.5.
			double crops = terrain[x][y].getExtraInfo().getOneResource("Crops");
			terrain[x][y].setOneResource("Crops", (byte) Math.min(90.0, crops * 1.1));
			double animals = terrain[x][y].getExtraInfo().getOneResource("Animals");
			terrain[x][y].setOneResource("Animals", (byte) Math.min(90.0, animals * 1.1));
		
			// Each pass moves one hex downhill. The walk ends by break on a dead end, on an
			// already used hex or when the river is too short, or by done once water is reached
			// with enough length.
			while (!done)
			{
				// Candidates are neighbours below 110% of the current hex's elevation, chosen at
				// random. A null result means there is nowhere lower to go, and the attempt fails.
				Pair<Pair<Integer, Integer>, Terrain> minAdjTerrain = getAnyLowerAdjTerrain(terrain, ho, x, y, tempterrainused);
				if (minAdjTerrain == null)
				{
					fails ++;
					break;
				}
				// tempterrainused is tested as well because the ROWS branch of
				// getAnyLowerAdjTerrain does not exclude this river's own hexes, so a walk looping
				// back onto itself is caught here.
				if (terrainused.contains(minAdjTerrain.getValue()) || tempterrainused.contains(minAdjTerrain.getValue()))
				{
					fails ++;
					break; //don't intersect other rivers
				}
				tempterrainused.add(minAdjTerrain.getValue());
				// x and y move to the hex just entered; the water check and the next step both use
				// it.
				x = minAdjTerrain.getKey().getKey();
				y = minAdjTerrain.getKey().getValue();

				// The next point is computed like the start point. In COLUMNS layout it has no
				// random part: it is x*225+75 across and y*300+75 down, plus 150 on odd columns.
				if (ho == HexOrientation.COLUMNS)
				{
					if (riverType.equals("Features"))
					{
						nextx = x;
						nexty = y;
					}
					else
					{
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
				// The point recorded is the previous hex's, so linepoints ends on the last land
				// hex and never holds the water hex reached at the end.
				linepoints.add(new Point2D(priorx, priory));
				// Side points need a direction, which exists only from the second step on, so the
				// first step just starts the path at the start point.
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
					// rise is negated because screen y grows downward, so a positive rise means
					// the river moves up the screen. A vertical step makes run 0 and slope
					// infinite, which still falls into one of addSidePoints' steep branches.
					rise = -(nexty - priory);
					run = (nextx - priorx);
					slope = rise / run;

					// Bank point at the previous hex; the nine jittered points below fill in along
					// the step toward the next hex.
					addSidePoints(points, othersidepoints, priorx, priory, rise, slope);
    					
					//add some interior points plus for jiggle.
					double maxadjx = (nextx - priorx) / 20;
					double maxadjy = (nexty - priory) / 20;
					// Nine points at tenths of the step, each moved by at most a twentieth of the
					// step's x and y span. A step of 200 pixels in x allows a shift of up to 10
					// pixels either way.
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

				// The point of the hex just entered becomes the start of the next step.
				priorx = nextx;
				priory = nexty;
								
				intersectsitself = false;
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
				if (intersectsitself)
				{
					fails ++;
					break;
				}
				
				// Water ends the walk; the checks below decide whether the river is long enough to
				// keep.
				if (terrain[x][y].getTypeName().toLowerCase().contains("water"))
				{
					// The length rules loosen as fails grows. With minLength 15 and numbertoadd
					// 10: while fails is under 5 a river needs 15 steps; while it is under 7
					// (10*3/4 in integers) it needs 11; after that 7 steps are enough.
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
					// A last bank point at the water hex, using the rise and slope of the final
					// step.
					addSidePoints(points,othersidepoints, priorx, priory, rise, slope);
					success = true;
					done = true;
				}
			
				// Counted after the water check, so the step that reaches water does not add to
				// the length tested above: a river that reaches water on its 16th step has
				// longriver 15.
				longriver ++;
			}
			// A kept river's hexes are claimed so that later attempts neither start on them nor
			// cross them.
			if (success)
			{
				terrainused.addAll(tempterrainused);
									
				// Feature rendering: the first hex on the line gets an origin tile, the last land
				// hex a mouth, and the hexes between get section pieces.
				if (riverType.equals("Features"))
				{
					for (int i = 0; i < linepoints.size(); i++)
					{
						int entrance, exit, rotate = 0;
						Point2D pt = linepoints.get(i);
						// The last recorded point is the final land hex, so the mouth pieces go
						// there.
						if (i == linepoints.size() - 1)
						{
							//mouth

							Point2D priorPt = linepoints.get(i-1);
							// The entrance side faces the hex the river came from.
							entrance = getRiverHexEntranceOrExit(pt, priorPt);

							// The mouth faces a water side chosen at random: the scan starts at a
							// random direction, wraps with % 6, and the first water side found is
							// used.
							Map<Integer, Terrain> adjTerrain =  MapLogic.getAdjTerrainByDirections(terrain,ho,(int)pt.getX(), (int)pt.getY());
							List<Integer> adjWater = new ArrayList<>();
							int modifier = (int)(Math.random()*6);
							for (int j = (0 + modifier); j < (6 + modifier); j++)
							{
								if (adjTerrain.get(j % 6) != null && adjTerrain.get(j % 6).getTypeName().toLowerCase().contains("water"))
									adjWater.add(j % 6);
							}
							int mouthFace = adjWater.get(0);
							
							// Mouth tile rotation from the chosen side: side 0 gives 240 and side
							// 2 gives 0. exit is set to the same side so the section piece added
							// below also opens toward the water.
							rotate = (mouthFace * 60 + 240) % 360;
							exit = mouthFace;

							// The mouth hex also gets an ordinary section piece from the entrance
							// side to the water side, forced to variant A by the isMouth flag.
							addRiverHexSectionFeatureBasedOnEntranceExit(uag, features, viewLevel, ml, pt, priorPt, entrance, exit, true);
							
							// Hex centre in pixels from grid indices with COLUMNS geometry:
							// x*225+150 across, y*300+150 down, plus 150 on odd columns; x=4, y=2
							// gives (1050, 750).
							double terrainX = pt.getX() * 300.0 * 3.0/4.0 + 150.0;
							double terrainY = pt.getY() * 300.0 + (pt.getX() % 2.0 == 0.0 ? 0 : 150) + 150.0;

							Feature mouth = new Feature("Classic Water/Classic Shore Mouth One Side A", false, false, false, false, null, rotate, null, 101, 101, false, false, null, "", true, true, true, true, ml);
							mouth.setLocation(viewLevel, terrainX, terrainY);
							features.add(mouth);
							// Each added feature is recorded as an ADD action in uag, so undoing
							// the group removes every river feature of the run.
							uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.FEATURE, mouth, null, null, null, null, null));
						}
						else if (i == 0)
						{
							//origin
							Point2D nextPt = linepoints.get(i+1);
							// The origin tile is turned to face the next hex; the default 0 stays
							// only if none of the cases below matches.
							rotate = 0;
							
							// Four origin variants with equal chance: below 0.25 gives B, below
							// 0.5 C, below 0.75 D, and the rest keep A.
							double oTypeNum = Math.random();
							
							String featureType = "Classic Water/Classic River Origin A";
							if (oTypeNum < 0.25)
								featureType = "Classic Water/Classic River Origin B";
							else if (oTypeNum < 0.5)
								featureType = "Classic Water/Classic River Origin C";
							else if (oTypeNum < 0.75)
								featureType = "Classic Water/Classic River Origin D";
							
							// Rotation by direction to the next hex: up 60, upper-right 120,
							// lower-right 180, down 240, lower-left 300, upper-left 0, which is 60
							// more than 60 times the side number of getRiverHexEntranceOrExit.
							// Even columns sit 150 pixels higher than odd ones, so a same-row
							// neighbour is a lower diagonal for an even column and an upper one
							// for an odd column; that is why the two parities have separate
							// tables.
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
							// Middle hexes: the entrance side faces the previous hex and the exit
							// side faces the next one.
							Point2D nextPt = linepoints.get(i+1);
							Point2D priorPt = linepoints.get(i-1);
							entrance = getRiverHexEntranceOrExit(pt, priorPt);
							exit = getRiverHexEntranceOrExit(pt, nextPt);

							// The section is chosen from the pair of sides only, so the direction
							// of flow does not change the tile.
							MapLogic.addRiverHexSectionFeatureBasedOnEntranceExit(uag, features, viewLevel, ml, pt, priorPt, entrance, exit, false);
						}
					}
				}
				else 
				{
				
					// Shape rendering: the centre line plus the mouth point is subdivided and
					// drawn as about ten stroked paths that widen toward the mouth.
					Polygon p;
					//Make river!
					p = new Polygon();
					// linepoints never held the water hex, so its point, still in priorx and
					// priory, is appended as the mouth. The line is then split into segments
					// shorter than 80 pixels, with midpoints moved by up to a fifth of the segment
					// length.
					linepoints.add(new Point2D(priorx, priory)); //add the mouth
					
					//fractalize
				    List<Point2D> fractalizedpts = fractalize(linepoints, 80.0, 5.0);
					for (Point2D pt : fractalizedpts)
					{
						p.getPoints().add(pt.getX());
						p.getPoints().add(pt.getY());
					}
					
					//break into 10 sub paths
					int oneTenthPoints = Math.max(2, fractalizedpts.size() / 10);
					// Each piece is 0.01 wider than the one before it, starting at 0.03, so with
					// ten pieces the last one is 0.12 wide.
					double strokeWidth = 0.03;
					// oneTenthPoints, at least 2, is the number of segments per piece. 100 points
					// give 10, so pieces start at indexes 1, 11, ..., 91, ten pieces in all. A
					// line of 12 points gives 2, so six pieces.
					for (int i = 1; i < fractalizedpts.size(); i++)
					{
					    // A new piece begins whenever i % oneTenthPoints is 1. It opens with a
					    // MoveTo at the previous point, so consecutive pieces join.
					    if (i % oneTenthPoints == 1)
					    {
						path = new Path();
						    path.setStroke(new Color(0.55, 0.7, 0.85, 1));
						// Each piece is its own MapShape tagged "river". It is added to mapShapes
						// and recorded in uag as soon as it is created.
						MapShape ms = new MapShape(ViewLevel.WORLD, viewLevel, path, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false,"river",0,0,0,0,true, true, true, true, ml);
						// The textured option replaces the plain blue stroke with the Sea texture
						// and also records that texture on the shape.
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
				// count rises only for kept rivers.
				count++;
			}
			else
			{
				fails ++;
			}
			
			//clean up
			linepoints.clear();
			// The per-attempt lists are emptied and a new Path is made, so the next attempt starts
			// clean.
			points.clear();
			othersidepoints.clear();
			path = new Path();
		}
	}

	/**
	 * Adds one river section feature for a hex, given its two open sides (0-5). Up to rotation,
	 * six hex sides allow only three shapes: adjacent sides (0-1), sides one apart (0-2) and
	 * opposite sides (0-3). The pair is mapped to one of these shapes plus a rotation in steps of
	 * 60. For example, sides 2 and 4 give 0-2 rotated 120. Sides 0 and 4, which are two apart
	 * going the other way round, give 0-2 rotated 240.
	 */
	private static void addRiverHexSectionFeatureBasedOnEntranceExit(UndoActionGroup uag, List<Feature> features, ViewLevel viewLevel, MapLayer ml, Point2D pt, Point2D priorPt, int entrance, int exit, boolean isMouth)
	{
		int rotate = 0;
		String riverFeature = "";
		// The tile does not depend on which side is the entrance, so the pair is sorted first;
		// this halves the number of cases below.
		if (exit < entrance)
		{
			//swap
			int temp = exit;
			exit = entrance;
			entrance = temp;
		}
		
		// Pairs whose gap is at most 3 use 60 times the lower side. 0-4 and 1-5, two apart across
		// the wrap, use 0-2 at 240 and 300. 0-5, neighbours across the wrap, uses 0-1 at 300, and
		// 4-5 uses 0-1 at 240.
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

		// The feature name is built from the shape and a variant letter; for example, sides 2 and
		// 4 give the 0-2 piece with a random variant from A to D.
		String featureType = "Classic Water/Classic River " + riverFeature + " " + ALTERNATES[(int)(Math.random()*4)]; 
		if (isMouth)
			featureType =  "Classic Water/Classic River " + riverFeature + " A"; 
		
		// Tagged "river", like the shape rivers, and placed at the hex centre with the COLUMNS
		// formula.
		Feature river = new Feature(featureType, false, false, false, false, null, rotate, null, 101, 101, false, false, null, "river", true, true, true, true, ml);
		double terrainX = pt.getX() * 300.0 * 3.0/4.0 + 150.0;
		double terrainY = pt.getY() * 300.0 + (pt.getX() % 2.0 == 0.0 ? 0 : 150) + 150.0;
		
		river.setLocation(viewLevel, terrainX, terrainY);
		features.add(river);
		uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.FEATURE, river, null, null, null, null, null));
	}

	/**
	 * Returns the side (0-5) of hex pt that faces the adjacent hex otherPt, in COLUMNS layout: 0
	 * is up, then clockwise. Odd columns sit 150 pixels lower. So from an even column, a neighbour
	 * one column over with a smaller row is diagonal-up; from an odd column, the same-row
	 * neighbour is diagonal-up. When no branch matches, for example for a point that is not
	 * adjacent, the result is 0.
	 */
	private static int getRiverHexEntranceOrExit(Point2D pt, Point2D otherPt) {
		int entrance = 0;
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
		// Each segment contributes only the points after its start, so shared endpoints are not
		// repeated. As a result the first input point is not in the output, and fewer than two
		// input points give an empty list.
		ArrayList<Point2D> pointsout = new ArrayList<>();
		
		for (int i = 0; i < pointsin.size() - 1; i++)
		{
			Point2D thispt = pointsin.get(i);
			Point2D nextpt = pointsin.get(i + 1);
			pointsout.addAll(fractalizeHelper(thispt, nextpt, lengthlimit, maxchange));
		}
		
		return pointsout;
	}
	
	/**
	 * Recursively splits one segment and returns its points without pt itself, ending with nextpt.
	 */
	private static List<Point2D> fractalizeHelper(Point2D pt, Point2D nextpt, double lengthlimit, double maxchange)
	{
		ArrayList<Point2D> pointsout = new ArrayList<>();
		
		double distance = pt.distance(nextpt);
		// Base case: a segment shorter than lengthlimit contributes only its end point.
		if (distance < lengthlimit)
		{
			pointsout.add(nextpt);
			return pointsout;
		}
		
		// The midpoint offset on each axis, truncated to int, lies between minus and plus
		// distance/maxchange; for a 200-pixel segment and maxchange 5 that is -40 to 40.
		int dx = (int) (Math.random() * distance * 2 / maxchange - distance / maxchange);
		int dy = (int) (Math.random() * distance * 2 / maxchange - distance / maxchange);
		
		// When both offsets are below 2, negative values included, one of them, chosen by a coin
		// flip, is set to 2.
		if (dx < 2 && dy < 2)
		{
			if (Math.random() < 0.5)
				dy = 2;
			else
				dx = 2;
		}
			
		// The split point is the true midpoint moved by the two integer offsets.
		Point2D midpoint = new Point2D((pt.getX() + nextpt.getX()) / 2 + dx, (pt.getY() + nextpt.getY()) / 2 + dy);
		// Each half is at most about 0.78 of the parent's length for maxchange 5 (half the length
		// plus an offset of at most a fifth on each axis), so the recursion ends.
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
				slopex = nextpt.getX() - prevpt.getX();
				slopey = nextpt.getY() - prevpt.getY();
			}
			calculateRiverBorderPoints(pointsout, slopex, slopey, pt);
			prevpt = pt;
		}
		return pointsout;
	}

	private static void calculateRiverBorderPoints(ArrayList<Point2D> pointsOut, double slopeX, double slopeY,
			Point2D pt) {

		double slope = slopeY / slopeX;
		double hypotlength = 30;

		double dy = Math.abs(hypotlength / Math.sqrt(slope * slope + 1));
		double dx = Math.abs(slope / dy);

		if (Double.isInfinite(dx))
			dx = 30;
		if (Double.isInfinite(dy))
			dy = 30;

		if (slope > 0 && slope < 0) { // slightly up then flipping
			if (slopeX > 0) {
				dx = 0;
				dy = -30;
			} else {
				dx = 0;
				dy = 30;
			}
		} else if (slope < 2 && slope > 0) {// up to the left / down to the
											// right
			if (slopeY > 0) {
				dx = 15;
				dy = -15;
			} else { // going down
				dx = -15;
				dy = 15;
			}
		} else if (slope > -2) { // flip down to the left up to the right
			if (slopeY > 0) { // going up
				dx = -15;
				dy = -15;
			} else { // going down
				dx = 15;
				dy = 15;
			}
		} else { // down to the left up to the right
			if (slopeY > 0) { // going up
				dx = 30;
			} else {
				dx = -30;
			}
			dy = 0;
		}

		pointsOut.add(pointsOut.size() / 2, new Point2D(pt.getX() + dx, pt.getY() + dy));
		pointsOut.add(pointsOut.size() / 2 + 1, new Point2D(pt.getX() - dx, pt.getY() - dy));

	}


	/**
	 * Appends one point offset from (priorx, priory) to points and a second point on the other
	 * side to othersidepoints, choosing the offsets from the step's direction. Steep steps (slope
	 * above 1) shift 10 along x and 5 along y, gentler ones 5 along x and 10 along y, with signs
	 * following rise. When rise is 0 no branch matches and nothing is added.
	 */
	private static void addSidePoints(List<Double> points, List<Point2D> othersidepoints, double priorx,
			double priory, double rise, double slope) {
		// rise > 0 means moving up the screen. The branches test steep positive slopes first, then
		// gentle positive, then gentle negative, and finally the remaining steep negative ones.
		if (slope > 1 && rise > 0) { // up
			points.add(priorx + 10);
			points.add(priory + 5);
			othersidepoints.add(new Point2D(priorx - 10, priory - 5));
		} else if (slope > 1 && rise < 0) { // down
			points.add(priorx - 10);
			points.add(priory - 5);
			othersidepoints.add(new Point2D(priorx + 10, priory + 5));
		} else if (slope > 0 && rise > 0) { // slight down
			points.add(priorx + 5);
			points.add(priory + 10);
			othersidepoints.add(new Point2D(priorx - 5, priory - 10));
		} else if (slope > 0 && rise < 0) { // slight down
			points.add(priorx - 5);
			points.add(priory - 10);
			othersidepoints.add(new Point2D(priorx + 5, priory + 10));
		} else if (slope > -1 && rise > 0) { // slight up
			points.add(priorx + 5);
			points.add(priory + 10);
			othersidepoints.add(new Point2D(priorx - 10, priory + 5));
		} else if (slope > -1 && rise < 0) { // slight up
			points.add(priorx - 5);
			points.add(priory + 10);
			othersidepoints.add(new Point2D(priorx + 5, priory - 10));
		} else if (rise > 0) { // DOWN to the right
			points.add(priorx + 10);
			points.add(priory + 5);
			othersidepoints.add(new Point2D(priorx - 10, priory + 5));
		} else if (rise < 0) { // UP to the right
			points.add(priorx - 10);
			points.add(priory + 5);
			othersidepoints.add(new Point2D(priorx + 10, priory - 5));
		}
	}

	/**
	 * Returns a random neighbour of (i, j) whose elevation is below 110% of this hex's elevation,
	 * with its grid coordinates as the key pair, or null when none qualifies. The margin lets a
	 * river cross slightly higher ground: at elevation 1000 the cut-off is 1100, so a neighbour at
	 * 1050 is allowed. For a negative elevation the factor makes the cut-off lower: -100 becomes
	 * -110.
	 */
	public static Pair<Pair<Integer, Integer>, Terrain> getAnyLowerAdjTerrain(Terrain[][] terrain, HexOrientation ho, int i, int j, List<Terrain> tempTerrainUsed) {
		int min = terrain[i][j].getElevation();
		min = (int) (min * 1.1); //increasing the target we find downhill from by 10%
		
		// A map keyed by coordinate pairs, so each neighbour appears once; the random pick below
		// draws from its key set.
		Map<Pair<Integer, Integer>, Terrain> possibleMatches = new HashMap<>();
		if (ho.equals(HexOrientation.ROWS)) {
			//check west adjacent
			if (i > 0 ) {
				Terrain west = terrain[i - 1][j];
				if (west.getElevation() < min) {
					possibleMatches.put(new Pair(i - 1, j), west);
				}
			}
			
			//check east adjacent
			if (i + 1 < terrain.length ) {
				Terrain east = terrain[i + 1][j];
				if (east.getElevation() < min) {
					possibleMatches.put(new Pair(i + 1, j), east);
				}
			}
			
			// ROWS layout: even rows sit half a hex left of odd rows, so the upper and lower
			// neighbours of an even row are in columns i-1 and i, and those of an odd row in
			// columns i and i+1.
			if (j % 2 == 0) {
				//check northwest adjacent
				if (i > 0 && j > 0 ) {
					Terrain northwest = terrain[i - 1][j - 1];
					if (northwest.getElevation() < min) {
						possibleMatches.put(new Pair(i - 1, j - 1), northwest);
					}
				}
				//check northeast adjacent
				if (j > 0 ) {
					Terrain northeast = terrain[i][j - 1];
					if (northeast.getElevation() < min) {
						possibleMatches.put(new Pair(i, j - 1), northeast);
					}
				}
				//check southeast adjacent				
				if ( j + 1 < terrain[i].length ) {
					Terrain southeast = terrain[i][j + 1];
					if (southeast.getElevation() < min) {
						possibleMatches.put(new Pair(i, j + 1), southeast);
					}
				}
				//check southwest adjacent
				if (i > 0 && j + 1 < terrain[i].length ) {
					Terrain southwest = terrain[i - 1][j + 1];
					if (southwest.getElevation() < min) {
						possibleMatches.put(new Pair(i - 1, j + 1), southwest);
					}
				}
			} else {
					//check northwest adjacent
				if (j > 0 ) {
					Terrain northwest = terrain[i][j - 1];
					if (northwest.getElevation() < min) {
						possibleMatches.put(new Pair(i, j - 1), northwest);
					}
				}
				//check northeast adjacent
				if (i + 1 < terrain.length && j > 0 ) {
					Terrain northeast = terrain[i + 1][j - 1];
					if (northeast.getElevation() < min) {
						possibleMatches.put(new Pair(i + 1, j - 1), northeast);
					}
				}
				//check southeast adjacent		
				
				if (i + 1 < terrain.length && j + 1 < terrain[i].length  ) {
					Terrain southeast = terrain[i + 1][j + 1];
					if (southeast.getElevation() < min) {
						possibleMatches.put(new Pair(i + 1, j + 1), southeast);
					}
				}
				//check southwest adjacent
				if (j + 1 < terrain[i].length ) {
					Terrain southwest = terrain[i][j + 1];
					if (southwest.getElevation() < min) {
						possibleMatches.put(new Pair(i, j + 1), southwest);
					}
				}
			}
			
			
		} else {
			//check north adjacent
			if (j > 0 ) {
				Terrain north = terrain[i][j - 1];
				if (north.getElevation() < min && !tempTerrainUsed.contains(north)) {
					possibleMatches.put(new Pair(i, j - 1), north);
				}
			}
			//check south adjacent
			if ( j + 1 < terrain[i].length) {
				Terrain south = terrain[i][j + 1];
				if (south.getElevation() < min && !tempTerrainUsed.contains(south)) {
					possibleMatches.put(new Pair(i, j + 1), south);
				}
			}
			// COLUMNS layout: odd columns sit half a hex lower, so an even column's diagonal
			// neighbours are in rows j-1 and j, and an odd column's in rows j and j+1.
			if (i % 2 == 0) {
				//check northwest adjacent
				if (i > 0 && j > 0 ) {
					Terrain northwest = terrain[i - 1][j - 1];
					if (northwest.getElevation() < min && !tempTerrainUsed.contains(northwest)) {
						possibleMatches.put(new Pair(i - 1, j - 1), northwest);
					}
				}
				//check southwest adjacent
				if (i > 0 ) {
					Terrain southwest = terrain[i - 1][j];
					if (southwest.getElevation() < min && !tempTerrainUsed.contains(southwest)) {
						possibleMatches.put(new Pair(i - 1, j), southwest);
					}
				}
				//check northeast adjacent
				if (i + 1 < terrain.length && j > 0 ) {
					Terrain northeast = terrain[i + 1][j - 1];
					if (northeast.getElevation() < min && !tempTerrainUsed.contains(northeast)) {
						possibleMatches.put(new Pair(i + 1, j - 1), northeast);
					}
				}
				//check southeast adjacent				
				if (i + 1 < terrain.length) {
					Terrain southeast = terrain[i + 1][j];
					if (southeast.getElevation() < min && !tempTerrainUsed.contains(southeast)) {
						possibleMatches.put(new Pair(i + 1, j), southeast);
					}
				}
			} else {
				
				//check northwest adjacent
				if (i > 0) {
					Terrain northwest = terrain[i - 1][j];
					if (northwest.getElevation() < min && !tempTerrainUsed.contains(northwest)) {
						possibleMatches.put(new Pair(i - 1, j), northwest);
					}
				}
				//check southwest adjacent				
				if (i > 0 && j + 1 < terrain[i].length) {
					Terrain southwest = terrain[i - 1][j + 1];
					if (southwest.getElevation() < min && !tempTerrainUsed.contains(southwest)) {
						possibleMatches.put(new Pair(i - 1, j + 1), southwest);
					}
				}
				//check northeast adjacent
				if (i + 1 < terrain.length) {
					Terrain northeast = terrain[i + 1][j];
					if (northeast.getElevation() < min && !tempTerrainUsed.contains(northeast)) {
						possibleMatches.put(new Pair(i + 1, j), northeast);
					}
				}
				//check southeast adjacent
				if (i + 1 < terrain.length && j + 1 < terrain[i].length) {
					Terrain southeast = terrain[i + 1][j + 1];
					if (southeast.getElevation() < min && !tempTerrainUsed.contains(southeast)) {
						possibleMatches.put(new Pair(i + 1, j + 1), southeast);
					}
				}
			}
		}

		// No lower neighbour: addRivers counts a fail and abandons the walk.
		if (possibleMatches.size() == 0) {
			return null;
		} else {
			//Randomly select one if multiple are valid
			Object key = possibleMatches.keySet().toArray()[((int) (Math.random() * possibleMatches.size()))];
			// The raw Pair casts hold because every key put above is a Pair of two Integers.
			Pair<Integer, Integer> typedkey = (Pair) key;
			return new Pair(typedkey, possibleMatches.get(typedkey));
		}
	}
	
	/**
	 * Adds coast overlays for every hex of the terrain at vl, in one of three styles chosen by
	 * substring of coastType. "isometric" places shore features on land hexes; "classic" or "ring
	 * lord" places classic coast edge features; anything else draws textured land polygons
	 * reaching into water hexes. All three use the Coasts layer found or created here, and with
	 * changeToSea, water next to land may be turned into a sea type.
	 */
	public static void addCoastlines(UndoActionGroup uag, Worldographer worldographer, MapData md, ViewLevel vl, GenerateEmpiresTask task,
			String coastType, boolean changeToSea) {
		Terrain[][] terrain = md.getTerrain(vl);

		MapLayer ml = md.getMapLayer("Coasts");
		// The Coasts layer is created on first use. It is placed at the index of the "Above Water"
		// layer for shape coasts or "Above Terrain" otherwise; if neither exists, found stays 0
		// and the layer goes to the front.
		if (ml == null) {
			int found = 0;
			//look for "Above Water" (shape coasts) or "Above Terrain" in layers
			for (int i = 0; i < worldographer.observableLayers.size(); i++) {
				if (coastType.contains("shapes")) {
					if (worldographer.observableLayers.get(i).getName().equalsIgnoreCase("Above Water")) {
						found = i;
						break;
					}
				} else if (worldographer.observableLayers.get(i).getName().equalsIgnoreCase("Above Terrain")) {
					found = i;
					break;
				}
			}
			ml = new MapLayer("Coasts");
			final MapLayer coastsLayer = ml;
			final int insertAt = found;
			// The observable list is changed on the JavaFX application thread through
			// Platform.runLater, while the model's layer list is changed right away. The final
			// copies exist because the lambda can only capture effectively final values.
			Platform.runLater(() -> worldographer.observableLayers.add(insertAt, coastsLayer));
			md.getMapLayers().add(found, ml);
		}
		// The style is chosen by substring of the lowercased coastType, with isometric tested
		// first, so a name containing both "isometric" and "classic" counts as isometric.
		if (coastType.toLowerCase().contains("isometric")) {
			//Use the ISO terrain rules to draw in coast overlays
			Map<String, List<String>> shoreTypesToShores = new HashMap<>();
			// Isometric shore variants keyed by lowercased piece name. Rocky pieces are kept in a
			// separate map so that rocky land draws only rocky shores.
			Map<String, List<String>> shoreTypesToShoresRocky = new HashMap<>();
			
			// Filled once per call; every hex below reads the same maps.
			setupShoresForCoasts(shoreTypesToShores, shoreTypesToShoresRocky);

			for (int i = 0; i < terrain.length; i++) {
				if (task != null) {
					// The progress percent adds .44 before truncating, so 33.6 shows as 34 and
					// 33.5 as 33.
					task.updateMessage(
							"Checking & adding isometric coasts: " + (int) (.44 + (double) i * 100 / terrain.length) + "%");
				}

				for (int j = 0; j < terrain[i].length; j++) {
					
					String tname = terrain[i][j].getTypeName().toLowerCase();
					//Mountains have a seriously uneven edge and so need particularly freeform edge tiles, use rocky isometric shore type
					boolean useRockyCoast = tname.contains("mountain") || tname.contains("volcano") || tname.contains("badlands") || tname.contains("rocky");
				
					// Each hex is handled on its own: land hexes get shore pieces on their water
					// sides and, with changeToSea, water hexes next to land become sea.
					addISOCoastlineToTile(uag, md, i, j, vl, ml, changeToSea, useRockyCoast ? shoreTypesToShoresRocky : shoreTypesToShores, useRockyCoast);
				}
			}
			
		} else if (coastType.toLowerCase().contains("classic") || coastType.toLowerCase().contains("ring lord")) {
			//Use the Classic terrain rules to draw in coast overlays
			Map<String, List<String>> shoreTypesToShores = new HashMap<>();
			
			// Only the feature set matching the style is loaded: blue pieces for classic, the
			// non-blue ones for ring lord.
			setupShoresForCoastsClassic(shoreTypesToShores, coastType);

			for (int i = 0; i < terrain.length; i++) {
				if (task != null) {
					task.updateMessage(
							"Checking & adding classic coasts: " + (int) (.44 + (double) i * 100 / terrain.length) + "%");
				}

				for (int j = 0; j < terrain[i].length; j++) {
					// extraKey "Blue " is inserted into the piece names, so classic looks up names
					// such as "Coasts 2 Blue Water Edges" while ring lord looks up "Coasts 2 Water
					// Edges".
					addClassicCoastlineToTile(uag, md, i, j, vl, ml, changeToSea, shoreTypesToShores, coastType.toLowerCase().contains("classic") ? "Blue " : "");
				}
			}
		} else {

			// Shape coasts are appended to the map's shape list, which addCoastlineToTile also
			// scans for earlier coasts to line up with.
			List<MapShape> mapShapes = md.getShapes();

			for (int i = 0; i < terrain.length; i++) {
				if (task != null) {
					task.updateMessage(
							"Checking & adding shape coasts: " + (int) (.44 + (double) i * 100 / terrain.length) + "%");
				}

				for (int j = 0; j < terrain[i].length; j++) {
					// averagewidth is used as a share of 150 inside addCoastlineToTile, so 75 lets
					// the random reach values there span half of their range.
					addCoastlineToTile(uag, md, mapShapes, i, j, 75, vl, ml, changeToSea);
				}
			}
		}
	}
	
	/**
	 * Fills the maps with the Isometric Shore features, grouped by shore type; rocky shores go into the rocky map
	 * 
	 * @param shoreTypesToShores
	 * @param shoreTypesToShoresRocky
	 */
	public static void setupShoresForCoasts(Map<String, List<String>> shoreTypesToShores, Map<String, List<String>> shoreTypesToShoresRocky) {
        // Scans every registered feature type and keeps the names starting with "isometric
        // region/shore " in any case.
        for (String ft : Feature.featureTypes.keySet() ) {
        	if (ft.toLowerCase().startsWith("isometric region/shore ")) { //Isometric Region/Shore Blue Water
        		
        		// The key drops the last word (the variant) and is lowercased, so all variants of
        		// one piece share a list, and callers must look up with lowercased names.
        		String key = ft.substring(0, ft.lastIndexOf(" ")).toLowerCase(); //Isometric Region/Shore Blue
        		
        		// Rocky pieces are split off by their key, so a lookup of a rocky piece name must
        		// use the rocky map.
        		if (key.toLowerCase().contains("rocky")) {
            		List<String> shores = shoreTypesToShoresRocky.get(key);
            		// Each list is created when the first variant of its key is seen.
            		if (shores == null) {
    					shores = new ArrayList<String>();
    					shoreTypesToShoresRocky.put(key, shores);
    				}
    				shores.add(ft);        			
        		} else {
            		List<String> shores = shoreTypesToShores.get(key);
            		if (shores == null) {
    					shores = new ArrayList<String>();
    					shoreTypesToShores.put(key, shores);
    				}
    				shores.add(ft);        			
        		}        		
        		
        	}
        }
	}
	
	/**
	 * Fills the map with the Classic Coastline features for the given coast type, grouped by shore type
	 * 
	 * @param shoreTypesToShores
	 * @param coastType 
	 */
	public static void setupShoresForCoastsClassic(Map<String, List<String>> shoreTypesToShores, String coastType) {
        // Keeps only coast edge pieces: names containing "coasts " and " water edge" in any case.
        for (String ft : Feature.featureTypes.keySet() ) {
        	//Blue Coasts Classic
        	String ftLowerCase = ft.toLowerCase();
        	if (ftLowerCase.contains("coasts ") && ftLowerCase.contains(" water edge")) { 
        		// Blue filter: classic coast types keep only pieces with "blue" in the name, and
        		// any other type only pieces without it, so the two art sets do not mix.
        		if (coastType.toLowerCase().contains("classic") && !ftLowerCase.contains("blue") ||
        				!coastType.toLowerCase().contains("classic") && ftLowerCase.contains("blue")) {
        			continue;
        		}
        		
        		// The key starts at "Coasts " and drops the final variant word, so a name ending
        		// in "Coasts 2 Blue Water Edges A" is keyed as "coasts 2 blue water edges".
        		String key = ft.substring(ft.indexOf("Coasts "), ft.lastIndexOf(" ")).toLowerCase(); //coasts purple desert
        		
        		List<String> shores = shoreTypesToShores.get(key);
        		if (shores == null) {
					shores = new ArrayList<String>();
					shoreTypesToShores.put(key, shores);
				}
				shores.add(ft);     
				
				// A and B variants are added extra times so random picks favour them. With A, B
				// and C present, the list holds A four times, B three times and C once, giving
				// chances of 4/8, 3/8 and 1/8.
				if (ft.endsWith(" A")) {
					//weight how often the A shores are used
					shores.add(ft);
					shores.add(ft);
					shores.add(ft);
				}
				if (ft.endsWith(" B")) {
					//weight how often the B shores are used
					shores.add(ft);
					shores.add(ft);
				}
				       			
        	}
        }
	}
	
	
	/**
	 * @return whether anything was changed
	 */
	public static boolean replaceMountains(UndoActionGroup uag, ViewLevel vl, MapData md, Terrain[][] terrain, MapLayer mountainsLayer) {
		// Replaces every isometric mountain and volcano hex of terrain at vl with a base tile of
		// the same sub-type and places mountain or volcano features on mountainsLayer. The feature
		// and terrain lists are filled from the registries first, then each hex is passed to
		// replaceTerrainSingleHex. changed is passed through every call, and the callee never
		// turns true back to false, so one change makes the result true.
		boolean changed = false;

		//Step 1 - Find what Mountain Terrain and Mountain Features installed
		List<String> mountainTypes = new ArrayList<>();
		List<String> mountainArcticTypes = new ArrayList<>();
		List<String> mountainDeciduousTypes = new ArrayList<>();
		List<String> mountainEvergreenTypes = new ArrayList<>();
		List<String> mountainJungleTypes = new ArrayList<>();
		List<String> mountainMixedTypes = new ArrayList<>();
		List<String> volcanoTypes = new ArrayList<>();

		// Feature lists by sub-type, built from Feature.featureTypes.
		replaceMountainsSetupFeatures(mountainTypes, mountainArcticTypes, mountainDeciduousTypes, mountainEvergreenTypes,
				mountainJungleTypes, mountainMixedTypes, volcanoTypes);

		List<String> arcticTerrainTypes = new ArrayList<>();
		List<String> deciduousTerrainTypes = new ArrayList<>();
		List<String> evergreenTerrainTypes = new ArrayList<>();
		List<String> jungleTerrainTypes = new ArrayList<>();
		List<String> mixedTerrainTypes = new ArrayList<>();
		List<String> volcanoTerrainTypes = new ArrayList<>();

		// Replacement terrain lists by sub-type, limited to the map's tile orientation.
		replaceMountainsSetupTerrain(md, arcticTerrainTypes, deciduousTerrainTypes, evergreenTerrainTypes, jungleTerrainTypes,
				mixedTerrainTypes, volcanoTerrainTypes);

		//Step 2 - Replace each hex, tracking whether anything changed
		for (int j = 0; j < terrain[0].length; j++) {
			// j runs over rows and i over columns. They are passed as row and col, so the callee
			// reads terrain[i][j]. substituteTerrain is null, so neighbours are taken from terrain
			// itself.
			for (int i = 0; i < terrain.length; i++) {
				changed = replaceTerrainSingleHex(uag, vl, md, terrain, null, mountainsLayer, changed, mountainTypes, mountainDeciduousTypes,
						mountainEvergreenTypes, mountainJungleTypes, mountainMixedTypes, mountainArcticTypes, volcanoTypes,
						arcticTerrainTypes, deciduousTerrainTypes, evergreenTerrainTypes, jungleTerrainTypes, mixedTerrainTypes,
						volcanoTerrainTypes, j, i);
			}
		}
		return changed;
	}


	/**
	 * Fills the replacement terrain lists from Terrain.terrainTypes by lowercased substring
	 * matching.
	 */
	public static void replaceMountainsSetupTerrain(MapData md, List<String> arcticTerrainTypes, List<String> deciduousTerrainTypes,
			List<String> evergreenTerrainTypes, List<String> jungleTerrainTypes, List<String> mixedTerrainTypes, 
			List<String> volcanoTerrainTypes) {
		// Names are filtered by the "iso cols" or "iso rows" prefix matching the map's
		// orientation, so only tiles drawn for this layout are used.
		String hexType = "cols";
		if (md.getTileOrientation() == HexOrientation.ROWS) {
			hexType = "rows";
		}

		for (String tt : Terrain.terrainTypes.keySet()) {
			// Arctic bases are matched on "arctic" and "base" only, without the orientation prefix
			// or the mountain exclusion.
			if (tt.toLowerCase().contains("arctic") && tt.toLowerCase().contains("base")) {
				arcticTerrainTypes.add(tt);
			} 
			
			// Mountain tiles are excluded, so a forest or volcano replacement is never itself a
			// mountain tile and is not picked up again by the mountain test.
			if (tt.toLowerCase().startsWith("iso " + hexType) && !tt.toLowerCase().contains("mountain")) {
				if (tt.toLowerCase().contains("deciduous forest")) {
					deciduousTerrainTypes.add(tt);
				}
				if (tt.toLowerCase().contains("evergreen forest")) {
					evergreenTerrainTypes.add(tt);
				}
				if (tt.toLowerCase().contains("jungle forest")) {
					jungleTerrainTypes.add(tt);
				}
				if (tt.toLowerCase().contains("mixed forest")) {
					mixedTerrainTypes.add(tt);
				}
				if (tt.toLowerCase().contains("other volcano") && tt.toLowerCase().contains("base")) {
					volcanoTerrainTypes.add(tt);
				}
			}
		}
	}


	/**
	 * Sorts every feature type into the lists by lowercased prefix. The order of the else-if chain
	 * matters because each name lands in the first list whose prefix matches.
	 */
	public static void replaceMountainsSetupFeatures(List<String> mountainTypes, List<String> mountainArcticTypes,
			List<String> mountainDeciduousTypes, List<String> mountainEvergreenTypes, List<String> mountainJungleTypes,
			List<String> mountainMixedTypes, List<String> volcanoTypes) {
		for (String ft : Feature.featureTypes.keySet()) {
			//Ignore/reject any in iso-d or iso-e or iso-f
			if (ft.toLowerCase().contains("iso-d") || ft.toLowerCase().contains("iso-e") || ft.toLowerCase().contains("iso-f")) {
				continue;
			}
			if (ft.toLowerCase().startsWith("isometric region/mountain transparent iso")) {
				mountainTypes.add(ft);				
			} else if (ft.toLowerCase().startsWith("isometric region/mountain transparent arctic")) {
				mountainArcticTypes.add(ft);
			} else if (ft.toLowerCase().startsWith("isometric region/mountain transparent deciduous")) {
				mountainDeciduousTypes.add(ft);
			} else if (ft.toLowerCase().startsWith("isometric region/mountain transparent evergreen")) {
				mountainEvergreenTypes.add(ft);
			} else if (ft.toLowerCase().startsWith("isometric region/mountain transparent jungle")) {
				mountainJungleTypes.add(ft);
			} else if (ft.toLowerCase().startsWith("isometric region/mountain transparent mixed")) {
				mountainMixedTypes.add(ft);
			} else if (ft.toLowerCase().startsWith("other volcano")) {
				volcanoTypes.add(ft);
			}
		}
	}
    /**
     * Replace ISO mountain and volcano terrain with a random terrain of the matching sub-type and
     * place mountain or volcano features on the tile according to the surrounding terrain.
     * @return true if mountains were placed, otherwise the passed in value of changed
     */
    public static boolean replaceTerrainSingleHex(final UndoActionGroup uag,
                                                  final ViewLevel vl,
                                                  final MapData md,
                                                  final Terrain[][] terrain,
                                                  final Terrain[][] substituteTerrain,
                                                  final MapLayer mountainsLayer,
                                                  boolean changed,
                                                  final List<String> mountainTypes,
                                                  final List<String> mountainDeciduousTypes,
                                                  final List<String> mountainEvergreenTypes,
                                                  final List<String> mountainJungleTypes,
                                                  final List<String> mountainMixedTypes,
                                                  final List<String> mountainArcticTypes,
                                                  final List<String> volcanoTypes,
                                                  final List<String> arcticTerrainTypes,
                                                  final List<String> deciduousTerrainTypes,
                                                  final List<String> evergreenTerrainTypes,
                                                  final List<String> jungleTerrainTypes,
                                                  final List<String> mixedTerrainTypes,
                                                  final List<String> volcanoTerrainTypes,
                                                  final int row,
                                                  final int col) {
        // Handles hex terrain[col][row]. An isometric mountain hex, unless its name contains
        // "only", is replaced by a random base of the same sub-type, or by "Mountain Base Only",
        // and then gets mountain features placed according to its neighbours. An isometric volcano
        // hex, unless its name contains "base", is replaced by a volcano base and gets one volcano
        // feature. The forest, default and volcano replacements fail these same tests, so a second
        // pass leaves those hexes alone.
        if(terrain[col][row].getTypeName().toLowerCase().contains("mountain") && terrain[col][row].getTypeName().toLowerCase().contains("iso ") &&
           !terrain[col][row].getTypeName().toLowerCase().contains("only")) {

            // Each replacement list used here must be non-empty, since the index is drawn from its
            // size. The old hex's elevation and resources are passed along so the replacement
            // keeps them.
            if(terrain[col][row].getTypeName().toLowerCase().contains("deciduous")) {
                Terrain t = new Terrain(deciduousTerrainTypes.get((int)(deciduousTerrainTypes.size()*Math.random())), true);
                List<Terrain> tl = new ArrayList<Terrain>();
                tl.add(t);
                md.changeTerrain(uag, tl, new Point2D(col, row), vl, vl,
                                 true, null,
                                 false, false, false,
                                 terrain[col][row].getElevation(),
                                 terrain[col][row].getExtraInfo().getResources());
            }
            else if (terrain[col][row].getTypeName().toLowerCase().contains("evergreen")) {
                Terrain t = new Terrain(evergreenTerrainTypes.get((int)(evergreenTerrainTypes.size()*Math.random())), true);
                List<Terrain> tl = new ArrayList<Terrain>();
                tl.add(t);
                md.changeTerrain(uag, tl, new Point2D(col, row), vl, vl,
                                 true, null,
                                 false, false, false,
                                 terrain[col][row].getElevation(),
                                 terrain[col][row].getExtraInfo().getResources());
            }
            else if (terrain[col][row].getTypeName().toLowerCase().contains("jungle")) {
                Terrain t = new Terrain(jungleTerrainTypes.get((int)(jungleTerrainTypes.size()*Math.random())), true);
                List<Terrain> tl = new ArrayList<Terrain>();
                tl.add(t);
                md.changeTerrain(uag, tl, new Point2D(col, row), vl, vl,
                                 true, null,
                                 false, false, false,
                                 terrain[col][row].getElevation(),
                                 terrain[col][row].getExtraInfo().getResources());
            }
            else if (terrain[col][row].getTypeName().toLowerCase().contains("mixed")) {
                Terrain t = new Terrain(mixedTerrainTypes.get((int)(mixedTerrainTypes.size()*Math.random())), true);
                List<Terrain> tl = new ArrayList<Terrain>();
                tl.add(t);
                md.changeTerrain(uag, tl, new Point2D(col, row), vl, vl,
                                 true, null,
                                 false, false, false,
                                 terrain[col][row].getElevation(),
                                 terrain[col][row].getExtraInfo().getResources());
            }
            else if (terrain[col][row].getTypeName().toLowerCase().contains("arctic")) {
                Terrain t = new Terrain(arcticTerrainTypes.get((int)(arcticTerrainTypes.size()*Math.random())), true);
                List<Terrain> tl = new ArrayList<Terrain>();
                tl.add(t);
                md.changeTerrain(uag, tl, new Point2D(col, row), vl, vl,
                                 true, null,
                                 false, false, false,
                                 terrain[col][row].getElevation(),
                                 terrain[col][row].getExtraInfo().getResources());
            }
            else {
                // No recognised sub-type: the plain mountain base for the map's orientation, "ISO
                // Cols/..." or "ISO Rows/...". Its "Only" keeps it from being processed again.
                Terrain t = new Terrain("ISO " + (md.getTileOrientation() == HexOrientation.COLUMNS ? "Cols" : "Rows") + "/Mountain Base Only", true);
                List<Terrain> tl = new ArrayList<Terrain>();
                tl.add(t);
                md.changeTerrain(uag, tl, new Point2D(col, row), vl, vl,
                                 true, null,
                                 false, false, false,
                                 terrain[col][row].getElevation(),
                                 terrain[col][row].getExtraInfo().getResources());
            }
            // Feature list by sub-type. Whether terrain[col][row] now holds the old tile or its
            // replacement, the sub-type word is the same, because the replacement lists were
            // filtered on it.
            List<String> mt = mountainTypes;
            if(terrain[col][row].getTypeName().toLowerCase().contains("deciduous")) {
                mt = mountainDeciduousTypes;
            }
            else if(terrain[col][row].getTypeName().toLowerCase().contains("evergreen")) {
                mt = mountainEvergreenTypes;
            }
            else if(terrain[col][row].getTypeName().toLowerCase().contains("jungle")) {
                mt = mountainJungleTypes;
            }
            else if(terrain[col][row].getTypeName().toLowerCase().contains("mixed")) {
                mt = mountainMixedTypes;
            }
            else if(terrain[col][row].getTypeName().toLowerCase().contains("arctic")) {
                mt = mountainArcticTypes;
            }
            // Neighbours come from substituteTerrain when one is given, so placement can be judged
            // against a grid other than the one being changed. Off-map sides are missing from the
            // map.
            Map<Integer, Terrain> adjacentTerrain =
                MapLogic.getAdjTerrainByDirections(substituteTerrain != null ? substituteTerrain : terrain,
                                                   md.getTileOrientation(),
                                                   col,
                                                   row);
            double centerX = 0;
            double centerY = 0;
            // In the ROWS layout a neighbour missing at the map edge counts as not mountain.
            if(md.getTileOrientation() == HexOrientation.ROWS) {
                // ROWS layout: sides 0-2 are the right half (upper-right, right, lower-right) and
                // sides 3-5 the left half. When a half is all mountain, that side gets two
                // features at its upper and lower corners; otherwise it gets one near its middle.
                // So a hex gets two to four features.
                boolean placedUpperLeft = false;
                boolean placedUpperRight = false;

                if(adjacentTerrain.get(3) != null && adjacentTerrain.get(3).getTypeName().toLowerCase().contains("mountain") &&
                   adjacentTerrain.get(4) != null && adjacentTerrain.get(4).getTypeName().toLowerCase().contains("mountain") &&
                   adjacentTerrain.get(5) != null && adjacentTerrain.get(5).getTypeName().toLowerCase().contains("mountain")) {
                    //Add upper left mountain
                    addFeature(uag,vl,md,mountainsLayer,col,row,(Math.random() * 20 - 80),(Math.random() * 20 - 85), "mountain", mt);
                    // The upper-left feature sits 60 to 80 left and 65 to 85 up from the centre;
                    // its lower partner added below sits 65 to 85 down.
                    placedUpperLeft = true;
                }
                if(adjacentTerrain.get(0) != null && adjacentTerrain.get(0).getTypeName().toLowerCase().contains("mountain") &&
                   adjacentTerrain.get(1) != null && adjacentTerrain.get(1).getTypeName().toLowerCase().contains("mountain") &&
                   adjacentTerrain.get(2) != null && adjacentTerrain.get(2).getTypeName().toLowerCase().contains("mountain")) {
                    //Add upper right mountain
                    addFeature(uag,vl,md,mountainsLayer,col,row,(Math.random() * 20 + 60),(Math.random() * 20 - 85), "mountain", mt);
                    placedUpperRight = true;
                }

                // Without a full half, a single feature goes 40 to 70 left (or 60 to 80 right) at
                // any height within 50 of the centre.
                if(!placedUpperLeft)
                    addFeature(uag,vl,md,mountainsLayer,col,row,(Math.random() * 30 - 70),(Math.random() * 100 - 50), "mountain", mt);
                if(!placedUpperRight)
                    addFeature(uag,vl,md,mountainsLayer,col,row,(Math.random() * 20 + 60),(Math.random() * 100 - 50), "mountain", mt);

                if(placedUpperLeft)
                    addFeature(uag,vl,md,mountainsLayer,col,row,(Math.random() * 20 - 80),(Math.random() * 20 + 65), "mountain", mt);
                if(placedUpperRight)
                    addFeature(uag,vl,md,mountainsLayer,col,row,(Math.random() * 20 + 60),(Math.random() * 20 + 65), "mountain", mt);

                // A ROWS mountain hex always sets changed, since at least two features were
                // placed.
                changed = true;
            }
            // COLUMNS layout: one centre feature shifted by 20 per mountain neighbour, plus one
            // extra feature for each of sides 0, 1 and 5 that is mountain. Example: mountains on
            // sides 1 and 2 give centerX -40, clamped to -20, and centerY 0.
            if(md.getTileOrientation() == HexOrientation.COLUMNS) {
                //Shift the center mountain toward adjacent mountains
                if(adjacentTerrain.get(0) != null && adjacentTerrain.get(0).getTypeName().toLowerCase().contains("mountain")) {
                    centerY += 20;
                }
                if(adjacentTerrain.get(1) != null && adjacentTerrain.get(1).getTypeName().toLowerCase().contains("mountain")) {
                    centerX -= 20; centerY += 20;
                }
                if(adjacentTerrain.get(2) != null && adjacentTerrain.get(2).getTypeName().toLowerCase().contains("mountain")) {
                    centerX -= 20; centerY -= 20;
                }
                if(adjacentTerrain.get(3) != null && adjacentTerrain.get(3).getTypeName().toLowerCase().contains("mountain")) {
                    centerY -= 20;
                }
                if(adjacentTerrain.get(4) != null && adjacentTerrain.get(4).getTypeName().toLowerCase().contains("mountain")) {
                    centerX += 20; centerY -= 20;
                }
                if(adjacentTerrain.get(5) != null && adjacentTerrain.get(5).getTypeName().toLowerCase().contains("mountain")) {
                    centerX += 20; centerY += 20;
                }

                // Only x is clamped to ±20. y can reach +60 when sides 0, 1 and 5 are mountains,
                // or -60 for sides 2, 3 and 4.
                if(centerX > 20) centerX = 20;
                if(centerX < -20) centerX = -20;

                // Extra features: side 0 puts one 130 to 150 above the centre, side 5 one 80 to
                // 100 left, side 1 one 100 to 120 right; the last two are 65 to 85 up.
                if(adjacentTerrain.get(0) != null && adjacentTerrain.get(0).getTypeName().toLowerCase().contains("mountain"))
                    addFeature(uag,vl,md,mountainsLayer,col,row,(Math.random() * 20 - 10),(Math.random() * 20 - 150), "mountain", mt);
                if(adjacentTerrain.get(5) != null && adjacentTerrain.get(5).getTypeName().toLowerCase().contains("mountain"))
                    addFeature(uag,vl,md,mountainsLayer,col,row,(Math.random() * 20 - 100),(Math.random() * 20 - 85), "mountain", mt);
                if(adjacentTerrain.get(1) != null && adjacentTerrain.get(1).getTypeName().toLowerCase().contains("mountain"))
                    addFeature(uag,vl,md,mountainsLayer,col,row,(Math.random() * 20 + 100),(Math.random() * 20 - 85), "mountain", mt);

                // The centre feature lands within 20 of centerX and within 10 of centerY.
                addFeature(uag,vl,md,mountainsLayer,col,row,(Math.random() * 40 + centerX - 20),(Math.random() * 20 + centerY - 10), "mountain", mt);
                changed = true;

            }
        }
        else if(terrain[col][row].getTypeName().toLowerCase().contains("volcano") &&
                terrain[col][row].getTypeName().toLowerCase().contains("iso ") &&
                !terrain[col][row].getTypeName().toLowerCase().contains("base")) {

            // Volcano: a base from volcanoTerrainTypes (which must be non-empty), elevation and
            // resources kept, then one volcano feature within 20 pixels of the centre. This branch
            // leaves changed as it was passed in.
            Terrain t = new Terrain(volcanoTerrainTypes.get((int) (volcanoTerrainTypes.size() * Math.random())), true);
            List<Terrain> tl = new ArrayList<Terrain>();
            tl.add(t);
            md.changeTerrain(uag, tl, new Point2D(col, row), vl, vl,
                             true, null,
                             false, false, false,
                             terrain[col][row].getElevation(),
                             terrain[col][row].getExtraInfo().getResources());

            addFeature(uag, vl, md, mountainsLayer, col, row, (Math.random() * 40 - 20), (Math.random() * 40 - 20), "volcano", volcanoTypes);
        }
        return changed;
    }

    /**
     * Adds a random feature of the given types at the center of tile i,j shifted by the offsets.
     */
    private static void addFeature(final UndoActionGroup uag,
                                   final ViewLevel vl,
                                   final MapData md,
                                   MapLayer ml,
                                   final int i,
                                   final int j,
                                   final double offsetx,
                                   final double offsety,
                                   String tags,
                                   final List<String> featureTypes) {

        Feature feature = new Feature(featureTypes.get((int) (Math.random() * featureTypes.size())),
                        true, false, false, false, null, 0.0,
                        null,-1.0,-1.0,false,
                        false, null, tags, true,
                        true, true, true, ml);

        double locx = 0;
        double locy = 0;

        if(md.getTileOrientation() == HexOrientation.COLUMNS) {
            //Tile center in pixels, tiles are 300 wide and high
            locx = i * 300 * 3 / 4 + 150;

            locy = (j * 300) + (i % 2 == 0 ? 0 : 150);
            locy += 150;
        }
        if(md.getTileOrientation() == HexOrientation.ROWS) {

            locx = (i * 300) + (j % 2 == 0 ? 0 : 150);
            locx += 150;

            locy = j * 300 * 3 / 4 + 150;
        }

        locx += offsetx;
        locy += offsety;

        feature.setLocation(vl, new Point2D(locx, locy));

        feature.setWorld(vl==ViewLevel.WORLD);
        feature.setContinent(vl==ViewLevel.CONTINENT);
        feature.setKingdom(vl==ViewLevel.KINGDOM);
        feature.setProvince(vl==ViewLevel.PROVINCE);

        md.addNewFeature(vl, uag, feature, locx, locy);
    }

    public static boolean isTerrainLand(Terrain t)
    {
        return t != null &&
               !t.getTypeName().toLowerCase().contains("water") &&
               !t.getTypeName().equals("Empty") &&
               !t.getTypeName().equals("Blank");
    }

    public static void addClassicCoastlineToTile(final UndoActionGroup uag,
                                                 final MapData md,
                                                 final int i,
                                                 final int j,
                                                 final ViewLevel vl,
                                                 final MapLayer ml,
                                                 final boolean changeToSea,
                                                 final Map<String, List<String>> shoreTypesToShores,
                                                 final String extraKey) {

        Terrain[][] terrain = md.getTerrain(vl);
        HexOrientation ho = md.getTileOrientation();

        boolean wascoast = false;

        Map<String,List<String>> landBoundariesRequired = new TreeMap<String,List<String>>();
        //Never add coast edges to Water
        if (!terrain[i][j].getTypeName().toLowerCase().contains("water")) {
            addClassicCoastsToTile(uag, md, i, j, vl, ml, shoreTypesToShores, terrain, ho, extraKey);
        }
        //Turn a water tile next to land into sea
        if (changeToSea && terrain[i][j].getTypeName().toLowerCase().contains("water")) {
            boolean wasIcy = terrain[i][j].isIcy();
            Map<Integer, Terrain> adjacentTerrain = MapLogic.getAdjTerrainByDirections(terrain, ho, i, j);
            for (Terrain t : adjacentTerrain.values()) {
                if (!t.getTypeName().toLowerCase().contains("water")) {
                    Terrain newt = new Terrain("Classic/Water Sea", true);
                    newt.setIcy(wasIcy);
                    List<Terrain> tl = new ArrayList<Terrain>();
                    tl.add(newt);
                    md.changeTerrain(uag, tl, new Point2D(i, j), vl, vl,
                                     true, null,
                                     false, terrain[i][j].isIcy(), false,
                                     terrain[i][j].getElevation(),
                                     terrain[i][j].getExtraInfo().getResources());
                }
            }
        }
    }

    public static void addISOCoastlineToTile(final UndoActionGroup uag,
                                             final MapData md,
                                             final int i,
                                             final int j,
                                             final ViewLevel vl,
                                             final MapLayer ml,
                                             final boolean changeToSea,
                                             final Map<String, List<String>> shoreTypesToShores,
                                             final boolean isRocky) {

        Terrain[][] terrain = md.getTerrain(vl);
        HexOrientation ho = md.getTileOrientation();
        if (!terrain[i][j].getTypeName().toLowerCase().contains("water")) {
            addISOCoastsToTile(uag, md, i, j, vl, ml, shoreTypesToShores, isRocky, terrain, ho);
        }

        if (changeToSea) {
            //Turn a water tile next to land into sea
            if (terrain[i][j].getTypeName().toLowerCase().contains("water")) {
                Map<Integer, Terrain> adjacentTerrain = MapLogic.getAdjTerrainByDirections(terrain, ho, i, j);
                for (Terrain t : adjacentTerrain.values()) {
                    if (!t.getTypeName().toLowerCase().contains("water")) {

                        boolean wasIcy = terrain[i][j].isIcy();

                        Terrain newt = new Terrain("ISO " + (md.getTileOrientation() == HexOrientation.COLUMNS ? "Cols" : "Rows") + "/Water Sea", true);
                        newt.setIcy(wasIcy);
                        List<Terrain> tl = new ArrayList<Terrain>();
                        tl.add(newt);
                        md.changeTerrain(uag, tl, new Point2D(i, j), vl, vl,
                                         true, null,
                                         false, terrain[i][j].isIcy(), false,
                                         terrain[i][j].getElevation(),
                                         terrain[i][j].getExtraInfo().getResources());
                    }
                }
            }
        }
    }

    private static void addClassicCoastsToTile(final UndoActionGroup uag,
                                               MapData md,
                                               final int i,
                                               final int j,
                                               ViewLevel vl,
                                               MapLayer ml,
                                               Map<String, List<String>> shoreTypesToShores,
                                               final Terrain[][] terrain,
                                               final HexOrientation ho,
                                               final String extraKey) {
        int maxTries = 20;
        Map<Integer, Terrain> adjacentTerrain = MapLogic.getAdjTerrainByDirections(terrain,
                                                                                   ho,
                                                                                   i, j);
        boolean horizontalFlip = Math.random() < 0.5;
        int extraRowRotate = ho == HexOrientation.COLUMNS ? 0 : 30;//rows are rotated +30 degrees
        List<Double> waters = new ArrayList<Double>();
        //Compute if any side of adjacent terrain is water
        for (Integer index : adjacentTerrain.keySet()) {
            if (adjacentTerrain.get(index).getTypeName().toLowerCase().contains("water")) {
                waters.add(1.0 * index);
            }
        }

        int count = 0;
        while (waters.size() >= 5 && count < maxTries) {
            count++;
            int which = (int) (Math.random() * 6);
            checkAnyNumSidesAddCoast(waters, "Coasts 5 " + extraKey + "Water Edges", horizontalFlip,
                false,
                ((which * 60) + (horizontalFlip ? 240 : 0)) % 360 + extraRowRotate,
                shoreTypesToShores, md, uag, vl, i, j, ml, which, 5);
        }

        count = 0;
        while (waters.size() >= 4 && count < maxTries) {
            count++;
            int which = (int) (Math.random() * 6);
            checkAnyNumSidesAddCoast(waters, "Coasts 4 " + extraKey + "Water Edges", horizontalFlip,
                false,
                ((which * 60) + (horizontalFlip ? 240 : 300)) % 360 + extraRowRotate,
                shoreTypesToShores, md, uag, vl, i, j, ml, which, 4);
        }

        count = 0;
        while (waters.size() >= 3 && count < maxTries) {
            count++;
            int which = (int) (Math.random() * 6);
            checkAnyNumSidesAddCoast(waters, "Coasts 3 " + extraKey + "Water Edges", horizontalFlip,
                false, ((which * 60) + 240) % 360 + extraRowRotate, shoreTypesToShores,
                md, uag, vl, i, j, ml, which, 3);
        }

        count = 0;
        while (waters.size() >= 2 && count < maxTries) {
            count++;
            int which = (int) (Math.random() * 6);
            checkAnyNumSidesAddCoast(waters, "Coasts 2 " + extraKey + "Water Edges", horizontalFlip,
                false,
                ((which * 60) + (horizontalFlip ? 240 : 180)) % 360 + extraRowRotate,
                shoreTypesToShores, md, uag, vl, i, j, ml, which, 2);
        }

        //Process any remaining single shore items
        if (waters.contains(0.0)) {
            addSingleIsoCoastToTile(md, uag, vl, i, j, ml, horizontalFlip,
                false,
                (horizontalFlip ? 240 : 120) + extraRowRotate, "Coasts 1 " + extraKey + "Water Edge",
                ho == HexOrientation.COLUMNS ? 100 : 115, shoreTypesToShores);
        }
        if (waters.contains(1.0)) {
            addSingleIsoCoastToTile(md, uag, vl, i, j, ml, horizontalFlip,
                false,
                (horizontalFlip ? 300 : 180) + extraRowRotate, "Coasts 1 " + extraKey + "Water Edge",
                ho == HexOrientation.COLUMNS ? 100 : 115, shoreTypesToShores);
        }
        if (waters.contains(2.0)) {
            addSingleIsoCoastToTile(md, uag, vl, i, j, ml, horizontalFlip,
                false,
                (horizontalFlip ? 0 : 240) + extraRowRotate, "Coasts 1 " + extraKey + "Water Edge",
                ho == HexOrientation.COLUMNS ? 100 : 115, shoreTypesToShores);
        }
        if (waters.contains(3.0)) {
            addSingleIsoCoastToTile(md, uag, vl, i, j, ml, horizontalFlip,
                false,
                (horizontalFlip ? 60 : 300) + extraRowRotate, "Coasts 1 " + extraKey + "Water Edge",
                ho == HexOrientation.COLUMNS ? 100 : 115, shoreTypesToShores);
        }
        if (waters.contains(4.0)) {
            addSingleIsoCoastToTile(md, uag, vl, i, j, ml, horizontalFlip,
                false,
                (horizontalFlip ? 120 : 0) + extraRowRotate, "Coasts 1 " + extraKey + "Water Edge",
                ho == HexOrientation.COLUMNS ? 100 : 115, shoreTypesToShores);
        }
        if (waters.contains(5.0)) {
            addSingleIsoCoastToTile(md, uag, vl, i, j, ml, horizontalFlip,
                false,
                (horizontalFlip ? 180 : 60) + extraRowRotate, "Coasts 1 " + extraKey + "Water Edge",
                ho == HexOrientation.COLUMNS ? 100 : 115, shoreTypesToShores);
        }
    }

    private static void addISOCoastsToTile(final UndoActionGroup uag, MapData md, int i, int j, ViewLevel vl, final MapLayer ml, Map<String, List<String>> shoreTypesToShores, boolean isRocky, Terrain[][] terrain, final HexOrientation ho) {

        final Map<Integer, Terrain> adjacentTerrain = getAdjTerrainByDirections(terrain, ho, i, j);

        if (ho == HexOrientation.COLUMNS) {
            List<Double> waters = new ArrayList<Double>();
            for (Integer index : adjacentTerrain.keySet()) {
                if (adjacentTerrain.get(index).getTypeName().toLowerCase().contains("water")) {
                    waters.add(index * 1d);
                }
            }

            // randomly try multi-side shore pieces, largest first, while enough water sides remain
            for (int count = 0; waters.size() >= 5 && count < 6; count++) {
                int which = (int) (Math.random() * 6);
                if (which == 0) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Angle COL", false, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 0d, 5);
                }
                if (which == 1) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Side COL", Math.random() < .5, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 1d, 5);
                }
                if (which == 2) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Angle COL", true, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 2d, 5);
                }
                if (which == 3) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Angle COL", true, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 3d, 5);
                }
                if (which == 4) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Side COL", Math.random() < .5, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 4d, 5);
                }
                if (which == 5) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Angle COL", false, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 5d, 5);
                }
            }

            for (int count = 0; waters.size() >= 4 && count < 10; count++) {
                int which = (int) (Math.random() * 6);
                if (which == 0) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Angle COL", false, Math.random() < .5, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 0d, 4);
                }
                if (which == 1) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Side COL", false, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 1d, 4);
                }
                if (which == 2) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Side COL", true, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 2d, 4);
                }
                if (which == 3) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Angle COL", true, Math.random() < .5, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 3d, 4);
                }
                if (which == 4) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Side COL", true, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 4d, 4);
                }
                if (which == 5) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Side COL", false, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 5d, 4);
                }
            }

            for (int count = 0; waters.size() >= 3 && count < 15; count++) {
                int which = (int) (Math.random() * 6);
                if (which == 0) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle Side COL", false, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 0d, 3);
                }
                if (which == 1) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle Side COL", false, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 1d, 3);
                }
                if (which == 2) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle Side COL", true, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 3d, 3);
                }
                if (which == 3) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle Side COL", true, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 4d, 3);
                }
                if (which == 4) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Side Angle COL", Math.random() < .5, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 2d, 3);
                }
                if (which == 5) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Side Angle COL", Math.random() < .5, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 5d, 3);
                }
            }

            for (int count = 0; waters.size() >= 2 && count < 15; count++) {
                int which = (int) (Math.random() * 6);
                if (which == 0) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Side COL", false, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 0d, 2);
                }
                if (which == 1) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle COL", false, Math.random() < .5, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 1d, 2);
                }
                if (which == 2) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Side COL", false, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 2d, 2);
                }
                if (which == 3) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Side COL", true, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 3d, 2);
                }
                if (which == 4) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle COL", true, Math.random() < .5, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 4d, 2);
                }
                if (which == 5) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Side COL", true, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 5d, 2);
                }
            }

            if (waters.contains(0d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, Math.random() < .5, true, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Side COL", 100d, shoreTypesToShores);
            }
            if (waters.contains(1d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, false, true, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle COL", 100d, shoreTypesToShores);
            }
            if (waters.contains(2d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, false, false, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle COL", 100d, shoreTypesToShores);
            }
            if (waters.contains(3d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, Math.random() < .5, false, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Side COL", 100d, shoreTypesToShores);
            }
            if (waters.contains(4d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, true, false, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle COL", 100d, shoreTypesToShores);
            }
            if (waters.contains(5d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, true, true, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle COL", 100d, shoreTypesToShores);
            }

        } else {

            List<Double> waters = new ArrayList<Double>();
            for (Integer index : adjacentTerrain.keySet()) {
                if (adjacentTerrain.get(index).getTypeName().toLowerCase().contains("water")) {
                    waters.add(index * 1d);
                }
            }

            // randomly try multi-side shore pieces, largest first, while enough water sides remain
            for (int count = 0; waters.size() >= 5 && count < 10; count++) {
                int which = (int) (Math.random() * 6);
                if (which == 0) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Angle ROW", true, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 1d, 5);
                }
                if (which == 1) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Side ROW", true, Math.random() < .5, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 2d, 5);
                }
                if (which == 2) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Angle ROW", true, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 3d, 5);
                }
                if (which == 3) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Angle ROW", false, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 4d, 5);
                }
                if (which == 4) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Side ROW", false, Math.random() < .5, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 5d, 5);
                }
                if (which == 5) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Angle ROW", false, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 0d, 5);
                }
            }
            for (int count = 0; waters.size() >= 4 && count < 10; count++) {
                int which = (int) (Math.random() * 6);
                if (which == 0) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Angle ROW", Math.random() < .5, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 1d, 4);
                }
                if (which == 1) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Side ROW", true, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 2d, 4);
                }
                if (which == 2) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Side ROW", true, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 3d, 4);
                }
                if (which == 3) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Angle ROW", Math.random() < .5, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 4d, 4);
                }
                if (which == 4) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Side ROW", false, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 5d, 4);
                }
                if (which == 5) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Side ROW", false, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 0d, 4);
                }
            }
            for (int count = 0; waters.size() >= 3 && count < 15; count++) {
                int which = (int) (Math.random() * 6);
                if (which == 0) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle Side ROW", false, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 1d, 3);
                }
                if (which == 1) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle Side ROW", true, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 2d, 3);
                }
                if (which == 2) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Side Angle ROW", true, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 3d, 3);
                }
                if (which == 3) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle Side ROW", true, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 4d, 3);
                }
                if (which == 4) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle Side ROW", false, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 5d, 3);
                }
                if (which == 5) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Side Angle ROW", false, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 0d, 3);
                }
            }

            for (int count = 0; waters.size() >= 2 && count < 15; count++) {
                int which = (int) (Math.random() * 6);
                if (which == 0) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Side Angle ROW", false, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 0d, 2);
                }
                if (which == 1) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Side Angle ROW", false, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 1d, 2);
                }
                if (which == 2) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle ROW", Math.random() < .5, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 2d, 2);
                }
                if (which == 3) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Side Angle ROW", true, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 3d, 2);
                }
                if (which == 4) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Side Angle ROW", true, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 4d, 2);
                }
                if (which == 5) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle ROW", Math.random() < .5, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 5d, 2);
                }
            }

            if (waters.contains(0d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, false, true, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle ROW", 100d, shoreTypesToShores);
            }
            if (waters.contains(1d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, false, Math.random() < .5, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Side ROW", 100d, shoreTypesToShores);
            }
            if (waters.contains(2d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, false, false, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle ROW", 100d, shoreTypesToShores);
            }
            if (waters.contains(3d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, true, false, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle ROW", 100d, shoreTypesToShores);
            }
            if (waters.contains(4d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, true, Math.random() < .5, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Side ROW", 100d, shoreTypesToShores);
            }
            if (waters.contains(5d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, true, true, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle ROW", 100d, shoreTypesToShores);
            }
        }
    }
    private static void checkAnyNumSidesAddCoast(List<Double> waters, String fname, boolean hflip, boolean vflip, double rotate, Map<String, List<String>> shoreTypesToShores, MapData md, UndoActionGroup uag, ViewLevel vl, int i, int j, MapLayer ml, double firstwater, int sidescount)
    {
        if (shoreTypesToShores.get(fname.toLowerCase()) != null && shoreTypesToShores.get(fname.toLowerCase()).size() != 0)
        {
            boolean isValid = true;
            for (int k = 0; k < sidescount; k++)
            {
                if (!waters.contains(((firstwater + k) % 6)))
                {
                    isValid = false;
                    break;
                }
            }
            if (isValid)
            {
                int scale = (md.getTileOrientation() == HexOrientation.COLUMNS) ? 100 : 115;
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, hflip, vflip, rotate, fname, scale, shoreTypesToShores);

                for (int k = 0; k < sidescount; k++)
                {
                    waters.remove((firstwater + k) % 6);
                }
            }
        }
    }
    private static void addSingleIsoCoastToTile(MapData md, UndoActionGroup uag, ViewLevel vl, int i, int j, MapLayer ml, boolean hflip, boolean vflip, double rotate, String fname, double scale, Map<String, List<String>> shoreTypesToShores)
    {
        List<String> possibleShores = shoreTypesToShores.get(fname.toLowerCase());
        String shore = possibleShores.get((int) (Math.random() * possibleShores.size()));
        if (!shore.startsWith(" Isometric"))
        {
            scale = scale * 1.025;
        }
        Feature coast = new Feature(shore, false, false, false, false, null, rotate, null,
                scale, -1, hflip, vflip, null, "coast",
                vl == ViewLevel.WORLD, vl == ViewLevel.CONTINENT, vl == ViewLevel.KINGDOM, vl == ViewLevel.PROVINCE,
                ml);
        double locx = i * 300 * 3 / 4 + 150;
        double locy = (j * 300) + (i % 2 == 0 ? 0 : 150) + 149.9 + (Math.random() * .2);
        if (md.getTileOrientation() == HexOrientation.ROWS)
        {
            locx = (i * 300) + (j % 2 == 0 ? 0 : 150) + 150;
            locy = (j * 300 * 3 / 4) + 149.9 + (Math.random() * .2);
        }
        md.addNewFeature(vl, uag, coast, locx, locy);
    }
    public static void addCoastlineToTile(UndoActionGroup uag, MapData md, List<MapShape> mapshapes, int i, int j, int averagewidth, ViewLevel vl, MapLayer ml, boolean changeToSea)
    {
        Terrain[][] terrain = md.getTerrain(vl);
        HexOrientation ho = md.getTileOrientation();
        boolean wascoast = false;
        if (averagewidth < 7)
        {
            averagewidth = 7;
        }
        //Existing coast shapes keyed by their "Grid:" tag
        TreeMap<String, MapShape> coastsByCoord = new TreeMap<>();
        for (MapShape ms1 : mapshapes)
        {
            String[] tags = ms1.getTags().split(" ");
            for (String tag : tags)
            {
                if (tag.startsWith("Grid:"))
                {
                    coastsByCoord.put(tag, ms1);
                    break;
                }
            }
        }
        if (terrain[i][j].getTypeName().toLowerCase().contains("water"))
        {
            //Point offsets below are relative to the tile centre (x, y)
            Map<Integer, Terrain> adjacentTerrain = getAdjTerrainByDirections(terrain, ho, i, j);
            double x = i * 300 * 3 / 4 + 150;
            double y = (j * 300) + (i % 2 == 0 ? 0 : 150) + 149.9 + (Math.random() * .2);
            if (ho == HexOrientation.COLUMNS)
            {
                Terrain north = adjacentTerrain.get(0);
                Terrain northeast = adjacentTerrain.get(1);
                Terrain southeast = adjacentTerrain.get(2);
                Terrain south = adjacentTerrain.get(3);
                Terrain southwest = adjacentTerrain.get(4);
                Terrain northwest = adjacentTerrain.get(5);
                if (isTerrainLand(north))
                {
                    double randommidx = -75 + (Math.random() * 150);
                    double randommidy = -125 + (Math.random() * 250 * averagewidth / 150);
                    double ltpt = 1 - (Math.random() * averagewidth / 150);
                    double ltptx = (ltpt * 75) - 150;
                    double ltpty = ltpt * -150;
                    double rtpt = 1 - (Math.random() * averagewidth / 150);
                    double rtptx = 150 - (rtpt * 75);
                    double rtpty = rtpt * -150;

                    //Line up with coast already placed on neighbouring tiles
                    PointInt nw = getAdjTerrainCoordByDirections(terrain, ho, i, j, 5);
                    if (nw != null)
                    {
                        MapShape nwnems = coastsByCoord.get("Grid:" + nw.getX() + "," + nw.getY() + "NE");
                        if (nwnems != null)
                        {
                            List<Point2D> pts = nwnems.getShapePoints();
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(pts.size() - 3).getX() - x;
                                ltpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }
                    PointInt ne = getAdjTerrainCoordByDirections(terrain, ho, i, j, 1);
                    if (ne != null)
                    {
                        MapShape nenwms = coastsByCoord.get("Grid:" + ne.getX() + "," + ne.getY() + "NW");
                        if (nenwms != null)
                        {
                            List<Point2D> pts = nenwms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(2).getX() - x;
                                rtpty = pts.get(2).getY() - y;
                            }
                        }
                    }

                    MapShape ms;
                    if (Math.random() < .6)
                    {
                        //Single curve
                        ms = createCoast(mapshapes, x, y, -112.5, -225, -75, -150, ltptx, ltpty, randommidx, randommidy, rtptx, rtpty, 75, -150, 112.5, -225, null, north, 10, vl, ml, "Grid:" + i + "," + j + "N");
                    }
                    else
                    {
                        //Bendy angular curve
                        randommidx = -75 + (Math.random() * 75);
                        double randommidx2 = (Math.random() * 75);
                        double randommidy2 = -125 + (Math.random() * 250 * averagewidth / 150);
                        ms = createCoast(mapshapes, x, y, -112.5, -225, -75, -150, ltptx, ltpty, randommidx, randommidy, randommidx2, randommidy2, rtptx, rtpty, 75, -150, 112.5, -225, null, north, 6, vl, ml, "Grid:" + i + "," + j + "N");
                    }
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }
                if (isTerrainLand(northeast))
                {
                    double random = Math.random();
                    double edge1x = 75 + (random * 75);
                    double edge1y = -150 + (random * 150);
                    double distance = Math.random() * 250 * averagewidth / 150;
                    double randommidx = edge1x - (distance * 2 / 3);
                    double randommidy = edge1y + (distance / 3);
                    double rtpt = Math.random() * averagewidth / 150;
                    double rtptx = rtpt * 75;
                    double rtpty = -150;
                    double ltpt = Math.random() * averagewidth / 150;
                    double ltptx = 150 - (ltpt * 75);
                    double ltpty = (ltpt * 150);
                    PointInt n = getAdjTerrainCoordByDirections(terrain, ho, i, j, 0);
                    if (n != null)
                    {
                        MapShape nsms = coastsByCoord.get("Grid:" + n.getX() + "," + n.getY() + "SE");
                        if (nsms != null)
                        {
                            List<Point2D> pts = nsms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(pts.size() - 3).getX() - x;
                                rtpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }
                    PointInt se = getAdjTerrainCoordByDirections(terrain, ho, i, j, 2);
                    if (se != null)
                    {
                        MapShape senms = coastsByCoord.get("Grid:" + se.getX() + "," + se.getY() + "N");
                        if (senms != null)
                        {
                            List<Point2D> pts = senms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(2).getX() - x;
                                ltpty = pts.get(2).getY() - y;
                            }
                        }
                    }
                    MapShape ms;
                    if (Math.random() < .6)
                    {
                        //Single curve
                        ms = createCoast(mapshapes, x, y, 112.5, -225, 75, -150, rtptx, rtpty, randommidx, randommidy, ltptx, ltpty, 150, 0, 200, 0, null, northeast, 10, vl, ml, "Grid:" + i + "," + j + "NE");
                    }
                    else
                    {
                        //Bendy angular curve
                        distance = Math.random() * 250 * averagewidth / 150;
                        double edge1x2 = 120 + (random * 30);
                        double edge1y2 = -75 + (random * 75);
                        double distance2 = Math.random() * 250 * averagewidth / 150;
                        double randommidx2 = edge1x2 - (distance2 * 2 / 3);
                        double randommidy2 = edge1y2 + (distance2 / 3);
                        ms = createCoast(mapshapes, x, y, 112.5, -225, 75, -150, rtptx, rtpty, randommidx, randommidy, randommidx2, randommidy2, ltptx, ltpty, 150, 0, 200, 0, null, northeast, 10, vl, ml, "Grid:" + i + "," + j + "NE");
                    }
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }
                if (isTerrainLand(northwest))
                {
                    double random = Math.random();
                    double edge1x = -75 - (random * 75);
                    double edge1y = -150 + (random * 150);
                    double distance = Math.random() * 250 * averagewidth / 150;
                    double randommidx = edge1x + (distance * 2 / 3);
                    double randommidy = edge1y + (distance / 3);
                    double ltpt = Math.random() * averagewidth / 150;
                    double ltptx = ltpt * -75;
                    double ltpty = -150;
                    double rtpt = Math.random() * averagewidth / 150;
                    double rtptx = (rtpt * 75) - 150;
                    double rtpty = (rtpt * 150);
                    PointInt n = getAdjTerrainCoordByDirections(terrain, ho, i, j, 0);
                    if (n != null)
                    {
                        MapShape nsms = coastsByCoord.get("Grid:" + n.getX() + "," + n.getY() + "SW");
                        if (nsms != null)
                        {
                            List<Point2D> pts = nsms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(2).getX() - x;
                                ltpty = pts.get(2).getY() - y;
                            }
                        }
                    }
                    PointInt sw = getAdjTerrainCoordByDirections(terrain, ho, i, j, 4);
                    if (sw != null)
                    {
                        MapShape senms = coastsByCoord.get("Grid:" + sw.getX() + "," + sw.getY() + "N");
                        if (senms != null)
                        {
                            List<Point2D> pts = senms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(pts.size() - 3).getX() - x;
                                rtpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }
                    MapShape ms;
                    if (Math.random() < .6)
                    {
                        //Single curve
                        ms = createCoast(mapshapes, x, y, -200, 0, -150, 0, rtptx, rtpty, randommidx, randommidy, ltptx, ltpty, -75, -150, -112.5, -225, null, northwest, 5, vl, ml, "Grid:" + i + "," + j + "NW");
                    }
                    else
                    {
                        //Bendy angular curve
                        distance = Math.random() * 250 * averagewidth / 150;
                        double edge1x2 = -75 - (random * 30);
                        double edge1y2 = -75 + (random * 75);
                        double distance2 = Math.random() * 250 * averagewidth / 150;
                        double randommidx2 = edge1x2 + (distance2 * 2 / 3);
                        double randommidy2 = edge1y2 + (distance2 / 3);
                        ms = createCoast(mapshapes, x, y, -200, 0, -150, 0, rtptx, rtpty, randommidx, randommidy, randommidx2, randommidy2, ltptx, ltpty, -75, -150, -112.5, -225, null, northwest, 5, vl, ml, "Grid:" + i + "," + j + "NW");
                    }
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }
                if (isTerrainLand(south))
                {
                    double randommidx = -75 + (Math.random() * 150);
                    double randommidy = 125 - (Math.random() * averagewidth * 2);
                    double rtpt = Math.random();
                    double rtptx = 150 - (rtpt * 75);
                    double rtpty = (rtpt * 150);
                    double ltpt = Math.random();
                    double ltptx = -75 + (ltpt * -75);
                    double ltpty = 150 - (ltpt * 150);

                    //Line up with coast already placed on neighbouring tiles
                    PointInt se = getAdjTerrainCoordByDirections(terrain, ho, i, j, 2);
                    if (se != null)
                    {
                        MapShape senwms = coastsByCoord.get("Grid:" + se.getX() + "," + se.getY() + "SW");
                        if (senwms != null)
                        {
                            List<Point2D> pts = senwms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(pts.size() - 3).getX() - x;
                                rtpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }
                    PointInt sw = getAdjTerrainCoordByDirections(terrain, ho, i, j, 4);
                    if (sw != null)
                    {
                        MapShape swnms = coastsByCoord.get("Grid:" + sw.getX() + "," + sw.getY() + "SE");
                        if (swnms != null)
                        {
                            List<Point2D> pts = swnms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(2).getX() - x;
                                ltpty = pts.get(2).getY() - y;
                            }
                        }
                    }
                    MapShape ms;
                    if (Math.random() < .6)
                    {
                        //Single curve
                        ms = createCoast(mapshapes, x, y, 112.5, 225, 75, 150, rtptx, rtpty, randommidx, randommidy, ltptx, ltpty, -75, 150, -112.5, 225, null, south, 5, vl, ml, "Grid:" + i + "," + j + "S");
                    }
                    else
                    {
                        //Bendy angular curve
                        randommidx = Math.random() * 75;
                        double randommidx2 = -75 + (Math.random() * 75);
                        double randommidy2 = 125 - (Math.random() * averagewidth * 2);
                        ms = createCoast(mapshapes, x, y, 112.5, 225, 75, 150, rtptx, rtpty, randommidx, randommidy, randommidx2, randommidy2, ltptx, ltpty, -75, 150, -112.5, 225, null, south, 5, vl, ml, "Grid:" + i + "," + j + "S");
                    }
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }
                if (isTerrainLand(southeast))
                {
                    double random = Math.random();
                    double edge1x = 75 + (random * 75);
                    double edge1y = 150 - (random * 150);
                    double distance = Math.random() * 250 * averagewidth / 150;
                    double randommidx = edge1x - (distance * 2 / 3);
                    double randommidy = edge1y - (distance / 3);
                    double rtpt = Math.random();
                    double rtptx = 150 - (rtpt * 75);
                    double rtpty = (rtpt * -150);
                    double ltpt = Math.random();
                    double ltptx = ltpt * 75;
                    double ltpty = 150;

                    PointInt ne = getAdjTerrainCoordByDirections(terrain, ho, i, j, 1);
                    if (ne != null)
                    {
                        MapShape nesms = coastsByCoord.get("Grid:" + ne.getX() + "," + ne.getY() + "S");
                        if (nesms != null)
                        {
                            List<Point2D> pts = nesms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(pts.size() - 3).getX() - x;
                                rtpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }
                    PointInt s = getAdjTerrainCoordByDirections(terrain, ho, i, j, 3);
                    if (s != null)
                    {
                        MapShape swnms = coastsByCoord.get("Grid:" + s.getX() + "," + s.getY() + "NE");
                        if (swnms != null)
                        {
                            List<Point2D> pts = swnms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(2).getX() - x;
                                ltpty = pts.get(2).getY() - y;
                            }
                        }
                    }
                    MapShape ms;
                    if (Math.random() < .6)
                    {
                        ms = createCoast(mapshapes, x, y, 200, 0, 150, 0, rtptx, rtpty, randommidx, randommidy, ltptx, ltpty, 75, 150, 112.5, 225, null, southeast, 5, vl, ml, "Grid:" + i + "," + j + "SE");
                    }
                    else
                    {
                        //Bendy angular curve
                        distance = Math.random() * 250 * averagewidth / 150;
                        double edge1x2 = 75 + (random * 30);
                        double edge1y2 = 75 + (random * 75);
                        double distance2 = Math.random() * 250 * averagewidth / 150;
                        double randommidx2 = edge1x2 - (distance2 * 2 / 3);
                        double randommidy2 = edge1y2 - (distance2 / 3);
                        ms = createCoast(mapshapes, x, y, 200, 0, 150, 0, rtptx, rtpty, randommidx, randommidy, randommidx2, randommidy2, ltptx, ltpty, 75, 150, 112.5, 225, null, southeast, 5, vl, ml, "Grid:" + i + "," + j + "SE");
                    }
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }
                if (isTerrainLand(southwest))
                {
                    double random = Math.random();
                    double edge1x = -75 - (random * 75);
                    double edge1y = 150 - (random * 150);
                    double distance = Math.random() * 250 * averagewidth / 150;
                    double randommidx = edge1x + (distance * 2 / 3);
                    double randommidy = edge1y - (distance / 3);
                    double rtpt = Math.random();
                    double rtptx = -150 + (rtpt * 75);
                    double rtpty = (rtpt * -150);
                    double ltpt = Math.random();
                    double ltptx = (ltpt * 75) - 75;
                    double ltpty = 150;

                    //Line up with coast already placed on neighbouring tiles
                    PointInt nw = getAdjTerrainCoordByDirections(terrain, ho, i, j, 0);
                    if (nw != null)
                    {
                        MapShape nwsms = coastsByCoord.get("Grid:" + nw.getX() + "," + nw.getY() + "S");
                        if (nwsms != null)
                        {
                            List<Point2D> pts = nwsms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(2).getX() - x;
                                rtpty = pts.get(2).getY() - y;
                            }
                        }
                    }
                    PointInt sw = getAdjTerrainCoordByDirections(terrain, ho, i, j, 4);
                    if (sw != null)
                    {
                        MapShape swnms = coastsByCoord.get("Grid:" + sw.getX() + "," + sw.getY() + "NW");
                        if (swnms != null)
                        {
                            List<Point2D> pts = swnms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(pts.size() - 3).getX() - x;
                                ltpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }
                    MapShape ms;
                    if (Math.random() < .6)
                    {
                        //Single curve
                        ms = createCoast(mapshapes, x, y, -112.5, 225, -75, 150, ltptx, ltpty, randommidx, randommidy, rtptx, rtpty, -150, 0, -200, 0, null, southwest, 5, vl, ml, "Grid:" + i + "," + j + "SW");
                    }
                    else
                    {
                        //Bendy angular curve
                        distance = Math.random() * 250 * averagewidth / 150;
                        double edge1x2 = -150 + (random * 30);
                        double edge1y2 = (random * 75);
                        double distance2 = Math.random() * 250 * averagewidth / 150;
                        double randommidx2 = edge1x2 + (distance2 * 2 / 3);
                        double randommidy2 = edge1y2 - (distance2 / 3);
                        ms = createCoast(mapshapes, x, y, -112.5, 225, -75, 150, ltptx, ltpty, randommidx, randommidy, randommidx2, randommidy2, rtptx, rtpty, -150, 0, -200, 0, null, southwest, 5, vl, ml, "Grid:" + i + "," + j + "SW");
                    }
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }
            }
            else
            {
                x = i * 300 + (j % 2 == 0 ? 0 : 150) + 150;
                y = j * 300 * 3 / 4 + 150;
                Terrain northeast = adjacentTerrain.get(0);
                Terrain east = adjacentTerrain.get(1);
                Terrain southeast = adjacentTerrain.get(2);
                Terrain southwest = adjacentTerrain.get(3);
                Terrain west = adjacentTerrain.get(4);
                Terrain northwest = adjacentTerrain.get(5);
                if (isTerrainLand(west))
                {
                    double randommidx = -125 + (Math.random() * averagewidth * 2);
                    double randommidy = -75 + (Math.random() * 150);
                    double ltpt = 1 - (Math.random() * averagewidth / 150);
                    double ltptx = ltpt * -150;
                    double ltpty = ltpt * 75 - 150;
                    double rtpt = 1 - (Math.random() * averagewidth / 150);
                    double rtptx = rtpt * -150;
                    double rtpty = 150 - (rtpt * 75);

                    //Line up with coast already placed on neighbouring tiles
                    PointInt nw = getAdjTerrainCoordByDirections(terrain, ho, i, j, 5);
                    if (nw != null)
                    {
                        MapShape nwswms = coastsByCoord.get("Grid:" + nw.getX() + "," + nw.getY() + "SW");
                        if (nwswms != null)
                        {
                            List<Point2D> pts = nwswms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(pts.size() - 3).getX() - x;
                                ltpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }
                    PointInt sw = getAdjTerrainCoordByDirections(terrain, ho, i, j, 3);
                    if (sw != null)
                    {
                        MapShape nenwms = coastsByCoord.get("Grid:" + sw.getX() + "," + sw.getY() + "NW");
                        if (nenwms != null)
                        {
                            List<Point2D> pts = nenwms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(2).getX() - x;
                                rtpty = pts.get(2).getY() - y;
                            }
                        }
                    }

                    MapShape ms;
                    if (Math.random() < .6)
                    {
                        //Single curve
                        ms = createCoast(mapshapes, x, y, -225, -112.5, -150, -75, ltptx, ltpty, randommidx, randommidy, rtptx, rtpty, -150, 75, -225, 112.5, null, west, 10, vl, ml, "Grid:" + i + "," + j + "W");
                    }
                    else
                    {
                        //Bendy angular curve
                        randommidy = -(Math.random() * 75);
                        double randommidx2 = -125 + (Math.random() * averagewidth * 2);
                        double randommidy2 = (Math.random() * 75);
                        ms = createCoast(mapshapes, x, y, -225, -112.5, -150, -75, ltptx, ltpty, randommidx, randommidy, randommidx2, randommidy2, rtptx, rtpty, -150, 75, -225, 112.5, null, west, 10, vl, ml, "Grid:" + i + "," + j + "W");
                    }
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }
                if (isTerrainLand(east))
                {
                    double randommidx = 125 - (Math.random() * averagewidth * 2);
                    double randommidy = -75 + (Math.random() * 150);
                    double ltpt = 1 - (Math.random() * averagewidth / 150);
                    double ltptx = ltpt * 150;
                    double ltpty = (ltpt * 75) - 150;
                    double rtpt = 1 - (Math.random() * averagewidth / 150);
                    double rtptx = rtpt * 150;
                    double rtpty = 150 - (rtpt * 75);

                    //Line up with coast already placed on neighbouring tiles
                    PointInt ne = getAdjTerrainCoordByDirections(terrain, ho, i, j, 0);
                    if (ne != null)
                    {
                        MapShape nenwms = coastsByCoord.get("Grid:" + ne.getX() + "," + ne.getY() + "SE");
                        if (nenwms != null)
                        {
                            List<Point2D> pts = nenwms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(2).getX() - x;
                                ltpty = pts.get(2).getY() - y;
                            }
                        }
                    }
                    PointInt se = getAdjTerrainCoordByDirections(terrain, ho, i, j, 2);
                    if (se != null)
                    {
                        MapShape senems = coastsByCoord.get("Grid:" + se.getX() + "," + se.getY() + "NE");
                        if (senems != null)
                        {
                            List<Point2D> pts = senems.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(pts.size() - 3).getX() - x;
                                rtpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }

                    MapShape ms;
                    if (Math.random() < .6)
                    {
                        //Single curve
                        ms = createCoast(mapshapes, x, y, 225, 112.5, 150, 75, rtptx, rtpty, randommidx, randommidy, ltptx, ltpty, 150, -75, 225, -112.5, null, east, 10, vl, ml, "Grid:" + i + "," + j + "E");
                    }
                    else
                    {
                        //Bendy angular curve
                        randommidy = (Math.random() * 75);
                        double randommidx2 = 125 - (Math.random() * averagewidth * 2);
                        double randommidy2 = -(Math.random() * 75);
                        ms = createCoast(mapshapes, x, y, 225, 112.5, 150, 75, rtptx, rtpty, randommidx, randommidy, randommidx2, randommidy2, ltptx, ltpty, 150, -75, 225, -112.5, null, east, 10, vl, ml, "Grid:" + i + "," + j + "E");
                    }
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }
                if (isTerrainLand(northeast))
                {
                    double random = Math.random();
                    double edge1x = 150 - (random * 150);
                    double edge1y = -75 - (random * 75);
                    double distance = Math.random() * 250 * averagewidth / 150;
                    double randommidx = edge1x - (distance / 3);
                    double randommidy = edge1y + (distance * 2 / 3);
                    double rtpt = 1 - (Math.random() * averagewidth / 150);
                    double rtptx = 150;
                    double rtpty = -(rtpt * 75);
                    double ltpt = Math.random() * averagewidth / 150;
                    double ltptx = -ltpt * 150;
                    double ltpty = -150 + (ltpt * 75);

                    //Line up with coast already placed on neighbouring tiles
                    PointInt nw = getAdjTerrainCoordByDirections(terrain, ho, i, j, 5);
                    if (nw != null)
                    {
                        MapShape nwems = coastsByCoord.get("Grid:" + nw.getX() + "," + nw.getY() + "E");
                        if (nwems != null)
                        {
                            List<Point2D> pts = nwems.getShapePoints();
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(2).getX() - x;
                                ltpty = pts.get(2).getY() - y;
                            }
                        }
                    }
                    PointInt se = getAdjTerrainCoordByDirections(terrain, ho, i, j, 1);
                    if (se != null)
                    {
                        MapShape senwms = coastsByCoord.get("Grid:" + se.getX() + "," + se.getY() + "NW");
                        if (senwms != null)
                        {
                            List<Point2D> pts = senwms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(pts.size() - 3).getX() - x;
                                rtpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }
                    MapShape ms;
                    if (Math.random() < .6)
                    {
                        ms = createCoast(mapshapes, x, y, 225, -112.5, 150, -75, rtptx, rtpty, randommidx, randommidy, ltptx, ltpty, 0, -150, 0, -225, null, northeast, 10, vl, ml, "Grid:" + i + "," + j + "NE");
                    }
                    else
                    {
                        edge1x = 150 - (random * 75);
                        edge1y = -75 - (random * 30);
                        distance = Math.random() * 250 * averagewidth / 150;
                        double edge1x2 = 75 - (random * 75);
                        double edge1y2 = -120 - (random * 30);
                        double distance2 = Math.random() * 250 * averagewidth / 150;
                        randommidx = edge1x - (distance / 3);
                        randommidy = edge1y + (distance * 2 / 3);
                        double randommidx2 = edge1x2 - (distance2 / 3);
                        double randommidy2 = edge1y2 + (distance2 * 2 / 3);
                        ms = createCoast(mapshapes, x, y, 225, -112.5, 150, -75, rtptx, rtpty, randommidx, randommidy, randommidx2, randommidy2, ltptx, ltpty, 0, -150, 0, -225, null, northeast, 10, vl, ml, "Grid:" + i + "," + j + "NE");
                    }
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }
                if (isTerrainLand(southeast))
                {
                    double random = Math.random();
                    double edge1x = 150 - (random * 150);
                    double edge1y = +75 + (random * 75);
                    double distance = Math.random() * 250 * averagewidth / 150;
                    double randommidx = edge1x - (distance / 3);
                    double randommidy = edge1y - (distance * 2 / 3);
                    double ltpt = Math.random() * averagewidth / 150;
                    double ltptx = -ltpt * 150;
                    double ltpty = 150 - (ltpt * 75);
                    double rtpt = 1 - (Math.random() * averagewidth / 150);
                    double rtptx = 150;
                    double rtpty = rtpt * 75;

                    //Line up with coast already placed on neighbouring tiles
                    PointInt sw = getAdjTerrainCoordByDirections(terrain, ho, i, j, 3);
                    if (sw != null)
                    {
                        MapShape swems = coastsByCoord.get("Grid:" + sw.getX() + "," + sw.getY() + "E");
                        if (swems != null)
                        {
                            List<Point2D> pts = swems.getShapePoints();
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(pts.size() - 3).getX() - x;
                                ltpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }
                    PointInt e = getAdjTerrainCoordByDirections(terrain, ho, i, j, 1);
                    if (e != null)
                    {
                        MapShape eswms = coastsByCoord.get("Grid:" + e.getX() + "," + e.getY() + "SW");
                        if (eswms != null)
                        {
                            List<Point2D> pts = eswms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(2).getX() - x;
                                rtpty = pts.get(2).getY() - y;
                            }
                        }
                    }

                    MapShape ms;
                    if (Math.random() < .6)
                    {
                        ms = createCoast(mapshapes, x, y, 0, 225, 0, 150, ltptx, ltpty, randommidx, randommidy, rtptx, rtpty, 150, 75, 225, 112.5, null, southeast, 10, vl, ml, "Grid:" + i + "," + j + "SE");
                    }
                    else
                    {
                        edge1x = random * 75;
                        edge1y = 120 + (random * 30);
                        randommidx = edge1x - (distance / 3);
                        randommidy = edge1y - (distance * 2 / 3);
                        double edge1x2 = 75 + (random * 75);
                        double edge1y2 = 75 + (random * 30);
                        double distance2 = Math.random() * 250 * averagewidth / 150;
                        double randommidx2 = edge1x2 - (distance2 / 3);
                        double randommidy2 = edge1y2 - (distance2 * 2 / 3);
                        ms = createCoast(mapshapes, x, y, 0, 225, 0, 150, ltptx, ltpty, randommidx, randommidy, randommidx2, randommidy2, rtptx, rtpty, 150, 75, 225, 112.5, null, southeast, 10, vl, ml, "Grid:" + i + "," + j + "SE");
                    }
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }
                if (isTerrainLand(southwest))
                {
                    double edge1x = -Math.random() * 150;
                    double edge1y = 75 + (Math.random() * 75);
                    double distance = Math.random() * 250 * averagewidth / 150;
                    double randommidx = edge1x + (distance / 3);
                    double randommidy = edge1y - (distance * 2 / 3);
                    double ltpt = Math.random() * averagewidth / 150;
                    double ltptx = ltpt * 150;
                    double ltpty = 150 - (ltpt * 75);
                    double rtpt = 1 - (Math.random() * averagewidth / 150);
                    double rtptx = -150;
                    double rtpty = rtpt * 75;

                    //Line up with coast already placed on neighbouring tiles
                    PointInt sw = getAdjTerrainCoordByDirections(terrain, ho, i, j, 2);
                    if (sw != null)
                    {
                        MapShape swnwms = coastsByCoord.get("Grid:" + sw.getX() + "," + sw.getY() + "W");
                        if (swnwms != null)
                        {
                            List<Point2D> pts = swnwms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(2).getX() - x;
                                ltpty = pts.get(2).getY() - y;
                            }
                        }
                    }
                    PointInt w = getAdjTerrainCoordByDirections(terrain, ho, i, j, 4);
                    if (w != null)
                    {
                        MapShape swems = coastsByCoord.get("Grid:" + w.getX() + "," + w.getY() + "SE");
                        if (swems != null)
                        {
                            List<Point2D> pts = swems.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(pts.size() - 3).getX() - x;
                                rtpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }

                    MapShape ms;
                    if (Math.random() < .6)
                    {
                        ms = createCoast(mapshapes, x, y, -225, 112.5, -150, 75, rtptx, rtpty, randommidx, randommidy, ltptx, ltpty, 0, 150, 0, 225, null, southwest, 10, vl, ml, "Grid:" + i + "," + j + "SW");
                    }
                    else
                    {
                        edge1x = -Math.random() * 75 - 75;
                        edge1y = 75 + (Math.random() * 30);
                        distance = Math.random() * 250 * averagewidth / 150;
                        randommidx = edge1x + (distance / 3);
                        randommidy = edge1y - (distance * 2 / 3);
                        double edge1x2 = -Math.random() * 75;
                        double edge1y2 = 120 + (Math.random() * 30);
                        double distance2 = Math.random() * 250 * averagewidth / 150;
                        double randommidx2 = edge1x2 + (distance2 / 3);
                        double randommidy2 = edge1y2 - (distance2 * 2 / 3);
                        ms = createCoast(mapshapes, x, y, -225, 112.5, -150, 75, rtptx, rtpty, randommidx, randommidy, randommidx2, randommidy2, ltptx, ltpty, 0, 150, 0, 225, null, southwest, 10, vl, ml, "Grid:" + i + "," + j + "SW");
                    }
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }

                if (isTerrainLand(northwest))
                {
                    double random = Math.random();
                    double edge1x = -random * 150;
                    double edge1y = -75 - (random * 75);
                    double distance = Math.random() * 250 * averagewidth / 150;
                    double randommidx = edge1x + (distance / 3);
                    double randommidy = edge1y + (distance * 2 / 3);
                    double ltpt = Math.random() * averagewidth / 150;
                    double ltptx = ltpt * 150;
                    double ltpty = -150 + (ltpt * 75);
                    double rtpt = 1 - (Math.random() * averagewidth / 150);
                    double rtptx = -150;
                    double rtpty = -(rtpt * 75);

                    //Line up with coast already placed on neighbouring tiles
                    PointInt w = getAdjTerrainCoordByDirections(terrain, ho, i, j, 4);
                    if (w != null)
                    {
                        MapShape wnems = coastsByCoord.get("Grid:" + w.getX() + "," + w.getY() + "NE");
                        if (wnems != null)
                        {
                            List<Point2D> pts = wnems.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(2).getX() - x;
                                rtpty = pts.get(2).getY() - y;
                            }
                        }
                    }
                    PointInt ne = getAdjTerrainCoordByDirections(terrain, ho, i, j, 0);
                    if (ne != null)
                    {
                        MapShape newms = coastsByCoord.get("Grid:" + ne.getX() + "," + ne.getY() + "W");
                        if (newms != null)
                        {
                            List<Point2D> pts = newms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(pts.size() - 3).getX() - x;
                                ltpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }

                    MapShape ms;
                    if (Math.random() < .6)
                    {
                        //Single curve
                        ms = createCoast(mapshapes, x, y, 0, -225, 0, -150, ltptx, ltpty, randommidx, randommidy, rtptx, rtpty, -150, -75, -225, -112.5, null, northwest, 10, vl, ml, "Grid:" + i + "," + j + "NW");
                    }
                    else
                    {
                        edge1x = -random * 75;
                        edge1y = -37.5 - (random * 37.5);
                        distance = Math.random() * 250 * averagewidth / 150;
                        randommidx = edge1x + (distance / 3);
                        randommidy = edge1y + (distance * 2 / 3);
                        double random2 = Math.random();
                        double edge1x2 = -random2 * 75 - 75;
                        double edge1y2 = -75 - (random2 * 37.5);
                        double distance2 = Math.random() * 250 * averagewidth / 150;
                        double randommidx2 = edge1x2 + (distance2 / 3);
                        double randommidy2 = edge1y2 + (distance2 * 2 / 3);
                        ms = createCoast(mapshapes, x, y, 0, -225, 0, -150, ltptx, ltpty, randommidx, randommidy, randommidx2, randommidy2, rtptx, rtpty, -150, -75, -225, -112.5, null, northwest, 10, vl, ml, "Grid:" + i + "," + j + "NW");
                    }
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }
            }
            if (changeToSea && wascoast && terrain[i][j].getTypeName().endsWith(" Ocean"))
            {
                String tname = terrain[i][j].getTypeName().substring(0, terrain[i][j].getTypeName().length() - 5) + "Sea";
                if (Terrain.terrainTypes.containsKey(tname))
                {
                    List<Terrain> tl = new ArrayList<>();
                    tl.add(new Terrain(tname, true));
                    tl.get(0).setIcy(terrain[i][j].isIcy());
                    md.changeTerrain(uag, tl, new Point2D(i, j), vl, vl, true, terrain[i][j].getBackgroundColor(), terrain[i][j].isGmOnly(), terrain[i][j].isIcy(), false, -1000, null);
                }
            }
        }
    }

    private static MapShape createCoast(List<MapShape> mapshapes, double x, double y,
                                          double firstxoffset, double firstyoffset,
                                          double startxoffset, double startyoffset,
                                          double priorjoinxoffset, double priorjoinyoffset,
                                          double midxoffset, double midyoffset,
                                          double nextjoinxoffset, double nextjoinyoffset,
                                          double endxoffset, double endyoffset,
                                          double lastxoffset, double lastyoffset,
                                          Point2D extrapt, Terrain t, int numpts,
                                          ViewLevel vl, MapLayer ml, String tag) {

        List<Double> pts = new ArrayList<>();
        pts.add(x + firstxoffset);
        pts.add(y + firstyoffset);

        pts.add(x + startxoffset);
        pts.add(y + startyoffset);

        pts.add(x + priorjoinxoffset); //gradually drops off
        pts.add(y + priorjoinyoffset);
        pts.addAll(addExtraPointsBetweenTwoPoints(x + priorjoinxoffset, y + priorjoinyoffset, x + midxoffset, y + midyoffset, numpts));

        pts.add(x + midxoffset);
        pts.add(y + midyoffset);
        pts.addAll(addExtraPointsBetweenTwoPoints(x + midxoffset, y + midyoffset, x + nextjoinxoffset, y + nextjoinyoffset, numpts));

        pts.add(x + nextjoinxoffset); //gradually rises again
        pts.add(y + nextjoinyoffset);

        pts.add(x + endxoffset);
        pts.add(y + endyoffset);

        pts.add(x + lastxoffset);
        pts.add(y + lastyoffset);
        
        if (extrapt != null) {
            pts.add(x + extrapt.getX());
            pts.add(y + extrapt.getY());
        }

        Polygon p = new Polygon();
        p.getPoints().addAll(pts);
        MapShape ms = makeCoastPolygon(t, p, vl, ml);
        if (!Objects.equals(tag, "")) {
            ms.setTags(ms.getTags() + " " + tag);
        }
        mapshapes.add(ms);
        return ms;
    }

    private static MapShape createCoast(List<MapShape> mapshapes, double x, double y,
                                          double firstxoffset, double firstyoffset,
                                          double startxoffset, double startyoffset,
                                          double priorjoinxoffset, double priorjoinyoffset,
                                          double midxoffset, double midyoffset,
                                          double midxoffset2, double midyoffset2,
                                          double nextjoinxoffset, double nextjoinyoffset,
                                          double endxoffset, double endyoffset,
                                          double lastxoffset, double lastyoffset,
                                          Point2D extrapt, Terrain t, int numpts,
                                          ViewLevel vl, MapLayer ml, String tag) {

        List<Double> pts = new ArrayList<>();
        pts.add(x + firstxoffset);
        pts.add(y + firstyoffset);

        pts.add(x + startxoffset);
        pts.add(y + startyoffset);

        pts.add(x + priorjoinxoffset); //gradually drops off
        pts.add(y + priorjoinyoffset);
        pts.addAll(addExtraPointsBetweenTwoPoints(x + priorjoinxoffset, y + priorjoinyoffset, x + midxoffset, y + midyoffset, numpts));

        pts.add(x + midxoffset);
        pts.add(y + midyoffset);
        pts.addAll(addExtraPointsBetweenTwoPoints(x + midxoffset, y + midyoffset, x + midxoffset2, y + midyoffset2, numpts));

        pts.add(x + midxoffset2); //in case of a hook or more complex curve
        pts.add(y + midyoffset2);
        pts.addAll(addExtraPointsBetweenTwoPoints(x + midxoffset2, y + midyoffset2, x + nextjoinxoffset, y + nextjoinyoffset, numpts));

        pts.add(x + nextjoinxoffset); //gradually rises again
        pts.add(y + nextjoinyoffset);

        pts.add(x + endxoffset);
        pts.add(y + endyoffset);

        pts.add(x + lastxoffset);
        pts.add(y + lastyoffset);

        if (extrapt != null) {
            pts.add(x + extrapt.getX());
            pts.add(y + extrapt.getY());
        }

        Polygon p = new Polygon();
        p.getPoints().addAll(pts);
        MapShape ms = makeCoastPolygon(t, p, vl, ml);
        if (!Objects.equals(tag, "")) {
            ms.setTags(ms.getTags() + " " + tag);
        }
        mapshapes.add(ms);
        return ms;
    }

    public static void nearestNeighborFill(MapUI mapUI, UndoRedoHandler undoRedoHandler, ViewLevel vl, Terrain[][] terrain, boolean addRandomnessToNewTerrain, Shape selectedArea) {

        //Analyze current map...
        Terrain[][] terrainorig = new Terrain[terrain.length][terrain[0].length];
        for (int x = 0; x < terrain.length; x++) {
            for (int y = 0; y < terrain[0].length; y++) {
                terrainorig[x][y] = new Terrain(terrain[x][y].getTypeName(), true);
            }
        }

        UndoActionGroup uag = new UndoActionGroup();
        undoRedoHandler.push(uag);

        //Do the filling, based on map analysis above:
        for (int x = 0; x < terrain.length; x++) {
            for (int y = 0; y < terrain[0].length; y++) {

                Pair<Double, Double> pair = mapUI.getModelPtFromTerrain(x, y);
                if ((selectedArea == null || selectedArea.contains(new Point2D(pair.getKey(), pair.getValue()))) //Fill everything if no area specified
                        && terrain[x][y].getTypeName().equals("Blank")) {

                    double closestdistance = Double.MAX_VALUE;
                    Terrain t = null;
                    for (int xdiff = 0; xdiff < terrain.length; xdiff++) {
                        for (int ydiff = 0; ydiff < terrain[0].length; ydiff++) {

                            if ((x + xdiff < terrain.length) && (y + ydiff < terrain[0].length)
                                    && !terrainorig[x + xdiff][y + ydiff].getTypeName().equals("Blank")) {
                                double tempcd = Math.sqrt(xdiff * xdiff + ydiff * ydiff);
                                if (tempcd < closestdistance) {
                                    closestdistance = tempcd;
                                    t = terrainorig[x + xdiff][y + ydiff];
                                }
                            }
                            if ((x - xdiff >= 0) && (y - ydiff >= 0)
                                    && !terrainorig[x - xdiff][y - ydiff].getTypeName().equals("Blank")) {
                                double tempcd = Math.sqrt(xdiff * xdiff + ydiff * ydiff);
                                if (tempcd < closestdistance) {
                                    closestdistance = tempcd;
                                    t = terrainorig[x - xdiff][y - ydiff];
                                }
                            }
                            if ((x + xdiff < terrain.length) && (y - ydiff >= 0)
                                    && !terrainorig[x + xdiff][y - ydiff].getTypeName().equals("Blank")) {
                                double tempcd = Math.sqrt(xdiff * xdiff + ydiff * ydiff);
                                if (tempcd < closestdistance) {
                                    closestdistance = tempcd;
                                    t = terrainorig[x + xdiff][y - ydiff];
                                }
                            }
                            if ((x - xdiff >= 0) && (y + ydiff < terrain[0].length)
                                    && !terrainorig[x - xdiff][y + ydiff].getTypeName().equals("Blank")) {
                                double tempcd = Math.sqrt(xdiff * xdiff + ydiff * ydiff);
                                if (tempcd < closestdistance) {
                                    closestdistance = tempcd;
                                    t = terrainorig[x - xdiff][y + ydiff];
                                }
                            }
                        }
                    }
                    if (t != null) {
                        Terrain oldt = terrain[x][y];
                        terrain[x][y] = new Terrain(getNewType(t.getTypeName(), addRandomnessToNewTerrain), true);
                        uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.TERRAIN, null, terrain[x][y], oldt, x, y, vl));
                    }
                }
            }
        }
    }

    public static String getNewType(String oldtype, boolean addRandomnessToNewTerrain) {

        //Go find a similar terrain (if exists):
        TerrainType tt = Terrain.terrainTypes.get(oldtype);
        if (addRandomnessToNewTerrain
                && tt.getSimilarTerrain() != null
                && tt.getSimilarTerrain().length > 0
                && Math.random() < .1) {
            //Set new terrain based on "similar terrain" so that there's some variety
            oldtype = tt.getSimilarTerrain()[(int) (Math.random() * tt.getSimilarTerrain().length)];
        }

        //Next, if it is terrain with A/B/C appendage, choose among those so that some variety
        if (!oldtype.endsWith(" A") && !oldtype.endsWith(" B") && !oldtype.endsWith(" C") && !oldtype.endsWith(" D") && !oldtype.endsWith(" E")) {
            return oldtype;
        } else {
            String ot = oldtype.substring(0, oldtype.length() - 2);
            List<String> types = new ArrayList<>();
            String[] suffixes = new String[]{" A", " B", " C", " D", " E", " F", " G", " H", " I", " J", " K", " L", " M", " N", " O", " P", " Q", " R", " S", " T", " U", " V", " W", " X", " Y", " Z"};
            for (String suf : suffixes) {
                TerrainType t = Terrain.terrainTypes.get(ot + suf);
                if (t != null) {
                    types.add(t.getType());
                }
            }
            return types.get((int) (Math.random() * types.size()));
        }
    }

    private static MapShape makeCoastPolygon(Terrain t, Polygon p, ViewLevel currentvl, MapLayer ml) {
        p.setStrokeWidth(0);
        String texturename = "Grass";
        if (t.getTypeName().startsWith("ISO ")) {
            if (t.getTypeName().toLowerCase().contains("forest") && t.getTypeName().toLowerCase().contains("deciduous")) {
                texturename = "Forest Deciduous";
            } else if (t.getTypeName().toLowerCase().contains("forest") && t.getTypeName().toLowerCase().contains("evergreen")) {
                texturename = "Forest Evergreen";
            } else if (t.getTypeName().toLowerCase().contains("desert") && t.getTypeName().toLowerCase().contains("rocky")) {
                texturename = "Desert Rocky";
            } else if (t.getTypeName().toLowerCase().contains("desert") && t.getTypeName().toLowerCase().contains("cactus")) {
                texturename = "Desert Rocky";
            } else if (t.getTypeName().toLowerCase().contains("desert") && t.getTypeName().toLowerCase().contains("sandy")) {
                texturename = "Desert Sandy";
            } else if (t.getTypeName().toLowerCase().contains("jungle")) {
                texturename = "Jungle";
            } else if (t.getTypeName().toLowerCase().contains("badlands")) {
                texturename = "Badlands";
            } else if (t.getTypeName().toLowerCase().contains("grassland")) {
                texturename = "Grassland";
            } else if (t.getTypeName().toLowerCase().contains("hills")) {
                texturename = "Hills";
            } else if (t.getTypeName().toLowerCase().contains("mountain")) {
                texturename = "Mountain";
            } else if (t.getTypeName().toLowerCase().contains("swamp")) {
                texturename = "Swamp";
            } else if (t.getTypeName().toLowerCase().contains("volcano")) {
                texturename = "Volcano";
            }

            TextureType tt = TextureType.ALL_TEXTURES.get(texturename);
            Image fillicon = tt.getIcon();
            p.setFill(new ImagePattern(fillicon, 0.0, 0.0, 100.0, 173.0, false));

            MapShape ms = new MapShape(ViewLevel.WORLD, currentvl, p, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE,
                    false, "coastline", 0, 0, 0, 0, true, true, true, true, ml);
            ms.setFillTexture(TextureType.ALL_TEXTURES.get(tt.getType()));
            return ms;
        } else {
            if (t.isIcy()) {
                p.setFill(Color.WHITE);
            } else if (t.getBackgroundColor() != null) {
                p.setFill(t.getBackgroundColor());
            } else {
                p.setFill(t.getType().getBgColor());
            }
            MapShape ms = new MapShape(ViewLevel.WORLD, currentvl, p, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE,
                    false, "coastline", 0, 0, 0, 0, true, true, true, true, ml);
            return ms;
        }
    }

    private static List<Double> addExtraPointsBetweenTwoPoints(double priorx, double priory, double nextx, double nexty, int numtoadd) {
        List<Double> pts = new ArrayList<>();
        double maxadjx = ((nextx - priorx) / numtoadd) / 2;
        double maxadjy = ((nexty - priory) / numtoadd) / 2;
        for (int i = 0; i < numtoadd; i++) {
            double adjx = Math.random() * maxadjx * 2 - maxadjx;
            double adjy = Math.random() * maxadjy * 2 - maxadjy;
            pts.add(priorx + ((nextx - priorx) / numtoadd * i) + adjx);
            pts.add(priory + ((nexty - priory) / numtoadd * i) + adjy);
        }
        return pts;
    }

    public static Map<Point, Terrain> getAdjTerrainPoint(Terrain[][] terrain, HexOrientation ho, int i, int j) {
        Map<Point, Terrain> out = new HashMap<>();
        if (ho.equals(HexOrientation.ROWS)) {
            if (i > 0) {
                out.put(new Point(i - 1, j), terrain[i - 1][j]);
            }
            if (i + 1 < terrain.length) {
                out.put(new Point(i + 1, j), terrain[i + 1][j]);
            }
            if (j % 2 == 0) { //even rows are offset to the left (e.g., 0,0 polygon is below 1,0)
                if (i > 0 && j > 0) {
                    out.put(new Point(i - 1, j - 1), terrain[i - 1][j - 1]);
                }
                if (j > 0) {
                    out.put(new Point(i, j - 1), terrain[i][j - 1]);
                }
                if (j + 1 < terrain[i].length) {
                    out.put(new Point(i, j + 1), terrain[i][j + 1]);
                }
                if (i > 0 && j + 1 < terrain[i].length) {
                    out.put(new Point(i - 1, j + 1), terrain[i - 1][j + 1]);
                }
            } else {
                if (j > 0) {
                    out.put(new Point(i, j - 1), terrain[i][j - 1]); //5
                }
                if (i + 1 < terrain.length && j > 0) {
                    out.put(new Point(i + 1, j - 1), terrain[i + 1][j - 1]);//0
                }
                if (i + 1 < terrain.length && j + 1 < terrain[i].length) {
                    out.put(new Point(i + 1, j + 1), terrain[i + 1][j + 1]);
                }
                if (j + 1 < terrain[i].length) {
                    out.put(new Point(i, j + 1), terrain[i][j + 1]);//3
                }
            }
        } else { //ho.equals(HexOrientation.COLUMNS)
            if (j > 0) {
                out.put(new Point(i, j - 1), terrain[i][j - 1]); // 0
            }
            if (j + 1 < terrain[i].length) {
                out.put(new Point(i, j + 1), terrain[i][j + 1]);//3
            }
            if (i % 2 == 0) {
                if (i > 0 && j > 0) {
                    out.put(new Point(i - 1, j - 1), terrain[i - 1][j - 1]);//5
                }
                if (i > 0) {
                    out.put(new Point(i - 1, j), terrain[i - 1][j]);//4
                }
                if (i + 1 < terrain.length && j > 0) {
                    out.put(new Point(i + 1, j - 1), terrain[i + 1][j - 1]);//1
                }
                if (i + 1 < terrain.length) {
                    out.put(new Point(i + 1, j), terrain[i + 1][j]);//2
                }
            } else {
                if (i > 0) {
                    out.put(new Point(i - 1, j), terrain[i - 1][j]);//5
                }
                if (i > 0 && j + 1 < terrain[i].length) {
                    out.put(new Point(i - 1, j + 1), terrain[i - 1][j + 1]);//4
                }
                if (i + 1 < terrain.length) {
                    out.put(new Point(i + 1, j), terrain[i + 1][j]);//1
                }
                if (i + 1 < terrain.length && j + 1 < terrain[i].length) {
                    out.put(new Point(i + 1, j + 1), terrain[i + 1][j + 1]);//2
                }
            }
        }
        return out;
    }

    public static Map<Integer, Terrain> getAdjTerrainByDirections(Terrain[][] terrain, HexOrientation ho, int i, int j) {
        Map<Integer, Terrain> out = new HashMap<>();
        if (ho.equals(HexOrientation.ROWS)) {
            if (i > 0) {
                out.put(4, terrain[i - 1][j]);
            }
            if (i + 1 < terrain.length) {
                out.put(1, terrain[i + 1][j]);
            }
            if (j % 2 == 0) { //even rows are offset to the left (e.g., 0,0 polygon is below 1,0)
                if (i > 0 && j > 0) {
                    out.put(5, terrain[i - 1][j - 1]);
                }
                if (j > 0) {
                    out.put(0, terrain[i][j - 1]);
                }
                if (j + 1 < terrain[i].length) {
                    out.put(2, terrain[i][j + 1]);
                }
                if (i > 0 && j + 1 < terrain[i].length) {
                    out.put(3, terrain[i - 1][j + 1]);
                }
            } else {
                if (j > 0) {
                    out.put(5, terrain[i][j - 1]);
                }
                if (i + 1 < terrain.length && j > 0) {
                    out.put(0, terrain[i + 1][j - 1]);
                }
                if (i + 1 < terrain.length && j + 1 < terrain[i].length) {
                    out.put(2, terrain[i + 1][j + 1]);
                }
                if (j + 1 < terrain[i].length) {
                    out.put(3, terrain[i][j + 1]);
                }
            }
        } else { //ho.equals(HexOrientation.COLUMNS)
            if (j > 0) {
                out.put(0, terrain[i][j - 1]);
            }
            if (j + 1 < terrain[i].length) {
                out.put(3, terrain[i][j + 1]);
            }
            if (i % 2 == 0) {
                if (i > 0 && j > 0) {
                    out.put(5, terrain[i - 1][j - 1]);
                }
                if (i > 0) {
                    out.put(4, terrain[i - 1][j]);
                }
                if (i + 1 < terrain.length && j > 0) {
                    out.put(1, terrain[i + 1][j - 1]);
                }
                if (i + 1 < terrain.length) {
                    out.put(2, terrain[i + 1][j]);
                }
            } else {
                if (i > 0) {
                    out.put(5, terrain[i - 1][j]);
                }
                if (i > 0 && j + 1 < terrain[i].length) {
                    out.put(4, terrain[i - 1][j + 1]);
                }
                if (i + 1 < terrain.length) {
                    out.put(1, terrain[i + 1][j]);
                }
                if (i + 1 < terrain.length && j + 1 < terrain[i].length) {
                    out.put(2, terrain[i + 1][j + 1]);
                }
            }
        }
        return out;
    }

    public static PointInt getAdjTerrainCoordByDirections(Terrain[][] terrain, HexOrientation ho, int i, int j, int direction) {
        if (ho.equals(HexOrientation.ROWS)) {
            if (i > 0 && direction == 4) {
                return new PointInt(i - 1, j);
            }
            if ((i + 1) < terrain.length && direction == 1) {
                return new PointInt(i + 1, j);
            }
            if (j % 2 == 0) {
                if (i > 0 && j > 0 && direction == 5) {
                    return new PointInt(i - 1, j - 1);
                }
                if (j > 0 && direction == 0) {
                    return new PointInt(i, j - 1);
                }
                if ((j + 1) < terrain[i].length && direction == 2) {
                    return new PointInt(i, j + 1);
                }
                if (i > 0 && (j + 1) < terrain[i].length && direction == 3) {
                    return new PointInt(i - 1, j + 1);
                }
            } else {
                if (j > 0 && direction == 5) {
                    return new PointInt(i, j - 1);
                }
                if ((i + 1) < terrain.length && j > 0 && direction == 0) {
                    return new PointInt(i + 1, j - 1);
                }
                if ((i + 1) < terrain.length && (j + 1) < terrain[i].length && direction == 2) {
                    return new PointInt(i + 1, j + 1);
                }
                if ((j + 1) < terrain[i].length && direction == 3) {
                    return new PointInt(i, j + 1);
                }
            }
        } else {
            if (j > 0 && direction == 0) {
                return new PointInt(i, j - 1);
            }
            if ((j + 1) < terrain[i].length && direction == 3) {
                return new PointInt(i, j + 1);
            }
            if (i % 2 == 0) {
                if (i > 0 && j > 0 && direction == 5) {
                    return new PointInt(i - 1, j - 1);
                }
                if (i > 0 && direction == 4) {
                    return new PointInt(i - 1, j);
                }
                if ((i + 1) < terrain.length && j > 0 && direction == 1) {
                    return new PointInt(i + 1, j - 1);
                }
                if ((i + 1) < terrain.length && direction == 2) {
                    return new PointInt(i + 1, j);
                }
            } else {
                if (i > 0 && direction == 5) {
                    return new PointInt(i - 1, j);
                }
                if (i > 0 && (j + 1) < terrain[i].length && direction == 4) {
                    return new PointInt(i - 1, j + 1);
                }
                if ((i + 1) < terrain.length && direction == 1) {
                    return new PointInt(i + 1, j);
                }
                if ((i + 1) < terrain.length && (j + 1) < terrain[i].length && direction == 2) {
                    return new PointInt(i + 1, j + 1);
                }
            }
        }
        return null;
    }


    /**
     * Places empires at random land locations whose adjacent resources are
     * rich enough. Each empire gets a capital, surrounding settlements and a
     * bordered, labelled region. Returns the newly inserted Borders layer with
     * its index, or null if no layer was inserted.
     */
    public static Pair<Integer, MapLayer> addEmpires(GenerateEmpiresTask empiresTask, Worldographer worldographer, List<Information> nations, ViewLevel vl, MapData mapData, UndoActionGroup uag, int numbertoadd, javafx.scene.paint.Color onecolor, boolean fill, Set<Note> notes, int sizeLimit, int distanceBetweenFeatures) {

        Pair<Integer, MapLayer> newml = null;

        Terrain[][] terrain = mapData.getTerrain(vl);
        int terraintype = 0;
        if (terrain != null && (terrain[0][0].getTypeName().contains("ISO ") || terrain[5][5].getTypeName().contains("ISO "))) {
            terraintype = 1;
        }

        int numempirescount = 0;

        Color[] colors = new Color[]{new Color(1.0, 1.0, 1.0, 1.0),
                new Color(0.0, 0.0, 0.0, 1.0),
                new Color(1.0, 0.0, 0.0, 1.0),
                new Color(0.0, 1.0, 0.0, 1.0),
                new Color(0.0, 0.0, 1.0, 1.0),
                new Color(1.0, 1.0, 0.0, 1.0),
                new Color(0.0, 1.0, 1.0, 1.0),
                new Color(1.0, 0.0, 1.0, 1.0),
                new Color(0.5, 0.0, 0.0, 1.0),
                new Color(0.0, 0.5, 0.0, 1.0),
                new Color(0.0, 0.0, 0.5, 1.0),
                new Color(0.5, 0.5, 0.0, 1.0),
                new Color(0.0, 0.5, 0.5, 1.0),
                new Color(0.5, 0.0, 0.5, 1.0),
                new Color(0.75, 0.0, 0.0, 1.0),
                new Color(0.0, 0.75, 0.0, 1.0),
                new Color(0.0, 0.0, 0.75, 1.0),
                new Color(0.75, 0.75, 0.0, 1.0),
                new Color(0.0, 0.75, 0.75, 1.0),
                new Color(0.75, 0.0, 0.75, 1.0),
                new Color(0.25, 0.0, 0.0, 1.0),
                new Color(0.0, 0.25, 0.0, 1.0),
                new Color(0.0, 0.0, 0.25, 1.0),
                new Color(0.25, 0.25, 0.0, 1.0),
                new Color(0.0, 0.25, 0.25, 1.0),
                new Color(0.25, 0.0, 0.25, 1.0)
        };

        if (onecolor != null) {
            colors = new Color[1];
            colors[0] = onecolor;
        }

        int fails = 0;

        Map<Point, Terrain> allEmpiresTerrain = new HashMap<>();

        Set<Pair<Integer, Integer>> featureLocations = new HashSet<>();
        // Stops when enough empires exist or after 100 straight failed picks. The fail count
        // rises on an occupied, water or resource-poor tile and is reset when an empire is
        // placed.
        while (numempirescount < numbertoadd && fails < 100) {
            empiresTask.updateMessage("Placing Empire #" + (numempirescount + 1) + "/" + numbertoadd + " (fails:" + fails + "/100)");

            List<Polygon> empirepolygons = new ArrayList<>();

            Color empirecolor = colors[numempirescount % colors.length];

            Map<Point, Terrain> empireTerrain = new HashMap<>();
            Set<Feature> empireFeatures = new HashSet<>();

            int x = (int) (Math.random() * (terrain.length - 2)) + 1;
            int y = (int) (Math.random() * (terrain[x].length - 2)) + 1;
            if (allEmpiresTerrain.containsKey(new Point(x, y))) {
                fails++;
                continue;
            }
            if (terrain[x][y].getTypeName().toLowerCase().contains("water")) {
                fails++;
                continue;
            }

            MapLayer bordersLayer = mapData.getMapLayer("Borders");
            if (bordersLayer == null) {
                bordersLayer = new MapLayer("Borders");
                List<MapLayer> layers = mapData.getMapLayers();
                for (int i = 0; i < layers.size(); i++) {
                    if (layers.get(i).getName().equals("Features")) {
                        layers.add(i, bordersLayer);
                        newml = new Pair<>(i, bordersLayer);
                        break;
                    }
                }
            }

            Map<String, Integer> resourcessum = getAdjacentResourcesSum(terrain, mapData.getTileOrientation(), x, y);
            if (resourcessum.get("Crops") != null && resourcessum.get("Crops") + resourcessum.get("Animals") > 300 && resourcessum.get("Lumber") + resourcessum.get("Metals") + resourcessum.get("Rock") > 200) {

                Nation nation = null;
                if (nations != null && (numempirescount < nations.size()) && nations.get(numempirescount) != null) {
                    nation = (Nation) nations.get(numempirescount);
                }

                numempirescount = createNation(empiresTask, vl, mapData, uag, terrain, featureLocations, terraintype, numempirescount, numbertoadd, allEmpiresTerrain, empirepolygons, empirecolor, empireTerrain, empireFeatures, x, y, nation, mapData.getMapLayer("Features"), notes, sizeLimit, true, distanceBetweenFeatures);
                fails = 0;
            } else {
                fails++;
            }

            empiresTask.updateMessage("Placing Empire #" + numempirescount + "/" + numbertoadd + " (fails:" + fails + "/100) Post actions");
            // This runs even when the resource check failed, but then the polygon list and
            // territory are empty, so nothing is added.
            createNationPostActions(nations, mapData, uag, numempirescount, allEmpiresTerrain, empirepolygons, empirecolor, Worldographer.getMapUI().getViewLevel(), empireTerrain, empireFeatures, bordersLayer, fill);
            empiresTask.updateMessage("Placing Empire #" + numempirescount + "/" + numbertoadd + " (fails:" + fails + "/100) Done");
        }

        return newml;
    }

    public static void createNationPostActions(List<Information> nations, MapData mapData, UndoActionGroup uag, int numempirescount, Map<Point, Terrain> allEmpiresTerrain, List<Polygon> empirepolygons, javafx.scene.paint.Color empirecolor, ViewLevel viewLevel, Map<Point, Terrain> empireTerrain, Set<Feature> empireFeatures, MapLayer bordersml, boolean fill) {
        Map<Point, Terrain> toAdd = new HashMap<>();
        for (Point key : empireTerrain.keySet()) {
            Map<Point, Terrain> adjTerrain = getAdjTerrainPoint(mapData.getTerrain(viewLevel), mapData.getTileOrientation(), (int) key.getX(), (int) key.getY());
            Map<Point, Terrain> adjTerrainNotInEmpire = new HashMap<>();
            for (Point k2 : adjTerrain.keySet()) {
                // check that terrain is in the same empire. if not, then add it
                if (!empireTerrain.containsKey(k2)) {
                    adjTerrainNotInEmpire.put(k2, adjTerrain.get(k2));
                }
            }
            if (adjTerrainNotInEmpire.size() == 1 || adjTerrainNotInEmpire.size() == 2) {
                for (Point k2 : adjTerrainNotInEmpire.keySet()) {
                    toAdd.put(k2, adjTerrainNotInEmpire.get(k2));
                    empirepolygons.add(createTerrainPolygon(mapData.getTileOrientation(), (int) k2.getX(), (int) k2.getY()));

                }
            }
        }

        for (Point key : toAdd.keySet()) {
            empireTerrain.put(key, toAdd.get(key));
        }

        for (Point key : empireTerrain.keySet()) {
            allEmpiresTerrain.put(key, empireTerrain.get(key));
        }

        for (Feature feature : empireFeatures) {
        }

        if (empirepolygons.size() > 0) {

            //Convert the path into a polygon.
            List<Double> bounds = new ArrayList<>();
            Polygon empirepolygon = convertPathToPolygon((Path) makeOverallPolygon3(empirepolygons, mapData.getMapLabels()), bounds);

            Color fillcolor = new Color(empirecolor.getRed(), empirecolor.getGreen(), empirecolor.getBlue(), 0.12);
            if (fill) {
                empirepolygon.setFill(fillcolor);
            } else {
                empirepolygon.setFill(null);
            }
            empirepolygon.setStroke(empirecolor);
            empirepolygon.setStrokeWidth(0.05);

            String name = "empire " + numempirescount;
            if (nations != null && ((numempirescount - 1) < nations.size()) && nations.get(numempirescount - 1) != null) {
                name = nations.get(numempirescount - 1).getName();
            }
            MapShape ms
                    = new MapShape(ViewLevel.WORLD, viewLevel, empirepolygon, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false,
                            name, 0, 0, 0, 0, true, true, true, true, bordersml);
            ms.setSnapVertices(true);
            mapData.getShapes().add(ms);

            MapLayer mapLayer = mapData.getMapLayer("Labels");
            if (mapLayer == null) {
                mapLayer = new MapLayer("Labels");
            }

            uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));

            MapLabel label = MapLabel.builder().style("Nation").text(name).fontFace("Arial")
                    .color(Color.WHITE)
                    .outlineSize(0.0).outlineColor(Color.WHITE)
                    .backgroundColor(null).dropShadowColor(null).dropShadowRadius(0.0)
                    .dropShadowSpread(0.0).rotate(0.0)
                    .isWorld(true).isContinent(true).isKingdom(false).isProvince(false).isBold(false).isItalic(false)
                    .gmOnly(false).textAlignment(TextAlignment.CENTER)
                    .tags("political nation")
                    .mapLayer(mapLayer)
                    .build();

            label.setLocationAndScale(ViewLevel.WORLD, new Point2D((bounds.get(2) / 2) + bounds.get(0), (bounds.get(3) / 2) + bounds.get(1)), 75.0);

            if (mapData.getTerrain(ViewLevel.KINGDOM) != null) {
                mapData.updateMapLabelLocationNewLevel(ViewLevel.WORLD, ViewLevel.KINGDOM, label);
            }
            if (mapData.getTerrain(ViewLevel.CONTINENT) != null) {
                mapData.updateMapLabelLocationNewLevel(ViewLevel.WORLD, ViewLevel.CONTINENT, label);
            }

            mapData.getMapLabels().add(label);
            uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LABEL, label, null, null, null, null, null));
        }
    }

    public static int createNation(GenerateEmpiresTask empiresTask, ViewLevel vl, MapData mapData, UndoActionGroup uag, Terrain[][] terrain, Set<Pair<Integer, Integer>> allFeatureTerrainLocations, int terraintype, int numempirescount, int totalEmpiresCount, Map<Point, Terrain> allEmpiresTerrain, List<Polygon> empirepolygons, javafx.scene.paint.Color empirecolor, Map<Point, Terrain> empireTerrain, Set<Feature> empireFeatures, int x, int y, Nation nation, MapLayer ml, Set<Note> notes, int sizeLimit, boolean placeFreely, int distanceBetweenFeatures) {
        //create capital city feature at empire center
        Feature feature = new Feature((terraintype == 0 ? "Classic/Settlement Capital" : "Isometric Region/Settlement Medieval City A"), false, false, false, false, null, 0, null, (terraintype == 0 ? 75 : 50), -1, false, false, null, "", true, true, true, true, ml);
        String name = creatureLocationName(nation);

        MapLayer layer = mapData.getMapLayer("Labels");
        if (layer == null) {
            layer = new MapLayer("Labels");
            mapData.getMapLayers().add(0, layer);
        }
        feature.setLabel(MapLabel.builder().style("City").text(name).fontFace("Arial").color(Color.BLACK)
                .outlineSize(0.0).outlineColor(Color.BLACK)
                .backgroundColor(null).dropShadowColor(null).dropShadowRadius(0.0)
                .dropShadowSpread(0.0).rotate(0.0)
                .isWorld(true).isContinent(true).isKingdom(true).isProvince(true).isBold(false).isItalic(false)
                .gmOnly(false).textAlignment(TextAlignment.CENTER)
                .tags("town political")
                .mapLayer(layer)
                .build());
        feature.setLabelDistance(50);

        double locx = x * 300 * 3 / 4 + 150 - (placeFreely ? -100 + Math.random() * 200 : 0);
        double locy = y * 300 + (x % 2 == 0 ? 0 : 150) + 150;
        if (mapData.getTileOrientation() == HexOrientation.ROWS) {
            locx = x * 300 + (y % 2 == 0 ? 0 : 150) + 150 - (placeFreely ? -100 + Math.random() * 200 : 0);
            locy = y * 300 * 3 / 4 + 150 - (placeFreely ? -100 + Math.random() * 200 : 0);
        }

        allFeatureTerrainLocations.add(new Pair<>(x, y));

        mapData.addNewFeature(vl, uag, feature, locx, locy);

        Note n = new Note(vl, locx, locy);
        n.setTitle(name + " - capital");
        if (n.getDetails() == null || n.getDetails().equals("")) {
            n.generateNoteInfo(n.getOriginalViewLevel(), feature.getTypeName());
        }

        n.setParent(feature);
        mapData.addNewNote(vl, uag, n);

        empireFeatures.add(feature);
        Polygon p = createTerrainPolygon(mapData.getTileOrientation(), x, y);
        empirepolygons.add(p);

        numempirescount++;
        empireTerrain.put(new Point(x, y), terrain[x][y]);

        //Grow empire territory
        int empireGrowSize = distanceBetweenFeatures;
        growEmpire(terrain, mapData.getTileOrientation(), empireTerrain, x, y, empireGrowSize, empirecolor, empirepolygons, (nation != null ? nation.getName() : "") + ":  ");

        //Add features around empire
        for (int i = 0; i < sizeLimit; i++) {
            boolean foundcity = false;
            int foundcityfails = 0;
            addCityTownVillageToEmpire(empiresTask, numempirescount, totalEmpiresCount, nation, vl, mapData, allEmpiresTerrain, empireTerrain, empireFeatures, sizeLimit, allFeatureTerrainLocations, terraintype, x, y, foundcity, foundcityfails, empirecolor, -1, -1, empirepolygons, uag, ml, notes, empireGrowSize, placeFreely);
        }
        return numempirescount;
    }

    public static void generateRegionRoads(GenerateEmpiresTask task, Worldographer worldographer, MapUI mapUI, UndoActionGroup uag, Feature selectedFeature, boolean includeVillages, boolean includeRuins, boolean useCurves, boolean fractalize, Color color) {
        MapData mapData = mapUI.getMapData();
        MapLayer roadsLayer = mapData.getMapLayer("Roads");
        if (roadsLayer == null) {
            roadsLayer = new MapLayer("Roads");
            List<MapLayer> layers = mapData.getMapLayers();
            for (int i = 0; i < layers.size(); i++) {
                if (layers.get(i).getName().equals("Features")) {
                    layers.add(i + 1, roadsLayer);
                    Pair<Integer, MapLayer> roadsML = new Pair<>(i + 1, roadsLayer);
                    Platform.runLater(() -> worldographer.layersToolbox.layersTableView.getItems().add(roadsML.getKey(), roadsML.getValue()));
                    break;
                }
            }
        }
        List<Point2D> roadTerrainPoints = getRoadEndPointsByTerrainCoords(mapUI);
        HashSet<Point2D> featurePoints = getFeaturePointsFiltered(mapUI, includeVillages, includeRuins, roadTerrainPoints);
        Map<Double, Pair<Point2D, Point2D>> distancesToFeatures = generateRegionRoadsComputeDistancesToFeatures(featurePoints);
        List<Point2D> roadPoints = new ArrayList<>();
        for (Point2D pt : roadTerrainPoints) {
            Pair<Double, Double> cpt = mapUI.getMapData().getModelPtFromTerrain((int) pt.getX(), (int) pt.getY());
            roadPoints.add(new Point2D(cpt.getKey(), cpt.getValue()));
        }

        if (roadPoints.size() == 0) {
            if (distancesToFeatures.isEmpty()) {
                return;
            }
            generateRegionRoadsMakeFirstRoad(mapUI, uag, useCurves, fractalize, featurePoints, distancesToFeatures, roadPoints, roadsLayer, color);
        }

        if (selectedFeature != null) {
            generateRegionRoadsMakeRoadForSelectedFeature(mapUI, uag, selectedFeature, useCurves, fractalize, featurePoints, roadPoints, roadsLayer, color);
            return;
        }

        String type = "Cities/Towns";
        if (includeRuins || includeVillages) {
            if (includeVillages && includeRuins) {
                type = "Villages/Ruins";
            } else if (includeVillages) {
                type = "Villages";
            } else {
                type = "Ruins";
            }
        }

        if (task != null) {
            task.updateMessage("Features remaining to check for " + type + " & make roads:" + featurePoints.size());
        } else {
            worldographer.addStatus("Features remaining to check for " + type + " & make roads:" + featurePoints.size());
        }
        while (featurePoints.size() > 0) {
            generateRegionRoadsMakeRoadsForRemainingFeatures(mapUI, uag, useCurves, fractalize, featurePoints, distancesToFeatures, roadPoints, roadsLayer, color);
            if (task != null) {
                task.updateMessage("Features remaining to check for " + type + " & make roads:" + featurePoints.size());
            } else {
                worldographer.addStatus("Features remaining to check for " + type + " & make roads:" + featurePoints.size());
            }
        }
        Platform.runLater(() -> mapUI.draw());
    }     
       
    private static void generateRegionRoadsMakeRoadsForRemainingFeatures(MapUI mapUI,
            final UndoActionGroup uag, final boolean useCurves, final boolean fractalize,
            HashSet<Point2D> featurePoints, Map<Double, Pair<Point2D, Point2D>> distancesToFeatures, List<Point2D> roadPoints, MapLayer roadsLayer, javafx.scene.paint.Color color) {
        distancesToFeatures.clear();
        //add distance between each city to a map sorted by distance so equidistances don't overwrite each other, but later are used
        for(Point2D apt : roadPoints){
            for(Point2D bpt : featurePoints){
                if(apt != bpt){ //don't try to connect something to itself
                    distancesToFeatures.put( (apt.distance(bpt))+Math.random(), new Pair(apt,bpt) );
                }
            }
        }

        Double minDistance = distancesToFeatures.keySet().iterator().next();
        Pair<Point2D,Point2D> minDistanceFeatures = distancesToFeatures.get(minDistance);

        //draw path between the closest road point and feature
        Path p = new Path();
        Point2D pt1 = minDistanceFeatures.getKey();
        Point2D pt2 = minDistanceFeatures.getValue();

        p.getElements().add( new MoveTo(pt1.getX(), pt1.getY()));
        p.getElements().add( new LineTo(pt2.getX(), pt2.getY()));

        if( fractalize || useCurves ){ //if using curves do this too so extreme cases don't occur
            p = fractalize(p, 150, useCurves ? 0.3 : 1);
        }
        if( useCurves ){
            p = convertLineToCurve(p, 0.3);
        }
        
        MapShape ms = new MapShape( mapUI.viewLevel, mapUI.viewLevel, p, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false, "road",
                        0, 0, 0, 0, true, true, true, true, roadsLayer );
        p.setStrokeWidth(.05);
        p.setStroke(color);
        mapUI.getMapData().getShapes().add( ms );

        //create UndoAction
        uag.addAction(new UndoAction(UndoAction.Action.ADD,
                        UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));

        //adjust featurePoints and roadpoints
        roadPoints.add(pt2);
        featurePoints.remove(pt2);        
    }    

    private static void generateRegionRoadsMakeRoadForSelectedFeature(MapUI mapUI, final UndoActionGroup uag, Feature selectedFeature, 
            final boolean useCurves, final boolean fractalize,
            HashSet<Point2D> featurePoints, List<Point2D> roadPoints, MapLayer roadsLayer, javafx.scene.paint.Color color) {
        
        Point2D fPoint = selectedFeature.getLocation(mapUI.viewLevel);
        Point2D closestPt = null;
        double closestDistance = Double.MAX_VALUE;
        for(Point2D apt : roadPoints){
            double distance = apt.distance(fPoint);
            if( distance < closestDistance && distance > 150 ){
                closestPt = apt;
                closestDistance = distance;
            }
        }
        for(Point2D apt : featurePoints){
            double distance = apt.distance(fPoint);
            if(  distance < closestDistance && distance > 150 ){
                closestPt = apt;
                closestDistance = distance;
            }
        }
        
        Path p = new Path();
        p.getElements().add( new MoveTo(fPoint.getX(), fPoint.getY()));
        p.getElements().add( new LineTo(closestPt.getX(), closestPt.getY()));        
        if( fractalize || useCurves ){ //if using curves do this too so extreme cases don't occur
            p = fractalize(p, 150, useCurves ? 0.3 : 1);
        }
        if( useCurves ){
            p = convertLineToCurve(p, 0.3);
        }
        
        MapShape ms = new MapShape( mapUI.viewLevel, mapUI.viewLevel, p, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false, "road",
        0, 0, 0, 0, true, true, true, true, roadsLayer );
        p.setStrokeWidth(.05);
        p.setStroke(color);
        mapUI.getMapData().getShapes().add( ms );    
        
        //create UndoAction
        uag.addAction(new UndoAction(UndoAction.Action.ADD,
                      UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));        
    }      
    
    private static Map<Double, Pair<Point2D, Point2D>> generateRegionRoadsComputeDistancesToFeatures(HashSet<Point2D> featurePoints) {
        Map<Double,Pair<Point2D,Point2D>> distancesToFeatures = new TreeMap<>();
        //add distance between each city to a map sorted by distance so equidistances don't overwrite each other, but later are used
        for(Point2D apt : featurePoints){
            for(Point2D bpt : featurePoints){
                if(apt != bpt){ //don't try to connect something to itself
                    distancesToFeatures.put( (apt.distance(bpt)) + Math.random(), new Pair(apt,bpt) );
                }
            }
        }
        return distancesToFeatures;
    }

    private static void generateRegionRoadsMakeFirstRoad(MapUI mapUI, final UndoActionGroup uag, final boolean useCurves, final boolean fractalize,
            HashSet<Point2D> featurePoints, Map<Double, Pair<Point2D, Point2D>> distancesToFeatures, List<Point2D> roadPoints, MapLayer roadsLayer, javafx.scene.paint.Color color) {
        
        //get the pair of features with the shortest distance
        Double minDistance = distancesToFeatures.keySet().iterator().next();
        Pair<Point2D,Point2D> minDistanceFeatures = distancesToFeatures.get(minDistance);
        
        //draw path between the two closest features
        Path p = new Path();
        Point2D pt1 = minDistanceFeatures.getKey();
        Point2D pt2 = minDistanceFeatures.getValue();

        p.getElements().add( new MoveTo(pt1.getX(), pt1.getY()));
        p.getElements().add( new LineTo(pt2.getX(), pt2.getY()));
        if( fractalize || useCurves ){ //if using curves do this too so extreme cases don't occur
            p = fractalize(p, 150, useCurves ? 0.3 : 1);
        }
        if( useCurves ){
            p = convertLineToCurve(p, 0.3);
        }
        
        MapShape ms = new MapShape( mapUI.viewLevel, mapUI.viewLevel, p, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false, "road",
        0, 0, 0, 0, true, true, true, true, roadsLayer );
        p.setStrokeWidth(.05);
        p.setStroke(color);
        mapUI.getMapData().getShapes().add( ms );
        
        //adjust featurePoints and roadpoints
        roadPoints.add(pt1);
        roadPoints.add(pt2);
        featurePoints.remove(pt1);
        featurePoints.remove(pt2);
        
        //create UndoAction
        uag.addAction(new UndoAction(UndoAction.Action.ADD,
                   UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));        
    }

    private static HashSet<Point2D> getFeaturePointsFiltered(MapUI mapUI, final boolean includeVillages, final boolean includeRuins, 
            List<Point2D> roadTerrainPoints){
        
        HashSet<Point2D> featurePoints = new HashSet<>();

        ////Filter out all towns, cities, villages, etc that are in water or in previous "roadPoints"
        for(Feature f : mapUI.getMapData().getFeatures()){
            final Point2D fpt = f.getLocation(mapUI.viewLevel);
                            
            PointInt tpt =  mapUI.getTerrainFromModelPt(fpt.getX(), fpt.getY());
            
            if( mapUI.getMapData().getTerrain(mapUI.viewLevel)[tpt.getX()][tpt.getY()].getTypeName().toLowerCase().contains("water")){
                continue;
            }
            
            //add what we want as Features
            String fname = f.getTypeName().toLowerCase(); //abuse naming convention

            if( fname.contains("town") || fname.contains("city") || fname.contains("capital") || fname.contains("castle")){  //abuse naming convention while not ideal, at least just one place to change
                PointInt modelPair = mapUI.getMapData().getTerrainFromModelPt(f.getLocation(mapUI.viewLevel).getX(), f.getLocation(mapUI.viewLevel).getY());
                Point2D pt = new Point2D(modelPair.getX(), modelPair.getY());
                if(!roadTerrainPoints.contains(pt))
                    featurePoints.add( f.getLocation(mapUI.viewLevel) );
            }
            else if( (includeVillages && fname.contains("village")) || (fname.contains("fort")) ){  //abuse naming convention, at least just one place to change
                PointInt modelPair = mapUI.getMapData().getTerrainFromModelPt(f.getLocation(mapUI.viewLevel).getX(), f.getLocation(mapUI.viewLevel).getY());
                Point2D pt = new Point2D(modelPair.getX(), modelPair.getY());
                if(!roadTerrainPoints.contains(pt))
                    featurePoints.add( f.getLocation(mapUI.viewLevel) );
            }
            else if( (includeRuins && fname.contains("ruins")) ){ //abuse naming convention, at least just one place to change
                PointInt modelPair = mapUI.getMapData().getTerrainFromModelPt(f.getLocation(mapUI.viewLevel).getX(), f.getLocation(mapUI.viewLevel).getY());
                Point2D pt = new Point2D(modelPair.getX(), modelPair.getY());
                if(!roadTerrainPoints.contains(pt))
                    featurePoints.add( f.getLocation(mapUI.viewLevel) );
            }
        }
        return featurePoints;
    }

    private static List<Point2D> getRoadEndPointsByTerrainCoords(MapUI mapUI) {
        List<Point2D> endPointsByTerrainCoord = new ArrayList<>();
        for(MapShape ms : mapUI.getMapData().getShapes()){
            if( ms.getTags().toLowerCase().contains("road") && ms.getShape() instanceof Path){
                Path p = (Path)ms.getShape();
                
                if( p.getElements().size() > 1 ){  //don't bother with single point MoveTo
                    //get beginning point
                    if( p.getElements().get(0) instanceof MoveTo ){
                        MoveTo mt = (MoveTo)p.getElements().get(0);
                        final PointInt modelPair = mapUI.getMapData().getTerrainFromModelPt(mt.getX(), mt.getY());
                        endPointsByTerrainCoord.add(new Point2D(modelPair.getX(), modelPair.getY()));
                    }
                    else if( p.getElements().get(0) instanceof LineTo ){
                        LineTo mt = (LineTo)p.getElements().get(0);
                        final PointInt modelPair = mapUI.getMapData().getTerrainFromModelPt(mt.getX(), mt.getY());
                        endPointsByTerrainCoord.add(new Point2D(modelPair.getX(), modelPair.getY()));
                    }
                    else if( p.getElements().get(0) instanceof CubicCurveTo ){
                        CubicCurveTo mt = (CubicCurveTo)p.getElements().get(0);
                        final PointInt modelPair = mapUI.getMapData().getTerrainFromModelPt(mt.getX(), mt.getY());
                        endPointsByTerrainCoord.add(new Point2D(modelPair.getX(), modelPair.getY()));
                    }
                    
                    if( p.getElements().get(p.getElements().size()-1) instanceof MoveTo ){
                        MoveTo mt = (MoveTo)p.getElements().get(p.getElements().size()-1);
                        final PointInt modelPair = mapUI.getMapData().getTerrainFromModelPt(mt.getX(), mt.getY());
                        endPointsByTerrainCoord.add(new Point2D(modelPair.getX(), modelPair.getY()));
                    }
                    else if( p.getElements().get(p.getElements().size()-1) instanceof LineTo ){
                        LineTo mt = (LineTo)p.getElements().get(p.getElements().size()-1);
                        final PointInt modelPair = mapUI.getMapData().getTerrainFromModelPt(mt.getX(), mt.getY());
                        endPointsByTerrainCoord.add(new Point2D(modelPair.getX(), modelPair.getY()));
                    }
                    else if( p.getElements().get(p.getElements().size()-1) instanceof CubicCurveTo ){
                        CubicCurveTo mt = (CubicCurveTo)p.getElements().get(p.getElements().size()-1);
                        final PointInt modelPair = mapUI.getMapData().getTerrainFromModelPt(mt.getX(), mt.getY());
                        endPointsByTerrainCoord.add(new Point2D(modelPair.getX(), modelPair.getY()));
                    }                    
                }
            }
        }
        return endPointsByTerrainCoord;
    }

    private static Path convertLineToCurve(Path input, double maxControlChangePercent){
        Path out = new Path();
        MoveTo first = (MoveTo)input.getElements().get(0);
        out.getElements().add(new MoveTo(first.getX(), first.getY()));
        
        double priorX = first.getX();
        double priorY = first.getY();
        
        for(int i=1; i<input.getElements().size(); i++){
            LineTo line = (LineTo)input.getElements().get(i);
            Point2D linePt = new Point2D(line.getX(), line.getY());
            //compute curve
            double halfx = priorX + ((line.getX()-priorX)/2);
            double halfy = priorY + ((line.getY()-priorY)/2);
            double control1x = (halfx- (300*maxControlChangePercent/2)) 
                               + ( (300*maxControlChangePercent)*Math.random()) ;
            double control1y = (halfy- (300*maxControlChangePercent/2))
                               + ( (300*maxControlChangePercent)*Math.random() );
            double control2x = (halfx- (300*maxControlChangePercent/2)) 
                               + ( (300*maxControlChangePercent)*Math.random()) ;
            double control2y = (halfy- (300*maxControlChangePercent/2)) 
                               + ( (300*maxControlChangePercent)*Math.random() );
            //make sure control x,y pts aren't farther from the LineEndpoint than the other, and switch coords if necessary
            if(linePt.distance(control2x, control2y) < linePt.distance(control1x, control1y)){
                double tempx = control1x;
                double tempy = control1y;
                control1x = control2x;
                control1y = control2y;
                control2x = tempx;
                control2y = tempy;
            }
            CubicCurveTo curve = new CubicCurveTo(control1x, control1y, control2x, control2y, line.getX(), line.getY());
            out.getElements().add(curve);
            priorX = line.getX();
            priorY = line.getY();            
        }
        
        return out;
    }

    public static void genHexCrawlLocations(Worldographer worldographer, GenerateEmpiresTask task, MapUI mapUI, UndoActionGroup uag, Random r, double landFreq, double waterFreq) {

        //Collect points that already have features on the World level so we don't add to them
        Set<Point2D> terrainWithLocations = new HashSet<>();

        for( Feature f : mapUI.getMapData().getFeatures()){
            terrainWithLocations.add( f.getLocation(ViewLevel.WORLD) );
        }
        
        for(int x=0; x<mapUI.getMapData().getTerrain(mapUI.viewLevel).length; x++){
            if( task != null ) task.updateMessage("Generating Hex Crawl locations:" + (100*(double)x/(double)mapUI.getMapData().getTerrain(mapUI.viewLevel).length) );
            for(int y=0; y<mapUI.getMapData().getTerrain(mapUI.viewLevel)[x].length; y++){
                //approximately yield freq# of points
                if( mapUI.getMapData().getTerrain(mapUI.viewLevel)[x][y].getTypeName().toLowerCase().contains("water") ){
                    if(r.nextDouble() > waterFreq){
                        continue;
                    }
                }else{
                    if(r.nextDouble() > landFreq){
                        continue;
                    }                    
                }
                
                //center of the hex in model coordinates
                double tlocx = x*300*3/4 + 150;
                double tlocy = y*300 + (x % 2 == 0 ? 0 : 150) + 150;
                if(mapUI.getMapData().getTileOrientation() == HexOrientation.ROWS){
                    tlocx = x*300 + (y % 2 == 0 ? 0 : 150) + 150;
                    tlocy = y*300*3/4 + 150;                            
                }        

                //Actually Generate Hexcrawl Location point
                if( !terrainWithLocations.contains(new Point2D(tlocx, tlocy)) ){
                    String level = "Minor";
                    if(Math.random() < .5){ level = "Medium"; //quick and dirty 50% minor, 30% medium, 20% major
                        if(Math.random() < .4){ level = "Major"; }
                    }
                    getHexCrawlLocation(new Point2D(tlocx,tlocy), mapUI.getMapData().getTerrain(mapUI.viewLevel)[x][y], mapUI.getMapData(),  ViewLevel.WORLD, worldographer, level, uag, false);           
                }
            }
        }
    }

	
	public static void getHexCrawlLocation(Point2D modelPt, Terrain ter, MapData mapData, ViewLevel viewLevel, Worldographer worldographer, String level, UndoActionGroup uag, boolean openDialog) {

		Worldographer.pingUsage("http://www.mapmaker.example/usage/rightClick_generateHexCrawl-"+level+".txt");
		Pair<String, String> titleAndDetails = WorldAndNameData.generateRandomEncounter(ter.getTypeName(), level);

		if(titleAndDetails != null) {
			
			//place feature if shown in results
			Note note = null;
			Feature feature = null;
			if(titleAndDetails.getValue().startsWith("Feature")) {
				String featureType = null;

								
				boolean isClassicTerrain = !mapData.getTerrain( viewLevel )[0][0].getTypeName().startsWith("ISO ");
				if(isClassicTerrain) {
					String key = titleAndDetails.getKey();
					if(!key.contains("/")) {
						key = "Classic/"+key; //Turn "Military Castle" to ""Classic/Military Castle"
					}
					titleAndDetails = new Pair<>(key, titleAndDetails.getValue());
				}
				
				if(!isClassicTerrain) {
					if("Military Castle".equals(titleAndDetails.getKey())) {
						featureType = "Military Isometric Castle A";
					} else if("Settlement City".equals(titleAndDetails.getKey())) {
						featureType = "Settlement Medieval City A";
					} else if("Symbol Dungeon".equals(titleAndDetails.getKey())) {
						featureType = "Other Other Dungeon A";
					} else if("Military Fort".equals(titleAndDetails.getKey())) {
						featureType = "Military Fort A";
					} else if("Symbol Monster Lair".equals(titleAndDetails.getKey())) {
						featureType = "Other Monster Lair A";
					} else if("Settlement Ruins".equals(titleAndDetails.getKey())) {
						featureType = "Other Medieval Ruins A";
					} else if("Building Shrine".equals(titleAndDetails.getKey())) {
						featureType = "Building Medieval Shrine A";
					} else if("Building Temple".equals(titleAndDetails.getKey())) {
						featureType = "Building Medieval Temple A";
					} else if("Settlement Town".equals(titleAndDetails.getKey())) {
						featureType = "Settlement Medieval Town A";
					} else if("Symbol Battle".equals(titleAndDetails.getKey())) {
						featureType = "Other Battle A";
					} else if("Military Camp".equals(titleAndDetails.getKey())) {
						featureType = "Settlement Medieval Camp A";
					} else if("Settlement Camp".equals(titleAndDetails.getKey())) {
						featureType = "Other Medieval Logging Camp A";
					} else if("Settlement Village".equals(titleAndDetails.getKey())) {
						featureType = "Settlement Medieval Village A";
					} else if("Military Fort".equals(titleAndDetails.getKey())) {
						featureType = "Military Fort A";
					} else if("Building Palace".equals(titleAndDetails.getKey())) {
						featureType = "Other Medieval Palace A";
					} else if("Building Pyramid".equals(titleAndDetails.getKey())) {
						featureType = "Other Medieval Pyramid A";
					} else if("Building Tower".equals(titleAndDetails.getKey())) {
						featureType = "Building Medieval Tower A";
					} else if("Building Waystation".equals(titleAndDetails.getKey())) {
						featureType = "Building Medieval Waystation A";
					} else if("Symbol Crater".equals(titleAndDetails.getKey())) {
						featureType = "Other Crater A";
					} else if("Natural Geyser".equals(titleAndDetails.getKey())) {
						featureType = "Other Geyser A";
					} else if("Symbol Oasis".equals(titleAndDetails.getKey())) {
						featureType = "Other Oasis A";
					} else if("Symbol Shipwreck".equals(titleAndDetails.getKey())) {
						featureType = "Other Shipwreck A";
					} else {
						String title = titleAndDetails.getKey();
						String possibleFeature = title+" A";
						if(Feature.featureTypes.containsKey(possibleFeature)) {
							featureType = possibleFeature;
						}
					}

					if(featureType != null) {
						featureType = "Isometric Region/"+featureType;
					}
					
					
				
				} 
				//can't 'else' because ISO settings might not have an ISO image

				//only specific cases are in ISO
				if(featureType == null) {
					featureType = titleAndDetails.getKey();
					if(!featureType.startsWith("Classic/") && !featureType.startsWith("Creature/")) {
						featureType = "Classic/"+featureType;
					}
				}
				
				//even the default fallbacks could be missing an image, so nothing gets added
				if(featureType != null && Feature.featureTypes.containsKey(featureType)) {
					feature = new Feature(featureType, false, 
							false, false, false, null, 0, null, 
							isClassicTerrain ? 75 : 40, -1f, 
							false, false, null, "", true, true, true, true,
							mapData.getMapLayer("Features"));
					feature.setLocation(viewLevel, new Point2D(modelPt.getX(), modelPt.getY()) );

					Point2D loc = feature.getLocation(viewLevel);
					if(!titleAndDetails.getValue().equals("Feature::")) {
						note = new Note(viewLevel, loc.getX(), loc.getY());

						if(note.getDetails() == null || note.getDetails().equals("")) {
							note.generateNoteInfo( note.getOriginalViewLevel(), feature.getTypeName() );
							note.setTitle(titleAndDetails.getKey()); //set this after the generation above
						}
						note.setParent(feature);
					}
					
					mapData.addNewFeature(viewLevel, uag, feature, modelPt.getX(), modelPt.getY());			
				}
				
				
			} 
			
			if(!titleAndDetails.getValue().equals("Feature")) {
				String details = titleAndDetails.getValue();
				if(details.startsWith("Feature::")) {
					details = details.substring(9);
				}
				note = new Note(viewLevel, modelPt.getX(), modelPt.getY());
				note.setTitle(titleAndDetails.getKey());
				while(details.contains("[")) {
					String[] list = details.substring(details.indexOf('[')+1, details.indexOf(']')).split(",");
					details = details.substring(0, details.indexOf('[')) + 
							   list[(int) (Math.random()*list.length)] +
							   details.substring(details.indexOf("]")+1);
				}
				note.setDetails(details);
				if(feature != null) {
					note.setParent(feature);
				}
			}
			
			if(note != null) {
				uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.NOTE, note));
				Worldographer.getMapUI().getMapData().addNewNote(viewLevel, uag, note);

				if(openDialog) {
					worldographer.popNoteDialog(note);
				}
			}
		}
	}
	
	
	
	
	public static Polygon convertPathToPolygon(Path path, List<Double> bounds) {
		
		double minx = Double.MAX_VALUE;
		double miny = Double.MAX_VALUE;
		double maxx = -Double.MAX_VALUE;
		double maxy = -Double.MAX_VALUE;
		
		List<Double> points = new ArrayList<>();
		int i = 0;
		for(PathElement el : path.getElements()) {
			if(el instanceof MoveTo mt) {
				points.add(mt.getX());
				points.add(mt.getY());
				
				
			}
			
			if(el instanceof LineTo lt) {
				points.add(lt.getX());
				points.add(lt.getY());
				if(lt.getX() < minx) {
					minx = lt.getX();
				}
				if(lt.getY() < miny) {
					miny = lt.getY();
				}
				if(lt.getX() > maxx) {
					maxx = lt.getX();
				}
				if(lt.getY() > maxy) {
					maxy = lt.getY();
				}
				
			}
		}
		
		bounds.add(minx);
		bounds.add(miny);
		bounds.add(maxx-minx);
		bounds.add(maxy-miny);
		Polygon newPolygon = new Polygon();
		newPolygon.getPoints().addAll(points);
		return newPolygon;
	}	
	
	
	private static void addCityTownVillageToEmpire(GenerateEmpiresTask empiresTask, int numempirescount, int totalEmpiresToAdd, Nation nation, ViewLevel vl, MapData mapdata, Map<Point, Terrain> allEmpiresTerrain, Map<Point, Terrain> empireTerrain, Set<Feature> empireFeatures,
			int settlementsLimit, Set<Pair<Integer, Integer>> allFeatureTerrainLocations, int terraintype, int x,
			int y, boolean foundcity, int foundcityfails, Color empirecolor, int excludex, int excludey, 
			List<Polygon> empirepolygons, UndoActionGroup uag, MapLayer ml, Set<Note> notes, int empireGrowSize, boolean placeFreely) {
		
		ArrayList<Pair<Point, Terrain>> edgeTerrain = computeEdgeTerrain(mapdata.getTerrain(vl), mapdata.getTileOrientation(), empireTerrain);

		if(empiresTask != null) {
			empiresTask.updateMessage("Placing Empire #"+(numempirescount+1)+"/"+totalEmpiresToAdd+" settlement#:"+empireFeatures.size()+"/"+settlementsLimit);
		}
		while(!foundcity && foundcityfails < 10) {
			Pair<Point, Terrain> p = edgeTerrain.get((int) ( edgeTerrain.size() * Math.random()));
			Point k = p.getKey();
			int cx = (int) k.getX();
			int cy = (int) k.getY();
			
			if(mapdata.getTerrain(vl)[cx][cy].getTypeName().toLowerCase().contains("water")) {
				foundcityfails++;
				continue;
			}
			
			if(allEmpiresTerrain.containsKey(new Point(cx, cy))) {
				foundcityfails++;
				continue;
			}
			
			Pair<Integer, Integer> featureTerrainLoc = new Pair<>(cx, cy);
			if(allFeatureTerrainLocations.contains(featureTerrainLoc)) {
				foundcityfails++;
				continue;
			}

			String type = "town";
			Map<String, Integer> resourcessum = getAdjacentResourcesSum(mapdata.getTerrain(vl), mapdata.getTileOrientation(), cx, cy);

			if((resourcessum.get("Crops") != null && (resourcessum.get("Crops") + resourcessum.get("Animals") > 200)) && 
					resourcessum.get("Lumber") + resourcessum.get("Metals") + resourcessum.get("Rock") > 100) { 
				//add a city
						//needs high amounts of animals+crops

				int numCities = 0;
				int numTowns = 0;
				for(Feature f : empireFeatures) {
					if(f.getTypeName().toLowerCase().contains("city")) {
						numCities++;
					}
					if(f.getTypeName().toLowerCase().contains("town")) {
						numTowns++;
					}
				}
				
				//World: lumber+metals+rock > 200
				//Continent: lumber+metals+rock > 250, cities under 1/4 of the empire's features
				//Kingdom: lumber+metals+rock > 300, cities under 1/20 of the empire's features
				Feature settlement = new Feature(          		(terraintype == 0 ? 
				   		"Classic/Settlement Town" : "Isometric Region/Settlement Medieval Town A"), false, 
				   		false, false, false, null, 0, null, 
						terraintype == 0 ? 75 : 50, -1f, 
						false, false, null, "town political", false, true, true, true, ml);

				String name = creatureLocationName(nation);

				MapLayer layer = mapdata.getMapLayer("Labels");
				if(layer == null) {
					layer = new MapLayer("Labels");
					mapdata.getMapLayers().add(0, layer);
				}
				
				settlement.setLabel(MapLabel.builder().style("City").text(name).fontFace("Arial")
						.color(Color.BLACK).outlineSize(0).outlineColor(Color.BLACK).backgroundColor(null)
						.dropShadowColor(null).dropShadowRadius(0).dropShadowSpread(0).rotate(0)
						.isWorld(true).isContinent(true).isKingdom(true).isProvince(true)
						.isBold(false).isItalic(false).gmOnly(false).textAlignment(TextAlignment.CENTER)
						.tags("town political").mapLayer(layer).build());
				settlement.setLabelDistance( 50 );
				
				//city rules
				if((vl == ViewLevel.WORLD && resourcessum.get("Lumber") + resourcessum.get("Metals") + 
						resourcessum.get("Rock") > 200) ||
					(vl == ViewLevel.CONTINENT && resourcessum.get("Lumber") + resourcessum.get("Metals") + 
							resourcessum.get("Rock") > 250 && numCities * 1.0 / empireFeatures.size() < 0.25) ||
					(vl == ViewLevel.KINGDOM && resourcessum.get("Lumber") + resourcessum.get("Metals") + 
						resourcessum.get("Rock") > 300 && numCities * 1.0 / empireFeatures.size() < 0.05)) {
					settlement = new Feature(
							(terraintype == 0 ? "Classic/Settlement City" : "Isometric Region/Settlement Medieval City A"), false, 
							false, false, false, null, 0, null, 
							terraintype == 0 ? 75 : 50, -1f, 
							false, false, null, "city political", true, true, true, true, ml);
					type = "city";
 
					settlement.setLabel(MapLabel.builder().style("City").text(name).fontFace("Arial")
							.color(Color.BLACK).outlineSize(0).outlineColor(Color.BLACK).backgroundColor(null)
							.dropShadowColor(null).dropShadowRadius(0).dropShadowSpread(0).rotate(0)
							.isWorld(true).isContinent(true).isKingdom(true).isProvince(true)
							.isBold(false).isItalic(false).gmOnly(false).textAlignment(TextAlignment.CENTER)
							.tags("city political").mapLayer(layer).build());
					settlement.setLabelDistance( 50 );
					growEmpire(mapdata.getTerrain(vl), mapdata.getTileOrientation(), empireTerrain, cx, cy, empireGrowSize, empirecolor, empirepolygons, (nation != null ? nation.getName() : "")+":");
				} 

				//town rules
				else if((vl == ViewLevel.CONTINENT && resourcessum.get("Lumber") + resourcessum.get("Metals") + 
								resourcessum.get("Rock") > 150) ||
							(vl == ViewLevel.KINGDOM && resourcessum.get("Lumber") + resourcessum.get("Metals") + 
								resourcessum.get("Rock") > 225 && numTowns * 1.0 / empireFeatures.size() < 0.25)) {
					settlement = new Feature( 
							(terraintype == 0 ? "Classic/Settlement Town" : "Isometric Region/Settlement Medieval Town A"), false, 
							false, false, false, null, 0, null, 
							terraintype == 0 ? 75 : 50, -1f, 
							false, false, null, "town political", false, true, true, true, ml);
					type = "town";

					settlement.setLabel(MapLabel.builder().style("City").text(name).fontFace("Arial")
							.color(Color.BLACK).outlineSize(0).outlineColor(Color.BLACK).backgroundColor(null)
							.dropShadowColor(null).dropShadowRadius(0).dropShadowSpread(0).rotate(0)
							.isWorld(true).isContinent(true).isKingdom(true).isProvince(true)
							.isBold(false).isItalic(false).gmOnly(false).textAlignment(TextAlignment.CENTER)
							.tags("town political").mapLayer(layer).build());
					settlement.setLabelDistance( 50 );
					growEmpire(mapdata.getTerrain(vl), mapdata.getTileOrientation(), empireTerrain, cx, cy, empireGrowSize, empirecolor, empirepolygons, (nation != null ? nation.getName() : "")+":");
				}
				

				else if((resourcessum.get("Metals") > 100 || resourcessum.get("Rock") > 100) && vl == ViewLevel.KINGDOM) {
					//mines
					settlement =  new Feature( 
							(terraintype == 0 ? "Classic/Resource Mines" : "Isometric Region/Other Medieval Mine A"), false, 
							false, false, false, null, 0, null, 
							terraintype == 0 ? 75 : 50, -1f, 
							false, false, null, "mine infrastructure", false, false, true, true, ml);
					type ="mines";
				}
				//KINGDOM
				else if(resourcessum.get("Lumber") > 100 && vl == ViewLevel.KINGDOM) {
					//logger lumber camp
					settlement = new Feature( 
										(terraintype == 0 ? 
								   		"Classic/Resource Logging Camp" : 
								   			"Isometric Region/Other Medieval Logging Camp A"), false, 
								   		false, false, false, null, 0, null, 
								   		terraintype == 0 ? 75 : 50, -1f, 
										false, false, null, "lumber infrastructure", false, false, true, true, ml);
					type ="logging camp";
				} 
				//KINGDOM rules
				else if((resourcessum.get("Animals") + resourcessum.get("Crops") + resourcessum.get("Brick") +  
						resourcessum.get("Lumber") + resourcessum.get("Metals") + resourcessum.get("Rock") > 200) &&
							vl == ViewLevel.KINGDOM) {
					
					settlement = new Feature( 
							(terraintype == 0 ? 
				   		"Classic/Settlement Village" : "Isometric Region/Settlement Medieval Village A"), false, 
				   		false, false, false, null, 0, null, 
						terraintype == 0 ? 75 : 50, -1f, 
						false, false, null, "village political", false, false, true, true, ml);
					type = "village";											
				} else {
					growEmpire(mapdata.getTerrain(vl), mapdata.getTileOrientation(), empireTerrain, cx, cy, empireGrowSize/2, empirecolor, empirepolygons, (nation != null ? nation.getName() : "")+":");
				} 
				
				if(settlement.getTypeName().toLowerCase().contains("town") && vl == ViewLevel.WORLD) {
					foundcityfails++;
					continue;
				}
				
				allFeatureTerrainLocations.add(new Pair<Integer,Integer>(cx,cy));
				
				double locX = cx*300*3/4+150 -  (placeFreely ? (-100+Math.random()*200) : 0);
				double locY = cy*300+(cx % 2 == 0 ? 0 : 150)+150 -  (placeFreely ? (-100+Math.random()*200) : 0);
				if(mapdata.getTileOrientation() == HexOrientation.ROWS) {
					locX = (cx*300+(cy % 2 == 0 ? 0 : 150))+150 -  (placeFreely ? (-100+Math.random()*200) : 0);
					locY = cy*300*3/4+150 -  (placeFreely ? (-100+Math.random()*200) : 0);
				}
				
				mapdata.addNewFeature(vl, uag, settlement, locX, locY);		
				Note note = new Note(vl, locX, locY);
				note.setTitle(name+" - "+type);
				note.setParent(settlement);

				if(note.getDetails() == null || note.getDetails().equals("")) {
					note.generateNoteInfo( note.getOriginalViewLevel(), settlement.getTypeName() );
				}		
				mapdata.addNewNote(vl, uag, note);

				
				empireFeatures.add(settlement);
				foundcity = true;

			} else {
				foundcityfails++;
				continue;
			}
			
			
		}
	}
	

	
	public static String creatureLocationName(Nation nation) {
		String name = "";
		
		if(nation != null) {
			int i = (int) (Math.random()*nation.getCultures().size());
			Culture c = nation.getCultures().get(i);
			name = WorldAndNameData.getNameDynamic(c.getLanguage(), WorldAndNameData.NameType.LocationName, null );
		}
		
		return name;
	}
	
	
	//find terrain all the way around the entire empire shape
	private static ArrayList<Pair<Point, Terrain>> computeEdgeTerrain(Terrain[][] terrain, HexOrientation ho, Map<Point, Terrain> empireTerrain) {
		ArrayList<Pair<Point, Terrain>> edgeTerrain = new ArrayList<>();
		for (Point key : empireTerrain.keySet()) {
			Terrain t = empireTerrain.get(key);
									
			Map<Point, Terrain> adjterrainmap = getAdjTerrainPoint(terrain, ho, (int) key.getX(), (int) key.getY());
			for (Point adjterrainkey : adjterrainmap.keySet()) {
				Terrain adjterrain = adjterrainmap.get(adjterrainkey);
				
				if(!empireTerrain.containsValue(adjterrain)) {
					edgeTerrain.add(new Pair<>(key, t));
				}
			}
		}
		return edgeTerrain;
	}

	private static void growEmpire(Terrain[][] terrain, HexOrientation ho, Map<Point, Terrain> empireTerrain, int ix,
			int iy, int empiregrowsize, Color empirecolor, List<Polygon> empirepolygons, String prefix) {
		Map<Point, Terrain> t = MapLogic.getAdjTerrainPoint(terrain, ho, ix, iy);
		for (Point key : t.keySet()) {
			Terrain t1 = t.get(key);
			if (!empireTerrain.containsKey(key)) {
				Polygon p = MapLogic.createTerrainPolygon(ho, (int) key.getX(), (int) key.getY());
				empirepolygons.add(p);
				empireTerrain.put(key, t1);
				if (empiregrowsize > 0) {
					growEmpire(terrain, ho, empireTerrain, (int) key.getX(), (int) key.getY(), empiregrowsize - 1,
							empirecolor, empirepolygons, prefix + "  ");
				}
			}
		}
	}

	public static Polygon createTerrainPolygon(HexOrientation ho, Integer x, Integer y) {
		Polygon p = new Polygon();
		if (ho == HexOrientation.ROWS) {
			double hexx = x * 300 + (y % 2 == 0 ? 0 : 150);
			double hexy = y * 300 * 3 / 4;
			p.getPoints().add(hexx + 150);
			p.getPoints().add(hexy);

			p.getPoints().add(hexx + 300);
			p.getPoints().add(hexy + 75);

			p.getPoints().add(hexx + 300);
			p.getPoints().add(hexy + 225);

			p.getPoints().add(hexx + 150);
			p.getPoints().add(hexy + 300);

			p.getPoints().add(hexx);
			p.getPoints().add(hexy + 225);

			p.getPoints().add(hexx);
			p.getPoints().add(hexy + 75);
		} else {
			double hexx = x * 300.0 * 3.0 / 4.0;
			double hexy = y * 300 + (x % 2 == 0 ? 0 : 150);
			p.getPoints().add(hexx + 75);
			p.getPoints().add(hexy);

			p.getPoints().add(hexx + 225);
			p.getPoints().add(hexy);

			p.getPoints().add(hexx + 300);
			p.getPoints().add(hexy + 150);

			p.getPoints().add(hexx + 225);
			p.getPoints().add(hexy + 300);

			p.getPoints().add(hexx + 75);
			p.getPoints().add(hexy + 300);

			p.getPoints().add(hexx);
			p.getPoints().add(hexy + 150);
		}
		return p;
	}

	public static Shape makeOverallPolygon3(List<Polygon> empirepolygons, List<MapLabel> labels) {
		Shape overall = empirepolygons.remove(0);
		while (empirepolygons.size() > 0) {
			for (int i = 0; i < empirepolygons.size(); i++) {
				if (Shape.intersect(overall, empirepolygons.get(i)) != null) {
					overall = Shape.union(overall, empirepolygons.remove(i));
				}
			}
		}
		return overall;
	}
	
	/**
	 * Get map of resources around the given hex, including the given hex
	 *
	 * @param terrain
	 * @param ho hex orientation
	 * @param i
	 * @param j
	 * @return map of ResourceType name and the associated Integer value
	 */
	public static Map<String, Integer> getAdjacentResourcesSum(Terrain[][] terrain, HexOrientation ho, int i, int j) {
		Map<String, Integer> resources = new HashMap<>();

		//Initialize resources with the starting hex's value
		for (int k = 0; k < ResourceType.values().length; k++) {
			resources.put(ResourceType.values()[k].name(), (int) terrain[i][j].getExtraInfo().getResources()[k]);
		}

		Map<Point, Terrain> adjTerrain = MapLogic.getAdjTerrainPoint(terrain, ho, i, j);
		
		//Add up adjacent resources
		for (Terrain t : adjTerrain.values()) {
			for (int k = 0; k < ResourceType.values().length; k++) {
				Integer d1 = resources.get(ResourceType.values()[k].name());
				Byte d2 = t.getExtraInfo().getResources()[k];//look at saved resource 
				if (d1 != null && d2 != null) {
					Integer sum = d1 + d2;
					resources.put(ResourceType.values()[k].name(), sum);
				}
			}
		}

		return resources;
	}

	/**
	 * Set each Terrain's elevation
	 *
	 * @param terrain
	 * @param ho
	 */
	public static void setElevations(Terrain[][] terrain, HexOrientation ho) {
		//Randomize which order Terrain's checked so not consistently biased in one direction
		Map<String, Terrain> terrainmap = new TreeMap<>();
		for (int i = 0; i < terrain.length; i++) {
			for (int j = 0; j < terrain[i].length; j++) {
				terrainmap.put(Math.random() + " " + i + " " + j, terrain[i][j]);
			}
		}
		for (String k : terrainmap.keySet()) {
			String[] vals = k.split(" ");
			int i = Integer.parseInt(vals[1]);
			int j = Integer.parseInt(vals[2]);
			Terrain t = terrainmap.get(k);
			if (ho.equals(HexOrientation.COLUMNS)) {
				if (j > 0) {
					Terrain north = terrain[i][j - 1];
					adjustTerrainElevation(t, north);
				}
				if (j + 1 < terrain[i].length) {
					Terrain south = terrain[i][j + 1];
					adjustTerrainElevation(t, south);
				}
				if (i % 2 == 0) {
					if (i > 0 && j > 0) {//Top left
						Terrain northwest = terrain[i - 1][j - 1];
						adjustTerrainElevation(t, northwest);
					}
					if (i > 0) {//Bottom left
						Terrain southwest = terrain[i - 1][j];
						adjustTerrainElevation(t, southwest);
					}
					if (i + 1 < terrain.length && j > 0) {//Top right
						Terrain northeast = terrain[i + 1][j - 1];
						adjustTerrainElevation(t, northeast);
					}
					if (i + 1 < terrain.length) {//Bottom right
						Terrain southeast = terrain[i + 1][j];
						adjustTerrainElevation(t, southeast);
					}
				} else {
					if (i > 0) {//Top left
						Terrain northwest = terrain[i - 1][j];
						adjustTerrainElevation(t, northwest);
					}
					if (i > 0 && j + 1 < terrain[i].length) {//Bottom left
						Terrain southwest = terrain[i - 1][j + 1];
						adjustTerrainElevation(t, southwest);
					}
					if (i + 1 < terrain.length) {//Top right
						Terrain northeast = terrain[i + 1][j];
						adjustTerrainElevation(t, northeast);
					}
					if (i + 1 < terrain.length && j + 1 < terrain[i].length) {//Bottom right
						Terrain southeast = terrain[i + 1][j + 1];
						adjustTerrainElevation(t, southeast);
					}
				}
			}
		}
	}

	/**
	 * Raise or lower Terrain t's elevation based on the adjacent Terrain
	 *
	 * @param t
	 * @param adjacentt
	 */
	public static void adjustTerrainElevation(Terrain t, Terrain adjacentt) {
		if (adjacentt.getTypeName().toLowerCase().contains("water")) {
			return;
		}
		if (t.getTypeName().toLowerCase().contains("mountain")) {
			//Raise mountain ranges
			if (adjacentt.getTypeName().toLowerCase().contains("mountain")) {
				t.setElevation(t.getElevation() + (int) (adjacentt.getElevation() * .1 * Math.random()));
				if (!t.getTypeName().toLowerCase().contains("forest")) {
					t.setElevation(t.getElevation() + (int) (t.getElevation() * .1 * Math.random()));
				}
			}
		} else {
			//Smooth out random elevation differences
			int difference = (int) ((t.getType().getElevation() - adjacentt.getType().getElevation()) * .1 * Math.random());
			t.setElevation(t.getElevation() - difference);
		}
	}

	/**
	 * Discover if any rooms or walls have boxes corresponding to doors or windows and break up the shape to make room or walls.
	 *
	 * @param shapes
	 * @param doorWindowBoundingBoxes
	 */
	public static void breakUpARoomOrWallForDoorsWindowsx(List<MapShape> shapes, List<Rectangle> doorWindowBoundingBoxes) {
		System.out.println("start");
		
		//for each doorWindowBox
		for(int dwbCount = 0; dwbCount < doorWindowBoundingBoxes.size(); dwbCount++) { //how often? once for each door/window
			System.out.println("outer loop begin again");
			Rectangle doorWindowBox = doorWindowBoundingBoxes.get(dwbCount);
			
			//for each shape
			for(int shapeCount = 0; shapeCount < shapes.size(); shapeCount++) { //How often? once for each shape
				
				//shape is a room or wall
				MapShape ms = shapes.get(shapeCount);
				if(ms.getTags().toLowerCase().contains("room") || ms.getTags().toLowerCase().contains("wall")) {
					
					//get shape points
					List<Point2D> shapePts = ms.getShapePoints();
					//if polygon, add starting point as end pt too!
					if(ms.getShape() instanceof Polygon)
						shapePts.add(new Point2D(shapePts.get(0).getX(), shapePts.get(0).getY()));
					
					//for each shapePts as i
					for(int i = 0; i < shapePts.size(); i++) {
						List<Point2D> intersectPts = new ArrayList<>();
						
						//Get two intersecting points for intersection
						Point2D aPt = shapePts.get(i);
						Point2D bPt = shapePts.get((i+1)%shapePts.size()); //determine index exists in shapePts or is first index (end of polygon)

						//intersect line with the top edge of the doorWindowBox (width and height doubled),
						// with a margin of 1
						Point2D intersectPt1 = intersection(
								aPt.getX(), aPt.getY(), 
								bPt.getX(), bPt.getY(), 
								doorWindowBox.getX()-1, doorWindowBox.getY()-1, 
								doorWindowBox.getX()+doorWindowBox.getWidth()*2+1, doorWindowBox.getY()-1);
						if(intersectPt1 != null) {
							intersectPts.add(intersectPt1);
							System.out.println("intersectPt1:"+intersectPt1);
						}
					}
				}
			}
		}		
	}

	/**
	 * Discover if any rooms or walls have boxes corresponding to doors or windows and break up the shape to make room or walls.
	 *
	 * @param shapes
	 * @param doorWindowBoundingBoxes
	 */
	public static void breakUpARoomOrWallForDoorsWindows(List<MapShape> shapes, List<Rectangle> doorWindowBoundingBoxes) {
		System.out.println("start");
		
		//for each doorWindowBox
		for(int dwbCount = 0; dwbCount < doorWindowBoundingBoxes.size(); dwbCount++) { //how often? once for each door/window
			System.out.println("outer loop begin again");
			Rectangle doorWindowBox = doorWindowBoundingBoxes.get(dwbCount);
			
			//for each shape
			for(int shapeCount = 0; shapeCount < shapes.size(); shapeCount++) { //How often? once for each shape
				System.out.println("shape loop begin again");
								
				//shape is a room or wall
				MapShape ms = shapes.get(shapeCount);
				if(ms.getTags().toLowerCase().contains("room") || ms.getTags().toLowerCase().contains("wall")) {
					
					//get shape points
					List<Point2D> shapePts = ms.getShapePoints();
					//if polygon, add starting point as end pt too!
					if(ms.getShape() instanceof Polygon)
						shapePts.add(new Point2D(shapePts.get(0).getX(), shapePts.get(0).getY()));
					
					//for each segment from point i to point i + 1
					for(int i = 0; i < shapePts.size()-1; i++) {
						List<Point2D> intersectPts = new ArrayList<>();
						
						//Get two intersecting points for intersection
						Point2D aPt = shapePts.get(i);
						Point2D bPt = shapePts.get((i+1)%shapePts.size()); //determine index exists in shapePts or is first index (end of polygon)

						//intersect line with the edges of the doorWindowBox (width and height doubled),
						// with a margin of 1
						Point2D intersectPt1 = intersection(
								aPt.getX(), aPt.getY(), 
								bPt.getX(), bPt.getY(), 
								doorWindowBox.getX()-1, doorWindowBox.getY()-1, 
								doorWindowBox.getX()+doorWindowBox.getWidth()*2+1, doorWindowBox.getY()-1);
						if(intersectPt1 != null) {
							intersectPts.add(intersectPt1);
							System.out.println("intersectPt1:"+intersectPt1);
						}
						Point2D intersectPt2 = intersection(
								aPt.getX(), aPt.getY(), 
								bPt.getX(), bPt.getY(), 
								doorWindowBox.getX()+doorWindowBox.getWidth()*2+1, doorWindowBox.getY()-1, 
								doorWindowBox.getX()+doorWindowBox.getWidth()*2+1, doorWindowBox.getY()+doorWindowBox.getHeight()*2+1);
						if(intersectPt2 != null) {
							intersectPts.add(intersectPt2);
							System.out.println("intersectPt2:"+intersectPt2);
						}
						Point2D intersectPt3 = intersection(
								aPt.getX(), aPt.getY(), 
								bPt.getX(), bPt.getY(), 
								doorWindowBox.getX()+doorWindowBox.getWidth()*2+1, doorWindowBox.getY()+doorWindowBox.getHeight()*2+1, 
								doorWindowBox.getX()-1, doorWindowBox.getY()+doorWindowBox.getHeight()*2+1);
						if(intersectPt3 != null) {
							intersectPts.add(intersectPt3);
							System.out.println("intersectPt3:"+intersectPt3);
						}
						Point2D intersectPt4 = intersection(
								aPt.getX(), aPt.getY(), 
								bPt.getX(), bPt.getY(), 
								doorWindowBox.getX()-1, doorWindowBox.getY()+doorWindowBox.getHeight()*2+1, 
								doorWindowBox.getX()-1, doorWindowBox.getY()-1);
						if(intersectPt4 != null) {
							intersectPts.add(intersectPt4);
							System.out.println("intersectPt4:"+intersectPt4);
						}
						
						//If does not have two intersection points, won't need a new shape
						if(intersectPts.size() != 2) //ignore false positives resulting only in 1 or 0 intersection point
							continue;
						
						//A room crossed by a door/window becomes a floor
						if(ms.getTags().toLowerCase().contains("room")) {
							ms.setTags("floor");
						}	
						
						//Recompute the intersection points against the box without margin
						intersectPts.clear();
						
						//TOP
						intersectPt1 = intersection(
								aPt.getX(), aPt.getY(), 
								bPt.getX(), bPt.getY(), 
								doorWindowBox.getX(), doorWindowBox.getY(), 
								doorWindowBox.getX()+doorWindowBox.getWidth()*2, doorWindowBox.getY());
						if(intersectPt1 != null) {
							intersectPts.add(intersectPt1);
						}
						//RIGHT
						intersectPt2 = intersection(
								aPt.getX(), aPt.getY(), 
								bPt.getX(), bPt.getY(), 
								doorWindowBox.getX()+doorWindowBox.getWidth()*2, doorWindowBox.getY(), 
								doorWindowBox.getX()+doorWindowBox.getWidth()*2, doorWindowBox.getY()+doorWindowBox.getHeight()*2);
						if(intersectPt2 != null) {
							intersectPts.add(intersectPt2);
						}
						//BOTTOM
						intersectPt3 = intersection(
								aPt.getX(), aPt.getY(), 
								bPt.getX(), bPt.getY(), 
								doorWindowBox.getX()+doorWindowBox.getWidth()*2, doorWindowBox.getY()+doorWindowBox.getHeight()*2, 
								doorWindowBox.getX(), doorWindowBox.getY()+doorWindowBox.getHeight()*2);
						if(intersectPt3 != null) {
							intersectPts.add(intersectPt3);
						}
						//LEFT
						intersectPt4 = intersection(
								aPt.getX(), aPt.getY(), 
								bPt.getX(), bPt.getY(), 
								doorWindowBox.getX(), doorWindowBox.getY()+doorWindowBox.getHeight()*2, 
								doorWindowBox.getX(), doorWindowBox.getY());
						if(intersectPt4 != null) {
							intersectPts.add(intersectPt4);
						}
						
						
						//Break line (or other shape) up into two lines partially surrounding door/window
						
						Point2D pt1 = intersectPts.get(0);
						Point2D pt2 = intersectPts.get(1);
						//Find intersectionPt closest to shape Point i instead of i + 1
						if(pt1.distance(shapePts.get(i)) > pt2.distance(shapePts.get(i))) {
							//flip to other intersect point
							pt1 = intersectPts.get(1);
							pt2 = intersectPts.get(0);
						}

						//Create MapShape Shape at points up the non-door point and closest intersection then other intersection + remaining no-door points
						MapShape ms1 = ms.clone();
						ms1.getShape().setFill(null);
						ms1.setTags("wall");
						Path path1 = new Path();
						path1.setStroke(ms.getShape().getStroke());;
						path1.setStrokeWidth(ms1.getShape().getStrokeWidth());
						path1.getElements().add(new MoveTo(shapePts.get(0).getX(), shapePts.get(0).getY()));
									System.out.println("Add 0:"+shapePts.get(0).getX()/300.0+","+shapePts.get(0).getY()/300.0);
						for(int j = 1; j <= i; j++) {
									System.out.println("  Add"+j+":"+shapePts.get(j).getX()/300.0+","+shapePts.get(j).getY()/300.0);
							path1.getElements().add(new LineTo(shapePts.get(j).getX(), shapePts.get(j).getY()));
						}
									System.out.println("  pt1:"+pt1.getX()/300.0+","+pt1.getY()/300.0+" pt2:"+pt2.getX()/300.0+","+pt2.getY()/300.0);
						path1.getElements().add(new LineTo(pt1.getX(), pt1.getY())); //add intersectPt closest to shape
						ms1.setShape(path1);

						//Create MapShape ms2 
						MapShape ms2 = ms.clone();
						ms2.getShape().setFill(null);
						ms2.setTags("wall");
						Path path2 = new Path();
						path2.setStroke(ms.getShape().getStroke());
						path2.setStrokeWidth(ms2.getShape().getStrokeWidth());
						path2.getElements().add(new MoveTo(pt2.getX(), pt2.getY()));
						for(int j = i + 1; j < shapePts.size() ; j++) {
									System.out.print("  2Add"+j+":"+shapePts.get(j).getX()/300.0+","+shapePts.get(j).getY()/300.0);
							path2.getElements().add(new LineTo(shapePts.get(j).getX(), shapePts.get(j).getY()));
						}
						ms2.setShape(path2);
						
						//insert the two wall pieces after the original shape
						shapes.add(shapeCount + 1, ms1);
						shapes.add(shapeCount + 1, ms2);
						if(!ms.getTags().contains("floor")) {
							shapes.remove(ms);
							shapeCount--;
						} else {
							//remove stroke from floor
							ms.getShape().setStrokeWidth(0);
						}
					}//End shapePts loop
				}//End room/wall check
			}//End Shape loop
		}//End doorWindowBox loop
	}

    public static List<Shape> generateMainRoadsHelper(int wd, int ht, String choice1, String choice2, String choice3, String choice4, int linklength, double linkvariance, Point2D intersectPoint, List<MapShape> coasts, boolean tangent) {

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

        while (intersectPoint == null && attempts < 70) {
            attempts++;

            if ("Random".equals(choice1)) {
                c1 = (int) (Math.random() * options.length);
            } else {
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

            if (tangent) {
                double dx = endPoints.get(1).getX() - endPoints.get(0).getX();
                double dy = endPoints.get(1).getY() - endPoints.get(0).getY();
                double interceptx = endPoints.get(0).getX() + (dx / 2.0);
                double intercepty = endPoints.get(0).getY() + (dy / 2.0);
                double negrecslope = -dx / dy;
                double b = -negrecslope * interceptx;

                if (negrecslope > -.5 && negrecslope < .5) {
                    endPoints.set(2, new Point2D(0, intercepty + b));
                    endPoints.set(3, new Point2D(wd, intercepty + (negrecslope * wd) + b));

                } else {
                    endPoints.set(2, new Point2D(interceptx - intercepty / negrecslope, 0));
                    endPoints.set(3, new Point2D(interceptx + (ht - intercepty) / negrecslope, ht));

                }

            }
            p2.getElements().add(new MoveTo(endPoints.get(2).getX(), endPoints.get(2).getY()));
            p2.getElements().add(new LineTo(endPoints.get(3).getX(), endPoints.get(3).getY()));
            intersectPoint = intersection(endPoints.get(0).getX(), endPoints.get(0).getY(), endPoints.get(1).getX(), endPoints.get(1).getY(), endPoints.get(2).getX(), endPoints.get(2).getY(), endPoints.get(3).getX(), endPoints.get(3).getY());

            if (intersectPoint != null && (intersectPoint.getX() < wd / 4 || intersectPoint.getX() > (wd / 4) * 3 || intersectPoint.getY() < ht / 4 || intersectPoint.getY() > (ht / 4) * 3)) {
                intersectPoint = null;
            }
        }

        if (intersectPoint == null) {
            return new ArrayList<Shape>();
        }

        lines.add(fractalize(p, linklength, linkvariance));
        lines2.add(fractalize(p2, linklength, linkvariance));

        List<Shape> linesout = removeMainRoadsOverCoasts(coasts, lines);
        linesout.addAll(removeMainRoadsOverCoasts(coasts, lines2));

        return linesout;
    }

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

    public static Path fractalize(Path input, int maxsegmentlength, double variance) {
        MoveTo mt = (MoveTo) input.getElements().get(0);
        LineTo lt = (LineTo) input.getElements().get(1);
        double length = Math.sqrt((mt.getX() - lt.getX()) * (mt.getX() - lt.getX()) + (mt.getY() - lt.getY()) * (mt.getY() - lt.getY()));
        if (length > maxsegmentlength) {
            Path p1 = new Path();
            p1.getElements().add(mt);
            double diffx = lt.getX() - mt.getX() - (((maxsegmentlength - maxsegmentlength / 2)) * variance * Math.random());
            double diffy = lt.getY() - mt.getY() - (((maxsegmentlength - maxsegmentlength / 2)) * variance * Math.random());
            p1.getElements().add(new LineTo(mt.getX() + diffx / 2.0, mt.getY() + diffy / 2.0));
            Path p2 = new Path();
            p2.getElements().add(new MoveTo(mt.getX() + diffx / 2.0, mt.getY() + diffy / 2.0));
            p2.getElements().add(lt);
            p1 = fractalize(p1, maxsegmentlength, variance);
            p2 = fractalize(p2, maxsegmentlength, variance);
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
            pts.addAll(fractalize(x1, y1, x1 + diffx / 2.0, y1 + diffy / 2.0, maxsegmentlength, variance, mapwidth, mapheight));
            pts.add(x1 + diffx / 2.0);
            pts.add(y1 + diffy / 2.0);

            pts.addAll(fractalize(x1 + diffx / 2.0, y1 + diffy / 2.0, x2, y2, maxsegmentlength, variance, mapwidth, mapheight));
        }
        pts.add(x2);
        pts.add(y2);

        return pts;

    }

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

        List<Feature> featuresRemove = new ArrayList<>();
        for (Feature f : mapData.getFeatures()) {
            //null check
            if (f.getLocation(vl) != null) {
                Point2D pt = f.getLocation(vl);
                if (pt != null) {
                    pt = pt.add(diff);
                    f.setLocation(vl, pt);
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
        
        Map<MapLayer, Map<Point, Terrain>> extraTerrainNew = new HashMap<>();
        for( MapLayer ml : mapData.getExtraTerrainByLayer().keySet()) {
            Map<Point, Terrain> map = mapData.getExtraTerrainByLayer().get(ml);
            Map<Point, Terrain> newMap = new HashMap<>();
            for( Point pt : map.keySet()  ) {
                Point newPt = new Point(pt.getX()+diff.getX(), pt.getY()+diff.getY());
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
