/*
 * Checks two terrain paths. The first converts a column of classic terrain to isometric names
 * through MapDataSetTerrain's static methods and back again, and needs each original name to
 * return exactly. The second builds a one-tile MapData from a MapDataSetup, paints over the tile
 * with MapData.changeTerrain, and reads the tile back from the map's world array.
 */
package com.obvibex.ographer.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.undo.UndoActionGroup;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

/** Tools > Switch Terrain to Isometric/Classic Style, and terrain painted on a tile. */
class MapDataSetTerrainTest {

	@Test
	void classicToIsometricAndBackKeepsTerrain() {
		String[] classic = { "Classic/Water Ocean", "Classic/Water Sea", "Classic/Flat Grassland", "Classic/Flat Forest Deciduous Heavy",
				"Classic/Hills Forest Evergreen", "Classic/Mountains", "Classic/Other Badlands", "Classic/Flat Tundra" };
		// Eight columns of one row each, so classic[x] sits at t[x][0].
		Terrain[][] t = new Terrain[classic.length][1];
		for (int x = 0; x < classic.length; x++) {
			t[x][0] = new Terrain(classic[x], true);
		}

		// With column orientation, every converted name must start with "ISO Cols/".
		MapDataSetTerrain.setTerrainToIsometric(t, new ArrayList<>(), ViewLevel.WORLD, HexOrientation.COLUMNS, null);
		for (int x = 0; x < classic.length; x++) {
			assertTrue(t[x][0].getTypeName().startsWith("ISO Cols/"), t[x][0].getTypeName());
		}

		// Converting back must restore each cell's original classic name, so the mapping is
		// one-to-one for these eight types.
		MapDataSetTerrain.setTerrainToClassic(t, new ArrayList<>(), ViewLevel.WORLD, null);
		for (int x = 0; x < classic.length; x++) {
			assertEquals(classic[x], t[x][0].getTypeName());
		}
	}

	/** Painting a new terrain with GM-only and a colour that the tile already has keeps both on the tile. */
	@Test
	void changeTerrainKeepsGmOnlyAndColour() {
		MapDataSetup setup = new MapDataSetup();
		setup.worldTerrain = new Terrain[][] { { new Terrain("Classic/Flat Grassland", true) } };
		setup.worldTerrain[0][0].setGmOnly(true);
		setup.worldTerrain[0][0].setBackgroundColor(Color.RED);
		setup.information = new ArrayList<>();
		MapData md = new MapData(setup);

		// Among the positional flags the call passes Color.RED, the colour the tile already holds,
		// so the test covers the case where the painted colour matches the tile's own.
		md.changeTerrain(new UndoActionGroup(), List.of(new Terrain("Classic/Hills", true)), new Point2D(0, 0), ViewLevel.WORLD, ViewLevel.WORLD,
				false, Color.RED, true, false, true, 0, new byte[7]);

		Terrain t = md.getTerrain(ViewLevel.WORLD)[0][0];
		assertEquals("Classic/Hills", t.getTypeName());
		assertTrue(t.isGmOnly());
		assertEquals(Color.RED, t.getBackgroundColor());
	}
}
