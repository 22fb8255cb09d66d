/*
 * Fills one view level's terrain grid with randomly generated region terrain, running as a JavaFX
 * background task. call() blanks every cell, then for each of the first eleven entries of the
 * name-to-weights list runs fillAreasWSolidTerrain to scatter short runs of that terrain. It then
 * calls addRandomTerrain over and over, which re-picks a random cell from the weights of its
 * matching neighbours, until enough placements are counted. Both helpers write into the same grid
 * and share the running fill count. The list must hold at least eleven entries whose arrays have
 * at least eleven values, because both helpers index 0 to 10 directly.
 */
package com.obvibex.ographer.task;

import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapDataSetTerrain;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.setup.SetupWorldRegionScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Task;
import javafx.util.Pair;

public class GenerateRegionTask extends Task<MapDataSetup> {
	final MapDataSetup data;
	/**
	 * Ordered list of terrain names, each paired with a row of eleven percentage weights; position
	 * i in a row weighs the terrain named by entry i.
	 */
	final List<Pair<String,Double[]>> terrainToProbabilities;
	final SetupWorldRegionScreen.TerrainStyle terrainstyle;
	final ViewLevel viewLevel;
	final Worldographer worldographer;
	
	public GenerateRegionTask(Worldographer w, MapDataSetup setup, List<Pair<String,Double[]>> terrainToProbs, SetupWorldRegionScreen.TerrainStyle terrainstyle, ViewLevel vl){
		this.worldographer = w;
		this.data = setup;
		this.terrainToProbabilities = terrainToProbs;
		this.terrainstyle = terrainstyle;
		this.viewLevel = vl;
        // Task updates messageProperty on the JavaFX application thread, so addStatus is called
        // there; rapid messages may be coalesced, so not every one reaches the status display.
        messageProperty().addListener((observable, oldValue, newValue) -> worldographer.addStatus(newValue));
	}

	@Override
	protected MapDataSetup call() throws InterruptedException {
		// The grid is filled in place; x indexes columns and y rows, and t[0].length is taken as
		// the height of every column.
		Terrain[][] t = data.getTerrainByViewLevel(viewLevel);
		int filledcount = 0;
		for(int x=0; x<t.length; x++){
			for(int y=0; y<t[x].length; y++){
				// Each cell gets its own Blank instance, so no cell is null when the neighbour
				// checks run later.
				t[x][y] = new Terrain("Blank",true);
			}
		}
		updateMessage("Blank terrrain created.");
		
		// One pass per terrain entry 0 to 10. filledcount counts placements, not distinct cells,
		// so a cell written twice counts twice.
		for(int i=0; i<11; i++){
			filledcount = fillAreasWSolidTerrain(new Terrain(terrainToProbabilities.get(i).getKey(), true), t, filledcount, i);
		}
		
		updateMessage("Finished terrain swatches.");
		//Fill in the rest
		while(filledcount < t.length*t[0].length*3/8){
			filledcount += addRandomTerrain(0, t);
		}

		updateMessage("Extra terrrain addded.");
		// This check is skipped after cancellation; the loops above do not check isCancelled.
		if(!isCancelled() && (terrainstyle == SetupWorldRegionScreen.TerrainStyle.Isometric)){
			updateMessage("Setting isometric.");
			MapDataSetTerrain.setTerrainToIsometric(t, new ArrayList<>(), null, data.hexOrientation, null);
		}
		updateMessage("Finished.");
		return data;
	}
	

