/*
 * Turns the terrain grid of one view level into the grid of another on a background JavaFX task: a
 * finer child grid, where each old hex becomes a block of expansionRatio by expansionRatio hexes,
 * or a coarser parent grid sampled from the old one. call() picks the direction from the old and
 * new level pair. Both paths first let setOffset store the scale factor and offsets in the map's
 * view, then move features, labels and notes through MapData, rebuild the terrain and rescale the
 * extra terrain keys. The child path also seeds mountain features, fills gaps by nearest neighbour
 * and paints sea under shore features. Status text reaches the caller's label through
 * updateMessage.
 */
package com.obvibex.ographer.task;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapLogic;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.ResourceType;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.undo.Point;
import com.obvibex.ographer.undo.PointInt;
import com.obvibex.ographer.undo.UndoActionGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.geometry.Point2D;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.util.Pair;

/**
 * Background Task to create a new Child Map.
 *
 */
public class ChildMapTask extends Task<MapData> {
	/**
	 * Obtained from mapUI once; every step edits this object in place, and call() returns the same
	 * instance.
	 */
	final MapData mapData;
	final MapUI mapUI;

	/**
	 * The level pair decides in call() whether a child or parent grid is built; both builders also
	 * read the newViewLevel field directly instead of their vl parameter.
	 */
	final ViewLevel oldViewLevel;
	final ViewLevel newViewLevel;
	/**
	 * These start at 0 and are written only by the matching setOffset branches; kingdomFactor is
	 * also read in branches that do not set it.
	 */
	int continentFactor;
	int kingdomFactor;
	int provinceFactor;
	/**
	 * Passed to both builders as expansionRatio, the number of child hexes per parent hex along
	 * each axis.
	 */
	final int numChildHexes;
	final boolean addRandomnessToNewTerrain;

	public ChildMapTask(MapUI mapUI, ViewLevel oldViewLevel, ViewLevel newViewLevel, Label status, int numChildHexes, boolean addRandomnessToNewTerrain) {
		this.mapData = mapUI.getMapData();
		this.mapUI = mapUI;
		this.oldViewLevel = oldViewLevel;
		this.newViewLevel = newViewLevel;
		this.numChildHexes = numChildHexes;
		this.addRandomnessToNewTerrain = addRandomnessToNewTerrain;

		// Binding the label to messageProperty makes every updateMessage call in this task appear
		// as the label text.
		status.textProperty().bind((ObservableValue) messageProperty());

	}

	/**
	 * Reads the old level's terrain before switching the UI to the new level. The two condition
	 * blocks cover disjoint pairs. Moving towards PROVINCE builds a child map, except WORLD or
	 * CONTINENT straight to PROVINCE. The reverse pairs build a parent map, except PROVINCE to
	 * WORLD or CONTINENT. Any other pair, such as the same level twice, changes no terrain but
	 * still recalculates the map size and redraws.
	 */
	@Override
	protected MapData call() throws InterruptedException {
		updateMessage("Starting . . .");
		Terrain[][] before = mapData.getTerrain(oldViewLevel);

		mapUI.setViewLevel(newViewLevel);

		if((oldViewLevel == ViewLevel.WORLD && newViewLevel == ViewLevel.CONTINENT)
				|| (oldViewLevel == ViewLevel.WORLD && newViewLevel == ViewLevel.KINGDOM)
				|| (oldViewLevel == ViewLevel.CONTINENT && newViewLevel == ViewLevel.KINGDOM)
				|| (oldViewLevel == ViewLevel.KINGDOM && newViewLevel == ViewLevel.PROVINCE)
		) {
			makeChildMapTEST(before, oldViewLevel, newViewLevel, numChildHexes, addRandomnessToNewTerrain);
			updateMessage("Made Child Map");
		}

		if((oldViewLevel == ViewLevel.CONTINENT && newViewLevel == ViewLevel.WORLD)
			|| (oldViewLevel == ViewLevel.KINGDOM && newViewLevel == ViewLevel.WORLD)
			|| (oldViewLevel == ViewLevel.KINGDOM && newViewLevel == ViewLevel.CONTINENT)
			    || (oldViewLevel == ViewLevel.PROVINCE && newViewLevel == ViewLevel.KINGDOM)		) {
			makeParentMapTEST(before, oldViewLevel, newViewLevel, numChildHexes);
			updateMessage("Made Parent Map");
		}
		mapUI.recaclulateMapSize();
		updateMessage("Overall Map size Recalculated.");

		mapUI.draw();

		updateMessage("Finished.");

		return mapData;
	}

