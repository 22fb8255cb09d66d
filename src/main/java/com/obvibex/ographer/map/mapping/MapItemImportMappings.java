/*
 * A second static name table, built the same way as FeatureImportMappings but aimed mostly at
 * "Structure/Medieval" building types. A few outdoor objects go to the same "Battlemat/" types the
 * feature table uses, so "Well" resolves to "Battlemat/Well" from either table.
 */
package com.obvibex.ographer.map.mapping;

import java.util.HashMap;
import java.util.Map;

/**
 * Legacy "mapitem" shapes (mostly city buildings) → current feature types. Import looks a shape up
 * here only if it is not already a feature type.
 */
public class MapItemImportMappings {

	/**
	 * Keys are exact and case-sensitive, and an unknown shape name gives null. Several spellings
	 * share a target: "Guild", "Guildhall" and "Mage's Guild" all give "Structure/Medieval
	 * Guildhall".
	 */
	public static final Map<String, String> MAP_ITEM_IMPORT_MAPPINGS = new HashMap<>();

	static {
		// Names such as "Inn", "Temple" and "Tower" also appear in FeatureImportMappings but map
		// to different types here, so the table a name is looked up in decides what it becomes.
		String[][] pairs = {
			{ "House", "Structure/Medieval House Medium" },
			{ "Small House", "Structure/Medieval House Small" },
			{ "Large House", "Structure/Medieval House Large" },
			{ "Narrow House", "Structure/Medieval House Narrow" },
			{ "Inn", "Structure/Medieval Inn" },
			{ "Tavern", "Structure/Medieval Tavern" },
			{ "Smithy", "Structure/Medieval Smithy" },
			{ "Blacksmith", "Structure/Medieval Smithy" },
			{ "Temple", "Structure/Medieval Temple" },
			{ "Church", "Structure/Medieval Temple" },
			{ "Shrine", "Structure/Medieval Shrine" },
			{ "Market", "Structure/Medieval Market" },
			{ "Shop", "Structure/Medieval Shop" },
			{ "Store", "Structure/Medieval Shop" },
			{ "General Store", "Structure/Medieval Shop" },
			{ "Bakery", "Structure/Medieval Bakery" },
			{ "Stable", "Structure/Medieval Stable" },
			{ "Stables", "Structure/Medieval Stable" },
			{ "Mill", "Structure/Medieval Mill" },
			{ "Warehouse", "Structure/Medieval Warehouse" },
			{ "Guild", "Structure/Medieval Guildhall" },
			{ "Guildhall", "Structure/Medieval Guildhall" },
			{ "Fighter's Guild", "Structure/Medieval Guildhall" },
			{ "Thieves' Guild", "Structure/Medieval Guildhall" },
			{ "Mage's Guild", "Structure/Medieval Guildhall" },
			{ "Barracks", "Structure/Medieval Barracks" },
			{ "Keep", "Structure/Medieval Keep" },
			{ "Castle", "Structure/Medieval Keep" },
			{ "Tower", "Structure/Medieval Tower" },
			{ "Wall Tower", "Structure/Medieval Walltower" },
			{ "Gatehouse", "Structure/Medieval Gatehouse" },
			{ "Gate", "Structure/Medieval Gatehouse" },
			{ "Farm", "Structure/Medieval Farm" },
			{ "Barn", "Structure/Medieval Barn" },
			{ "Well", "Battlemat/Well" },
			{ "Statue", "Battlemat/Statue" },
			{ "Tree", "Battlemat/Semi-Real Tree" },
			{ "Trees", "Battlemat/Semi-Real Tree Cluster" },
			{ "Evergreen", "Battlemat/Semi-Real Evergreen" }
		};
		for (String[] p : pairs) {
			MAP_ITEM_IMPORT_MAPPINGS.put(p[0], p[1]);
		}
	}
}
