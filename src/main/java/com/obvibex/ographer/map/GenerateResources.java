/*
 * Picks random resource amounts for a terrain from keywords in its lower-cased type name and
 * stores them on the terrain. generateTerrainResources calls generateResources, copies the int
 * amounts into a byte array and hands that array to the terrain's extra info. generateResources
 * tests the keywords in a fixed order, and the first branch that matches fills all seven slots. A
 * name that matches no branch gives null, which the caller turns into an array of zeros.
 */
package com.obvibex.ographer.map;

import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.ResourceType;

/**
 * Random resource amounts for a terrain, chosen by keywords in its type name.
 */
public class GenerateResources {
	/**
	 * Each value() is used as an index into the amount arrays, so it must lie below
	 * ResourceType.values().length.
	 */
	private static final int ANIMALS = ResourceType.Animals.value();
	private static final int BRICK = ResourceType.Brick.value();
	private static final int CROPS = ResourceType.Crops.value();
	private static final int GEMS = ResourceType.Gems.value();
	private static final int LUMBER = ResourceType.Lumber.value();
	private static final int METALS = ResourceType.Metals.value();
	private static final int ROCK = ResourceType.Rock.value();

	/**
	 * Sets the terrain's seven resources (ResourceType order); a type name matching no keyword
	 * gets none.
	 */
	public static void generateTerrainResources(Terrain terrain) {
		int[] r = generateResources(terrain.getTypeName());
		// The amounts are narrowed to bytes, which is lossless only while every range stays below
		// 128; the highest branch maximum now is 69.
		byte[] resources = new byte[ResourceType.values().length];
		// When generateResources returns null, the loop is skipped, so the array keeps Java's
		// default of zero in every slot.
		if (r != null) {
			for (int i = 0; i < r.length; i++)
				resources[i] = (byte) r[i];
		}
		terrain.getExtraInfo().setResources(resources);
	}