	/**
	 * Sums column terrainnum over the eleven rows to weigh entry terrainnum, then places one seed
	 * cell plus short runs of clones of t until that budget is used up; returns filledcount plus
	 * the number of run placements.
	 */
	protected int fillAreasWSolidTerrain(Terrain t, Terrain[][] terrain, int filledcount, int terrainnum) {
		//Sum the probability of this hex type over all terrain rows
		Double[] probs = terrainToProbabilities.get(0).getValue();

		double probability = probs[terrainnum];
		probs = terrainToProbabilities.get(1).getValue();
		probability += probs[terrainnum];

		probs = terrainToProbabilities.get(2).getValue();
		probability += probs[terrainnum];
		probs = terrainToProbabilities.get(3).getValue();
		probability += probs[terrainnum];

		probs = terrainToProbabilities.get(4).getValue();
		probability += probs[terrainnum];
		probs = terrainToProbabilities.get(5).getValue();
		probability += probs[terrainnum];

		probs = terrainToProbabilities.get(6).getValue();
		probability += probs[terrainnum];
		probs = terrainToProbabilities.get(7).getValue();
		probability += probs[terrainnum];

		probs = terrainToProbabilities.get(8).getValue();
		probability += probs[terrainnum];
		probs = terrainToProbabilities.get(9).getValue();
		probability += probs[terrainnum];
		probs = terrainToProbabilities.get(10).getValue();
		probability += probs[terrainnum];

		//Use this probability to initially fill in some areas
		int numhexestofill = (int)((terrain.length+terrain[0].length)*probability/20);
		int x = (int)(Math.random()*terrain.length);
		int y = (int)(Math.random()*terrain[0].length);
		// The seed stores t itself rather than a clone, and it is not added to filledcount.
		terrain[x][y] = t; //seed the world
		while(numhexestofill > 0){
			// The run length is 1 to about a quarter of the remaining budget (with 20 left it is 1
			// to 6) and never exceeds that budget, so the divisions below never see zero.
			int numhexes = (int)((Math.random()*(numhexestofill+1))/4) + 1;
			int startx = (int)(Math.random()*terrain.length);
			int starty = (int)(Math.random()*terrain[0].length);
			// dx is 0 to budget minus 1 and dy is the rest of the run length, which can be
			// negative; both become per-step fractions of the shrinking budget, so steps lengthen
			// as the budget falls.
			int dx = (int)(Math.random()*numhexestofill);
			int dy = numhexes-Math.abs(dx);
			double ax = startx;
			double ay = starty;
			for(int j=0; j<numhexes; j++){
				terrain[(int)ax][(int)ay] = t.clone(); 
				filledcount++;
				boolean negativex = (int)(Math.random()*2)==1;
				boolean negativey = (int)(Math.random()*2)==1;
				// Each step flips a coin for the sign on each axis, so the run wanders; e.g. dx 3
				// with 20 left moves 0.15 of a column, so several steps can land on one cell.
				ax += (negativex?-1.0:1.0)*dx/numhexestofill;
				ay += (negativey?-1.0:1.0)*dy/numhexestofill;
				// Setting j to numhexes ends the run before the next write, so a cell is only
				// written while ax and ay are inside the grid; the budget is still decremented for
				// this step.
				if(ax < 0 || ax >= terrain.length) j=numhexes; //prevent out of bounds exceptions
				if(ay < 0 || ay >= terrain[0].length) j=numhexes;
				numhexestofill--;
			}
		}
		return filledcount;
	}

