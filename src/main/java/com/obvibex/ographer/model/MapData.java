/*
 * Keeps a map's terrain grids for four zoom levels together with its features, shapes, labels,
 * notes, information and hex geometry, and derives each finer level from the one above it. A
 * caller passes the coarser grid to makeChildMap. That method records the scale factor for the
 * level, moves every feature into the new level's coordinates through
 * updateFeatureLocationNewLevel, and returns a new grid in which each coarse cell is stamped as a
 * block of fine cells. The recorded factors are state shared with the location conversion, and
 * each level reads the one before it, so levels are built in order from world down to province.
 * The returned grid is not stored by makeChildMap; setTerrain keeps it.
 */
package com.obvibex.ographer.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;

/**
 * Holds the object data for all maps and notes/information
 */
public class MapData {

	/**
	 * Ordered coarse to fine; every level below WORLD is produced from the previous one by
	 * makeChildMap.
	 */
	public enum ViewLevel {WORLD, CONTINENT, KINGDOM, PROVINCE};
	public enum Layer {ABOVE_TERRAIN, ABOVE_WATER, BELOW_ALL}
	
	/**
	 * Grids are indexed [column][row]: makeChildMap takes input.length as the column count and
	 * input[0].length as the row count.
	 */
	Terrain[][] terrainWorldLevel;
	Terrain[][] terrainContinentLevel;
	Terrain[][] terrainKingdomLevel;
	Terrain[][] terrainProvinceLevel;
	
	/**
	 * Fine cells per coarse cell along each axis for this level, written by makeChildMap; stays -1
	 * until that level has been built.
	 */
	int continentFactor = -1;
	
	int kingdomFactor = -1;
	
	int provinceFactor = -1;
	
	List<Feature> features;
	List<MapShape> shapes;
	List<MapLabel> labels;
	
	Map<String, Note> notes;
	
	/**
	 * Only triangleSizeWorld is filled by the constructor; the other three stay 0 until
	 * setTriangleSize is called for their level.
	 */
	int triangleSizeWorld;
	int triangleSizeContinent;
	int triangleSizeKingdom;
	int triangleSizeProvince;
	double hexWidth;
	double hexHeight;
	HexOrientation hexOrientation;
	MapProjection mapProjection;
	
	List<Information> information;
	
	/**
	 * Reads a loaded map from key/value data, casting each value to its field type, so a value of
	 * another type throws ClassCastException, and a missing hexWidth, hexHeight or triangleSize
	 * throws NullPointerException when unboxed. World terrain comes from the "terrain" key and its
	 * triangle size from "triangleSize".
	 */
	public MapData(Map<String, Object> data){
		this.terrainWorldLevel = (Terrain[][]) data.get("terrain");
		this.terrainContinentLevel = (Terrain[][]) data.get("terrainContinentLevel");
		this.terrainKingdomLevel = (Terrain[][]) data.get("terrainKingdomLevel");
		this.terrainProvinceLevel = (Terrain[][]) data.get("terrainProvinceLevel");
		
		// Unlike features, shapes and labels, notes stays null when the data has no "notes" entry.
		this.notes = (Map<String, Note>) data.get("notes");
		this.features = (List<Feature>)data.get("features");
		// Missing lists become empty ones, so later loops such as the feature loop in makeChildMap
		// never meet null.
		if(this.features == null)
			this.features = new ArrayList<>();
		
		this.shapes =  (List<MapShape>) data.get("shapes");		
		if(this.shapes == null)
			this.shapes = new ArrayList<>();

		this.labels = (List<MapLabel>) data.get("labels");
		if(this.labels == null)
			this.labels = new ArrayList<>();
		
		this.hexWidth = (double)data.get("hexWidth");
		this.hexHeight = (double)data.get("hexHeight");
		this.hexOrientation = (HexOrientation)data.get("hexOrientation");
		this.mapProjection = (MapProjection)data.get("mapProjection");
		
		this.triangleSizeWorld = (int)data.get("triangleSize");
		
		this.information = Information.generateAllInfo();
	}
	
