/*
 * A lookup table filled once, when the class is first loaded, by copying a literal list of {legacy
 * name, current type} pairs into a HashMap; nothing else here writes to it. Each value carries its
 * category prefix: "Classic/" for world-map symbols and "Battlemat/" for dungeon furnishings.
 * Several legacy names share one target, so "Mine" and "Mines" both give "Classic/Resource Mines".
 */
package com.obvibex.ographer.map.mapping;

import java.util.HashMap;
import java.util.Map;

/**
 * Feature names met in legacy imports (hex features, feature templates and icons) → current
 * feature types. Names that only lack the "Classic/" prefix are left to Import's prefix lookup.
 */
public class FeatureImportMappings {

	/**
	 * Keys match exactly and case-sensitively, so "Castle" resolves but "castle" gets null, as any
	 * HashMap miss does. The same word can mean something else in MapItemImportMappings, where
	 * "Castle" gives "Structure/Medieval Keep" instead.
	 */
	public static final Map<String, String> FEATURE_IMPORT_MAPPINGS = new HashMap<>();

	static {
		// The world and dungeon groups are split only for reading. Every pair lands in the one
		// map, so a legacy name cannot mean one thing on a world map and another on a dungeon map
		// through this table.
		String[][] pairs = {
			// world maps
			{ "Capital", "Classic/Settlement Capital" },
			{ "City", "Classic/Settlement City" },
			{ "Town", "Classic/Settlement Town" },
			{ "Village", "Classic/Settlement Village" },
			{ "Ruins", "Classic/Settlement Ruins" },
			{ "Camp", "Classic/Settlement Camp" },
			{ "Castle", "Classic/Military Castle" },
			{ "Fort", "Classic/Military Fort" },
			{ "Military Camp", "Classic/Military Camp" },
			{ "Tower", "Classic/Building Tower" },
			{ "Shrine", "Classic/Building Shrine" },
			{ "Temple", "Classic/Building Temple" },
			{ "Palace", "Classic/Building Palace" },
			{ "Pyramid", "Classic/Building Pyramid" },
			{ "Inn", "Classic/Building Waystation" },
			{ "Waystation", "Classic/Building Waystation" },
			{ "Mine", "Classic/Resource Mines" },
			{ "Mines", "Classic/Resource Mines" },
			{ "Logging Camp", "Classic/Resource Logging Camp" },
			{ "Lumber", "Classic/Resource Logging Camp" },
			{ "Dungeon", "Classic/Symbol Dungeon" },
			{ "Cave", "Classic/Symbol Dungeon" },
			{ "Lair", "Classic/Symbol Monster Lair" },
			{ "Monster Lair", "Classic/Symbol Monster Lair" },
			{ "Battle", "Classic/Symbol Battle" },
			{ "Battlefield", "Classic/Symbol Battle" },
			{ "Crater", "Classic/Symbol Crater" },
			{ "Oasis", "Classic/Symbol Oasis" },
			{ "Shipwreck", "Classic/Symbol Shipwreck" },
			{ "Geyser", "Classic/Natural Geyser" },
			{ "Volcano", "Classic/Natural Volcano" },
			{ "Mountain Volcano", "Classic/Natural Volcano" },
			{ "Dormant Volcano", "Classic/Natural Volcano Dormant" },
			// dungeon maps
			{ "Door", "Battlemat/Door Wood" },
			{ "Double Door", "Battlemat/Door Double Wood" },
			{ "Portcullis", "Battlemat/Porticullis" },
			{ "Bars", "Battlemat/Bars" },
			{ "Window", "Battlemat/Window No Light" },
			{ "Curtain", "Battlemat/Curtain" },
			{ "Stairs", "Battlemat/Stairs Wood" },
			{ "Spiral Stairs", "Battlemat/Stairs Stone Spiral Square" },
			{ "Column", "Battlemat/Column Corner" },
			{ "Pillar", "Battlemat/Column Corner" },
			{ "Statue", "Battlemat/Statue" },
			{ "Altar", "Battlemat/Altar Gold" },
			{ "Throne", "Battlemat/Throne Wooden" },
			{ "Dais", "Battlemat/Dais Circular" },
			{ "Magic Circle", "Battlemat/Magic Circle" },
			{ "Table", "Battlemat/Table Rectangle Pine" },
			{ "Long Table", "Battlemat/Table Rectangle Long Pine" },
			{ "Chair", "Battlemat/Chair Wood" },
			{ "Stool", "Battlemat/Stool Pine" },
			{ "Bench", "Battlemat/Bench Pine" },
			{ "Bed", "Battlemat/Bed" },
			{ "Desk", "Battlemat/Desk Pine" },
			{ "Bookcase", "Battlemat/Bookcase Full" },
			{ "Wardrobe", "Battlemat/Wardrobe Pine" },
			{ "Chest", "Battlemat/Box Wood" },
			{ "Box", "Battlemat/Box Wood" },
			{ "Crate", "Battlemat/Crate" },
			{ "Barrel", "Battlemat/Barrel Wood" },
			{ "Rug", "Battlemat/Rug" },
			{ "Fireplace", "Battlemat/Fireplace" },
			{ "Torch", "Battlemat/Torch Lit" },
			{ "Anvil", "Battlemat/Anvil" },
			{ "Forge", "Battlemat/Forge B" },
			{ "Weapon Rack", "Battlemat/Weapon Rack" },
			{ "Well", "Battlemat/Well" },
			{ "Privy", "Battlemat/Privy" },
			{ "Tree", "Battlemat/Semi-Real Tree" },
			{ "Trees", "Battlemat/Semi-Real Tree Cluster" },
			{ "Evergreen", "Battlemat/Semi-Real Evergreen" }
		};
		// This is a plain put, so a legacy name listed twice would take the later pair's target.
		// Each name in the list above appears once.
		for (String[] p : pairs) {
			FEATURE_IMPORT_MAPPINGS.put(p[0], p[1]);
		}
	}
}
