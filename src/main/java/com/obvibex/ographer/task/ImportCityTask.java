package com.obvibex.ographer.task;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.io.Import;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.ui.Worldographer;

import java.io.File;

import javafx.stage.Stage;

/**
 * Imports a legacy city map (.cgx). It shares the line layout of the other legacy maps, so it is
 * read by the same reader as a .dgo dungeon, onto square tiles, but as a settlement map.
 */
public class ImportCityTask {

	public static MapDataSetup importCity(Stage stage, File f) throws Exception {
		// Read the way a .dgo dungeon is read: settlement view level, square tiles.
		MapDataSetup setup = Import.importFile(Worldographer.getWorldographer(), f, ViewLevel.SETTLEMENT, 0, 0, null, HexOrientation.SQUARE);
		// Set after reading, so the map is a city whatever type importFile gave it.
		setup.type = MapData.Type.CITY;
		return setup;
	}
}