	/**
	 * Builds a grid expansionRatio times smaller by sampling one old hex per new hex, the inverse
	 * of the seeding in makeChildMapTEST. This runs after setOffset and the relocation of
	 * features, labels and notes. In COLUMNS layout, odd new columns sample half a block lower; in
	 * ROWS layout, odd new rows sample half a block to the right.
	 */
	public void makeParentMapTEST(Terrain[][] input, ViewLevel priorvl, ViewLevel vl, int expansionRatio) {
		setOffset(priorvl, vl, expansionRatio);

		//update Features and MapLabels to correctly set new locations
		updateMessage("Updating features...");
		for(Feature f : mapData.getFeatures()) {
			mapData.updateFeatureLocationNewLevel(priorvl, vl, f);
		}

		updateMessage("Updating labels...");
		for(MapLabel ml : mapData.getMapLabels()) {
			mapData.updateMapLabelLocationNewLevel(priorvl, vl, ml);
		}

		for(Note n: mapData.getNotes()) {
			mapData.updateNoteLocationNewLevel(priorvl, vl, n);
		}


		updateMessage("Setting up new terrain level...");
		Terrain[][] t2 = null;
		// Integer half of the ratio (3 gives 1, 4 gives 2); it is the sample shift for odd columns
		// or rows.
		int halfexpansion = expansionRatio/2;
		if(mapData.getTileOrientation() == HexOrientation.COLUMNS) {
			// Example: a 10 by 9 old grid with ratio 3 gives 10/3 = 3 columns, plus one for
			// remainder 1, so 4. The 9/3 = 3 rows stay at 3 because remainder 0 is not above 1.
			// Rows only grow when the remainder exceeds halfexpansion, since odd columns sample
			// halfexpansion further down.
			int numcols = (input.length / expansionRatio);
			if(input.length % expansionRatio > 0) {
				numcols ++;
			}
			int numrows = (input[0].length / expansionRatio);
			if(input[0].length % expansionRatio > halfexpansion) {
				numrows ++;
			}
			t2 = new Terrain[numcols][numrows];

			//Create new terrain nearest to each old terrain cell (which maps cleanly)
			int count = 0;
			count = 0;
			for(int col = 0; col < t2.length; col++) {
				for (int row = 0; row < t2[0].length; row++) {
					// With ratio 3, new cell (1,2) reads old cell (3, 2*3+1) = (3,7).
					int oldx = col * expansionRatio;
					int oldy = row * expansionRatio + ((col%2) == 0 ? 0 : halfexpansion); //shift every odd by one to effectively do a Nearest Neighbor analysis
					t2[col][row] = input[oldx][oldy].clone();

					count++;
					updateMessage("Creating: " + count + "/" + (t2.length * t2[0].length));
				}
			}

		} else {
			// Mirror of the COLUMNS case: columns grow only when the remainder exceeds
			// halfexpansion, because odd rows shift the sample right, while rows grow for any
			// remainder.
			int numcols = (input.length / expansionRatio);
			if(input.length % expansionRatio > halfexpansion) {
				numcols ++;
			}
			int numrows = (input[0].length / expansionRatio);
			if(input[0].length % expansionRatio > 0) {
				numrows ++;
			}
			t2 = new Terrain[numcols][numrows];

			//Create new terrain nearest to each old terrain cell (which maps cleanly)
			int count = 0;
			count = 0;
			for(int col = 0; col < t2.length; col++) {
				for (int row = 0; row < t2[0].length; row++) {
					int oldx = col * expansionRatio + ((row%2) == 0 ? 0 : halfexpansion); //shift every odd by one to effectively do a Nearest Neighbor analysis
					int oldy = (row) * expansionRatio ;
					t2[col][row] = input[oldx][oldy].clone();

					count++;
					updateMessage("Creating: " + count + "/" + (t2.length * t2[0].length));
				}
			}

		}

		mapData.setTerrain(t2, newViewLevel);

		//Update ExtraTerrainByLayer
		Map<MapLayer, Map<Point, Terrain>> extraTerrainNew = new HashMap<>();

		// Extra terrain keys are divided by the ratio into fresh maps. When several old keys land
		// on the same new point, the last one put overwrites the earlier ones. Building new maps,
		// then clearing and refilling the outer map, avoids changing key sets while they are being
		// iterated.
		for(MapLayer ml: mapData.getExtraTerrainByLayer().keySet()) {
			Map<Point, Terrain> map = mapData.getExtraTerrainByLayer().get(ml);
			Map<Point, Terrain> newMap = new HashMap<>();

			for(Point pt: map.keySet()) {

				Point newPt= new Point(pt.getX()/expansionRatio, pt.getY()/expansionRatio);
				newMap.put(newPt, map.get(pt));
			}

			map.clear();
			extraTerrainNew.put(ml, newMap);
		}

		mapData.getExtraTerrainByLayer().clear();
		mapData.getExtraTerrainByLayer().putAll(extraTerrainNew);


		// Runs after setTerrain; the new level's triangle size is the old level's times the ratio.
		newViewLevel.setTriangleSize(mapData.getView().getTriangleSize(oldViewLevel) * expansionRatio, mapData);

	}


