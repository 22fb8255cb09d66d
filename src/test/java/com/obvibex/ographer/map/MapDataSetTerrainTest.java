package com.obvibex.ographer.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.model.mapobjects.Terrain;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** Tools > Switch Terrain to Isometric/Classic Style. */
class MapDataSetTerrainTest {

	@Test
	void classicToIsometricAndBackKeepsTerrain() {
		String[] classic = { "Classic/Water Ocean", "Classic/Water Sea", "Classic/Flat Grassland", "Classic/Flat Forest Deciduous Heavy",
				"Classic/Hills Forest Evergreen", "Classic/Mountains", "Classic/Other Badlands", "Classic/Flat Tundra" };
		Terrain[][] t = new Terrain[classic.length][1];
		for (int x = 0; x < classic.length; x++) {
			t[x][0] = new Terrain(classic[x], true);
		}

		MapDataSetTerrain.setTerrainToIsometric(t, new ArrayList<>(), ViewLevel.WORLD, HexOrientation.COLUMNS, null);
		for (int x = 0; x < classic.length; x++) {
			assertTrue(t[x][0].getTypeName().startsWith("ISO Cols/"), t[x][0].getTypeName());
		}

		MapDataSetTerrain.setTerrainToClassic(t, new ArrayList<>(), ViewLevel.WORLD, null);
		for (int x = 0; x < classic.length; x++) {
			assertEquals(classic[x], t[x][0].getTypeName());
		}
	}
}