	/**
	 * New random amounts in ResourceType order (Animals, Brick, Crops, Gems, Lumber, Metals,
	 * Rock), or null when the type name matches no keyword.
	 */
	public static int[] generateResources(String typeName) {
		// Lower-casing lets "Forest" and "forest" match alike, and contains() also matches names
		// that carry extra words, such as "Mountain Forest Heavy".
		String name = typeName.toLowerCase();
		int[] r = new int[ResourceType.values().length];
		// The first true test wins, so the two-keyword cases must come before their single-keyword
		// ones; otherwise "mountain forest" would fall into the plain forest branch.
		if (name.contains("mountain") && name.contains("forest")) { //high Animals, Metals, Rock, Wood
			// Math.random() is in [0, 1), so the cast truncates to 0..n-1 for a factor n; with 20
			// the result is 0..19, and adding 20 gives 20..39.
			r[ANIMALS] =    (int)(Math.random()*20)+20; //20+(0..19) = 20-39
			r[BRICK] =      (int)(Math.random()*10);    // 0 -  9
			r[CROPS] =      (int)(Math.random()*10);    // 0 -  9
			r[GEMS] =       (int)(Math.random()*10);    // 0 -  9
			r[LUMBER] =     (int)(Math.random()*20)+20; //20+(0..19) = 20-39
			r[METALS] =     (int)(Math.random()*20)+10; //10+(0..19) = 10-29
			r[ROCK] =       (int)(Math.random()*20)+20; //20+(0..19) = 20-39
		} else if (name.contains("hills") && name.contains("forest")) { //high Animals, Crops, Wood
			r[ANIMALS] =    (int)(Math.random()*30)+20; //20+(0..29) = 20-49
			r[BRICK] =      (int)(Math.random()*10)+10; //10+(0..9) = 10-19
			r[CROPS] =      (int)(Math.random()*10)+10; //10+(0..9) = 10-19
			r[GEMS] =       0;
			r[LUMBER] =     (int)(Math.random()*30)+20; //20+(0..29) = 20-49
			r[METALS] =     (int)(Math.random()*10);    // 0-9
			r[ROCK] =       (int)(Math.random()*10)+10; //10-19
		} else if (name.contains("farmland")) { //high Animals & Crops
			r[ANIMALS] =    (int)(Math.random()*30)+30; //30+(0..29) = 30-59
			r[BRICK] =      (int)(Math.random()*10);    // 0 -  9
			r[CROPS] =      (int)(Math.random()*30)+30; //30+(0..29) = 30-59
			r[GEMS] =       0;
			r[LUMBER] =     (int)(Math.random()*10);    // 0 -  9
			r[METALS] =     (int)(Math.random()*10);    // 0 -  9
			r[ROCK] =       (int)(Math.random()*10);    // 0 -  9
		} else if (name.contains("grassland")) {
			r[ANIMALS] =    (int)(Math.random()*20)+20; //20+(0..19) = 20-39
			r[BRICK] =      (int)(Math.random()*10);    // 0 -  9
			r[CROPS] =      (int)(Math.random()*20)+20; //20+(0..19) = 20-39
			r[GEMS] =       0;
			r[LUMBER] =     (int)(Math.random()*10);    // 0 -  9
			r[METALS] =     (int)(Math.random()*10);    // 0 -  9
			r[ROCK] =       (int)(Math.random()*10);    // 0 -  9
		} else if (name.contains("grass")) {
			r[ANIMALS] =    (int)(Math.random()*20)+20; //20+(0..19) = 20-39
			r[BRICK] =      (int)(Math.random()*10);    // 0 -  9
			r[CROPS] =      (int)(Math.random()*20)+20; //20+(0..19) = 20-39
			r[GEMS] =       0;
			r[LUMBER] =     (int)(Math.random()*10);    // 0 -  9
			r[METALS] =     (int)(Math.random()*10);    // 0 -  9
			r[ROCK] =       (int)(Math.random()*10);    // 0 -  9
		} else if (name.contains("dead forest")) {
			r[ANIMALS] =    (int)(Math.random()*10);    // 0 -  9
			r[BRICK] =      (int)(Math.random()*10);    // 0 -  9
			r[CROPS] =      (int)(Math.random()*10);    // 0 -  9
			r[GEMS] =       0;
			r[LUMBER] =     (int)(Math.random()*10);    // 0 -  9
			r[METALS] =     (int)(Math.random()*10);    // 0 -  9
			r[ROCK] =       (int)(Math.random()*10);    // 0 -  9
		} else if (name.contains("forest")) { //high Animals, Wood
			r[ANIMALS] =    (int)(Math.random()*30)+30; //30+(0..29) = 30-59
			r[BRICK] =      (int)(Math.random()*10);    // 0 -  9
			r[CROPS] =      (int)(Math.random()*10);    // 0 -  9
			r[GEMS] =       0;
			r[LUMBER] =     (int)(Math.random()*30)+30; //30+(0..29) = 30-59
			r[METALS] =     (int)(Math.random()*10);    // 0 -  9
			r[ROCK] =       (int)(Math.random()*10);    // 0 -  9
		} else if (name.contains("jungle")) { //high Animals, Wood
			r[ANIMALS] =    (int)(Math.random()*35)+35; //35+(0..34) = 35-69
			r[BRICK] =      (int)(Math.random()*10);    // 0 -  9
			r[CROPS] =      (int)(Math.random()*10);    // 0 -  9
			r[GEMS] =       (int)(Math.random()*10);    // 0 -  9
			r[LUMBER] =     (int)(Math.random()*30)+30; //30+(0..29) = 30-59
			r[METALS] =     (int)(Math.random()*10);    // 0 -  9
			r[ROCK] =       (int)(Math.random()*10);    // 0 -  9
		} else if (name.contains("hills")) { //high Brick, Rock, Metals
			r[ANIMALS] =    (int)(Math.random()*10)+10; //10+(0..9) = 10-19
			r[BRICK] =      (int)(Math.random()*10)+10; //10+(0..9) = 10-19
			r[CROPS] =      (int)(Math.random()*10); // 0-9
			r[GEMS] =       (int)(Math.random()*10); // 0-9
			r[LUMBER] =     (int)(Math.random()*10); // 0-9
			r[METALS] =     (int)(Math.random()*10)+10; //10+(0..9) = 10-19
			r[ROCK] =       (int)(Math.random()*10)+10; //10-19
		} else if (name.contains("swamp")) {
			r[ANIMALS] =    (int)(Math.random()*35)+35; //35+(0..34) = 35-69
			r[BRICK] =      (int)(Math.random()*10);    // 0 -  9
			r[CROPS] =      (int)(Math.random()*10);    // 0 -  9
			r[GEMS] =       0;
			r[LUMBER] =     (int)(Math.random()*30)+30; //30+(0..29) = 30-59
			r[METALS] =     0;
			r[ROCK] =       0;
		} else if (name.contains("mountain")) { // High metals, Rock
			r[ANIMALS] =    (int)(Math.random()*10); // 0 -  9
			r[BRICK] =      (int)(Math.random()*10)+10; //10+(0..9) = 10-19
			r[CROPS] =      (int)(Math.random()*10); // 0-9
			r[GEMS] =       (int)(Math.random()*10); // 0-9
			r[LUMBER] =     (int)(Math.random()*10); // 0-9
			r[METALS] =     (int)(Math.random()*30)+30; //30+(0..29) = 30-59
			r[ROCK] =       (int)(Math.random()*30)+30; //30+(0..29) = 30-59
		} else if (name.contains("desert")) { //high brick
			r[ANIMALS] =    (int)(Math.random()*10); // 0 -  9
			// This line has no range comment: a factor of 20 with no offset gives 0..19.
			r[BRICK] =      (int)(Math.random()*20);
			r[CROPS] =      0;
			r[GEMS] =       0;
			r[LUMBER] =     (int)(Math.random()*10);    // 0 -  9
			r[METALS] =     (int)(Math.random()*10);    // 0 -  9
			r[ROCK] =       (int)(Math.random()*10);    // 0 -  9
		} else if (name.contains("badlands")) { //high brick, metal. low wood, crops
			r[ANIMALS] =    (int)(Math.random()*10); // 0 -  9
			r[BRICK] =      (int)(Math.random()*30)+30; //30+(0..29) = 30-59
			r[CROPS] =      0;
			r[GEMS] =       (int)(Math.random()*10);    // 0 -  9
			r[LUMBER] =     (int)(Math.random()*10); // 0 -  9
			r[METALS] =     (int)(Math.random()*10)+10; //10+(0..9) = 10-19
			r[ROCK] =       (int)(Math.random()*10)+10; //10-19
		} else if (name.contains("water")) { //high animals
			r[ANIMALS] =    (int)(Math.random()*30)+30; //30+(0..29) = 30-59
			r[BRICK] =      0;
			r[CROPS] =      0;
			r[GEMS] =       0;
			r[LUMBER] =     0;
			r[METALS] =     0;
			r[ROCK] =       0;
		} else {
			// This is the only null result; callers of generateResources must check for it.
			return null;
		}
		return r;
	}
}