	/**
	 * Builds a grid expansionRatio times larger. Every cell starts Blank (null for PROVINCE), each
	 * old hex is copied into one seed cell of its block, and non-province maps are then filled
	 * around the seeds. Before that, mountain features become mountain terrain on their old hex.
	 * After the terrain is stored, mountains are replaced through MapLogic, shore features paint
	 * sea cells, and extra terrain keys are multiplied by the ratio.
	 */
	public void makeChildMapTEST(Terrain[][] input, ViewLevel priorvl, ViewLevel vl, int expansionRatio, boolean addRandomnessToNewTerrain) {
		Terrain[][] terrainForFeatures = null;
		boolean hasMountains = false;
		boolean hasShores = false;

		//New set of Terrain Types matching new Mountain Feature Types
		List<String> mountainTypes = new ArrayList<>();
		List<String> mountainDeciduousTypes = new ArrayList<>();
		List<String> mountainEvergreenTypes = new ArrayList<>();
		List<String> mountainJungleTypes = new ArrayList<>();
		List<String> mountainMixedTypes = new ArrayList<>();
		List<String> mountainArcticTypes = new ArrayList<>();
		List<String> volcanoTypes = new ArrayList<>();

		List<String> deciduousTerrainTypes = new ArrayList<>();
		List<String> evergreenTerrainTypes = new ArrayList<>();
		List<String> jungleTerrainTypes = new ArrayList<>();
		List<String> mixedTerrainTypes = new ArrayList<>();
		List<String> arcticTerrainTypes = new ArrayList<>();
		List<String> volcanoTerrainTypes = new ArrayList<>();

		// Only a layer named exactly "Mountains" switches on the mountain handling below.
		for(MapLayer ml: mapData.getMapLayers()) {
			if(ml.getName().equals("Mountains")) {
				hasMountains = true;
			}
		}

		// MapLogic fills the type lists here, and terrainForFeatures gets one slot per old hex.
		if(hasMountains) {
			MapLogic.replaceMountainsSetupFeatures(mountainTypes, mountainArcticTypes,
					mountainDeciduousTypes, mountainEvergreenTypes, mountainJungleTypes, mountainMixedTypes, volcanoTypes);
			MapLogic.replaceMountainsSetupTerrain(mapData, arcticTerrainTypes,
					deciduousTerrainTypes, evergreenTerrainTypes, jungleTerrainTypes, mixedTerrainTypes, volcanoTerrainTypes);


			// A null slot means no mountain feature covers that hex, so its seed keeps the copied
			// terrain.
			terrainForFeatures = new Terrain[input.length][input[0].length];
			for(int i=0; i<terrainForFeatures.length; i++) {
				for(int j=0; j<terrainForFeatures[0].length;j++) {
					terrainForFeatures[i][j] = null;
				}
			}
		}

		for(Feature f : mapData.getFeatures()) {
			// Any feature whose type name begins with "Isometric Region/Shore " turns on the shore
			// painting after the grid is built.
			if(f.getTypeName().startsWith("Isometric Region/Shore ")) {
				hasShores = true;
			}
//TODO Somehow account for added Mountain Terrain
			if(f.getMapLayer().getName().equals("Mountains")) {
				Point2D pt = f.getLocation(priorvl);
				if(pt == null) {
					continue;
				}

				// Converts the feature's model position at the old level into the old grid's hex
				// index.
				PointInt loc = mapData.getTerrainFromModelPt(pt.getX(), pt.getY());
				String[] forestTypes = {"Deciduous", "Evergreen", "Mixed", "Jungle"}; //TODO enum
				// In COLUMNS layout an "Evergreen" mountain becomes "ISO Cols/Mountain Evergreen
				// Forest A". If a name contains several forest words, the last one in the array
				// wins.
				for(int k=0; k<forestTypes.length; k++) {
					if(f.getTypeName().contains(forestTypes[k])) {
						terrainForFeatures[loc.getX()][loc.getY()] = new Terrain("ISO "
								+ (mapData.getTileOrientation() == HexOrientation.COLUMNS ? "Cols" : "Rows") //vertical images
								+ "/Mountain " + forestTypes[k] + " Forest A", true);
					}
				}

				// A mountain without a forest word gets the base mountain terrain instead.
				if(terrainForFeatures[loc.getX()][loc.getY()] == null) { //Some Mountains have no forest
					System.out.println("got a plain mountain");
					String tName = "ISO " + (mapData.getTileOrientation() == HexOrientation.COLUMNS ? "Cols" : "Rows") //vertical images
							+ "/Mountain Base A";
					System.out.println(loc.getX() + "," + loc.getY() + " " + tName);
					terrainForFeatures[loc.getX()][loc.getY()] = new Terrain(tName, true);
					System.out.println("succcess");
				}
				// Clears every level flag except the prior level's.
				if(priorvl != ViewLevel.WORLD) {
					f.setWorld(false);
				}
				if(priorvl != ViewLevel.CONTINENT) {
					f.setContinent(false);
				}
				if(priorvl != ViewLevel.KINGDOM) {
					f.setKingdom(false);
				}
				if(priorvl != ViewLevel.PROVINCE) {
					f.setProvince(false);
				}
			}
		}

		// The factor and offsets are stored in the view before features, labels and notes are
		// moved, the same order as in the parent path.
		setOffset(priorvl, vl, expansionRatio);

		//update Features and MapLabels to correctly set new locations
		updateMessage("Updating Feature Locations...");
		for(Feature f : mapData.getFeatures()) {
			mapData.updateFeatureLocationNewLevel(priorvl, vl, f);
		}

		updateMessage("Updating MapLabel Locations...");
		for(MapLabel ml : mapData.getMapLabels()) {
			mapData.updateMapLabelLocationNewLevel(priorvl, vl, ml);
		}

		for(Note n: mapData.getNotes()) {
			mapData.updateNoteLocationNewLevel(priorvl, vl, n);
		}



		Terrain[][] t2 = null;

		int startcol = 0;
		int startrow = 0;

		updateProgress(0, input.length * input[0].length);

		int halfexpansion = expansionRatio/2;

		if(mapData.getTileOrientation() == HexOrientation.COLUMNS) {
			int endcol = input.length;
			int endrow = input[0].length;

			// Example: a 4 by 3 old grid with ratio 3 gives a 12 by 9 child grid; startcol and
			// startrow stay 0.
			t2 = new Terrain[(endcol-startcol) * expansionRatio  ][(endrow-startrow) * expansionRatio];


			int count = 0;
			for(int col = 0; col < t2.length; col++) {
				for (int row = 0; row < t2[0].length; row++) {
					//TODO If NEXT to nearest neighbor, but viewlevel is continent, make all blank
					t2[col][row] = vl == ViewLevel.PROVINCE ? null /*Blank/Black */: new Terrain("Blank", false);

					count++;
					updateProgress(count, t2.length * t2[0].length);
					updateMessage("Allocating " + count + "/" + (t2.length * t2[0].length * 2));
				}
			}


			// Seeds one cell per old hex: old (col,row) goes to (col*ratio, row*ratio), plus
			// halfexpansion rows on odd columns. With ratio 3, old (1,2) lands on (3,7). The
			// largest target row, (rows-1)*ratio + halfexpansion, stays inside the grid.
			count = 0;
			for(int row = 0; row < input[0].length; row++) {
				for (int col = 0; col < input.length; col++) {
					int newx = col * expansionRatio ;
					int newy = row * expansionRatio + ((col%2) == 0 ? 0 : halfexpansion); //shift every odd by one to effectively do a Nearest Neighbor analysis
					t2[newx][newy] = input[col][row].clone();

					// A mountain feature on this old hex replaces the copied terrain at the seed.
					if(terrainForFeatures != null && terrainForFeatures[col][row] != null) {
						t2[newx][newy] = terrainForFeatures[col][row].clone();
					}

					count++;
					updateMessage("Creating: " + count + "/" + (input.length * input[0].length));
				}
			}

		} else {
			int endcol = input.length;
			int endrow = input[0].length;

			t2 = new Terrain[(endcol-startcol) * expansionRatio  ][(endrow-startrow) * expansionRatio];


			int count = 0;
			for(int col = 0; col < t2.length; col++) {
				for (int row = 0; row < t2[0].length; row++) {
					t2[col][row] = vl == ViewLevel.PROVINCE ? null /*Blank/Black */: new Terrain("Blank", false);

					count++;
					updateProgress(count, t2.length * t2[0].length * 2);
					updateMessage("Allocating " + count + "/" + (t2.length * t2[0].length * 2));
				}
			}

			//Create new terrain
			count = 0;
			// ROWS layout shifts the seed right by halfexpansion on odd rows instead.
			for(int col = 0; col < input.length; col++) {
				for (int row = 0; row < input[0].length; row++) {
					int newy = row * expansionRatio;
					int newx = col * expansionRatio + ((row%2) == 0 ? 0 : halfexpansion); //shift every odd by one to effectively do a Nearest Neighbor analysis
					t2[newx][newy] = input[col][row].clone();

					if(terrainForFeatures != null && terrainForFeatures[col][row] != null) {
						t2[newx][newy] = terrainForFeatures[col][row].clone();
					}

					count++;
					updateMessage("Creating: " + count + "/" + (input.length * input[0].length));
				}
			}

		}

		// The test uses the newViewLevel field, which call() also passed in as vl.
		if(newViewLevel != ViewLevel.PROVINCE) { //Provinces don't auto-fill; everything else does
			runNearestNeighborFill(t2, expansionRatio, addRandomnessToNewTerrain);
		}



		newViewLevel.setTriangleSize(mapData.getView().getTriangleSize(oldViewLevel) * expansionRatio, mapData);


		// Stored before the shore painting, whose changeTerrain calls name newViewLevel rather
		// than take t2.
		mapData.setTerrain(t2, newViewLevel);


		if(hasMountains) {
			// Uses a fresh undo group that is not kept afterwards.
			MapLogic.replaceMountains(new UndoActionGroup(), newViewLevel, mapData, t2, mapData.getMapLayer("Mountains"));
		}


		// Each shore feature placed at the old level is laid over its child block. The icon is cut
		// into (ratio*4/3) by ratio sections, and each section samples up to four pixels. A
		// section becomes a sea cell when none of its in-bounds samples has opacity under 0.5.
		if(hasShores) {
			String colsOrRows = mapData.getTileOrientation() == HexOrientation.COLUMNS ? "Cols" : "Rows";

			for(Feature f : mapData.getFeatures()) {
				Point2D pt = f.getLocation(oldViewLevel);
				// Features that are not shores or have no position at the old level are skipped.
				if(pt == null || !f.getTypeName().startsWith("Isometric Region/Shore ")) {
					continue;
				}

				// Clears each level flag that is set, except the old level's.
				if(f.isWorld() && oldViewLevel != ViewLevel.WORLD) {
					f.setWorld(false); //TODO delete Feature if not at this level. (Prompt first?!)
				}
				if(f.isContinent() && oldViewLevel != ViewLevel.CONTINENT) {
					f.setContinent(false);
				}
				if(f.isKingdom() && oldViewLevel != ViewLevel.KINGDOM) {
					f.setKingdom(false);
				}
				if(f.isProvince() && oldViewLevel != ViewLevel.PROVINCE) {
					f.setProvince(false);
				}

				//Important code for Flipping
				Image image = f.getType().getIcon();
				//Convert feature points into Terrain so that feature are consistent across levels. Don't worry about exact positioning - not possible
				PointInt terrainCoordinate = mapData.getTerrainFromModelPt(pt.getX(), pt.getY());

				// Uses the COLUMNS seed formula (odd column shifts the row) for both layouts.
				int newx = terrainCoordinate.getX() * expansionRatio ;
				int newy = terrainCoordinate.getY() * expansionRatio + ((terrainCoordinate.getX() %2) == 0 ? 0 : halfexpansion);

				// Integer arithmetic: with ratio 3, 3*4/3 - 1 = 3, so the width is split into
				// thirds for 4 sample columns, and the height into thirds. With ratio 2, 2*4/3 - 1
				// = 1, so one section spans the full width.
				double imageSectionWidth = image.getWidth() / ( expansionRatio * 4 / 3 - 1);
				double imageSectionHeight = image.getHeight() / ( expansionRatio);

				for(int x=0; x< expansionRatio* 4 / 3; x++) { //4/3 because the icons are canvased to ensure maps align  //TODO check based on IsFlipped?
					for(int y=0; y< expansionRatio; y++) {
						//see if it's water at the center
						boolean isWater = true;

						for(int i=0; i < 2; i++) { //TODO swap quiadrants depending on Flips
							// Samples at one and two thirds of a section width, starting half a
							// section before x. For x = 0 that gives -w/6, skipped as outside, and
							// +w/6. A section with no point inside the icon stays water.
							double imageX = imageSectionWidth * x - imageSectionWidth/2 + (imageSectionWidth * (i+1) / 3);

							if(imageX < 0 || imageX > image.getWidth() - 1) {
								continue;
							}

							for(int j=0; j < 2; j++) {  //TODO swap quiadrants depending on Flips
								double imageY = imageSectionHeight * y - imageSectionHeight/2 + (imageSectionHeight * (j+1) / 3);

								if(imageY < 0 || imageY > image.getHeight() - 1) {
									continue;
								}

								// Flips mirror the sample point, so the test matches the icon as
								// drawn.
								double sampleX = imageX;
								if(f.isHorizontalFlip()) {
									sampleX = image.getWidth() - imageX;
								}
								if(f.isVerticalFlip()) {
									imageY = image.getHeight() - imageY;
								}

								PixelReader pr = image.getPixelReader();

								// Any sampled pixel under half opacity marks the section as not
								// water and stops both sampling loops.
								if(pr.getColor((int)sampleX, (int)imageY).getOpacity() < .5) {
									isWater = false;
									break;
								}
							}
							if(isWater == false) {
								break; //don't check other side
							}
						}
						if(isWater) {
							// Centres the block on the seed. In COLUMNS layout with ratio 3, x
							// 0..3 and y 0..2 map to columns newx-1..newx+2 and rows
							// newy-1..newy+1. ROWS layout subtracts the two offsets the other way
							// round.
							int col = mapData.getTileOrientation() == HexOrientation.COLUMNS ? newx +x - (4*expansionRatio / 3 - 1) /2 : newx +x - (expansionRatio) /2;
							int row = mapData.getTileOrientation() == HexOrientation.COLUMNS  ? newy +y - expansionRatio /2 : newy +y - (4*expansionRatio / 3 - 1) /2;

							// The hex is written only when it lies inside the child grid.
							// Resources of the existing cell are passed on, so t2[col][row] must
							// be non-null; a PROVINCE hole gets a Blank terrain first.
							if(col >= 0 && col < t2.length && row >= 0 && row < t2[0].length) { //Ugly! convert x and y
								if(t2[col][row] == null) {
									t2[col][row] = new Terrain("Blank", false);
								}
								Terrain t = new Terrain("ISO " + colsOrRows + "/Water Sea", true);
								List<Terrain> tl = new ArrayList<>();
								tl.add(t);
								// Replaces the cell with sea at newViewLevel through MapData, with
								// a throwaway undo group, passing the cell's current resources
								// through.
								mapData.changeTerrain(new UndoActionGroup(), tl, new Point2D(col,row), newViewLevel, newViewLevel, false, null, false, false, false, 100, t2[col][row].getExtraInfo().getResources());
							}

						}
					}
				}

			}

		}


		//Scale ExtraTerrain
		Map<MapLayer, Map<Point, Terrain>> extraTerrainNew = new HashMap<>();

		// Extra terrain keys are multiplied by the ratio, so key (2,5) becomes (6,15) with ratio
		// 3.
		for(MapLayer ml: mapData.getExtraTerrainByLayer().keySet()) {
			Map<Point, Terrain> map = mapData.getExtraTerrainByLayer().get(ml);
			Map<Point, Terrain> newMap = new HashMap<>();

			for(Point pt: map.keySet()) {

				Point newPt= new Point(pt.getX()*expansionRatio, pt.getY()*expansionRatio);
				newMap.put(newPt, map.get(pt));
			}
			map.clear();
			extraTerrainNew.put(ml, newMap);
		}

		mapData.getExtraTerrainByLayer().clear();
		mapData.getExtraTerrainByLayer().putAll(extraTerrainNew);

	}