	/**
	 * WORLD and any level not listed fall to the default and get the world grid; a null level
	 * throws NullPointerException at the switch.
	 */
	public Terrain[][] getTerrain(ViewLevel vl){
		switch(vl){
			case CONTINENT:
				return terrainContinentLevel;				
			case KINGDOM:
				return terrainKingdomLevel;
			case PROVINCE:
				return terrainProvinceLevel;
			default:
				return terrainWorldLevel;
		}
	}
	
	public void setTerrain(Terrain[][] t, ViewLevel level){
		switch(level){
			case CONTINENT:
				terrainContinentLevel = t;
				break;
			case KINGDOM:
				terrainKingdomLevel = t;
				break;
			case PROVINCE:
				terrainProvinceLevel = t;
				break;
			default:
				terrainWorldLevel = t;
				break;
		}
	}
	
	public List<Information> getInformation(){
		return information;
	}
	public void setInformation(List<Information> information){
		this.information = information;
	}
		
	public Map<String, Note> getNotes(){
		return notes;
	}
	
	public void setNotes(Map<String, Note> notes){
		this.notes = notes;
	}
	
	public int getContinentFactor() {
		return continentFactor;
	}

	public void setContinentFactor(int continentFactor) {
		this.continentFactor = continentFactor;
	}

	public int getKingdomFactor() {
		return kingdomFactor;
	}

	public void setKingdomFactor(int kingdomFactor) {
		this.kingdomFactor = kingdomFactor;
	}

	public int getProvinceFactor() {
		return provinceFactor;
	}

	public void setProvinceFactor(int provinceFactor) {
		this.provinceFactor = provinceFactor;
	}

	/**
	 * Returns the stored list itself, so features a caller adds here are the ones makeChildMap
	 * later moves.
	 */
	public List<Feature> getFeatures(){
		return features;
	}
	
	public void setFeatures(List<Feature> features) {
		this.features = features;
	}
	
	public List<MapLabel> getMapLabels(){
		return labels;
	}
	
	public void setMapLabels(List<MapLabel> labels) {
		this.labels = labels;
	}
	
	public List<MapShape> getShapes(){
		return shapes;
	}
	
	public void setShapes(List<MapShape> shapes) {
		this.shapes = shapes;
	}

	// Occasionally swaps in a similar terrain, then picks a random lettered variant of it
	private String getNewType(String oldtype){
		// oldtype must be a key of Terrain.terrainTypes, since tt is dereferenced straight away.
		TerrainType tt = Terrain.terrainTypes.get(oldtype);

		// About one call in ten, when the terrain lists similar types, the type is replaced by one
		// of them chosen uniformly; (int)(random*length) always lies in 0..length-1.
		if(tt.getSimilarTerrain() != null && tt.getSimilarTerrain().length > 0 && Math.random() < .1)
		   oldtype = tt.getSimilarTerrain()[(int)(Math.random()*tt.getSimilarTerrain().length)];
		
		// Only names ending in " A" to " E" are treated as variants; any other name, including one
		// ending in " F", is returned unchanged.
		if(!oldtype.endsWith(" A") && !oldtype.endsWith(" B")
		&& !oldtype.endsWith(" C") && !oldtype.endsWith(" D")
		&& !oldtype.endsWith(" E"))
			return oldtype;
		
		// Strips the two-character suffix, e.g. "X C" becomes "X", then gathers each of "X A" to
		// "X F" present in the table and returns one of them at random.
		String ot = oldtype.substring(0, oldtype.length()-2);
		
		List<String> types = new ArrayList<String>();
		String[] suffixes = {" A", " B", " C", " D",
							 " E", " F"
							};
		for(String suf: suffixes){
			TerrainType t = Terrain.terrainTypes.get(ot+suf);
			if(t != null){
				types.add(t.getType());
			}
		}
		
		return types.get((int)(Math.random() * types.size()));
	}
	
