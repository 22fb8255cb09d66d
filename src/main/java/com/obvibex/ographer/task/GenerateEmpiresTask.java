/*
 * Runs a chosen set of map generation steps in a fixed order: coastlines, rivers, empires, hex
 * crawl locations, then roads, each turned on by its own flag. Every step hands the work to
 * MapLogic, passing this task so progress can be reported through updateMessage, and passing the
 * same UndoActionGroup so all the changes share one undo group. The constructor forwards each
 * progress message to the application status bar. Changes to the layer lists and redraws are
 * posted to the FX thread with Platform.runLater.
 */
package com.obvibex.ographer.task;

import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.information.Information;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapLogic;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.undo.UndoActionGroup;

import java.util.List;
import java.util.Random;
import java.util.Set;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.paint.Color;
import javafx.util.Pair;

public class GenerateEmpiresTask extends Task<MapData> {

	final MapUI mapUI;
	final Worldographer worldographer;
	
	//Empires
	List<Information> nations;
	ViewLevel vl;
	MapData mapData;
	UndoActionGroup uag;
	int numberEmpiresToAdd;
	int distanceBetweenFeatures;
	Color oneColor;
	boolean fill;
	Set<Note> notes;
	int sizeLimit;
	
	//Hex Crawl
	Random random;
	double hexCrawlLandFreq;
	double hexCrawlWaterFreq;
	
	//Roads
	boolean includeVillages;
	boolean includeRuins;
	boolean useCurves;
	boolean fractalize;
	Color mainRoadColor;
	Color secondRoadColor;
	
	//Coasts & Rivers
	String coastType;
	boolean convertOceanToSea;
	
	int numberRivers;
	String riverType;
	boolean coasts;
	boolean rivers;
	
	
	boolean empires;
	boolean hexCrawl;
	boolean roads;
	
	public GenerateEmpiresTask(Worldographer worldographer, MapUI mapUI, List<Information> nations, UndoActionGroup uag, int numberToAdd, Color oneColor, boolean fill, Set<Note> notes, int sizeLimit, int distanceBetweenFeatures) {
		// Turns on only the empires step; the coast, river, hex crawl and road settings get
		// neutral values such as empty strings, zero counts and null colors.
		this(false, false, true, false, false,
				worldographer, mapUI, nations, uag, "", false, 0, "",
				numberToAdd, oneColor, fill, notes, sizeLimit,
				null, 0, 0,
				false, false, false, false,
				null, null,
				distanceBetweenFeatures);
	}
	
	public GenerateEmpiresTask(boolean coasts, boolean rivers, boolean empires, boolean hexCrawl, boolean roads,
			Worldographer worldographer, MapUI mapUI, List<Information> nations, UndoActionGroup uag, String coastType, boolean convertOceanToSea, int numRivers, String riverType,
			int numberEmpiresToAdd, Color oneColor, boolean fill, Set<Note> notes, int sizeLimit,
			Random r, double hexCrawlLandFreq, double hexCrawlWaterFreq,
			boolean includeVillages, boolean includeRuins, boolean useCurves, boolean fractalize, Color mainRoadColor, Color secondRoadColor,
			int distanceBetweenFeatures
			) {
		this.coasts = coasts;
		this.rivers = rivers;
		this.empires = empires;
		this.hexCrawl = hexCrawl;
		this.roads = roads;
		
		this.worldographer = worldographer;
		this.mapUI = mapUI;

		// The MapData is captured once here and returned by call(), while the steps look up
		// mapUI.getMapData() again.
		this.mapData = mapUI.getMapData();
		this.nations = nations;
		this.uag = uag;
		this.coastType = coastType;
		this.convertOceanToSea = convertOceanToSea;

		this.numberEmpiresToAdd = numberEmpiresToAdd;
		this.numberRivers = numRivers;
		this.riverType = riverType;
		this.oneColor = oneColor;
		this.fill = fill;
		this.notes = notes;
		this.sizeLimit = sizeLimit;
		this.random = r;
		this.hexCrawlLandFreq = hexCrawlLandFreq;
		this.hexCrawlWaterFreq = hexCrawlWaterFreq;
		this.includeVillages = includeVillages;
		this.includeRuins = includeRuins;
		this.useCurves = useCurves;
		this.fractalize = fractalize;
		this.mainRoadColor = mainRoadColor;
		this.secondRoadColor = secondRoadColor;
		
		this.distanceBetweenFeatures = distanceBetweenFeatures;
		messageProperty().addListener((observable, oldValue, newValue) -> worldographer.addStatus(newValue));
	}
	