	/**
	 * Records in the map's view the factor of a level boundary and an offset pair from
	 * computeOffsets, treating WORLD, CONTINENT, KINGDOM and PROVINCE as a chain. Each pair of
	 * different levels sets one factor and one pair of H/V offsets. Skipped levels pass a product
	 * of factors. Example: WORLD to KINGDOM with a stored continent factor of 4 and spi 3 computes
	 * offsets for 12, i.e. 5.5 on each axis. Same-level pairs change nothing.
	 */
	private void setOffset(ViewLevel priorvl, ViewLevel newvl, int spi) {

		switch(priorvl) {
			case WORLD:
				switch(newvl) {
					case WORLD:
						break;
					case CONTINENT: {
						continentFactor = spi;
						mapData.getView().setContinentFactor(continentFactor);
						Pair<Double, Double> p1 = computeOffsets(continentFactor);
						mapData.getView().setWorldToContinentHOffset(p1.getKey());
						mapData.getView().setWorldToContinentVOffset(p1.getValue());
						break;
					}
					case KINGDOM: {
						kingdomFactor = spi;
						mapData.getView().setKingdomFactor(kingdomFactor);
						Pair<Double, Double> p2 = computeOffsets(mapData.getView().getContinentFactor() * kingdomFactor);
						mapData.getView().setContinentToKingdomHOffset(p2.getKey());
						mapData.getView().setContinentToKingdomVOffset(p2.getValue());
						break;
					}
					case PROVINCE:
						provinceFactor = spi;
						mapData.getView().setProvinceFactor(provinceFactor);
						Pair<Double, Double> p3 = computeOffsets(mapData.getView().getProvinceFactor() * mapData.getView().getContinentFactor() * kingdomFactor);
						mapData.getView().setKingdomToProvinceHOffset(p3.getKey());
						mapData.getView().setKingdomToProvinceVOffset(p3.getValue());
				}
				break;
			case CONTINENT:
				switch(newvl) {
					case WORLD:
						continentFactor = spi;
						mapData.getView().setContinentFactor(continentFactor);
						Pair<Double, Double> p1 = computeOffsets(continentFactor);
						mapData.getView().setWorldToContinentHOffset(p1.getKey());
						mapData.getView().setWorldToContinentVOffset(p1.getValue());
						break;
					case CONTINENT:
						break;
					case KINGDOM: {
						kingdomFactor = spi;
						mapData.getView().setKingdomFactor(kingdomFactor);
						Pair<Double, Double> p2 = computeOffsets(kingdomFactor);
						mapData.getView().setContinentToKingdomHOffset(p2.getKey());
						mapData.getView().setContinentToKingdomVOffset(p2.getValue());
						break;
					}
					case PROVINCE:
						provinceFactor = spi;
						mapData.getView().setProvinceFactor(provinceFactor);
						Pair<Double, Double> p3 = computeOffsets(mapData.getView().getProvinceFactor() * kingdomFactor);
						mapData.getView().setKingdomToProvinceHOffset(p3.getKey());
						mapData.getView().setKingdomToProvinceVOffset(p3.getValue());
				}
				break;
			case KINGDOM:
				switch(newvl) {
					case WORLD:
						continentFactor = spi;
						mapData.getView().setContinentFactor(continentFactor);
						Pair<Double, Double> p1 = computeOffsets(mapData.getView().getKingdomFactor() * continentFactor);
						mapData.getView().setWorldToContinentHOffset(p1.getKey());
						mapData.getView().setWorldToContinentVOffset(p1.getValue());
						break;
					case CONTINENT: {
						kingdomFactor = spi;
						mapData.getView().setKingdomFactor(kingdomFactor);
						Pair<Double, Double> p2 = computeOffsets(kingdomFactor);
						mapData.getView().setContinentToKingdomHOffset(p2.getKey());
						mapData.getView().setContinentToKingdomVOffset(p2.getValue());
						break;
					}
					case KINGDOM:
						break;
					case PROVINCE:
						provinceFactor = spi;
						mapData.getView().setProvinceFactor(provinceFactor);
						Pair<Double, Double> p3 = computeOffsets(provinceFactor);
						mapData.getView().setKingdomToProvinceHOffset(p3.getKey());
						mapData.getView().setKingdomToProvinceVOffset(p3.getValue());
				}
				break;
			case PROVINCE:
				switch(newvl) {
					case WORLD:
						continentFactor = spi;
						mapData.getView().setContinentFactor(mapData.getView().getContinentFactor());
						Pair<Double, Double> p1 = computeOffsets(mapData.getView().getProvinceFactor() * mapData.getView().getKingdomFactor() * continentFactor);
						mapData.getView().setWorldToContinentHOffset(p1.getKey());
						mapData.getView().setWorldToContinentVOffset(p1.getValue());
						break;
					case CONTINENT: {
						kingdomFactor = spi;
						mapData.getView().setKingdomFactor(kingdomFactor);
						Pair<Double, Double> p2 = computeOffsets(mapData.getView().getProvinceFactor() * kingdomFactor);
						mapData.getView().setContinentToKingdomHOffset(p2.getKey());
						mapData.getView().setContinentToKingdomVOffset(p2.getValue());
						break;
					}
					case KINGDOM:
						provinceFactor = spi;
						mapData.getView().setProvinceFactor(provinceFactor);
						Pair<Double, Double> p = computeOffsets(provinceFactor);
						mapData.getView().setKingdomToProvinceHOffset(p.getKey());
						mapData.getView().setKingdomToProvinceVOffset(p.getValue());
						break;
					case PROVINCE:
						break;
				}
		}
	}

