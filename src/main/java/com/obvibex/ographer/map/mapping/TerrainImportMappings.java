/*
 * A HashMap filled once at class load in three passes. The first takes plain legacy names with
 * chosen targets; the second maps every prefix-less classic name onto itself under "Classic/"; the
 * third maps isometric names, whose old space-separated prefix becomes a slash. The passes run in
 * that order with plain put, so a key given in two passes takes the later value. "Hills" and
 * "Mountains" occur in both of the first two passes but resolve to the same target either way.
 * Dungeon and city floor names go to "Floor/" types.
 */
package com.obvibex.ographer.map.mapping;

import java.util.HashMap;
import java.util.Map;

/**
 * Terrain names met in legacy imports (.hxm, .dgo, .cgx) → current terrain types. Import looks a
 * name up here first; an unmapped name is kept if it is a current type and becomes "Empty"
 * otherwise.
 */
public class TerrainImportMappings {

	/**
	 * Keys are exact, case-sensitive strings, and a miss returns null. Targets are full type names
	 * with their category prefix.
	 */
	public static final Map<String, String> TERRAIN_IMPORT_MAPPINGS = new HashMap<>();

	static {
		// Plain legacy names
		String[][] pairs = {
			{ "Ocean", "Classic/Ocean" },
			{ "Deep Water", "Classic/Water Ocean" },
			{ "Sea", "Classic/Water Sea" },
			{ "Lake", "Classic/Water Lake" },
			{ "Shallow Water", "Classic/Water Shallow" },
			{ "Shallows", "Classic/Water Shallow" },
			{ "Grassland", "Classic/Flat Grassland" },
			{ "Plains", "Classic/Flat Grassland" },
			{ "Green Plains", "Classic/Flat Grassland" },
			{ "Farmland", "Classic/Flat Farmland" },
			{ "Moor", "Classic/Flat Moor" },
			{ "Swamp", "Classic/Flat Swamp" },
			{ "Marsh", "Classic/Flat Swamp" },
			{ "Desert", "Classic/Flat Desert Sandy" },
			{ "Sandy Desert", "Classic/Flat Desert Sandy" },
			{ "Rocky Desert", "Classic/Flat Desert Rocky" },
			{ "Badlands", "Classic/Other Badlands" },
			{ "Tundra", "Classic/Flat Tundra" },
			{ "Ice", "Classic/Flat Tundra" },
			{ "Forest", "Classic/Flat Forest Deciduous" },
			{ "Deciduous Forest", "Classic/Flat Forest Deciduous" },
			{ "Heavy Forest", "Classic/Flat Forest Deciduous Heavy" },
			{ "Evergreen Forest", "Classic/Flat Forest Evergreen" },
			{ "Heavy Evergreen Forest", "Classic/Flat Forest Evergreen Heavy" },
			{ "Mixed Forest", "Classic/Flat Forest Mixed" },
			{ "Jungle", "Classic/Flat Forest Jungle" },
			{ "Heavy Jungle", "Classic/Flat Forest Jungle Heavy" },
			{ "Hills", "Classic/Hills" },
			{ "Forested Hills", "Classic/Hills Forest Deciduous" },
			{ "Evergreen Hills", "Classic/Hills Forest Evergreen" },
			{ "Jungle Hills", "Classic/Hills Forest Jungle" },
			{ "Mountain", "Classic/Mountains" },
			{ "Mountains", "Classic/Mountains" },
			{ "Forested Mountains", "Classic/Mountains Forest Deciduous" },
			{ "Evergreen Mountains", "Classic/Mountains Forest Evergreen" },
			{ "Jungle Mountains", "Classic/Mountains Forest Jungle" },
			{ "Volcano", "Classic/Mountains" },
			{ "Mountain Volcano", "Classic/Mountains" },
			// dungeon and city floors
			{ "Floor", "Floor/Stone Light" },
			{ "Stone Floor", "Floor/Stone Light" },
			{ "Dark Stone Floor", "Floor/Stone Dark" },
			{ "Rock", "Floor/Stone Dark" },
			{ "Wall", "Floor/Stone Dark" },
			{ "Wood Floor", "Floor/Wood" },
			{ "Wood", "Floor/Wood" },
			{ "Dirt", "Floor/Dirt" },
			{ "Dirt Floor", "Floor/Dirt" },
			{ "Grass", "Floor/Grass" },
			{ "Sand", "Floor/Sand" },
			{ "Water", "Floor/Water" },
			{ "Cobblestone", "Floor/Cobblestone" },
			{ "Road", "Floor/Cobblestone" },
			{ "Street", "Floor/Cobblestone" }
		};
		// Several plain names fold onto one type. "Plains", "Green Plains" and "Grassland" all
		// give "Classic/Flat Grassland", and both "Volcano" and "Mountain Volcano" give plain
		// "Classic/Mountains".
		for (String[] p : pairs) {
			TERRAIN_IMPORT_MAPPINGS.put(p[0], p[1]);
		}

		// Classic types of the first version, without their category prefix
		String[] classic = { "Water Ocean", "Water Sea", "Water Lake", "Water Shallow", "Flat Grassland", "Flat Farmland",
				"Flat Moor", "Flat Swamp", "Flat Desert Sandy", "Flat Desert Rocky", "Flat Tundra", "Flat Forest Deciduous",
				"Flat Forest Deciduous Heavy", "Flat Forest Evergreen", "Flat Forest Evergreen Heavy", "Flat Forest Jungle",
				"Flat Forest Jungle Heavy", "Flat Forest Mixed", "Flat Forest Mixed Heavy", "Hills", "Hills Forest Deciduous",
				"Hills Forest Evergreen", "Hills Forest Jungle", "Mountains", "Mountains Forest Deciduous",
				"Mountains Forest Evergreen", "Mountains Forest Jungle", "Other Badlands" };
		// The prefix is added by string concatenation, so "Flat Moor" becomes "Classic/Flat Moor".
		// The list must therefore hold each name exactly as it follows the prefix in the classic
		// type.
		for (String s : classic) {
			TERRAIN_IMPORT_MAPPINGS.put(s, "Classic/" + s);
		}
		// This entry sits outside the list because "Flat Forest" has no classic type of the same
		// name. It is sent to the deciduous forest, like "Forest" in the first pass.
		TERRAIN_IMPORT_MAPPINGS.put("Flat Forest", "Classic/Flat Forest Deciduous");

		// Isometric types of the first version ("ISO Cols Hills A") → "ISO Cols/" + current family and variant
		String[][] iso = {
			{ "Water Ocean", "Water Ocean A" }, { "Water Ocean A", "Water Ocean A" }, { "Water Ocean B", "Water Ocean B" },
			{ "Water Sea", "Water Sea" }, { "Water Lake", "Water Lake A" },
			{ "Grass", "Other Grass A" }, { "Other Grass", "Other Grass A" }, { "Grassland", "Grassland A" },
			{ "Farmland A", "Farmland A" }, { "Farmland B", "Farmland B" },
			{ "Swamp A", "Swamp A" }, { "Swamp B", "Swamp B" },
			{ "Sandy Desert A", "Desert Sandy A" }, { "Sandy Desert B", "Desert Sandy B" },
			{ "Rocky Desert A", "Desert Rocky A" }, { "Rocky Desert B", "Desert Rocky B" },
			{ "Badlands A", "Badlands A" }, { "Badlands B", "Badlands A" },
			{ "Deciduous Light Forest A", "Deciduous Forest A" }, { "Deciduous Light Forest B", "Deciduous Forest B" },
			{ "Deciduous Heavy Forest A", "Deciduous Forest Heavy A" }, { "Deciduous Heavy Forest B", "Deciduous Forest Heavy A" },
			{ "Evergreen Light Forest A", "Evergreen Forest A" }, { "Evergreen Light Forest B", "Evergreen Forest B" },
			{ "Evergreen Heavy Forest A", "Evergreen Forest Heavy A" }, { "Evergreen Heavy Forest B", "Evergreen Forest Heavy A" },
			{ "Jungle Light A", "Jungle Forest A" }, { "Jungle Light B", "Jungle Forest B" },
			{ "Jungle Heavy A", "Jungle Forest Heavy A" }, { "Jungle Heavy B", "Jungle Forest Heavy A" },
			{ "Hills A", "Hills A" }, { "Hills B", "Hills B" },
			{ "Hills Deciduous Forest A", "Hills Deciduous Forest A" }, { "Hills Evergreen Forest A", "Hills Evergreen Forest A" },
			{ "Mountain Base A", "Mountain Base A" }, { "Mountain Base B", "Mountain Base B" },
			{ "Mountain Deciduous Forest A", "Mountain Deciduous Forest A" }, { "Mountain Deciduous Forest B", "Mountain Deciduous Forest A" },
			{ "Mountain Evergreen Forest A", "Mountain Evergreen Forest A" }, { "Mountain Evergreen Forest B", "Mountain Evergreen Forest A" },
			{ "Volcano A", "Other Volcano Base A" }, { "Volcano B", "Other Volcano Base A" }
		};
		// Each pair yields two keys, one per hex orientation, with the same family and variant:
		// {"Hills A", "Hills A"} gives "ISO Cols Hills A" → "ISO Cols/Hills A" and "ISO Rows Hills
		// A" → "ISO Rows/Hills A". Old names without a letter gain one ("Water Lake" → "Water Lake
		// A"), and many B variants fall back to A, e.g. "Badlands B" → "Badlands A".
		for (String[] p : iso) {
			// The key joins the old prefix with a trailing space, while the value joins the new
			// prefix with a slash. So "ISO Cols Volcano A" becomes "ISO Cols/Other Volcano Base
			// A".
			TERRAIN_IMPORT_MAPPINGS.put("ISO Cols " + p[0], "ISO Cols/" + p[1]);
			TERRAIN_IMPORT_MAPPINGS.put("ISO Rows " + p[0], "ISO Rows/" + p[1]);
		}
	}
}