	// Builds the next, finer map level: each input cell is expanded into roughly spi x spi cells
	public Terrain[][] makeChildMap(Terrain[][] input, ViewLevel vl, int spi){
		
		// Records spi as this level's factor before features move, because
		// updateFeatureLocationNewLevel reads the factor for vl. No factor is recorded for WORLD.
		if(vl == ViewLevel.CONTINENT){
			continentFactor = spi;
		}
		else if(vl == ViewLevel.KINGDOM){
			kingdomFactor = spi;
		}
		else if(vl == ViewLevel.PROVINCE){
			provinceFactor = spi;
		}

		// Half a block in cells: spi 3 gives 1.0, spi 6 gives 2.5; every feature is shifted by
		// this amount.
		double offset = (spi - 1)/2.0;
		for(Feature f: features){
			updateFeatureLocationNewLevel(vl, offset, f);
		}
		
		Terrain[][] t2 = null;
		// Both starts are 0, so the whole input grid is expanded.
		int startcol = 0;
		int startrow = 0;
	
		if(hexOrientation == HexOrientation.COLUMNS) {
			int endcol = input.length;
			int endrow = input[0].length;
			
			// One spare block in each direction leaves room for blocks that reach past their own
			// spi cells; e.g. a 10 x 8 input with spi 3 gives a 33 x 27 grid. Every cell starts as
			// Blank, so cells no block reaches stay Blank.
			t2 = new Terrain[(endcol-startcol) *spi + spi][(endrow-startrow) *spi + spi];
			for(int col = 0; col < t2.length; col++){
				for(int row = 0; row < t2[0].length; row++){
					t2[col][row] = new Terrain("Blank");
				}
			}
	
			int total = (endcol-startcol)*(endrow*startrow);
			int count = 0;
			// Cells are stamped column by column, then row by row, and a block is wider than spi,
			// so a later coarse cell overwrites fine cells it shares with an earlier one.
			for(int col = startcol; col < endcol; col++){
				for(int row = startrow; row < endrow; row++){
					// Only spi values 3, 4, 5, 6, 7 and 10 stamp cells in this branch; for any
					// other value the returned grid is all Blank.
					String oldtype = input[col][row].getType().getType();
					
						// spi 3: odd columns shift their block down by two rows and, in
						// alternating fine columns, a further -1. The block is a two-cell column,
						// three full columns (i = 1..3), a two-cell column at spi+1 and one centre
						// cell. For col 1, row 0 the first loop writes t2[3][2] and t2[3][3]; only
						// those cells go through getNewType.
						if(spi == 3) {
							int rowoffset = 0;
							if(col % 2 == 1)
								rowoffset = 2;
	
							for(int j = 1; j <= 2; j++){
								int offset2 = 0;
								if(col % 2 == 1)
									offset2 = -1;
								
								String newtype = getNewType(oldtype);								
								t2[(col-startcol) *spi][(row-startrow) *spi + rowoffset + j + offset2].setType(newtype);
							}
							
							for(int i = 1; i <= spi; i++){
								for(int j = 0; j < spi; j++){
									int offset2 = 0;
									if(col % 2 == 1){
										if(i % 2 == 0)
											offset2 = -1;
									}
									t2[(col-startcol) *spi + i][(row-startrow) *spi + rowoffset + j + offset2].setType(input[col][row].getType().getType());
								}
							}
							
							
							for(int j = 1; j <= 2; j++) 
								t2[(col-startcol) *spi + spi + 1][(row-startrow) *spi + rowoffset + j].setType(input[col][row].getType().getType());
							
							t2[(col-startcol) *spi + 2][(row-startrow) *spi + rowoffset + 2].setType(input[col][row].getType().getType());
						}
						// spi 4: same layout without the alternating -1 shift; three-cell columns
						// at 0 and spi enclose full columns 1..3.
						if(spi == 4) {
							int rowoffset = 0;
							if(col % 2 == 1)
								rowoffset = 2;
	
							for(int j = 1; j <= 3; j++) 
								t2[(col-startcol) *spi][(row-startrow) *spi + rowoffset + j].setType(input[col][row].getType().getType());
							
							for(int i = 1; i < spi; i++){
								for(int j = 0; j < spi; j++){
									t2[(col-startcol) *spi + i][(row-startrow) *spi + rowoffset + j].setType(input[col][row].getType().getType());
								}
							}
							
							for(int j = 1; j <= 3; j++) 
								t2[(col-startcol) *spi + spi][(row-startrow) *spi + rowoffset + j].setType(input[col][row].getType().getType());
							
							t2[(col-startcol) *spi + 2][(row-startrow) *spi + rowoffset + 2].setType(input[col][row].getType().getType());
						}
						// spi 5: odd columns shift by three rows; two-cell columns at 0 and spi+1
						// enclose five full columns, with the same alternating -1 shift on odd
						// columns.
						if(spi == 5){
							int rowoffset = 0;
							if(col % 2 == 1)
								rowoffset = 3;
	
							for(int j = 2; j <= 3; j++){
								int offset2 = 0;
								if(col % 2 == 1)
									offset2 = -1;
								t2[(col-startcol) *spi][(row-startrow) *spi + rowoffset + j + offset2].setType(input[col][row].getType().getType());
							}
							
							for(int i = 1; i <= spi; i++){
								for(int j = 0; j < spi; j++){
									int offset2 = 0;
									if(col % 2 == 1){
										if(i % 2 == 0)
											offset2 = -1;
									}
									t2[(col-startcol) *spi + i][(row-startrow) *spi + rowoffset + j + offset2].setType(input[col][row].getType().getType());
								}
							}
							
							
							for(int j = 2; j <= 3; j++) 
								t2[(col-startcol) *spi + spi + 1][(row-startrow) *spi + rowoffset + j].setType(input[col][row].getType().getType());
							
							t2[(col-startcol) *spi + 3][(row-startrow) *spi + rowoffset + 3].setType(input[col][row].getType().getType());
						}
						// spi 6: the block starts up to three fine columns and rows before col*6
						// and row*6, so indices can go negative, and each write happens only when
						// both are at least 0. Every cell here is drawn through getNewType. For
						// col 0, row 0, columns -2 and -1 and rows -3 to -1 are skipped.
						if(spi == 6) {
							int halfhex = 0;
							if(mapProjection == MapProjection.ICOSAHEDRAL)
								halfhex = 3;
							int rowoffset = 0;
							if(col % 2 == 1)
								rowoffset = 3;
							
							for(int j = -2; j <= 0; j++) { 
								if( (col-startcol)*spi - 3 >= 0 && (row-startrow)*spi + rowoffset + j >= 0) {
									String ot = oldtype;
									String newtype = getNewType(ot);
									t2[(col-startcol)*spi - 3][(row-startrow)*spi + rowoffset + j].setType(newtype);
									
									input[col][row].isIcy();
								}
							}
		
							// Full columns i = -2..4 by rows j = -3..2 relative to the block
							// origin, between three-cell edge columns at -3 and spi-3.
							for(int i = -2; i <= spi-2; i++) {
								for(int j = -3; j < spi-3; j++){
									if( (col-startcol)*spi + i >= 0 && (row-startrow)*spi + rowoffset + j >= 0) {
										String ot = oldtype;
										String newtype = getNewType(ot);
										t2[(col-startcol)*spi + i][(row-startrow)*spi + rowoffset + j].setType(newtype);
									} // end bounds check of special rows
								} // end j loop
							} // end i loop
		
							for(int j = -2; j <= 0; j++) {
								if( (col-startcol)*spi + spi - 3 >= 0 && (row-startrow)*spi + rowoffset + j >= 0) {
									String ot = oldtype;
									String newtype = getNewType(ot);
									t2[(col-startcol)*spi + spi - 3][(row-startrow)*spi + rowoffset + j].setType(newtype);
								}
							} // end bounds check for special row
						} //end high spi factor BRUTE FORCE (should be a way to generalize this with less code)
						// spi 7: odd columns shift by four rows; two-cell columns at 0 and spi+1,
						// five-cell columns at 1 and spi, full columns 2..6 with the alternating
						// -1 shift, and one cell at column 4, row 3.
						if(spi == 7){
							int rowoffset = 0;
							if(col % 2 == 1)
								rowoffset = 4;
	
							for(int j = 3; j <= 4; j++){
								int offset2 = 0;
								if(col % 2 == 1)
									offset2 = -1;
								t2[(col-startcol) *spi][(row-startrow) *spi + rowoffset + j + offset2].setType(input[col][row].getType().getType());
							}
							
							for(int j = 1; j < spi-1; j++) {
								t2[(col-startcol) *spi + 1][(row-startrow) *spi + rowoffset + j].setType(input[col][row].getType().getType());
								
							}
							
							for(int i = 2; i < spi; i++) {
								int offset2 = 0;
								if(col % 2 == 1 && i % 2 == 0) 
									offset2 = -1;
								for(int j = 0; j < spi; j++) {
									t2[(col-startcol) *spi + i][(row-startrow) *spi + rowoffset + j + offset2].setType(input[col][row].getType().getType());
								}							
							}				
							
							for(int j = 1; j <= 5; j++) 
								t2[(col-startcol) *spi + spi][(row-startrow) *spi + rowoffset + j].setType(input[col][row].getType().getType());
							
							for(int j = 3; j <= 4; j++) {
								int offset2 = 0;
								if(col % 2 == 1)
									offset2 = -1;
								t2[(col-startcol) *spi + spi + 1][(row-startrow) *spi + rowoffset + j + offset2].setType(input[col][row].getType().getType());							
							}
							
							t2[(col-startcol) *spi + 4][(row-startrow) *spi + rowoffset + 3].setType(input[col][row].getType().getType());							
						} //end high spi factor BRUTE FORCE (should be a way to generalize this with less code)
						// spi 10: odd columns shift by five rows; column heights grow 3, 6, 9, are
						// full for columns 3..9, then shrink 9, 6, 3 at spi, spi+1 and spi+2, so
						// one block spans 13 fine columns.
						if(spi == 10){
							int rowoffset = 0;
							if(col % 2 == 1)
								rowoffset = 5;
	
							for(int j = 4; j <= 6; j++)
								t2[(col-startcol) *spi][(row-startrow) *spi + rowoffset + j].setType(input[col][row].getType().getType());
	
							for(int j = 2; j <= 7; j++) 
								t2[(col-startcol) *spi + 1][(row-startrow) *spi + rowoffset + j].setType(input[col][row].getType().getType());
	
							for(int j = 1; j < spi; j++) 
								t2[(col-startcol) *spi + 2][(row-startrow) *spi + rowoffset + j].setType(input[col][row].getType().getType());
							
							for(int i = 3; i < spi; i++) {
								for(int j = 0; j < spi; j++) { 
									t2[(col-startcol) *spi + i][(row-startrow) *spi + rowoffset + j].setType(input[col][row].getType().getType());
								}							
							}					
							
							for(int j = 1; j < spi; j++) 
								t2[(col-startcol) *spi + spi][(row-startrow) *spi + rowoffset + j].setType(input[col][row].getType().getType());
							
							for(int j = 2; j <= 7; j++) 
								t2[(col-startcol) *spi + spi + 1][(row-startrow) *spi + rowoffset + j].setType(input[col][row].getType().getType());
														
							for(int j = 4; j <= 6; j++)
								t2[(col-startcol) *spi + spi + 2][(row-startrow) *spi + rowoffset + j].setType(input[col][row].getType().getType());
							 
							t2[(col-startcol) *spi + 8][(row-startrow) *spi + rowoffset + 5].setType(input[col][row].getType().getType());
						} //end high spi factor BRUTE FORCE (should be a way to generalize this with less code)					
				}
				count++;
				int i = (int)(count*100.0/count);
			}
		}
		else { // non-column orientation
			int endcol = input.length;
			int endrow = input[0].length;
			
			t2 = new Terrain[(endcol-startcol) *spi + spi][(endrow-startrow) *spi + spi];
			for(int col = 0; col < t2.length; col++){
				for(int row = 0; row < t2[0].length; row++){
					t2[col][row] = new Terrain("Blank");
				}
			}
	
			int total = (endcol-startcol)*(endrow*startrow);
			int count = 0;
			// This branch mirrors the column one with the axes swapped: blocks step along rows,
			// and odd rows shift their block sideways by coloffset columns.
			for(int col = startcol; col < endcol; col++){
				for(int row = startrow; row < endrow; row++){
					String ot = input[col][row].getType().getType();
					System.out.println("ot:" + ot);
						// Only spi 3, 4, 5 and 6 stamp cells here; other values return an
						// all-Blank grid. Cases 3 to 5 copy the coarse type unchanged.
						if(spi == 3) {
							int coloffset = 0;
							if(row % 2 == 1)
								coloffset = 2;
	
							for(int j = 1; j <= 2; j++){
								int offset2 = 0;
								if(row % 2 == 1)
									offset2 = -1;
								t2[(col-startcol) *spi + (coloffset + j + offset2)][(row-startrow) *spi].setType(input[col][row].getType().getType());
							}
							
							for(int i = 1; i <= spi; i++){
								for(int j = 0; j < spi; j++){
									int offset2 = 0;
									if(row % 2 == 1){
										if(i % 2 == 0)
											offset2 = -1;
									}
									t2[(col-startcol) *spi + (coloffset + j + offset2)][(row-startrow) *spi + i].setType(input[col][row].getType().getType());
								}
							}
							
							
							for(int j = 1; j <= 2; j++){
								int offset2 = 0;
								if(row % 2 == 1)
									offset2 = -1;
								t2[(col-startcol) *spi + (coloffset + j + offset2)][(row-startrow) *spi + spi].setType(input[col][row].getType().getType());
							}
								
							t2[(col-startcol) *spi + (coloffset + 2)][(row-startrow) *spi + 2].setType(input[col][row].getType().getType());
						} //end higher spi factor
						if(spi == 4) {
							int coloffset = 0;
							if(row % 2 == 1)
								coloffset = 2;
	
							for(int j = 1; j <= 3; j++) 
								t2[(col-startcol) *spi + (coloffset + j)][(row-startrow) *spi].setType(input[col][row].getType().getType());
							
							for(int i = 1; i < spi; i++){
								for(int j = 0; j < spi; j++){
									t2[(col-startcol) *spi + (coloffset + j)][(row-startrow) *spi + i].setType(input[col][row].getType().getType());
								}
							}
							
							for(int j = 1; j <= 3; j++) 
								t2[(col-startcol) *spi + (coloffset + j)][(row-startrow) *spi + spi].setType(input[col][row].getType().getType());
							
							t2[(col-startcol) *spi + (coloffset + 2)][(row-startrow) *spi + 2].setType(input[col][row].getType().getType());
						}
						if(spi == 5) {
							int coloffset = 0;
							if(row % 2 == 1)
								coloffset = 3;
	
							for(int j = 2; j <= 3; j++){
								int offset2 = 0;
								if(row % 2 == 1)
									offset2 = -1;
								t2[(col-startcol) *spi + (coloffset + j + offset2)][(row-startrow) *spi].setType(input[col][row].getType().getType());
							}
							
							for(int i = 1; i <= spi; i++){
								for(int j = 0; j < spi; j++){
									int offset2 = 0;
									if(row % 2 == 1){
										if(i % 2 == 0)
											offset2 = -1;
									}
									t2[(col-startcol) *spi + (coloffset + j + offset2)][(row-startrow) *spi + i].setType(input[col][row].getType().getType());
								}
							}
							
							for(int j = 2; j <= 3; j++){
								int offset2 = 0;
								if(row % 2 == 1)
									offset2 = -1;
								t2[(col-startcol) *spi + (coloffset + j + offset2)][(row-startrow) *spi + spi].setType(input[col][row].getType().getType());
							}
								
							t2[(col-startcol) *spi + (coloffset + 2)][(row-startrow) *spi + 3].setType(input[col][row].getType().getType());
						}
	
						// spi 6: even rows start their block three columns left of col*6, odd rows
						// at col*6. Writes that would land on a negative column are skipped,
						// clipping even rows at the left edge; row indices start at row*6 and
						// never go negative. For col 0 on an even row, j = 2 gives column -1 and
						// is skipped, while j = 3 gives column 0.
						if(spi == 6) {
							int coloffset = -3;
							if(row % 2 == 1)
								coloffset = 0;
	
							for(int j = 2; j <= 4; j++) { 
								if( (col-startcol)*spi + coloffset + (j) >= 0) {
	
									String newtype = getNewType(ot);
									t2[(col-startcol) *spi + (coloffset + j)][(row-startrow) *spi].setType(newtype);
								}
							}
							
							for(int i = 1; i < spi ; i++) {
								for(int j = 0; j < spi; j++){
									if( (col-startcol)*spi + coloffset + (j) >= 0) {
	
										String newtype = getNewType(ot);
										t2[(col-startcol) *spi + (coloffset + j)][(row-startrow) *spi + i].setType(newtype);
									}
								}
							}
							
							for(int j = 1; j <= 5; j++) {
								if( (col-startcol)*spi + coloffset + (j) >= 0) {
	
									String newtype = getNewType(ot);
									t2[(col-startcol) *spi + (coloffset + j)][(row-startrow) *spi + spi].setType(newtype);
								}
							}
							for(int j = 2; j <= 3; j++) {
								if( (col-startcol)*spi + coloffset + (j) >= 0) {
	
									String newtype = getNewType(ot);
									t2[(col-startcol) *spi + (coloffset + j)][(row-startrow) *spi + spi + 1].setType(newtype);
								}
							}
							// One extra cell in the block's first column, at row*6 + 4.
							if( (col-startcol)*spi + coloffset + (0) >= 0)  {
								String newtype = getNewType(ot);
								t2[(col-startcol) *spi + coloffset +0][(row-startrow) *spi + 4].setType(newtype);
							}
								
							
						} //end high spi factor BRUTE FORCE (should be a way to generalize this with less code)
					count++;
					int i = (int)(count*100.0/count + 1);
				}
			}
		} //End non-column orientation code
		
		return t2;
	}
	/**
	 * Converts a feature's location into level vl from the neighbouring level, scaling by that
	 * level's factor and shifting by offset times 346 or 300, with the axis for each depending on
	 * hex orientation. For CONTINENT with COLUMNS, factor 3 and offset 1.0, a world point (500,
	 * 400) becomes (1500-346, 1200-300) = (1154, 900).
	 */
	public void updateFeatureLocationNewLevel(ViewLevel vl, double offset, Feature f){
		if(vl == ViewLevel.WORLD){
			System.out.println("continent to world");
			// Inverts the CONTINENT branch: with factor 3 and offset 1.0, (1154, 900) gives 1154/3
			// + 346/3 = 500 and 900/3 + 300/3 = 400. It relies on continentFactor being set
			// already; its initial value is -1.
			Point2D loc = f.getLocation(ViewLevel.CONTINENT);
			if(hexOrientation == HexOrientation.COLUMNS)
				f.setLocation(vl, loc.getX()/continentFactor + offset*346.0/continentFactor,
								  loc.getY()/continentFactor + offset*300.0/continentFactor);
			else
				f.setLocation(vl, loc.getX()/continentFactor + offset*300.0/continentFactor,
						  		  loc.getY()/continentFactor);
		}
		else if(vl == ViewLevel.CONTINENT){  
			System.out.println("world to continent");
			
			Point2D loc = f.getLocation(ViewLevel.WORLD);
			if(hexOrientation == HexOrientation.COLUMNS)
				f.setLocation(vl, loc.getX()*continentFactor - offset*346.0,
					   	  		  loc.getY()*continentFactor - offset*300.0);
			else
				f.setLocation(vl, loc.getX()*continentFactor - offset*300.0,
			   	  		  		  loc.getY()*continentFactor );
		}
		else if(vl == ViewLevel.KINGDOM){
			// Reads the continent location, so the CONTINENT conversion must have run for this
			// feature first; PROVINCE likewise reads the KINGDOM location.
			Point2D loc = f.getLocation(ViewLevel.CONTINENT);
			if(hexOrientation == HexOrientation.COLUMNS)
				f.setLocation(vl, loc.getX()*kingdomFactor - offset*346.0,
				   	  		  loc.getY()*kingdomFactor - offset*300.0);
			else{
				// In this orientation the KINGDOM and PROVINCE branches subtract offset on both
				// axes, unlike the CONTINENT branch.
				f.setLocation(vl, loc.getX()*kingdomFactor - offset*300.0,
			   	  		  loc.getY()*kingdomFactor - offset*346.0);
			}
		}
		else if(vl == ViewLevel.PROVINCE){
			Point2D loc = f.getLocation(ViewLevel.KINGDOM);
			if(hexOrientation == HexOrientation.COLUMNS)
				f.setLocation(vl, loc.getX()*provinceFactor - offset*346.0,
				   	  		  loc.getY()*provinceFactor - offset*300.0); 
			else
				f.setLocation(vl, loc.getX()*provinceFactor - offset*300.0,
			   	  		  loc.getY()*provinceFactor - offset*346.0); 
			
		}
	}