	/**
	 * Midpoint index of a block of factor hexes, the same on both axes: factor 3 gives (1.0, 1.0),
	 * factor 4 gives (1.5, 1.5).
	 */
	private Pair<Double, Double> computeOffsets(int factor) {
		return new Pair<>((factor-1.0)/2, (factor-1.0)/2);
	}

	//Fills in the blank hexes of a new child map; not used for Provinces
	protected void runNearestNeighborFill(Terrain[][] terrainorig, int expansionRatio, boolean addRandomnessToNewTerrain) {
		// Snapshot so choices depend on the grid as seeded, not on cells filled earlier in this
		// pass. It holds a fresh Terrain carrying only the type name for each non-null cell; both
		// grids are then aligned with offsets 0,0.
		Terrain[][] terrainCopy = new Terrain[terrainorig.length][terrainorig[0].length];

		updateMessage("Copying");
		int count = 0;
		int total = terrainorig.length * terrainorig[0].length;
		for(int x = 0; x<terrainorig.length; x++) {
			for(int y=0 ; y<terrainorig[0].length; y++) {
				if(terrainorig[x][y] == null) {
					terrainCopy[x][y] = null;
				} else {
					terrainCopy[x][y] = new Terrain(terrainorig[x][y].getTypeName(), false);
				}
				count++;
				updateMessage("Copying: " + count + "/" + total);
			}
		}

		count =0;

		for(int x = 0; x<terrainorig.length; x++) {
			for(int y=0 ; y<terrainorig[0].length; y++) {
				runNearestNeighborFillSingle(mapData, terrainorig, terrainCopy, x, y, expansionRatio, addRandomnessToNewTerrain, 0, 0);
				count++;
				updateMessage("Fill in hexes: " + count + "/" + total);
			}
		}
	}

