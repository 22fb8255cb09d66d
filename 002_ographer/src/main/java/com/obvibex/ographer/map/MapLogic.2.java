package com.obvibex.ographer.map;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.task.GenerateEmpiresTask;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.undo.UndoActionGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.util.Pair;

public class MapLogic {

	/**
	 * Pushes a pair of bank points, one each side of pt, into the middle of pointsOut so the list
	 * keeps one bank in its first half and the other bank, reversed, in its second half. The
	 * offset is chosen from the slope of the river at pt.
	 */
	private static void calculateRiverBorderPoints(ArrayList<Point2D> pointsOut, double slopeX, double slopeY,
			Point2D pt) {

		// slopeX of zero makes slope infinite or NaN, so the dx and dy worked out below can be
		// infinite; the checks that follow cap them at 30.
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

		// The second insert comes after the first has grown the list. For example, with size 4 the
		// first point goes in at index 2, the size becomes 5, and the second goes in at 5/2+1 = 3,
		// so the two new points sit next to each other at the centre.
		pointsOut.add(pointsOut.size() / 2, new Point2D(pt.getX() + dx, pt.getY() + dy));
		pointsOut.add(pointsOut.size() / 2 + 1, new Point2D(pt.getX() - dx, pt.getY() - dy));

	}


	/**
	 * Appends one offset point for this side to points as an x, y pair of doubles, and one Point2D
	 * for the opposite bank to othersidepoints. Nothing is added when rise is 0 in the final
	 * branches.
	 */
	private static void addSidePoints(List<Double> points, List<Point2D> othersidepoints, double priorx,
			double priory, double rise, double slope) {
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
	 * Returns the grid position and Terrain of a random neighbour lying below this hex's elevation
	 * raised by 10%, or null when no neighbour qualifies. Callers must handle null. Neighbour
	 * offsets depend on orientation and on the parity of the row (ROWS) or column (otherwise).
	 * Only the column layout skips tiles listed in tempTerrainUsed.
	 */
	public static Pair<Pair<Integer, Integer>, Terrain> getAnyLowerAdjTerrain(Terrain[][] terrain, HexOrientation ho, int i, int j, List<Terrain> tempTerrainUsed) {
		int min = terrain[i][j].getElevation();
		// For example, an elevation of 100 becomes a cutoff of 110, so a neighbour at 105 still
		// counts as lower. The cast truncates, so 15 becomes 16.
		min = (int) (min * 1.1); //increasing the target we find downhill from by 10%
		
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
			
			// In ROWS layout, even rows look at neighbours in column i-1 and i, while odd rows
			// look at i and i+1.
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
			// In column layout, even columns look at neighbours in row j-1 and j, while odd
			// columns look at j and j+1.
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

		if (possibleMatches.size() == 0) {
			return null;
		} else {
			//Randomly select one if multiple are valid
			Object key = possibleMatches.keySet().toArray()[((int) (Math.random() * possibleMatches.size()))];
			Pair<Integer, Integer> typedkey = (Pair) key;
			return new Pair(typedkey, possibleMatches.get(typedkey));
		}
	}
	
	/**
	 * Adds coast overlays across every tile of the given view level into the "Coasts" layer,
	 * creating that layer first if it is absent. The style is chosen by substrings of coastType:
	 * isometric, then classic or ring lord, and otherwise shapes. All edits go into uag.
	 */
	public static void addCoastlines(UndoActionGroup uag, Worldographer worldographer, MapData md, ViewLevel vl, GenerateEmpiresTask task,
			String coastType, boolean changeToSea) {
		Terrain[][] terrain = md.getTerrain(vl);

		MapLayer ml = md.getMapLayer("Coasts");
		if (ml == null) {
			// If neither target layer name is found, found stays 0 and the new layer goes to the
			// front of both lists.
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
			// Both lists get the layer at the same index so the UI list and the map's own list
			// stay in step.
			worldographer.observableLayers.add(found, ml);
			md.getMapLayers().add(found, ml);
		}
		if (coastType.toLowerCase().contains("isometric")) {
			//Use the ISO terrain rules to draw in coast overlays
			Map<String, List<String>> shoreTypesToShores = new HashMap<>();
			Map<String, List<String>> shoreTypesToShoresRocky = new HashMap<>();
			
			setupShoresForCoasts(shoreTypesToShores, shoreTypesToShoresRocky);

			for (int i = 0; i < terrain.length; i++) {
				if (task != null) {
					// For example, with 200 rows, row 0 shows 0% and row 199 shows (int) 99.94 =
					// 99%. The progress value never reaches 100 inside the loop.
					task.updateMessage(
							"Checking & adding isometric coasts: " + (int) (.44 + (double) i * 100 / terrain.length) + "%");
				}

				for (int j = 0; j < terrain[i].length; j++) {
					
					String tname = terrain[i][j].getTypeName().toLowerCase();
					//Mountains have a seriously uneven edge and so need particularly freeform edge tiles, use rocky isometric shore type
					boolean useRockyCoast = tname.contains("mountain") || tname.contains("volcano") || tname.contains("badlands") || tname.contains("rocky");
				
					addISOCoastlineToTile(uag, md, i, j, vl, ml, changeToSea, useRockyCoast ? shoreTypesToShoresRocky : shoreTypesToShores, useRockyCoast);
				}
			}
			
		} else if (coastType.toLowerCase().contains("classic") || coastType.toLowerCase().contains("ring lord")) {
			//Use the Classic terrain rules to draw in coast overlays
			Map<String, List<String>> shoreTypesToShores = new HashMap<>();
			
			setupShoresForCoastsClassic(shoreTypesToShores, coastType);

			for (int i = 0; i < terrain.length; i++) {
				if (task != null) {
					task.updateMessage(
							"Checking & adding classic coasts: " + (int) (.44 + (double) i * 100 / terrain.length) + "%");
				}

				for (int j = 0; j < terrain[i].length; j++) {
					// The "Blue " prefix is passed only for the classic style; ring lord passes an
					// empty prefix.
					addClassicCoastlineToTile(uag, md, i, j, vl, ml, changeToSea, shoreTypesToShores, coastType.toLowerCase().contains("classic") ? "Blue " : "");
				}
			}
		} else {

			List<MapShape> mapShapes = md.getShapes();

			for (int i = 0; i < terrain.length; i++) {
				if (task != null) {
					task.updateMessage(
							"Checking & adding shape coasts: " + (int) (.44 + (double) i * 100 / terrain.length) + "%");
				}

				for (int j = 0; j < terrain[i].length; j++) {
					// The value 75 is passed to addCoastlineToTile for every tile in the shape
					// style.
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
        for (String ft : Feature.featureTypes.keySet() ) {
        	if (ft.toLowerCase().startsWith("isometric region/shore ")) { //Isometric Region/Shore Blue Water
        		
        		// The key drops the last word of the feature name, so all colour or variant
        		// suffixes of one shore share one list.
        		String key = ft.substring(0, ft.lastIndexOf(" ")).toLowerCase(); //Isometric Region/Shore Blue
        		
        		if (key.toLowerCase().contains("rocky")) {
            		List<String> shores = shoreTypesToShoresRocky.get(key);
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
        for (String ft : Feature.featureTypes.keySet() ) {
        	//Blue Coasts Classic
        	String ftLowerCase = ft.toLowerCase();
        	if (ftLowerCase.contains("coasts ") && ftLowerCase.contains(" water edge")) { 
        		// The classic style keeps only names containing "blue", and every other style
        		// keeps only names without it.
        		if (coastType.toLowerCase().contains("classic") && !ftLowerCase.contains("blue") ||
        				!coastType.toLowerCase().contains("classic") && ftLowerCase.contains("blue")) {
        			continue;
        		}
        		
        		// indexOf is case-sensitive here, while the filter above compares lowercase text.
        		String key = ft.substring(ft.indexOf("Coasts "), ft.lastIndexOf(" ")).toLowerCase(); //coasts purple desert
        		
        		List<String> shores = shoreTypesToShores.get(key);
        		if (shores == null) {
					shores = new ArrayList<String>();
					shoreTypesToShores.put(key, shores);
				}
				shores.add(ft);     
				
				// A feature ending in " A" is added 4 times in total and one ending in " B" 3
				// times, so a random pick from the list favours them 4:3:1 over the rest.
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
		boolean changed = false;

		//Step 1 - Find what Mountain Terrain and Mountain Features installed
		List<String> mountainTypes = new ArrayList<>();
		List<String> mountainArcticTypes = new ArrayList<>();
		List<String> mountainDeciduousTypes = new ArrayList<>();
		List<String> mountainEvergreenTypes = new ArrayList<>();
		List<String> mountainJungleTypes = new ArrayList<>();
		List<String> mountainMixedTypes = new ArrayList<>();
		List<String> volcanoTypes = new ArrayList<>();

		replaceMountainsSetupFeatures(mountainTypes, mountainArcticTypes, mountainDeciduousTypes, mountainEvergreenTypes,
				mountainJungleTypes, mountainMixedTypes, volcanoTypes);

		List<String> arcticTerrainTypes = new ArrayList<>();
		List<String> deciduousTerrainTypes = new ArrayList<>();
		List<String> evergreenTerrainTypes = new ArrayList<>();
		List<String> jungleTerrainTypes = new ArrayList<>();
		List<String> mixedTerrainTypes = new ArrayList<>();
		List<String> volcanoTerrainTypes = new ArrayList<>();

		replaceMountainsSetupTerrain(md, arcticTerrainTypes, deciduousTerrainTypes, evergreenTerrainTypes, jungleTerrainTypes,
				mixedTerrainTypes, volcanoTerrainTypes);

		//Step 2 - Replace each hex, tracking whether anything changed
		for (int j = 0; j < terrain[0].length; j++) {
			for (int i = 0; i < terrain.length; i++) {
				changed = replaceTerrainSingleHex(uag, vl, md, terrain, null, mountainsLayer, changed, mountainTypes, mountainDeciduousTypes,
						mountainEvergreenTypes, mountainJungleTypes, mountainMixedTypes, mountainArcticTypes, volcanoTypes,
						arcticTerrainTypes, deciduousTerrainTypes, evergreenTerrainTypes, jungleTerrainTypes, mixedTerrainTypes,
						volcanoTerrainTypes, j, i);
			}
		}
		return changed;
	}


	public static void replaceMountainsSetupTerrain(MapData md, List<String> arcticTerrainTypes, List<String> deciduousTerrainTypes,
			List<String> evergreenTerrainTypes, List<String> jungleTerrainTypes, List<String> mixedTerrainTypes, 
			List<String> volcanoTerrainTypes) {
		String hexType = "cols";
		if (md.getTileOrientation() == HexOrientation.ROWS) {
			hexType = "rows";
		}

		for (String tt : Terrain.terrainTypes.keySet()) {
			if (tt.toLowerCase().contains("arctic") && tt.toLowerCase().contains("base")) {
				arcticTerrainTypes.add(tt);
			} 
			
			// Only ISO terrain types matching the map's current tile orientation are collected,
			// and mountain types are excluded so a mountain is never replaced by another mountain
			// terrain.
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
				// Volcano base terrain is only picked up among the orientation-matched ISO types.
				// Arctic base types, by contrast, are collected for either orientation.
				if (tt.toLowerCase().contains("other volcano") && tt.toLowerCase().contains("base")) {
					volcanoTerrainTypes.add(tt);
				}
			}
		}
	}


	public static void replaceMountainsSetupFeatures(List<String> mountainTypes, List<String> mountainArcticTypes,
			List<String> mountainDeciduousTypes, List<String> mountainEvergreenTypes, List<String> mountainJungleTypes,
			List<String> mountainMixedTypes, List<String> volcanoTypes) {
		for (String ft : Feature.featureTypes.keySet()) {
			//Ignore/reject any in iso-d or iso-e or iso-f
			if (ft.toLowerCase().contains("iso-d") || ft.toLowerCase().contains("iso-e") || ft.toLowerCase().contains("iso-f")) {
				continue;
			}
			// The "transparent iso" prefix is tested first, and each feature goes into exactly one
			// list.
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

}
