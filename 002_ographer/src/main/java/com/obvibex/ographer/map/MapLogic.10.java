package com.obvibex.ographer.map;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.ResourceType;
import com.obvibex.ographer.undo.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

public class MapLogic {

	private static void growEmpire(Terrain[][] terrain, HexOrientation ho, Map<Point, Terrain> empireTerrain, int ix,
			int iy, int empiregrowsize, Color empirecolor, List<Polygon> empirepolygons, String prefix) {
		// The neighbour map is walked, and only hexes not yet in empireTerrain are claimed. Each
		// hex is therefore added, with its polygon, at most once.
		Map<Point, Terrain> t = MapLogic.getAdjTerrainPoint(terrain, ho, ix, iy);
		for (Point key : t.keySet()) {
			Terrain t1 = t.get(key);
			if (!empireTerrain.containsKey(key)) {
				Polygon p = MapLogic.createTerrainPolygon(ho, (int) key.getX(), (int) key.getY());
				empirepolygons.add(p);
				empireTerrain.put(key, t1);
				// The recursion depth is bounded by empiregrowsize. A size of 0 claims just the
				// direct neighbours of the starting hex.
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
			// Hexes are 300 units wide. In ROWS layout, odd rows shift right by half a hex, and
			// rows are spaced 3/4 of a hex apart. For example, x=1, y=1 gives hexx=450, hexy=225.
			double hexx = x * 300 + (y % 2 == 0 ? 0 : 150);
			// This is integer arithmetic: y*900/4. Row 1 gives 225.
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
			// In column layout, columns are spaced 3/4 of a hex apart and odd columns shift down
			// by half a hex. For example, x=1 gives hexx=225 and hexy=y*300+150.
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
		// The first polygon seeds the outline. The list must not be empty, and the caller's list
		// is emptied as polygons are merged.
		Shape overall = empirepolygons.remove(0);
		// Every polygon must in the end touch the growing outline. A polygon that never intersects
		// it stays in the list, and the loop then never ends.
		while (empirepolygons.size() > 0) {
			for (int i = 0; i < empirepolygons.size(); i++) {
				if (Shape.intersect(overall, empirepolygons.get(i)) != null) {
					// Removing inside the for loop shifts the next polygon into index i, and i++
					// then skips it. Skipped polygons are picked up on a later pass of the while
					// loop.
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
			// The starting hex counts its own resources. Each index k of the resource array must
			// line up with ResourceType.values()[k].
			resources.put(ResourceType.values()[k].name(), (int) terrain[i][j].getExtraInfo().getResources()[k]);
		}

		Map<Point, Terrain> adjTerrain = MapLogic.getAdjTerrainPoint(terrain, ho, i, j);
		
		//Add up adjacent resources
		for (Terrain t : adjTerrain.values()) {
			for (int k = 0; k < ResourceType.values().length; k++) {
				Integer d1 = resources.get(ResourceType.values()[k].name());
				Byte d2 = t.getExtraInfo().getResources()[k];//look at saved resource 
				if (d1 != null && d2 != null) {
					// Byte values are summed into an Integer, so the total can exceed the byte
					// range without overflow.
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
				// The random number leads the key, so the TreeMap order is random. The i and j
				// after it make each key unique and are parsed back below.
				terrainmap.put(Math.random() + " " + i + " " + j, terrain[i][j]);
			}
		}
		for (String k : terrainmap.keySet()) {
			String[] vals = k.split(" ");
			int i = Integer.parseInt(vals[1]);
			int j = Integer.parseInt(vals[2]);
			Terrain t = terrainmap.get(k);
			// Only COLUMNS layout is adjusted. Under any other orientation this method leaves
			// elevations as they were.
			if (ho.equals(HexOrientation.COLUMNS)) {
				if (j > 0) {
					Terrain north = terrain[i][j - 1];
					adjustTerrainElevation(t, north);
				}
				if (j + 1 < terrain[i].length) {
					Terrain south = terrain[i][j + 1];
					adjustTerrainElevation(t, south);
				}
				// Even and odd columns are offset vertically, so the diagonal neighbours sit at
				// row j-1 and j for even columns, and at j and j+1 for odd columns.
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
		// A water neighbour never changes t's elevation.
		if (adjacentt.getTypeName().toLowerCase().contains("water")) {
			return;
		}
		if (t.getTypeName().toLowerCase().contains("mountain")) {
			//Raise mountain ranges
			if (adjacentt.getTypeName().toLowerCase().contains("mountain")) {
				// Each neighbouring mountain raises t by a random share, up to 10%, of that
				// neighbour's elevation. A mountain that is not forest then gets another boost of
				// up to 10% of its own new elevation.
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
						// The first piece covers points 0 through i, then runs to the nearer cut
						// point. For example, with i = 2 it holds points 0, 1 and 2, then pt1.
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
						// The second piece starts at the farther cut point and runs through points
						// i+1 to the end. For a polygon that includes the repeated start point.
						for(int j = i + 1; j < shapePts.size() ; j++) {
									System.out.print("  2Add"+j+":"+shapePts.get(j).getX()/300.0+","+shapePts.get(j).getY()/300.0);
							path2.getElements().add(new LineTo(shapePts.get(j).getX(), shapePts.get(j).getY()));
						}
						ms2.setShape(path2);
						
						//insert the two wall pieces after the original shape
						shapes.add(shapeCount + 1, ms1);
						shapes.add(shapeCount + 1, ms2);
						// A shape that is still a wall is replaced by its two pieces. Stepping
						// shapeCount back keeps the next shape from being skipped after the
						// removal. A floor stays in place as the filled area, with its outline
						// stroke hidden.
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
}
