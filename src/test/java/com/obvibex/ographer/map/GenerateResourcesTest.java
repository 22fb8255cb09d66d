/*
 * Checks the resource bytes that Terrain.setType fills in from the terrain type's name, read
 * through getExtraInfo().getResources() after each change, and that changing to Blank clears them.
 */
package com.obvibex.ographer.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvibex.ographer.FxTestSupport;
import com.obvibex.ographer.model.mapobjects.Terrain;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GenerateResourcesTest {
	@BeforeAll
	static void startFx() {
		FxTestSupport.startToolkit();
	}

	/**
	 * The range is inclusive, so in(20, 20, 39) and in(39, 20, 39) both pass.
	 */
	private static boolean in(int v, int lo, int hi) {
		return v >= lo && v <= hi;
	}

	@Test
	void setTypeGeneratesResourcesByKeyword() {
		// Order: Animals, Brick, Crops, Gems, Lumber, Metals, Rock
		Terrain t = new Terrain("Blank", true);
		// Each round repeats the same three changes, so any variation between calls must stay
		// inside the ranges every time.
		for (int i = 0; i < 20; i++) {
			// mountain + forest wins over plain mountain: lumber 20-39, metals 10-29
			t.setType("Classic/Mountains Forest Evergreen");
			byte[] r = t.getExtraInfo().getResources();
			assertTrue(in(r[4], 20, 39) && in(r[5], 10, 29), "mountain forest " + Arrays.toString(r));
			t.setType("Classic/Flat Farmland");
			r = t.getExtraInfo().getResources();
			assertTrue(in(r[0], 30, 59) && in(r[2], 30, 59) && r[3] == 0, "farmland " + Arrays.toString(r));
			t.setType("Classic/Water Ocean");
			r = t.getExtraInfo().getResources();
			assertTrue(in(r[0], 30, 59));
			// copyOfRange(r, 1, 7) takes indices 1 through 6, so every resource except the first
			// must be zero for ocean.
			assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0}, Arrays.copyOfRange(r, 1, 7));
		}
		t.setType("Blank");
		// A fresh byte[7] is all zeros, so Blank must clear all seven entries.
		assertArrayEquals(new byte[7], t.getExtraInfo().getResources());
	}
}