	/**
	 * Widens updateMessage to public so MapLogic can report progress through this task.
	 */
	@Override
	public void updateMessage(String message) {
		super.updateMessage(message);
	}
	
	@Override
	protected MapData call() throws InterruptedException {
		if( coasts ) {
			MapLogic.addCoastlines(uag, worldographer, mapUI.getMapData(), mapUI.viewLevel, this, coastType, convertOceanToSea);
			updateMessage("Coastline generated.");
		}
		if( rivers ) {
			updateMessage("Starting rivers:"+numberRivers);
			worldographer.getCancelButton().setDisable(false);
			// The cancel action sets the static MapLogic.canceled flag that river generation
			// reads, disables the button and redraws the map.
			worldographer.getCancelButton().setOnAction(e -> {
				MapLogic.canceled = true;
				worldographer.getCancelButton().setDisable(true);
				Worldographer.getMapUI().draw();
				});
			// The river count is per 10000 tiles and scales with the map area in integer
			// arithmetic, so 5 rivers on a 200 by 100 map gives 5*20000/10000 = 10, and on a 150
			// by 60 map gives 45000/10000 = 4.
			int numRivers = numberRivers * mapUI.getMapData().getTerrain(mapUI.getViewLevel()).length * mapUI.getMapData().getTerrain(mapUI.getViewLevel())[0].length / 10000;
			
			updateMessage("Getting layer.");
			MapLayer riversML = mapData.getMapLayer("Rivers");
			// A Rivers layer is created only when none exists, so repeated runs reuse the same
			// layer.
			if (riversML == null){
                //Find "Features" layer to insert the new layer above, if it exists
                int found = 0;
                for (int i = 0; i < worldographer.observableLayers.size(); i++) {
                    if (worldographer.observableLayers.get(i).getName().equalsIgnoreCase("Features")) {
                        // The new layer goes just after "Features", so if Features is at index 2
                        // the rivers go in at index 3; with no Features layer they go in at index
                        // 0.
                        found = i + 1;
                        break;
                    }
                }
                
                riversML = new MapLayer("Rivers");
                final MapLayer riversLayer = riversML;
                final int insertAt = found;
                // The list shown on screen is changed on the FX thread, while the map's own layer
                // list is changed right away at the same index.
                Platform.runLater(() -> worldographer.observableLayers.add(insertAt, riversLayer));
                mapData.getMapLayers().add(found, riversML);
            }
			updateMessage("Setup rivers done.");
			
			MapLogic.addRivers(uag, mapUI.getMapData().getTerrain(mapUI.getViewLevel()), mapUI.getViewLevel(), mapData.getTileOrientation(), this, riverType, mapData.getFeatures(), mapData.getShapes(), numRivers, riversML);
			updateMessage("Rivers generated.");
			
			// Cancelling is only possible during river generation.
			worldographer.getCancelButton().setDisable(true);
		}
		if( empires ) {
			// addEmpires may return a new layer along with its index, or null when there is no
			// layer to show.
			Pair<Integer, MapLayer> newml = MapLogic.addEmpires(this, worldographer, nations, mapUI.getViewLevel(), mapUI.getMapData(), uag, 
					numberEmpiresToAdd, oneColor, fill, mapUI.getMapData().getNotes(), sizeLimit, distanceBetweenFeatures);
			if(newml != null) {
				Platform.runLater(() -> worldographer.layersToolbox.layersTableView.getItems().add(newml.getKey(), newml.getValue()));
			}
			Platform.runLater(() -> mapUI.draw());
		}
		
		if( hexCrawl ) {
			MapLogic.genHexCrawlLocations(worldographer, this, mapUI, uag, random, hexCrawlLandFreq, hexCrawlWaterFreq);
		}
		
		if( roads ) {
			// The first pass leaves out villages and ruins and uses the main road color.
			MapLogic.generateRegionRoads(this, worldographer, mapUI, uag, null, false, false, useCurves, fractalize, mainRoadColor); //Generate main (non-village) roads
			
			if( includeVillages || includeRuins ) {
				// The second pass runs only when villages or ruins are wanted and draws those
				// roads in the second road color.
				MapLogic.generateRegionRoads(this, worldographer, mapUI, uag, null, includeVillages, includeRuins, useCurves, fractalize, secondRoadColor); //generate road leading to village roads
			}
		}
		
		

		// Returns the MapData captured in the constructor after all the chosen steps have run.
		return mapData;
	}

}