	/**
	 * Picks one random cell and, if at least two of its up to six neighbours carry a listed
	 * terrain name, replaces it with a terrain drawn from the average of those neighbours' weight
	 * rows; returns filledcount plus 1 on a replacement, otherwise filledcount unchanged.
	 */
	private int addRandomTerrain(int filledcount, Terrain[][] terrain) {
		int numHexesWide = terrain.length;
		int numHexesHigh = terrain[0].length;
		
		//Pick random start point
		int x = (int) (Math.random() * numHexesWide);
		int y = (int) (Math.random() * numHexesHigh);

		//Add nearby terrain types
		List<Terrain> adjacentTerrain = new ArrayList<Terrain>();
		// Side neighbours depend on column parity: even columns look at rows y and y+1 of the
		// adjacent columns, odd columns at rows y-1 and y.
		if(x > 0){
			if((x % 2) == 0){
				if(y < numHexesHigh-1){
					Terrain t = terrain[x - 1][y + 1];
					if (t!=null && terrainNameMatch(t.getTypeName())){
						adjacentTerrain.add(t);
					}
				}
				Terrain t = terrain[x - 1][y];
				if (t!=null && terrainNameMatch(t.getTypeName())){
					adjacentTerrain.add(t);
				}
			} else {
				if(y > 0){
					Terrain t = terrain[x - 1][y - 1];
					if (t!=null && terrainNameMatch(t.getTypeName())){
						adjacentTerrain.add(t);
					}
				}
				Terrain t = terrain[x - 1][y];
				if (t!=null && terrainNameMatch(t.getTypeName())){
					adjacentTerrain.add(t);
				}
			}
		}
		if(y > 0){
			Terrain t = terrain[x][y - 1];
			if (t!=null && terrainNameMatch(t.getTypeName())){
				adjacentTerrain.add(t);
			}
		}
		if(y < numHexesHigh-1){
			Terrain t = terrain[x][y + 1];
			if (t!=null && terrainNameMatch(t.getTypeName())){
				adjacentTerrain.add(t);
			}
		}
		if(x < numHexesWide-1){
			if((x % 2) == 0){
				if(y < numHexesHigh-1){
					Terrain t = terrain[x + 1][y + 1];
					if (t!=null && terrainNameMatch(t.getTypeName())){
						adjacentTerrain.add(t);
					}
				}
				Terrain t = terrain[x + 1][y];
				if (t!=null && terrainNameMatch(t.getTypeName())){
					adjacentTerrain.add(t);
				}
			} else {
				if(y > 0){
					Terrain t = terrain[x + 1][y - 1];
					if (t!=null && terrainNameMatch(t.getTypeName())){
						adjacentTerrain.add(t);
					}
				}
				Terrain t = terrain[x + 1][y];
				if (t!=null && terrainNameMatch(t.getTypeName())){
					adjacentTerrain.add(t);
				}
			}
		}

		//Pick a random terrain type from the ones near it, influenced by what is nearby
		if(adjacentTerrain.size() > 1){
			// Each accumulator holds the mean, as a fraction, of one column index 0 to 10 across
			// the matching neighbours; where rows total 100, the accumulators total 1.
			double rockydesert = 0;
			double sandydesert = 0;
			double grassland = 0;
			double farmland = 0;
			double ltforest = 0;
			double hvyforest = 0;
			double fsthills = 0;
			double fstmountains = 0;
			double hills = 0;
			double mountains = 0;
			double ocean = 0;
			int terraincount = adjacentTerrain.size();
			
			// Maps each name to its list position; with duplicate names the last position wins.
			Map<String,Integer> labelstonums = new HashMap<String,Integer>();
			for(int i=0; i<terrainToProbabilities.size(); i++){
				labelstonums.put(terrainToProbabilities.get(i).getKey(), i);
			}
			for(Terrain t : adjacentTerrain){
				Double[] probs = terrainToProbabilities.get(labelstonums.get(t.getTypeName())).getValue();
				// A neighbour whose row is null is dropped from the divisor as well as from the
				// sums.
				if(probs==null){ //unexpected Terrain
					terraincount--;
					continue;			
				}
				rockydesert += probs[0]/100;
				sandydesert += probs[1]/100;
				grassland += probs[2]/100;
				farmland += probs[3]/100;
				ltforest += probs[4]/100;
				hvyforest += probs[5]/100;
				fsthills += probs[6]/100;
				fstmountains += probs[7]/100;
				hills += probs[8]/100;
				mountains += probs[9]/100;
				ocean += probs[10]/100;
			}
			rockydesert /= terraincount;
			sandydesert /= terraincount;
			grassland /= terraincount;
			farmland /= terraincount;
			ltforest /= terraincount;
			hvyforest /= terraincount;
			fsthills /= terraincount;
			fstmountains /= terraincount;
			hills /= terraincount;
			mountains /= terraincount;
			ocean /= terraincount;

			// Roulette pick over the cumulative fractions: if the means are 0.25 at index 0 and
			// 0.75 at index 1, d = 0.6 passes 0.25 but stays under 1.0, so it picks entry 1. When
			// the means total under 1, the leftover share goes to entry 10.
			double d = Math.random();
			Terrain t = null;
			if(d < rockydesert) t = new Terrain(terrainToProbabilities.get(0).getKey(),true);
			else if(d < rockydesert+sandydesert) t = new Terrain(terrainToProbabilities.get(1).getKey(),true);
			else if(d < rockydesert+sandydesert+grassland) t = new Terrain(terrainToProbabilities.get(2).getKey(),true);
			else if(d < rockydesert+sandydesert+grassland+farmland) t = new Terrain(terrainToProbabilities.get(3).getKey(),true);
			else if(d < rockydesert+sandydesert+grassland+farmland+ltforest) t = new Terrain(terrainToProbabilities.get(4).getKey(),true);
			else if(d < rockydesert+sandydesert+grassland+farmland+ltforest+hvyforest) t = new Terrain(terrainToProbabilities.get(5).getKey(),true);
			else if(d < rockydesert+sandydesert+grassland+farmland+ltforest+hvyforest+fsthills) t = new Terrain(terrainToProbabilities.get(6).getKey(),true);
			else if(d < rockydesert+sandydesert+grassland+farmland+ltforest+hvyforest+fsthills+fstmountains) t = new Terrain(terrainToProbabilities.get(7).getKey(),true);
			else if(d < rockydesert+sandydesert+grassland+farmland+ltforest+hvyforest+fsthills+fstmountains+hills) t = new Terrain(terrainToProbabilities.get(8).getKey(),true);
			else if(d < rockydesert+sandydesert+grassland+farmland+ltforest+hvyforest+fsthills+fstmountains+hills+mountains) t = new Terrain(terrainToProbabilities.get(9).getKey(),true);
			else t = new Terrain(terrainToProbabilities.get(10).getKey(),true);

			// Overwrites whatever terrain was here, including an earlier placement, yet still
			// counts one fill.
			terrain[x][y] = t;
			filledcount++;
		}
		return filledcount;
	}

	/**
	 * Linear scan run once per neighbour checked; an exact, case-sensitive equals match against
	 * each entry's name.
	 */
	private boolean terrainNameMatch(String tname) {
		for(Pair<String,Double[]> terrainToProbability : terrainToProbabilities){
			if(terrainToProbability.getKey().equals(tname)){
				return true;
			}
		}
		return false;
	}

}
