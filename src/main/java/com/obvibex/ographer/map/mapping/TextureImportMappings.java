/*
 * Fills one HashMap at class load: first with identity entries for the current texture names, then
 * with aliases for older names. Both passes store each key twice, as written and lower-cased, so
 * "River" and "river" both resolve to "Water" but "RIVER" gives null.
 */
package com.obvibex.ographer.map.mapping;

import java.util.HashMap;
import java.util.Map;

/**
 * Legacy contour fill/border texture tokens → keys of TextureType.ALL_TEXTURES. Every current key
 * maps to itself, also in lower case; older names map to the nearest current texture.
 */
public class TextureImportMappings {

	public static final Map<String, String> TEXTURE_IMPORT_MAPPINGS = new HashMap<>();

	static {
		// Each name is stored as a value unchanged, so its spelling is exactly what a lookup
		// returns.
		String[] keys = { "Badlands", "Beach", "Blacktop", "Brick Floor Brown", "Brick Floor Grey", "Brick Floor Red",
				"Cobblestone", "Cobblestone Dark", "Cobblestone Light", "Desert Dark Floor", "Desert Floor", "Flagstones",
				"Flagstones Dark", "Flagstones Light", "Forest Dead", "Forest Deciduous", "Forest Evergreen", "Forest Floor",
				"Forest Fungal", "Forest Jungle", "Forest Mixed", "Grass", "Grassland", "Hills", "Jungle", "Mountain",
				"Rock Dark", "Rock Light", "Rock Medium", "Desert Rocky", "Mountain Floor", "Pavers Dark", "Pavers",
				"Pavers Light", "Rough Stone Dark", "Rough Stone Light", "Stone Light", "Stone Light 5x5", "Desert Sandy",
				"Savannah", "Sea", "Shrubland", "Swamp", "Tile Deluxe", "Volcano", "Water", "Wood", "Wood Dark", "Wood Light",
				"Wood Vert", "Wood Dark Vert", "Wood Light Vert", "Wood Wall Pine", "Wood Wall Walnut", "Wood Wall Weathered" };
		for (String k : keys) {
			TEXTURE_IMPORT_MAPPINGS.put(k, k);
			TEXTURE_IMPORT_MAPPINGS.put(k.toLowerCase(), k);
		}
		String[][] pairs = {
			{ "Ocean", "Sea" }, { "Lake", "Water" }, { "River", "Water" },
			{ "Sand", "Desert Sandy" }, { "Desert", "Desert Sandy" }, { "Rocky Desert", "Desert Rocky" },
			{ "Forest", "Forest Deciduous" }, { "Trees", "Forest Deciduous" }, { "Evergreen", "Forest Evergreen" },
			{ "Mountains", "Mountain" }, { "Marsh", "Swamp" }, { "Rock", "Rock Medium" }, { "Stone", "Stone Light" },
			{ "Brick", "Brick Floor Red" }, { "Tile", "Tile Deluxe" }, { "Road", "Cobblestone" }, { "Dirt", "Desert Floor" }
		};
		// This pass runs after the identity pass, so an alias equal to a key, or to its lower
		// case, would replace that entry. None of the aliases listed here coincide with one.
		for (String[] p : pairs) {
			TEXTURE_IMPORT_MAPPINGS.put(p[0], p[1]);
			TEXTURE_IMPORT_MAPPINGS.put(p[0].toLowerCase(), p[1]);
		}
	}
}
