package com.obvibex.ographer.generator.city;

import com.obvibex.ographer.generator.world.WorldAndNameData;
import com.obvibex.ographer.io.LoadGeneratorData;
import com.obvibex.ographer.model.NoteTable;
import com.obvibex.ographer.model.TableData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shared settlement data plus the building names and note tables generated from it. The data is
 * read from the datagen XML that SettlementData.createExportString writes.
 */
public class CityDataGenerator {

	public static SettlementData settlementData = new SettlementData();

	// Two or more capitals, digits or underscores: "MATERIAL" but not the article "A".
	private static final Pattern CAPS_WORD = Pattern.compile("\\b[A-Z][A-Z0-9_]+\\b");

	/**
	 * Reads a datagen XML stream. With clearPrior the current data is emptied first; otherwise
	 * entries with the same key are replaced and list entries not yet present are added.
	 * Problems reading the stream are rethrown unchecked.
	 */
	public static void parseSettings(InputStream is, boolean clearPrior) {
		Document doc;
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// Any input with a DOCTYPE declaration fails to parse and is rethrown below.
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			doc = documentBuilder.parse(is);
			is.close();
		} catch (Exception e) {
			throw new RuntimeException("Could not read the settlement settings", e);
		}
		SettlementData sd = settlementData;
		if (clearPrior) {
			sd.races.clear();
			sd.buildings.clear();
			sd.remainingBuildings.clear();
			sd.adventurerBackgrounds.clear();
			sd.occupations.clear();
			sd.quirks.clear();
			sd.specialBuildingNamesKeys.clear();
			sd.specialBuildingNames.clear();
			sd.wordLists.clear();
			sd.specialBuildingTabInfo.clear();
		}

		// getElementsByTagName finds matches at any depth, not only direct children; a later
		// building of the same type replaces an earlier one.
		for (Element b : elements(doc.getDocumentElement(), "building")) {
			String name = b.getAttribute("type");
			sd.buildings.put(name, new SettlementData.Building(name, intAttr(b, "sv", 0), Boolean.parseBoolean(b.getAttribute("onroad")),
					Boolean.parseBoolean(b.getAttribute("isfarm")), b.getAttribute("placement"), intAttr(b, "distance", 0),
					Boolean.parseBoolean(b.getAttribute("densepack"))));
		}

		for (Element r : elements(doc.getDocumentElement(), "race")) {
			SettlementData.Race race = new SettlementData.Race(r.getAttribute("name"), intAttr(r, "minAge", 0), intAttr(r, "maxAge", 0), intAttr(r, "chance", 0));
			for (Element c : elements(r, "culture")) {
				race.languages.add(new SettlementData.Language(c.getAttribute("name"), intAttr(c, "chance", 0)));
			}
			// A race of the same name replaces the old one with its cultures.
			sd.races.put(race.getName(), race);
		}

		mergeList(sd.adventurerBackgrounds, options(doc, "adventurer_backgrounds"));
		mergeList(sd.occupations, options(doc, "occupations"));
		mergeList(sd.quirks, options(doc, "quirks"));
		mergeList(sd.remainingBuildings, options(doc, "remaining_buildings"));

