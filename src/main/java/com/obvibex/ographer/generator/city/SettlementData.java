/*
 * Holds the data a settlement generator works from: building definitions, races with their
 * languages, lists of backgrounds, occupations, quirks and remaining buildings, per-building tab
 * data, building names and word lists. Callers fill the public maps and lists directly, then call
 * createExportString, which walks each collection in turn and writes it as one XML-like string
 * under a datagen root. Two private helpers join lists and key sets into comma-separated values
 * for the options attributes. The nested classes are plain holders whose getters the export reads.
 */
package com.obvibex.ographer.generator.city;

import com.obvibex.ographer.map.MapDataIO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class SettlementData {

	public final Map<String, Race> races = new HashMap<String, Race>();
	// Longer keys sort first, equal lengths alphabetically
	public final Map<String, Building> buildings = new TreeMap<String, Building>( (s1,s2) -> {
		// Example: "Zoo", "inn" and "Tavern" sort as "Tavern" first (6 characters), then "Zoo"
		// before "inn", because compareTo is case-sensitive and 'Z' sorts before 'i'. Keys compare
		// equal only when identical, so putting the same name twice replaces the earlier building.
		if(s1.length()>s2.length()) {
			return -1;
		} else if(s1.length()<s2.length()) {
			return 1;
		}
		return s1.compareTo(s2);
	});

	/**
	 * Exported in insertion order as the options attribute of remaining_buildings.
	 */
	public ArrayList<String> remainingBuildings = new ArrayList<>();
	
	// Character Occupations
	public ArrayList<String> adventurerBackgrounds = new ArrayList<>();
	public ArrayList<String> occupations = new ArrayList<>();
	public ArrayList<String> quirks = new ArrayList<>();
	
	public final Set<String> specialBuildingNamesKeys = new TreeSet<>();
	/**
	 * Natural key order, so the export lists these keys alphabetically (case-sensitive) and writes
	 * one names element per key in that same order.
	 */
	public final Map<String, List<String>> specialBuildingNames = new TreeMap<>();
	/**
	 * A HashMap, so the export order of word lists follows hash iteration, not insertion.
	 */
	public final Map<String, List<String>> wordLists = new HashMap<String, List<String>>();
	
	/**
	 * Outer key is a building name, inner key a tab key; only person and item tab values are
	 * written by the export.
	 */
	public final Map<String, Map<String, SpecialBuildingTabInfo>> specialBuildingTabInfo = new HashMap<String, Map<String, SpecialBuildingTabInfo>>();

	public final Map<String,List<String>> personNamesets = new HashMap<String, List<String>>();
	
	
	/**
	 * Returns the live map, so changes made through it change this object's races.
	 */
	public Map<String, Race> getRaces(){
		return races;
	}
	
	/**
	 * Builds the whole export in memory. Names, types, units and joined lists pass through
	 * MapDataIO.toEscapedXML, while numbers and booleans are appended directly. The special
	 * building and word list keys used to build element names are not escaped.
	 */
	public String createExportString() {
		StringBuilder sb = new StringBuilder();
		// Every section below is appended inside this root element.
		sb.append("<datagen>\n");

		//Buildings
		sb.append("<buildings>\n");
		// Iterates in the length-then-alphabetical order set by the comparator. Each building
		// element is appended without a trailing newline, so all of them share one line.
		for (String buildingkey : buildings.keySet()) {
			
			Building b = buildings.get(buildingkey);
			sb.append("<building type=\"").append(MapDataIO.toEscapedXML(b.getName()))
				.append("\" densepack=\"").append(b.isDense())
				.append("\" distance=\"").append(b.getDistance())
				.append("\" isfarm=\"").append(b.isFarm())
				.append("\" onroad=\"").append(b.isOnRoad())
				.append("\" sv=\"").append(b.getPerPopulation())
				.append("\" placement=\"").append(MapDataIO.toEscapedXML(b.getPlacement()))
				.append("\"/>");
		}
		sb.append("</buildings>\n");
		
		//Races
		if (races.size()>0) {
			
			sb.append("<races>\n");
			// Iteration order follows the HashMap, not the order races were added.
			for (Race r : races.values()) {
				
				sb.append("<race name=\"").append(MapDataIO.toEscapedXML(r.getName()))
					.append("\" minAge=\"").append(r.getMinAge())
					.append("\" maxAge=\"").append(r.getMaxAge())
					.append("\" chance=\"").append(r.getChance())
					.append("\">");
				
				// Each Language is written as a culture element nested inside its race.
				for (Language c:r.languages) {
					sb.append("<culture name=\"").append(MapDataIO.toEscapedXML(c.name))
						.append("\" chance=\"").append(c.chance)
						.append("\"/>\n");
				}
				sb.append("</race>\n");
			}
			sb.append("</races>\n");
		}

		// Character Occupations
		sb.append("<adventurer_backgrounds options=\"").append(MapDataIO.toEscapedXML(toStringFromList(adventurerBackgrounds))).append("\"/>\n");
		sb.append("<occupations options=\"").append(MapDataIO.toEscapedXML(toStringFromList(occupations))).append("\"/>\n");
		sb.append("<quirks options=\"").append(MapDataIO.toEscapedXML(toStringFromList(quirks))).append("\"/>\n");
		
		//Other Options
		sb.append("<remaining_buildings options=\"").append(MapDataIO.toEscapedXML(toStringFromList(remainingBuildings))).append("\"/>\n");

		// person/ items tabs in specialBuildingTabInfo
		sb.append("<special_buildings options=\"").append(MapDataIO.toEscapedXML(toStringFromSet(specialBuildingTabInfo.keySet()))).append("\"/>\n");
		for (String buildingkey : specialBuildingTabInfo.keySet()) {
			// Only spaces are replaced and case is kept: "Magic Shop" becomes the element
			// Magic_Shop_tabs. The names and word-list loops below lowercase as well.
			String xmlbuildingkey = buildingkey.replaceAll(" ", "_");
			sb.append("\t<").append(xmlbuildingkey).append("_tabs>\n");
			Map<String,SpecialBuildingTabInfo> tabs = specialBuildingTabInfo.get(buildingkey);
			for (String tabkey : tabs.keySet()) {
				SpecialBuildingTabInfo tabinfo = tabs.get(tabkey);
				
				// Only person and item tabs are written. Any other subclass, such as
				// SpecialBuildingContainsTabInfo, is skipped.
				if (tabinfo instanceof SpecialBuildingPersonTabInfo) {
					sb.append("\t\t<").append(xmlbuildingkey).append("_tab name=\"").append(MapDataIO.toEscapedXML(tabinfo.getName())).append("\" type=\"person\">\n");
					// Person order follows whatever map the caller supplied to the tab.
					for (Person p:((SpecialBuildingPersonTabInfo)tabinfo).people.values()) {
						sb.append("\t\t\t<person type=\"").append(MapDataIO.toEscapedXML(p.getType()))
							.append("\" mingroups=\"").append(p.getMingroups())
							.append("\" maxgroups=\"").append(p.getMaxgroups())
							.append("\" minpergroup=\"").append(p.getMinpergroup())
							.append("\" maxpergroup=\"").append(p.getMaxpergroup())
							.append("\" chanceadventurer=\"").append(p.getChanceadventurer())
							.append("\" chancefemale=\"").append(p.getChancefemale())
							.append("\" childrenMinAgePercent=\"").append(p.getChildrenMinAgePercent())
							.append("\"/>\n");
					}
				} else if (tabinfo instanceof SpecialBuildingItemTabInfo) {
					sb.append("\t\t<").append(xmlbuildingkey).append("_tab name=\"")
						.append(MapDataIO.toEscapedXML(tabinfo.getName()))
						.append("\" type=\"item\">\n");
					for (Item i:((SpecialBuildingItemTabInfo)tabinfo).items.values()) {
						sb.append("\t\t\t<item type=\"").append(MapDataIO.toEscapedXML(i.getType()))
							.append("\" min=\"").append(i.getMin())
							.append("\" max=\"").append(i.getMax())
							.append("\" unit=\"").append(MapDataIO.toEscapedXML(i.getUnit()))
							.append("\" availability=\"").append(i.getAvailability())
							.append("\" maxquantity=\"").append(i.getMaxquantity())
							.append("\"/>\n");
					}	
				} else {
					continue;
				}
				// The closing tag is written for person and item tabs only.
				sb.append("\t\t</").append(xmlbuildingkey).append("_tab>\n");
			}
			// The wrapper closes even when no tab was written, so a building holding only other
			// tab kinds yields an empty tabs pair.
			sb.append("\t</").append(xmlbuildingkey).append("_tabs>\n");
		}

		//Special Building Names
		sb.append("<special_building_names options=\"").append(MapDataIO.toEscapedXML(toStringFromSet(specialBuildingNames.keySet()))).append("\"/>\n");
		for (String k : specialBuildingNames.keySet()) {
			// Example: "Magic Shop" becomes the element magic_shop_names.
			String xmlkey = k.toLowerCase().replaceAll(" ", "_");
			sb.append("<").append(xmlkey).append("_names options=\"").append(MapDataIO.toEscapedXML(toStringFromList(specialBuildingNames.get(k)))).append("\"/>\n");
		} 
		//Wordlists
		sb.append("<wordlists options=\"").append(MapDataIO.toEscapedXML(toStringFromSet(wordLists.keySet()))).append("\"/>\n");
		// Keys come from the HashMap, so order here matches the options list above only because
		// both iterate the same unchanged map.
		for (String k : wordLists.keySet()) {
			String xmlkey = k.toLowerCase().replaceAll(" ", "_");
			sb.append("<").append(xmlkey).append("_words options=\"").append(MapDataIO.toEscapedXML(toStringFromList(wordLists.get(k)))).append("\"/>\n");
		}

		sb.append("</datagen>\n");
		return sb.toString();
	}
	
	/**
	 * Joins with a bare comma and no spaces. The separator test uses the builder length, so a
	 * leading empty string adds nothing and the next entry gets no comma: ["", "a"] gives "a". A
	 * null list throws NullPointerException.
	 */
	private String toStringFromList(List<String> list) {
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			if (sb.length()>0)
				sb.append(",");
			sb.append(s);
		}
		return sb.toString();
	}
	
	/**
	 * Same joining rule as toStringFromList; order is the set's own: sorted for a TreeMap key set,
	 * unspecified for a HashMap key set.
	 */
	private String toStringFromSet(Set<String> set) {
		StringBuilder sb = new StringBuilder();
		for (String s : set) {
			if (sb.length()>0)
				sb.append(",");
			sb.append(s);
		}
		return sb.toString();
	}

	
	/**
	 * One building definition; the export writes dense as densepack and perPopulation as sv. Only
	 * onRoad is public; the rest are package-private and reached through the getters.
	 */
	public static class Building {
		String name;
		int perPopulation;
		public boolean onRoad;
		boolean farm;
		String placement; // Placement description
		int distance;
		boolean dense;
		
		public Building(String name, int perPopulation, boolean onRoad, boolean farm, String placement, int distance, boolean dense) {
			this.name = name;
			this.perPopulation = perPopulation;
			this.onRoad = onRoad;
			this.farm = farm;
			this.placement = placement;
			this.distance = distance;
			this.dense=dense;
		}

		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public int getPerPopulation() {
			return perPopulation;
		}
		public boolean isOnRoad() {
			return onRoad;
		}
		public boolean isFarm() {
			return farm;
		}
		public String getPlacement() {
			return placement;
		}
		public void setPlacement(String placement) {
			this.placement = placement;
		}
		public int getDistance() {
			return distance;
		}
		public void setDistance(int distance) {
			this.distance = distance;
		}
		public boolean isDense() {
			return this.dense;
		}

	}	

	/**
	 * Race with an age range and a chance; languages is a final but mutable list that callers fill
	 * and the export writes as culture elements.
	 */
	public static class Race {
		String name;
		public int minAge;
		public int maxAge;
		public int chance; // chance of this race
				
		public final List<Language> languages = new ArrayList<>();
		
		public Race(String name, int minAge, int maxAge, int chance) {
			super();
			this.name = name;
			this.minAge = minAge;
			this.maxAge = maxAge;
			this.chance = chance;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getMinAge() {
			return minAge;
		}

		public int getMaxAge() {
			return maxAge;
		}

		public int getChance() {
			return chance;
		}

		public void setChance(int chance) {
			this.chance = chance;
		}
	}
	
	/**
	 * Exported as a culture element carrying this name and chance.
	 */
	public static class Language {
		String name;
		public int chance; //  language speaking chance
		
		public Language(String name, int chance) {
			super();
			this.name = name;
			this.chance = chance;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getChance() {
			return chance;
		}

		public void setChance(int chance) {
			this.chance = chance;
		}
	}
	
	/* SpecialBuilding tabs codes and classes */
	public static abstract class SpecialBuildingTabInfo {
		/**
		 * Written by the export as the tab's name attribute.
		 */
		String name;

		public SpecialBuildingTabInfo(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

	}
	
	/** Tab holding a chance value. */
	public static class SpecialBuildingContainsTabInfo extends SpecialBuildingTabInfo {
		/**
		 * Not read by createExportString, which skips tabs of this kind.
		 */
		double chance;

		public SpecialBuildingContainsTabInfo(String name, double chance) {
			super(name);
			this.chance = chance;
		}

		public double getChance() {
			return chance;
		}

		public void setChance(double chance) {
			this.chance = chance;
		}
	}

	/**
	 * The type field is not exported; the export writes the literal type="person" instead.
	 */
	public static class SpecialBuildingPersonTabInfo extends SpecialBuildingTabInfo {
		String type;
		/**
		 * The constructor stores the given map itself, so later changes to that map show up here.
		 */
		public Map<String,Person> people;
		
		
		public SpecialBuildingPersonTabInfo(String name, String type, Map<String,Person> people) {
			super(name);
			this.type = type;
			this.people = people;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public Map<String, Person> getPeople() {
			return people;
		}
		
	}

	/**
	 * Each field is exported as a person attribute of the same name, with the type string escaped
	 * and the ints appended directly.
	 */
	public static class Person {
		String type;
		int mingroups;
		int maxgroups;
		int minpergroup;
		int maxpergroup;
		int chanceadventurer;
		int chancefemale;
		int childrenMinAgePercent;
		
		/**
		 * The last parameter, childrenMinAge, is stored into childrenMinAgePercent.
		 */
		public Person(String type, int mingroups, int maxgroups, int minpergroup, int maxpergroup, int chanceadventurer, int chancefemale, int childrenMinAge) {
			super();
			this.type = type;
			this.mingroups = mingroups;
			this.maxgroups = maxgroups;
			this.minpergroup = minpergroup;
			this.maxpergroup = maxpergroup;
			this.chanceadventurer = chanceadventurer;
			this.chancefemale = chancefemale;
			this.childrenMinAgePercent = childrenMinAge;
		}

		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public int getMingroups() {
			return mingroups;
		}
		public void setMingroups(int mingroups) {
			this.mingroups = mingroups;
		}
		public int getMaxgroups() {
			return maxgroups;
		}
		public void setMaxgroups(int maxgroups) {
			this.maxgroups = maxgroups;
		}
		public int getMinpergroup() {
			return minpergroup;
		}
		public void setMinpergroup(int minpergroup) {
			this.minpergroup = minpergroup;
		}
		public int getMaxpergroup() {
			return maxpergroup;
		}
		public void setMaxpergroup(int maxpergroup) {
			this.maxpergroup = maxpergroup;
		}
		public int getChanceadventurer() {
			return chanceadventurer;
		}
		public void setChanceadventurer(int chanceadventurer) {
			this.chanceadventurer = chanceadventurer;
		}
		public int getChancefemale() {
			return chancefemale;
		}
		public void setChancefemale(int chancefemale) {
			this.chancefemale = chancefemale;
		}

		public int getChildrenMinAgePercent() {
			return this.childrenMinAgePercent;
		}

		public void setChildrenMinAgePercent(int childrenMinAge) {
			this.childrenMinAgePercent = childrenMinAge;
		}

	}

	/**
	 * The type field is not exported; the export writes the literal type="item".
	 */
	public static class SpecialBuildingItemTabInfo extends SpecialBuildingTabInfo {
		String type;
		public Map<String,Item> items;
		
		public SpecialBuildingItemTabInfo(String name, String type, Map<String,Item> items) {
			super(name);
			this.type = type;
			this.items = items;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public Map<String, Item> getItems() {
			return items;
		}

		public void setItems(Map<String, Item> items) {
			this.items = items;
		}
	}

	/**
	 * Type and unit are escaped on export; the four ints are appended as they are.
	 */
	public static class Item {
		String type;
		String unit;
		int min;
		int max;
		int availability;
		int maxquantity;
		
		public Item(String type, String unit, int min, int max, int availability, int maxquantity) {
			super();
			this.type = type;
			this.unit = unit;
			this.min = min;
			this.max = max;
			this.availability = availability;
			this.maxquantity = maxquantity;
		}

		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public String getUnit() {
			return unit;
		}
		public void setUnit(String unit) {
			this.unit = unit;
		}
		public int getMin() {
			return min;
		}
		public void setMin(int min) {
			this.min = min;
		}
		public int getMax() {
			return max;
		}
		public void setMax(int max) {
			this.max = max;
		}		
		public int getAvailability() {
			return availability;
		}
		public void setAvailability(int availability) {
			this.availability = availability;
		}
		public int getMaxquantity() {
			return maxquantity;
		}
		public void setMaxquantity(int maxquantity) {
			this.maxquantity = maxquantity;
		}
	}
}