	//xStart and yStart mark the location of terrainOrig in terrainCopy
	public static void runNearestNeighborFillSingle(MapData md, Terrain[][] terrainOrig, Terrain[][] terrainCopy, int x, int y, int levelFacter, boolean addRandomnessToNewTerrain, int xStart, int yStart) {
		if(terrainCopy[x-xStart][y-yStart] == null || terrainCopy[x-xStart][y-yStart].getTypeName().equals("Blank")) { //only replace empty terrain

			TreeMap<Double, Point> distancesToClosestHexes = new TreeMap<>();
			TreeMap<Double, String> distancesToTerrainNames = new TreeMap<>();
			TreeSet<Double> distances = new TreeSet<>();

			// The window spans [x-levelFacter, x+levelFacter) clipped to the grid; with
			// levelFacter 3 and x 0 that is columns 0..2.
			int maxx = Math.min(terrainOrig.length, x+levelFacter);
			for(int x2 = Math.max(0, x-levelFacter); x2<maxx; x2++) {
				// The .4 shift approximates hex centres: COLUMNS layout moves the candidate's row,
				// ROWS layout moves its column.
				double adjx2 = md.getTileOrientation() == HexOrientation.COLUMNS ? x2 : x2 - .4; //Approximating "center" of hexes based on whether it is column oriented or row oriented
				int maxy = Math.min(terrainOrig[0].length, y+levelFacter);
				for(int y2=Math.max(0,y-levelFacter); y2<maxy; y2++) {
					double adjy2 = md.getTileOrientation() == HexOrientation.COLUMNS ? y2 - .4 : y2;

					//Check based on old data; considered terrain based on new terrain
					if(x2-xStart >= 0 && y2-yStart >= 0 && terrainCopy[x2-xStart][y2-yStart] != null && !terrainCopy[x2-xStart][y2-yStart].getTypeName().equals("Blank") && terrainCopy[x2-xStart][y2-yStart].isSavable()) {
						double rand = 0; //TODO add randomness?

						// Manhattan distance from the target cell to the shifted candidate.
						double distance = (Math.abs(x-adjx2)) + (Math.abs(y-adjy2)) + rand;

						if(!terrainCopy[x2-xStart][y2-yStart].getTypeName().equals("Empty") ) {
							// A jitter below 0.001 keeps equal distances from overwriting each
							// other as TreeMap and TreeSet keys.
							Double d = distance + Math.random()/1000;
							distances.add(d);
							distancesToClosestHexes.put(d, new Point(x2, y2));
							distancesToTerrainNames.put(d, terrainCopy[x2-xStart][y2-yStart].getTypeName()); //TODO remove
						}
					}
				}
			}

			if(distancesToClosestHexes.size() == 0) {
				return;
			}

			// A null target gets a Blank Terrain so the setters below have an object, but only
			// once a candidate exists.
			if(terrainOrig[x][y] == null) {
				terrainOrig[x][y] = new Terrain("Blank" , false);
			}

			int tries = 0;
			double totalDistances = 0;
			for(double d: distances) {
				totalDistances += d;
			}

			//Randomly pick closer terrain the lower the distance
			Point chosenHex = null;
			// Ignoring jitter, distances 1, 2 and 3 give a total of 6. Draws below 3 pick the
			// distance-1 hex, draws in [3,4) pick the distance-2 hex, and draws of 4 or more leave
			// chosenHex null and fall back to the closest hex.
			double randomDistance = Math.random() * totalDistances; //between 0 and totalDistances
			double priorDistance = 0;
			Double[] distancesArray = distances.toArray(new Double[0]);
			for(int i=0; i<distancesArray.length; i++ ) {

				double d= distancesArray[i];

				double distanceToCompare = distancesArray[distancesArray.length - 1 - i] + priorDistance;

				if(randomDistance < distanceToCompare) {
					chosenHex = distancesToClosestHexes.get(d);
					break;
				}
				priorDistance = priorDistance + distances.last() - d;
			}

			if(chosenHex == null) {
				chosenHex = distancesToClosestHexes.get(distances.first()); //TODO temp
			}

			// Source values are read from terrainOrig at the chosen position; only the choice came
			// from the snapshot.
			terrainOrig[x][y].setType(MapLogic.getNewType(terrainOrig[(int)chosenHex.getX()][(int)chosenHex.getY()].getTypeName(), addRandomnessToNewTerrain), false);
			terrainOrig[x][y].setIcy(terrainOrig[(int)chosenHex.getX()][(int)chosenHex.getY()].isIcy());
			terrainOrig[x][y].setBackgroundColor(terrainOrig[(int)chosenHex.getX()][(int)chosenHex.getY()].getBackgroundColor());
			int elev = terrainOrig[(int)chosenHex.getX()][(int)chosenHex.getY()].getElevation();
			// Elevation becomes a value in [0.9, 1.1) times the source, so a source of 100 gives
			// 90 to 109 after the cast.
			terrainOrig[x][y].setElevation((int) ( elev *.90 + Math.random() * elev *.20)); //20% Randomness

			for( ResourceType k: ResourceType.values()) { //TODO does nto work for Isometric
				byte b = terrainOrig[(int)chosenHex.getX()][(int)chosenHex.getY()].getExtraInfo().getOneResource(k.name());
				// The same ±10% jitter applies per resource, and the result is cast back to a
				// byte.
				b = (byte) (b *.90 + Math.random() * b *.20); //20% Randomness
				terrainOrig[x][y].setOneResource(k.name(), b);
			}


		} else {
			// A cell that already has terrain keeps its type: setType is called with its own name,
			// and its elevation and resources get the same ±10% jitter.
			if(terrainOrig[x][y] == null) {
				terrainOrig[x][y] = new Terrain("Blank", false);
			}
			terrainOrig[x][y].setType(terrainOrig[x][y].getTypeName(), false);
			terrainOrig[x][y].setElevation(terrainOrig[x][y].getElevation()); //Can clean up?

			int elev = terrainOrig[x][y].getElevation();
			terrainOrig[x][y].setElevation((int) ( elev *.90 + Math.random() * elev *.20)); //20% Randomness
			for( ResourceType k: ResourceType.values()) { //TODO does nto work for Isometric
				byte b = terrainOrig[x][y].getExtraInfo().getOneResource(k.name());
				b = (byte) (b *.90 + Math.random() * b *.20); //20% Randomness
				terrainOrig[x][y].setOneResource(k.name(), b);
			}

		}
	}