		for (String key : options(doc, "special_buildings")) {
			key = key.trim();
			String xmlkey = key.replaceAll(" ", "_");
			// Without clearPrior, tabs are added to those of the same key already loaded,
			// replacing tabs of the same name.
			Map<String, SettlementData.SpecialBuildingTabInfo> tabs = sd.specialBuildingTabInfo.get(key);
			if (tabs == null) {
				tabs = new LinkedHashMap<>();
				sd.specialBuildingTabInfo.put(key, tabs);
			}
			// Tab element names keep the key's case, unlike the name and word list tags, which are
			// lowercased.
			for (Element tabsEl : elements(doc.getDocumentElement(), xmlkey + "_tabs")) {
				for (Element tab : elements(tabsEl, xmlkey + "_tab")) {
					String tabname = tab.getAttribute("name");
					// Tabs of any other type are ignored.
					if (tab.getAttribute("type").equalsIgnoreCase("person")) {
						// A repeated person type keeps its first position but takes the last
						// values.
						Map<String, SettlementData.Person> people = new LinkedHashMap<>();
						for (Element p : elements(tab, "person")) {
							people.put(p.getAttribute("type"), new SettlementData.Person(p.getAttribute("type"), intAttr(p, "mingroups", 0),
									intAttr(p, "maxgroups", 0), intAttr(p, "minpergroup", 0), intAttr(p, "maxpergroup", 0),
									intAttr(p, "chanceadventurer", 0), intAttr(p, "chancefemale", 0), intAttr(p, "childrenMinAgePercent", -1)));
						}
						tabs.put(tabname, new SettlementData.SpecialBuildingPersonTabInfo(tabname, "Person", people));
					} else if (tab.getAttribute("type").equalsIgnoreCase("item")) {
						Map<String, SettlementData.Item> items = new LinkedHashMap<>();
						for (Element i : elements(tab, "item")) {
							items.put(i.getAttribute("type"), new SettlementData.Item(i.getAttribute("type"), i.getAttribute("unit"),
									intAttr(i, "min", 0), intAttr(i, "max", 0), intAttr(i, "availability", 0), intAttr(i, "maxquantity", 0)));
						}
						tabs.put(tabname, new SettlementData.SpecialBuildingItemTabInfo(tabname, "Item", items));
					}
				}
			}
		}

		for (String key : options(doc, "special_building_names")) {
			key = key.trim();
			sd.specialBuildingNamesKeys.add(key);
			sd.specialBuildingNames.put(key, mergeList(sd.specialBuildingNames.get(key), options(doc, key.toLowerCase().replaceAll(" ", "_") + "_names")));
		}