	/**
	 * Any level not matched, WORLD or null alike, returns the world size.
	 */
	public int getTriangleSize(ViewLevel vl){
		if(vl == ViewLevel.CONTINENT)
			return triangleSizeContinent;
		else if (vl == ViewLevel.KINGDOM)
			return triangleSizeKingdom;
		else if (vl == ViewLevel.PROVINCE)
			return triangleSizeProvince;
		
		return triangleSizeWorld;
	}
	/**
	 * A null level matches no branch and changes nothing.
	 */
	public void setTriangleSize(ViewLevel vl, int triangleSize){
		if(vl == ViewLevel.CONTINENT)
			triangleSizeContinent = triangleSize;
		else if (vl == ViewLevel.KINGDOM)
			triangleSizeKingdom = triangleSize;
		else if (vl == ViewLevel.PROVINCE)
			triangleSizeProvince = triangleSize;
		else if (vl == ViewLevel.WORLD)
			triangleSizeWorld = triangleSize;
	}

	public double getHexWidth(){
		return hexWidth;
	}
	public void setHexWidth(double hexWidth) {
		this.hexWidth = hexWidth;
	}
	
	public double getHexHeight(){
		return hexHeight;
	}
	public void setHexHeight(double hexHeight) {
		this.hexHeight = hexHeight;
	}
	
	public HexOrientation getHexOrientation(){
		return hexOrientation;
	}
	public void setHexOrientation(HexOrientation hexOrientation) {
		this.hexOrientation = hexOrientation;
	}
	
	public MapProjection getMapProjection(){
		return mapProjection;
	}
	public void setMapProjection(MapProjection mapProjection) {
		this.mapProjection = mapProjection;
	}
	/**
	 * Edits only the world grid and stores t itself; finer grids already built from it are not
	 * updated. Coordinates outside the grid throw ArrayIndexOutOfBoundsException, so a returned
	 * true only means the write happened.
	 */
	public boolean changeTerrain(int x, int y, Terrain t){
		terrainWorldLevel[x][y] = t;
		return true;
	}
}