	//For Nearest Neighbor from Continent/World to Province. Unlike running From Kingdom/Province, Provinces are much further apart so they don't automatically connect via Nearest Neighbor
	public static void runNearestNeighborFillProvinceSingle(MapData md, Terrain[][] terrain, int x, int y, int levelFactor, boolean addRandomnessToNewTerrain) {
		if(terrain[x][y] == null || terrain[x][y].getTypeName().equals("Blank")) { //only replace empty terrain
			double closestdistance = Double.MAX_VALUE;
			Point closestHex = null;

			int maxx = Math.min(terrain.length, x+levelFactor);
			for(int x2 = Math.max(0, x-levelFactor); x2<maxx; x2++) {
				double adjx2 = md.getTileOrientation() == HexOrientation.COLUMNS ? x2 - (0.5) : x2 - 0.5 ; //Approximating "center" of hexes based on whether it is column oriented or row oriented
				int maxy = Math.min(terrain[0].length, y+levelFactor);
				for(int y2=Math.max(0,y-levelFactor); y2<maxy; y2++) {
					double adjy2 = md.getTileOrientation() == HexOrientation.COLUMNS ? y2 - 0.5 : y2 ;

					// Lattice test matching the child seeding. For COLUMNS with levelFactor 3,
					// column 0 accepts rows 0, 3, 6…, and column 3 (an odd block) accepts rows 1,
					// 4, 7… because 3/2 = 1. ROWS applies the same rule with axes swapped.
					if(x2>= 0 && y2>=0 && (md.getTileOrientation()!=HexOrientation.COLUMNS || ( (x2 % (levelFactor) == 0) && (((x2/levelFactor)%2) != 0 || (y2 % (levelFactor) == 0))
							&& (((x2/levelFactor)%2) != 1 || (y2 % (levelFactor) == levelFactor/2))))
							&& (md.getTileOrientation()!=HexOrientation.ROWS || ( y2 % (levelFactor) == 0 && (((y2/levelFactor)%2) != 0 || (x2 % (levelFactor) == 0))
									&& (((y2/levelFactor)%2) != 1 || (x2 % (levelFactor) == levelFactor/2))))) {
						if (terrain[x2][y2] == null || terrain[x2][y2].getTypeName().equals("Blank") ||
								!terrain[x2][y2].isSavable()) { //TODO update savable to not be set here?
							continue;
						}

						// Both layouts shift the candidate's column by 0.5; only COLUMNS also
						// shifts its row.
						double distance = (Math.abs(x - adjx2)) + (Math.abs(y - adjy2));

						if(terrain[x2][y2].getTypeName().equals("Empty") ||  (distance >= closestdistance)) {
							continue;
						}

						closestdistance = distance;
						closestHex = new Point(x2,y2);
					}
				}
			}

			// No lattice source in the window leaves the cell unchanged.
			if(closestdistance == Double.MAX_VALUE) {
				return;
			}

			if(terrain[x][y] == null) {
				terrain[x][y] = new Terrain("Blank" , false);
			}

			if(closestHex == null || terrain[x][y] == null) {
				System.out.println("closesthex null");
			}

			int closestHexX = (int)closestHex.getX();
			int closestHexY = (int)closestHex.getY();

			terrain[x][y].setType(MapLogic.getNewType(terrain[closestHexX][closestHexY].getTypeName(), addRandomnessToNewTerrain), false);
			terrain[x][y].setIcy(terrain[closestHexX][closestHexY].isIcy());
			terrain[x][y].setBackgroundColor(terrain[closestHexX][closestHexY].getBackgroundColor());
			int elev = terrain[closestHexX][closestHexY].getElevation();
			terrain[x][y].setElevation((int) ( elev *.9 + Math.random() * elev *.2)); //20% Randomness

			for( ResourceType k: ResourceType.values()) { //TODO does not work for Isometric business
				byte b = terrain[closestHexX][closestHexY].getExtraInfo().getOneResource(k.name());
				b = (byte) (b *.90 + Math.random() * b *.20); //20% Randomness
				terrain[x][y].setOneResource(k.name(), b);
			}
			// The source test above skips unsavable cells, so this cell cannot feed later fills.
			terrain[x][y].setSavable(false);

		} else {
			// A cell that already has terrain keeps its type and only has its elevation and
			// resources jittered by ±10%.
			if(terrain[x][y] == null) {
				terrain[x][y] = new Terrain("Blank", false);
			}
			terrain[x][y].setType(terrain[x][y].getTypeName(), false);
			terrain[x][y].setElevation(terrain[x][y].getElevation()); //Can clean up?

			int elev = terrain[x][y].getElevation();
			terrain[x][y].setElevation((int) ( elev *.90 + Math.random() * elev *.20)); //20% Randomness
			for( ResourceType k: ResourceType.values()) { //TODO does nto work for Isometric
				byte b = terrain[x][y].getExtraInfo().getOneResource(k.name());
				b = (byte) (b *.90 + Math.random() * b *.20); //20% Randomness
				terrain[x][y].setOneResource(k.name(), b);
			}
		}
	}
}