		for (String key : options(doc, "wordlists")) {
			key = key.trim();
			sd.wordLists.put(key, mergeList(sd.wordLists.get(key), options(doc, key.toLowerCase().replaceAll(" ", "_") + "_words")));
		}
	}

	/** Loads the Medieval preset when no settlement data is loaded yet, as city generation does. */
	private static void loadDefaultIfEmpty() {
		// Parsing merges with false, so if the preset has no races it is parsed again on every
		// call.
		if (settlementData.getRaces().size() == 0) {
			parseSettings(new LoadGeneratorData().getCityMedieval(), false);
		}
	}

	/**
	 * A name from the templates of the longest building names key found in the type (ignoring
	 * case), followed by the type's last path part in brackets. Each all-caps word that names a
	 * word list is replaced by a random word of that list. Without a template the type itself is
	 * returned.
	 */
	public static String getName(String featureType) {
		loadDefaultIfEmpty();
		String key = findKey(settlementData.specialBuildingNames.keySet(), featureType);
		List<String> templates = key == null ? null : settlementData.specialBuildingNames.get(key);
		if (templates == null || templates.isEmpty()) {
			return featureType;
		}
		String template = templates.get((int) (Math.random() * templates.size())).trim();
		Matcher m = CAPS_WORD.matcher(template);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			// A caps word without a matching word list stays as it is.
			List<String> words = getWordList(m.group());
			String word = m.group();
			if (words != null && !words.isEmpty()) {
				word = words.get((int) (Math.random() * words.size())).trim();
			}
			// The word is quoted because a replacement holding "$" or "\" would otherwise be read
			// as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(word));
		}
		m.appendTail(sb);
		// With no slash lastIndexOf gives -1 and the whole type is used; "town/Tavern" gives
		// "Tavern".
		return sb + " (" + featureType.substring(featureType.lastIndexOf('/') + 1) + ")";
	}

	/**
	 * One NoteTable per person or item tab of the longest special building key found in the type
	 * (ignoring case), keyed by tab name, after a "Description" HTML string. Person tables have
	 * all eight headings (A-H) set, item tables leave H empty, so only people count as residents.
	 */
	public static Map<String, Object> getNoteData(String featureType) {
		loadDefaultIfEmpty();
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("Description", "<p>" + featureType.substring(featureType.lastIndexOf('/') + 1) + "</p>");
		String key = findKey(settlementData.specialBuildingTabInfo.keySet(), featureType);
		if (key == null) {
			return data;
		}
		for (SettlementData.SpecialBuildingTabInfo tab : settlementData.specialBuildingTabInfo.get(key).values()) {
			if (tab instanceof SettlementData.SpecialBuildingPersonTabInfo) {
				data.put(tab.getName(), createPeopleTable(((SettlementData.SpecialBuildingPersonTabInfo) tab).getPeople().values()));
			} else if (tab instanceof SettlementData.SpecialBuildingItemTabInfo) {
				data.put(tab.getName(), createItemTable(((SettlementData.SpecialBuildingItemTabInfo) tab).getItems().values()));
			}
		}
		return data;
	}

	/**
	 * For each person row, mingroups to maxgroups groups of minpergroup to maxpergroup people.
	 * With a Min Child Age % of 0 or more, members after the first two of a group are children
	 * aged from that percentage of the race's minimum age up to the minimum age.
	 */
	private static NoteTable createPeopleTable(Collection<SettlementData.Person> people) {
		ObservableList<TableData> rows = FXCollections.observableArrayList();
		for (SettlementData.Person p : people) {
			int groups = between(p.getMingroups(), p.getMaxgroups());
			for (int g = 1; g <= groups; g++) {
				int members = between(p.getMinpergroup(), p.getMaxpergroup());
				for (int m = 0; m < members; m++) {
					SettlementData.Race race = pickRace();
					// The first two members of a group are always adults, and children never get
					// an adventurer background.
					boolean child = p.getChildrenMinAgePercent() >= 0 && m >= 2;
					String gender = Math.random() * 100 < p.getChancefemale() ? "F" : "M";
					String language = race == null ? "" : pickLanguage(race);
					String name = WorldAndNameData.getNameDynamic(language, WorldAndNameData.NameType.PersonName, gender);
					String age = "";
					if (race != null) {
						// Integer division: minimum age 18 at 50% gives ages 9 to 18.
						age = String.valueOf(child ? between(race.getMinAge() * p.getChildrenMinAgePercent() / 100, race.getMinAge())
								: between(race.getMinAge(), race.getMaxAge()));
					}
					String adventurer = "";
					if (!child && Math.random() * 100 < p.getChanceadventurer()) {
						adventurer = pick(settlementData.adventurerBackgrounds);
					}
					// The type is numbered only when there is more than one group.
					rows.add(new TableData(name, p.getType() + (groups > 1 ? " " + g : ""), race == null ? "" : race.getName(),
							gender.equals("F") ? "Female" : "Male", age, child ? "Child" : pick(settlementData.occupations),
							pick(settlementData.quirks), adventurer));
				}
			}
		}
		return new NoteTable(new TableData("Name", "Type", "Race", "Gender", "Age", "Occupation", "Quirk", "Adventurer"), rows);
	}

	/**
	 * Each item is in stock with its availability percentage, priced between min and max in its
	 * unit, with 1 to maxquantity on hand.
	 */
	private static NoteTable createItemTable(Collection<SettlementData.Item> items) {
		ObservableList<TableData> rows = FXCollections.observableArrayList();
		for (SettlementData.Item i : items) {
			// An availability of 0 never stocks the item and 100 always does.
			if (Math.random() * 100 < i.getAvailability()) {
				rows.add(new TableData(i.getType(), between(i.getMin(), i.getMax()) + " " + i.getUnit(),
						String.valueOf(between(1, Math.max(1, i.getMaxquantity()))), "", "", "", "", ""));
			}
		}
		return new NoteTable(new TableData("Item", "Price", "Quantity", "", "", "", "", ""), rows);
	}

	/** A race chosen by its chance; with no chances set, any race. */
	private static SettlementData.Race pickRace() {
		List<SettlementData.Race> races = new ArrayList<>(settlementData.races.values());
		if (races.isEmpty()) {
			return null;
		}
		int total = 0;
		for (SettlementData.Race r : races) {
			total += r.getChance();
		}
		// For chances 60 and 40, a roll of 70 leaves 10 after the first race and -30 after the
		// second, so the second is chosen.
		double roll = Math.random() * total;
		for (SettlementData.Race r : races) {
			roll -= r.getChance();
			if (roll < 0) {
				return r;
			}
		}
		// With every chance 0 the roll stays 0 and never drops below 0, so the race is chosen
		// uniformly instead.
		return races.get((int) (Math.random() * races.size()));
	}

	/** A language of the race chosen by its chance; the race name when it has none. */
	private static String pickLanguage(SettlementData.Race race) {
		int total = 0;
		for (SettlementData.Language l : race.languages) {
			total += l.getChance();
		}
		double roll = Math.random() * total;
		for (SettlementData.Language l : race.languages) {
			roll -= l.getChance();
			if (roll < 0) {
				return l.getName();
			}
		}
		// With all chances 0 the first language is used.
		return race.languages.isEmpty() ? race.getName() : race.languages.get(0).getName();
	}

	private static List<String> getWordList(String word) {
		// An exact key wins; otherwise the last key equal ignoring case is used.
		List<String> words = settlementData.wordLists.get(word);
		if (words == null) {
			for (String k : settlementData.wordLists.keySet()) {
				if (k.equalsIgnoreCase(word)) {
					words = settlementData.wordLists.get(k);
				}
			}
		}
		return words;
	}

	/** The longest key contained in the type, ignoring case, or null. */
	private static String findKey(Collection<String> keys, String featureType) {
		String type = featureType.toLowerCase();
		String found = null;
		for (String k : keys) {
			// On equal length the key met first in iteration order is kept.
			if (type.contains(k.toLowerCase()) && (found == null || k.length() > found.length())) {
				found = k;
			}
		}
		return found;
	}

	private static String pick(List<String> list) {
		return list.isEmpty() ? "" : list.get((int) (Math.random() * list.size())).trim();
	}

	private static int between(int min, int max) {
		// Both ends are inclusive: between(2, 4) gives 2, 3 or 4.
		return max <= min ? min : min + (int) (Math.random() * (max - min + 1));
	}

	/** Adds the values the list did not hold before; a null list becomes a new one. */
	private static List<String> mergeList(List<String> list, List<String> values) {
		List<String> prior = list == null ? new ArrayList<>() : new ArrayList<>(list);
		// A list from options is a fixed-size Arrays.asList, not a java.util.ArrayList, so it is
		// copied before adding; an ArrayList is changed in place and returned.
		List<String> merged = list instanceof ArrayList ? list : new ArrayList<>(prior);
		for (String v : values) {
			// Only values held before the merge are checked, so a value repeated within the new
			// options is added each time.
			if (!prior.contains(v)) {
				merged.add(v);
			}
		}
		return merged;
	}

	/** The comma-separated options attribute of the first element of that name; none gives an empty list. */
	private static List<String> options(Document doc, String tag) {
		NodeList nl = doc.getElementsByTagName(tag);
		if (nl.getLength() == 0) {
			return new ArrayList<>();
		}
		// Only the first element of that name is read.
		String options = ((Element) nl.item(0)).getAttribute("options");
		// Items are split on commas without trimming, so " a" and "a" count as different in
		// mergeList; pick trims them on use.
		return options.isEmpty() ? new ArrayList<>() : Arrays.asList(options.split(","));
	}

	private static List<Element> elements(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		NodeList nl = parent.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element) nl.item(i));
			}
		}
		return list;
	}

	private static int intAttr(Element e, String name, int def) {
		String v = e.getAttribute(name).trim();
		// A non-numeric value throws NumberFormatException outside the read step, so it is not
		// wrapped and entries already read stay loaded.
		return v.isEmpty() ? def : Integer.parseInt(v);
	}
}
