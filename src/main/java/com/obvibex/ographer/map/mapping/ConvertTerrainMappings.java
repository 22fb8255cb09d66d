package com.obvibex.ographer.map.mapping;

import java.util.HashMap;
import java.util.Map;

/**
 * The two tables behind Tools > Switch Terrain to Isometric/Classic Style (MapDataSetTerrain).
 * CONVERT_TERRAIN_MAPPINGS: classic type → isometric base name, used as "ISO Cols/" or "ISO Rows/"
 * + base, with any one-letter variant of it. CONVERT_TERRAIN_MAPPINGS_TO_CLASSIC: isometric name
 * without its "ISO Cols/" prefix, variant included or not → classic type.
 */
public class ConvertTerrainMappings {

	/**
	 * Both maps are plain mutable HashMaps, filled once in the static block below. Lookups match
	 * keys exactly, case included.
	 */
	public static final Map<String, String> CONVERT_TERRAIN_MAPPINGS = new HashMap<>();
	public static final Map<String, String> CONVERT_TERRAIN_MAPPINGS_TO_CLASSIC = new HashMap<>();

	static {
		// classic type, isometric base; the first classic type given for a base is the one it converts back to
		String[][] pairs = {
			{ "Classic/Water Ocean", "Water Ocean" },
			{ "Classic/Ocean", "Water Ocean" },
			{ "Classic/Water Sea", "Water Sea" },
			{ "Classic/Water Lake", "Water Lake" },
			{ "Classic/Water Shallow", "Water Lake" },
			{ "Classic/Flat Grassland", "Grassland" },
			{ "Classic/Flat Farmland", "Farmland" },
			{ "Classic/Flat Moor", "Moor" },
			{ "Classic/Flat Swamp", "Swamp" },
			{ "Classic/Flat Desert Sandy", "Desert Sandy" },
			{ "Classic/Flat Desert Rocky", "Desert Rocky" },
			{ "Classic/Flat Tundra", "Arctic Base" },
			{ "Classic/Flat Forest Deciduous", "Deciduous Forest" },
			{ "Classic/Flat Forest Deciduous Heavy", "Deciduous Forest Heavy" },
			{ "Classic/Flat Forest Evergreen", "Evergreen Forest" },
			{ "Classic/Flat Forest Evergreen Heavy", "Evergreen Forest Heavy" },
			{ "Classic/Flat Forest Jungle", "Jungle Forest" },
			{ "Classic/Flat Forest Jungle Heavy", "Jungle Forest Heavy" },
			{ "Classic/Flat Forest Mixed", "Mixed Forest" },
			{ "Classic/Flat Forest Mixed Heavy", "Mixed Forest" },
			{ "Classic/Hills", "Hills" },
			{ "Classic/Hills Forest Deciduous", "Hills Deciduous Forest" },
			{ "Classic/Hills Forest Evergreen", "Hills Evergreen Forest" },
			{ "Classic/Hills Forest Jungle", "Hills Jungle Forest" },
			{ "Classic/Mountains", "Mountain Base" },
			{ "Classic/Mountains Forest Deciduous", "Mountain Deciduous Forest" },
			{ "Classic/Mountains Forest Evergreen", "Mountain Evergreen Forest" },
			{ "Classic/Mountains Forest Jungle", "Mountain Jungle Forest" },
			{ "Classic/Other Badlands", "Badlands" }
		};
		// put lets a later pair overwrite an earlier classic key, while putIfAbsent keeps the
		// first classic type seen for each base. So "Water Ocean" converts back to "Classic/Water
		// Ocean", not "Classic/Ocean", and "Mixed Forest" converts back to "Classic/Flat Forest
		// Mixed", not the heavy one.
		for (String[] p : pairs) {
			CONVERT_TERRAIN_MAPPINGS.put(p[0], p[1]);
			CONVERT_TERRAIN_MAPPINGS_TO_CLASSIC.putIfAbsent(p[1], p[0]);
		}
		// isometric families without a classic type of their own
		CONVERT_TERRAIN_MAPPINGS_TO_CLASSIC.put("Mountain Base Only", "Classic/Mountains");
		// These are plain puts run after the loop, so they would replace a loop entry with the
		// same key. None of these keys is a base used in the pairs above.
		CONVERT_TERRAIN_MAPPINGS_TO_CLASSIC.put("Mountain Mixed Forest", "Classic/Mountains Forest Deciduous");
		CONVERT_TERRAIN_MAPPINGS_TO_CLASSIC.put("Mountain Arctic", "Classic/Mountains");
		CONVERT_TERRAIN_MAPPINGS_TO_CLASSIC.put("Other Grass", "Classic/Flat Grassland");
		CONVERT_TERRAIN_MAPPINGS_TO_CLASSIC.put("Other Volcano Base", "Classic/Mountains");
	}
}
