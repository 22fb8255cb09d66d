/*
 * Loads world-building tables from a properties stream into static maps, then draws random names,
 * feature notes, culture traits, religions, nations and encounters from them. The static
 * initializer calls loadProps when the class loads. loadProps fills the name tables through
 * parseNames, then the religion domain, feature, culture and encounter maps, and the generator
 * methods read those maps afterwards. Names come from getNameDynamic, which picks a weighted
 * construction rule for a language and joins random syllables; the nation, culture and religion
 * builders call it and nest their results as Information trees that generateAllInfo assembles.
 * verify and createExportString read the same maps back, one to report gaps in the name data and
 * one to write the maps out again in the layout loadProps reads.
 */
package com.obvibex.ographer.generator.world;

import com.obvibex.ographer.information.Culture;
import com.obvibex.ographer.information.Information;
import com.obvibex.ographer.information.Nation;
import com.obvibex.ographer.information.Religion;
import com.obvibex.ographer.io.LoadGeneratorData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javafx.util.Pair;

public class WorldAndNameData
{
	public static String datafile = null;
	/**
	 * Language names listed under the LocationName property, trimmed and in the order given; set
	 * by loadProps and iterated by verify, createExportString and generateCulture.
	 */
	public static List<String> LOCATION_NAME_TYPES;
	/**
	 * Language names listed under the PersonName property, trimmed and in the order given; set by
	 * loadProps the same way as the location list.
	 */
	public static List<String> PERSON_NAME_TYPES;

	/**
	 * The constant names are used directly as key prefixes through nt.name(), so renaming a
	 * constant would stop lookups from matching the LocationName and PersonName keys in the data.
	 */
	public static enum NameType
	{
		LocationName, PersonName
	};

	// These maps are filled from the generator data properties, e.g.:
	//  LocationName.Syllables.<language>=<list names>
	//  LocationName.Syllables.<language>.<list name>=syllable,syllable,...
	//  LocationName.Construction.<language>=<rule key>:<chance>,...
	//  LocationName.Construction.<language>.<rule key>=<list name>,<list name>,...

	/*
	 * Maps each religion domain to its holy symbols.
	 * Gods are assigned 3 domains.
	 */
	public static final Map<String, Set<String>> DOMAINS_TO_SYMBOLS = new TreeMap<String, Set<String>>();
	/**
	 * Holds two kinds of key: '<prefix>.<language>' maps to the set of syllable list names for
	 * that language, and '<prefix>.<language>.<list>' maps to that list's syllables, where prefix
	 * is LocationName or PersonName.
	 */
	public static final Map<String, Set<String>> NAME_TYPES_TO_SYLLABLES = new TreeMap<String, Set<String>>();
	/**
	 * Also holds two kinds of key: '<prefix>.<language>' maps to 'ruleKey:chance' strings, and
	 * '<prefix>.<language>.<ruleKey>' maps to a one-element set holding that rule's
	 * comma-separated list names, where '+' stands for any list.
	 */
	public static final Map<String, Set<String>> NAME_TYPES_TO_CONSTRUCTION_RULES = new TreeMap<String, Set<String>>();

	/**
	 * Feature type to its attribute names as split on ';' from the FeatureData.<type> value,
	 * untrimmed; code that looks up options trims each name first.
	 */
	public static final Map<String, Set<String>> FEATURE_TYPES_TO_ATTRIBUTES = new TreeMap<String, Set<String>>();
	/**
	 * Keyed by '<type>.<attribute>' with the attribute trimmed; values are option strings that may
	 * hold [a,b,c] groups, which are expanded at generation time.
	 */
	public static final Map<String, Set<String>> FEATURE_ATTRIBUTES_TO_OPTIONS = new TreeMap<String, Set<String>>();
	/*
	 * Stored as: terrain -> level -> id -> (id, description)
	 */
	public static final Map<String, Map<String, Map<String, Pair<String, String>>>> ENCOUNTERS_BY_TERRAIN = new TreeMap<String, Map<String, Map<String, Pair<String, String>>>>();
	/**
	 * Keys keep the full 'CultureData.<attribute>' property name; generateCultureData strips the
	 * prefix when printing, and createExportString writes the key back unchanged.
	 */
	public static final Map<String, Set<String>> CULTURE_ATTRRIBUTE_OPTIONS = new TreeMap<String, Set<String>>();
	/**
	 * Single shared property store; loadProps adds to it, so a later stream overrides repeated
	 * keys and leaves the rest in place.
	 */
	private static final Properties props = new Properties();
	/**
	 * Runs once when the class is first used, so the maps are filled before any generator method
	 * reads them; an exception during loading is dropped here, leaving whatever maps were filled
	 * before it.
	 */
	static
	{
		try
		{
			if (props.size() == 0)
			{
				loadProps(new LoadGeneratorData().getWorldBook());
			}
		} catch (Exception e)
		{
		}
	}

	/**
	 * Returns one line per problem in the name data, or an empty string when every check passes.
	 * For each language it needs both the rule list and the list-name set, then each rule key's
	 * own rule, then a syllable list for every list name a rule uses other than '+'. The rule
	 * chances must sum to 1.0 within 1e-9, so 'A:0.25' and 'B:0.75' pass, while 'A:0.5' and
	 * 'B:0.4' are reported.
	 */
	public static String verify()
	{
		StringBuilder out = new StringBuilder();
		for (String nametype : WorldAndNameData.LOCATION_NAME_TYPES)
		{
			Set<String> conrulemaster = WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.get("LocationName." + nametype);
			if (conrulemaster == null)
			{ //No construction rule
				out.append("No location name construction rules for ").append(nametype).append(" language.\n");
			}
			Set<String> syllables = WorldAndNameData.NAME_TYPES_TO_SYLLABLES.get("LocationName." + nametype);
			if (syllables == null)
			{ //No syllables
				out.append("No location name syllables/names for ").append(nametype).append(" language.\n");
			}
			// The detailed checks need both lookups to have succeeded; otherwise only the
			// missing-data lines above are reported for this language.
			if (conrulemaster != null && syllables != null)
			{
				double percenttotal = 0;
				for (String conrulem : conrulemaster)
				{ //key:percentage
					// Splitting 'A:0.25' gives ['A','0.25']; an entry with no colon has no
					// keypercent[1], and the resulting exception is not caught inside verify.
					String[] keypercent = conrulem.split(":");
					percenttotal += Double.parseDouble(keypercent[1]);
					Set<String> conrules = WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.get("LocationName." + nametype + "." + keypercent[0]);
					if (conrules == null)
					{
						out.append("No location name construction rules for ").append(nametype).append(" ").append(keypercent[0]).append(".\n");
					} else
					{
						for (String conrule : conrules)
						{
							String[] syls = conrule.split(",");
							for (String syllable : syls)
							{
								if (!syllable.equals("+"))
								{
									Set<String> syllablesforconrule = WorldAndNameData.NAME_TYPES_TO_SYLLABLES.get("LocationName." + nametype + "." + syllable);
									if (syllablesforconrule == null)
									{
										out.append("No syllables for location name construction rule ").append(nametype).append(" ").append(syllable).append(".\n");
									}
								}
							}
						}
					}
				}
				//Allow for floating point rounding in the sum
				if (Math.abs(percenttotal - 1.0) > 1e-9)
				{
					out.append("Location name construction rules for ").append(nametype).append(" don't add up to 1.0 (100%).\n");
				}
			}
		}
		// Person names get the same rule and syllable checks as location names, plus the gender
		// checks that getNameDynamic relies on.
		for (String nametype : WorldAndNameData.PERSON_NAME_TYPES)
		{
			Set<String> conrulemaster = WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.get("PersonName." + nametype);
			if (conrulemaster == null)
			{ //No construction rule
				out.append("No person name construction rules for ").append(nametype).append(" language.\n");
			}
			Set<String> syllables = WorldAndNameData.NAME_TYPES_TO_SYLLABLES.get("PersonName." + nametype);
			boolean hasmale = false;
			boolean hasfemale = false;
			if (syllables == null)
			{ //No syllables
				out.append("No person name syllables/names for ").append(nametype).append(" language.\n");
			} else
			{
				for (String syl : syllables)
				{
					// The check looks at list names, not syllables: a language with lists 'Mfirst'
					// and 'Flast' counts as having both genders.
					if (syl.startsWith("M"))
					{
						hasmale = true;
					}
					if (syl.startsWith("F"))
					{
						hasfemale = true;
					}
				}
				if (!hasmale)
				{
					out.append("Person name construction rules for ").append(nametype).append(" don't have a male list (syllable list name starting with 'M').\n");
				}
				if (!hasfemale)
				{
					out.append("Person name construction rules for ").append(nametype).append(" don't have a female list (syllable list name starting with 'F').\n");
				}
			}
			if (conrulemaster != null && syllables != null)
			{
				double percenttotal = 0;
				for (String conrulem : conrulemaster)
				{ //key:percentage
					String[] keypercent = conrulem.split(":");
					percenttotal += Double.parseDouble(keypercent[1]);
					Set<String> conrules = WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.get("PersonName." + nametype + "." + keypercent[0]);
					if (conrules == null)
					{
						out.append("No person name construction rules for ").append(nametype).append(" ").append(keypercent[0]).append(".\n");
					} else
					{
						for (String conrule : conrules)
						{
							String[] syls = conrule.split(",");
							for (String syllable : syls)
							{
								if (!syllable.equals("+"))
								{
									Set<String> syllablesforconrule = WorldAndNameData.NAME_TYPES_TO_SYLLABLES.get("PersonName." + nametype + "." + syllable);
									if (syllablesforconrule == null)
									{
										out.append("No syllables for person name construction rule ").append(nametype).append(" ").append(syllable).append(".\n");
									}
									//Check that the syllable key starts with M or F
									if (!syllable.startsWith("M") && !syllable.startsWith("F"))
									{
										out.append("Person name syllable key ").append(nametype).append(" ").append(syllable).append(" must start with 'M' or 'F'.\n");
									}
								}
							}
						}
					}
				}
				//Allow for floating point rounding in the sum
				if (Math.abs(percenttotal - 1.0) > 1e-9)
				{
					out.append("Person name construction rules for ").append(nametype).append(" don't add up to 1.0 (100%).\n");
				}
			}
		}

		//TODO: Verify Religion and Culture data?
		return out.toString();
	}

	/**
	 * Writes the loaded maps back as properties text in the key layout that loadProps and its
	 * helpers read, one section at a time with blank lines between them. Iteration follows TreeMap
	 * and TreeSet order, so keys and values come out sorted rather than in the source order.
	 * Spaces in keys get a backslash because an unescaped space would end a properties key.
	 */
	public static String createExportString()
	{
		StringBuilder out = new StringBuilder();
		StringBuilder locnames = new StringBuilder();
		for (String lnt : WorldAndNameData.LOCATION_NAME_TYPES)
		{
			if (locnames.length() > 0)
			{
				locnames.append(",");
			}
			locnames.append(lnt);
		}
		out.append("LocationName=").append(locnames).append("\n");
		for (String key : WorldAndNameData.NAME_TYPES_TO_SYLLABLES.keySet())
		{
			StringBuilder valstring = new StringBuilder();
			if (key.startsWith("LocationName"))
			{
				Set<String> vals = WorldAndNameData.NAME_TYPES_TO_SYLLABLES.get(key);
				for (String v : vals)
				{
					if (valstring.length() > 0)
					{
						valstring.append(",");
					}
					valstring.append(v);
				}
				// Keeping the leading dot turns 'LocationName.Lang.ListA' into '.Lang.ListA', so
				// the written key is 'LocationName.Syllables.Lang.ListA'; the bare
				// 'LocationName.Lang' entry becomes the list-name line
				// 'LocationName.Syllables.Lang'.
				key = key.substring(key.indexOf("."));
				key = key.replace(" ", "\\ ");
				out.append("LocationName.Syllables").append(key).append("=").append(valstring).append("\n");
			}
		}
		out.append("\n");
		StringBuilder personnames = new StringBuilder();
		for (String pnt : WorldAndNameData.PERSON_NAME_TYPES)
		{
			if (personnames.length() > 0)
			{
				personnames.append(",");
			}
			personnames.append(pnt);
		}
		out.append("PersonName=").append(personnames).append("\n");
		for (String key : WorldAndNameData.NAME_TYPES_TO_SYLLABLES.keySet())
		{
			StringBuilder valstring = new StringBuilder();
			if (key.startsWith("PersonName"))
			{
				Set<String> vals = WorldAndNameData.NAME_TYPES_TO_SYLLABLES.get(key);
				for (String v : vals)
				{
					if (valstring.length() > 0)
					{
						valstring.append(",");
					}
					valstring.append(v);
				}
				key = key.substring(key.indexOf("."));
				key = key.replace(" ", "\\ ");
				out.append("PersonName.Syllables").append(key).append("=").append(valstring).append("\n");
			}
		}
		out.append("\n");
		for (String key : WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.keySet())
		{
			StringBuilder valstring = new StringBuilder();
			if (key.startsWith("LocationName"))
			{
				Set<String> vals = WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.get(key);
				for (String v : vals)
				{
					if (valstring.length() > 0)
					{
						valstring.append(",");
					}
					valstring.append(v);
				}
				key = key.substring(key.indexOf("."));
				key = key.replace(" ", "\\ ");
				// A key 'LocationName.Lang' yields a line such as
				// 'LocationName.Construction.Lang=A:0.5,B:0.5', and 'LocationName.Lang.A' yields
				// that rule's list names from its one-element set.
				out.append("LocationName.Construction").append(key).append("=").append(valstring).append("\n");
			}
		}
		out.append("\n");
		for (String key : WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.keySet())
		{
			StringBuilder valstring = new StringBuilder();
			if (key.startsWith("PersonName"))
			{
				Set<String> vals = WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.get(key);
				for (String v : vals)
				{
					if (valstring.length() > 0)
					{
						valstring.append(",");
					}
					valstring.append(v);
				}
				key = key.substring(key.indexOf("."));
				key = key.replace(" ", "\\ ");
				out.append("PersonName.Construction").append(key).append("=").append(valstring).append("\n");
			}
		}
		out.append("\n");
		for (String fkey : WorldAndNameData.FEATURE_TYPES_TO_ATTRIBUTES.keySet())
		{
			StringBuilder fvalstring = new StringBuilder();
			Set<String> fvals = WorldAndNameData.FEATURE_TYPES_TO_ATTRIBUTES.get(fkey);
			// Each attribute is trimmed before its options are looked up, matching how
			// parseFeatureDatas keyed the options map; every attribute's options line is written
			// before the type's own attribute line.
			for (String fv : fvals)
			{
				fv = fv.trim();
				if (fvalstring.length() > 0)
				{
					fvalstring.append(";");
				}
				fvalstring.append(fv);
				Set<String> opts = WorldAndNameData.FEATURE_ATTRIBUTES_TO_OPTIONS.get(fkey + "." + fv);
				StringBuilder foptstring = new StringBuilder();
				for (String opt : opts)
				{
					if (foptstring.length() > 0)
					{
						foptstring.append(";");
					}
					foptstring.append(opt);
				}
				out.append("FeatureData.").append(fkey.replace(" ", "\\ ")).append(".").append((fv.replace(" ", "\\ "))).append("=").append(foptstring).append("\n");
			}
			out.append("FeatureData.").append(fkey.replace(" ", "\\ ")).append("=").append(fvalstring).append("\n");
		}
		out.append("\n");
		for (String tkey : WorldAndNameData.ENCOUNTERS_BY_TERRAIN.keySet())
		{
			Map<String, Map<String, Pair<String, String>>> levels = WorldAndNameData.ENCOUNTERS_BY_TERRAIN.get(tkey);
			for (String lkey : levels.keySet())
			{
				Map<String, Pair<String, String>> idsToPairs = levels.get(lkey);
				for (String id : idsToPairs.keySet())
				{
					// Rebuilds the four-part key that loadProps split apart; only the pair's
					// description is written as the value, because the id is already the last part
					// of the key.
					String keystring = "Encounter." + tkey + "." + lkey + "." + id;
					//Escape spaces in the key
					for (int count = count = keystring.indexOf(' '); count >= 1; count = keystring.indexOf(' ', count + 3))
					{
						// Each pass inserts a backslash before the space at count, which moves
						// that space to count+1, so the next search starts after it.
						keystring = keystring.substring(0, count) + "\\" + keystring.substring(count);
					}
					out.append(keystring + "=" + idsToPairs.get(id).getValue() + "\n");
				}
			}
		}
		out.append("\n");
		StringBuilder culturekeys = new StringBuilder();
		// Culture keys already carry the 'CultureData.' prefix, so each is written as it is; the
		// CultureData.Keys line lists the same full keys joined with commas.
		for (String key : WorldAndNameData.CULTURE_ATTRRIBUTE_OPTIONS.keySet())
		{
			if (culturekeys.length() > 0)
			{
				culturekeys.append(",");
			}
			culturekeys.append(key);
			StringBuilder valstring = new StringBuilder();
			Set<String> vals = WorldAndNameData.CULTURE_ATTRRIBUTE_OPTIONS.get(key);
			for (String v : vals)
			{
				if (valstring.length() > 0)
				{
					valstring.append(";");
				}
				valstring.append(v);
			}
			key = key.replace(" ", "\\ ");
			out.append(key).append("=").append(valstring).append("\n");
		}
		// parseCultureDatas skips this key when loading, so on reload the attribute options are
		// rebuilt from the per-attribute lines alone.
		out.append("CultureData.Keys=").append(culturekeys).append("\n");
		out.append("\n");
		StringBuilder religiondomains = new StringBuilder();
		for (String key : WorldAndNameData.DOMAINS_TO_SYMBOLS.keySet())
		{
			if (religiondomains.length() > 0)
			{
				religiondomains.append(",");
			}
			religiondomains.append(key);
			StringBuilder valstring = new StringBuilder();
			Set<String> vals = WorldAndNameData.DOMAINS_TO_SYMBOLS.get(key);
			for (String v : vals)
			{
				if (valstring.length() > 0)
				{
					valstring.append(",");
				}
				valstring.append(v);
			}
			key = key.replace(" ", "\\ ");
			// Domain symbols are joined with commas to match the split in loadProps, while the
			// culture and feature values above use semicolons.
			out.append("Religion.Domain.").append(key).append(".Symbols=").append(valstring).append("\n");
		}
		out.append("Religion.Domains=").append(religiondomains).append("\n");
		return out.toString();
	}

	/**
	 * Reads the stream into the shared properties, then rebuilds the maps from every property held
	 * so far. Entries are put into the static maps without clearing them, so a second stream
	 * merges in and replaces only repeated keys. An exception, such as one from a missing name
	 * key, is printed and stops the remaining steps, so maps handled after the failing step are
	 * not updated.
	 */
	public static void loadProps(InputStream inputstream)
	{
		try
		{
			props.load(inputstream);

			// Name types are read first, and parseNames needs the LocationName and PersonName
			// keys; if either is missing, the split on a null value throws into the catch below
			// and no other table is read.
			LOCATION_NAME_TYPES = parseNames("LocationName");
			PERSON_NAME_TYPES = parseNames("PersonName");
			String domains = props.getProperty("Religion.Domains");
			if (domains != null)
			{
				// A domain without a Religion.Domain.<d>.Symbols entry is left out of the map, so
				// generate3Domains and getHolySymbol see only domains that have symbols.
				String[] ds = domains.split(",");
				for (String d : ds)
				{
					d = d.trim();

					String symbols = props.getProperty("Religion.Domain." + d + ".Symbols");
					if (symbols != null)
					{
						Set<String> symbolSet = new TreeSet<String>(Arrays.asList(symbols.split(",")));
						DOMAINS_TO_SYMBOLS.put(d, symbolSet);
					}
				}
			}
			parseFeatureDatas();
			parseCultureDatas();

			Iterator<Object> propIter = props.keySet().iterator();
			while (propIter.hasNext())
			{
				String prop = (String) propIter.next();
				if (prop.startsWith("Encounter."))
				{
					//Encounter.<terrain>.<level>.<id>=description
					String[] key = prop.split("\\.");
					Pair<String, String> idToDescriptionPair = new Pair<String, String>(key[3], props.getProperty(prop));
					Map<String, Map<String, Pair<String, String>>> terrainToMajorMinorMap = ENCOUNTERS_BY_TERRAIN.get(key[1]);
					// Intermediate maps are created on first use, so all levels and ids under one
					// terrain share the same nested maps.
					if (terrainToMajorMinorMap == null)
					{
						terrainToMajorMinorMap = new TreeMap<String, Map<String, Pair<String, String>>>();
						ENCOUNTERS_BY_TERRAIN.put(key[1], terrainToMajorMinorMap);
					}
					Map<String, Pair<String, String>> majorMinorToIdMap = terrainToMajorMinorMap.get(key[2]);
					if (majorMinorToIdMap == null)
					{
						majorMinorToIdMap = new TreeMap<String, Pair<String, String>>();
						terrainToMajorMinorMap.put(key[2], majorMinorToIdMap);
					}

					idToDescriptionPair = new Pair<String, String>(key[3], props.getProperty(prop));
					majorMinorToIdMap.put(key[3], idToDescriptionPair);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/*
	 * Supports the LocationName and PersonName prefixes.
	 * Reads the listed name types with their syllable lists and construction rules.
	 */
	private static List<String> parseNames(String prefix)
	{
		// Each listed language needs '<prefix>.Syllables.<lang>', a value for every list name in
		// it, and '<prefix>.Construction.<lang>'; any missing key returns null and the split that
		// follows throws.
		String[] n = props.getProperty(prefix).split(",");
		List<String> nametypes = new ArrayList<String>();
		for (int i = 0; i < n.length; i++)
		{
			nametypes.add(n[i].trim());

			String syllablessetnames = props.getProperty(prefix + ".Syllables." + nametypes.get(i));
			// List names are stored under '<prefix>.<lang>' and each list's syllables under
			// '<prefix>.<lang>.<list>'; for example 'PersonName.Syllables.Lang=Mfirst,Flast'
			// stores those two names and then reads 'PersonName.Syllables.Lang.Mfirst' and
			// 'PersonName.Syllables.Lang.Flast'.
			Set<String> syllableSet = new TreeSet<String>(Arrays.asList(syllablessetnames.split(",")));
			NAME_TYPES_TO_SYLLABLES.put(prefix + "." + nametypes.get(i), syllableSet);
			for (String syllablekey : syllableSet)
			{
				String syllables = props.getProperty(prefix + ".Syllables." + nametypes.get(i) + "." + syllablekey);
				Set<String> syllableListSet = new TreeSet<String>(Arrays.asList(syllables.split(",")));
				NAME_TYPES_TO_SYLLABLES.put(prefix + "." + nametypes.get(i) + "." + syllablekey, syllableListSet);
			}

			String[] constructionrules = props.getProperty(prefix + ".Construction." + nametypes.get(i)).split(",");
			Set<String> constructionRuleSet = new TreeSet<String>(Arrays.asList(constructionrules));
			NAME_TYPES_TO_CONSTRUCTION_RULES.put(prefix + "." + nametypes.get(i), constructionRuleSet);
			for (String constructionrule : constructionrules)
			{
				// For 'A:0.4' the rule key is 'A', and its list names are read from
				// '<prefix>.Construction.<lang>.A'; an entry without a colon makes indexOf return
				// -1, and substring then throws.
				String crkey = constructionrule.substring(0, constructionrule.indexOf(":"));
				String rule = props.getProperty(prefix + ".Construction." + nametypes.get(i) + "." + crkey);
				Set<String> ruleSet = new TreeSet<String>(); //Essentially unnecessary as a set, but used for rule consistency
				ruleSet.add(rule);
				NAME_TYPES_TO_CONSTRUCTION_RULES.put(prefix + "." + nametypes.get(i) + "." + crkey, ruleSet);
			}
		}
		return nametypes;
	}

	/**
	 * Handles only two-part keys of the form 'FeatureData.<type>'; three-part attribute keys are
	 * reached through their type's attribute list, so an attribute key that no list names is never
	 * loaded.
	 */
	private static void parseFeatureDatas()
	{
		Set<Object> keyset = props.keySet();
		for (Object o : keyset)
		{
			String k = (String) o;
			//FeatureData.<type>=attribute;attribute
			//FeatureData.<type>.<attribute>=option;option
			if (k.startsWith("FeatureData."))
			{
				String[] ks = k.split("\\.");
				if (ks.length == 2)
				{
					String values = props.getProperty(k); //semicolon separated list of attributes
					Set<String> attributeSet = new TreeSet<String>(Arrays.asList(values.split(";")));
					FEATURE_TYPES_TO_ATTRIBUTES.put(ks[1], attributeSet);

					// Every attribute named in the type's list needs its own key, or options is
					// null and the split throws, which ends loadProps through its catch.
					for (String v : values.split(";"))
					{
						v = v.trim();
						String attrkey = k + "." + v;
						String options = props.getProperty(attrkey);
						Set<String> optionSet = new TreeSet<String>(Arrays.asList(options.split(";")));
						FEATURE_ATTRIBUTES_TO_OPTIONS.put(ks[1] + "." + v, optionSet);
					}
				}
			}
		}
	}

	/**
	 * Builds an HTML snippet for a feature by matching feature type names as case-insensitive
	 * substrings of the given text, so 'old stone bridge' would pick up a 'Bridge' type and any
	 * other type name it contains. For each matched type it draws one random option per attribute
	 * and expands bracket groups. A type with several attributes gives <li> items and a type with
	 * one attribute gives a <p>; when nothing matches, the result is a fixed message.
	 */
	public static String generateFeatureNoteData(String type)
	{
		StringBuilder out = new StringBuilder();
		//Picks 1 random option for each attribute of every feature type contained in the type
		type = type.toLowerCase();
		for (String key : FEATURE_TYPES_TO_ATTRIBUTES.keySet())
		{

			if (type.contains(key.toLowerCase()))
			{
				//Don't allow logging camp to give back camps
				if (!("resource logging camp".equals(type) && "camp".equalsIgnoreCase(key)))
				{
					Set<String> attributes = FEATURE_TYPES_TO_ATTRIBUTES.get(key);
					if (attributes != null)
					{
						for (String attr : attributes)
						{
							attr = attr.trim();
							Set<String> attributeoptions = FEATURE_ATTRIBUTES_TO_OPTIONS.get(key + "." + attr);
							if (attributeoptions != null)
							{
								Object[] objs = attributeoptions.toArray();
								// The index is floor(random * size), which always falls from 0 to
								// size-1; with 4 options a draw of 0.8 picks the fourth in sorted
								// order.
								String item = (String) objs[(int) (Math.random() * attributeoptions.size())];
								//Replace each [a,b,c] with one random choice
								while (item.contains("["))
								{
									// Each pass replaces the first [..] group with one of its
									// comma-separated entries, so 'a [red,blue] door' becomes 'a
									// red door' or 'a blue door'; the loop ends when no '['
									// remains.
									String[] list = item.substring(item.indexOf('[') + 1, item.indexOf(']')).split(",");
									item = item.substring(0, item.indexOf('[')) + list[(int) (Math.random() * list.length)] + item.substring(item.indexOf("]") + 1);
								}
								if (attributes.size() > 1)
								{
									out.append("<li>").append(attr).append(": ").append(item.trim()).append("</li>");
								} else
								{
									out.append("<p>").append(attr).append(": ").append(item.trim()).append("</p>");
								}
							}
						}
					}
				}
			}
		}
		if ("".equals(out.toString()))
		{
			out = new StringBuilder("No data available to generate details for this feature type.");
		}
		return out.toString();
	}

	/**
	 * Stores each 'CultureData.<attribute>' value, split on ';', under its full key; the
	 * CultureData.Keys list is skipped because it names attributes rather than options, and keys
	 * with more than one dot are ignored.
	 */
	private static void parseCultureDatas()
	{
		Set<Object> keyset = props.keySet();
		for (Object o : keyset)
		{
			String k = (String) o;
			//CultureData.<attribute>=option;option
			if (k.startsWith("CultureData."))
			{
				String[] ks = k.split("\\.");
				if (ks.length == 2)
				{
					String values = props.getProperty(k);
					if (ks[1].equalsIgnoreCase("keys"))
					{
						continue;
					}
					Set<String> optionSet = new TreeSet<String>(Arrays.asList(values.split(";")));
					CULTURE_ATTRRIBUTE_OPTIONS.put(k, optionSet);
				}
			}
		}
	}

	/**
	 * Returns one HTML <li> line per culture attribute, with one random option for each and
	 * bracket groups expanded as in the feature notes; the label is the key after its first dot,
	 * so 'CultureData.Diet' prints as 'Diet'.
	 */
	public static String generateCultureData()
	{

		StringBuilder s = new StringBuilder();
		for (String key : CULTURE_ATTRRIBUTE_OPTIONS.keySet())
		{
			Set<String> values = WorldAndNameData.CULTURE_ATTRRIBUTE_OPTIONS.get(key);
			if (key.indexOf(".") > 0)
			{
				key = key.substring(key.indexOf(".") + 1);
			}
			String item = (String) values.toArray()[(int) (Math.random() * values.size())];
			//Replace each [a,b,c] with one random choice
			while (item.contains("["))
			{
				String[] list = item.substring(item.indexOf('[') + 1, item.indexOf(']')).split(",");
				item = item.substring(0, item.indexOf('[')) + list[(int) (Math.random() * list.length)] + item.substring(item.indexOf("]") + 1);
			}
			s.append("<li>").append(key).append(": ").append(item.trim()).append("</li>\n");
		}
		return s.toString();
	}

	/**
	 * Builds the top-level sections in display order: Intro, Nations, Cultures, Religions and an
	 * empty Timelines. A count of zero returns only the intro. The cultures list starts empty and
	 * is filled by generateNations, so nations are generated before the Cultures section and
	 * before the religions, which pick their cultures from that list.
	 */
	public static List<Information> generateAllInfo(Integer numnations)
	{
		List<Information> info = new ArrayList<Information>();
		info.add(new Information("Intro", "<h1>Intro</h1>", null));

		if (numnations.intValue() == 0)
		{
			return info;
		}

		//Generate Cultures, Nations, Religions, and Timelines
		List<Information> cultures = new ArrayList<Information>();
		Information nations = generateNations(cultures, numnations);
		info.add(nations);
		Information cult = new Information("Cultures", "<h1>Cultures</h1>", cultures);
		info.add(cult);
		// Three independent rolls of 1 to 4 give between 3 and 12 religions, with 7 and 8 the most
		// likely totals.
		Information religion = generateReligions(cultures, (int) (Math.random() * 4) + 1 + (int) (Math.random() * 4) + 1 + (int) (Math.random() * 4 + 1)); //3-12 religions: 3d4
		info.add(religion);
		info.add(new Information("Timelines", "<h1>Timelines</h1>", null));
		return info;
	}

	/**
	 * Looks up a language's list names under '<NameType>.<language>', first by exact key, then by
	 * a case-insensitive match that adopts the stored spelling, then by the lowercased language,
	 * and returns 'no name' if none is found. It then draws one construction rule by its chance
	 * and builds the name from a random syllable of each list the rule names, keeping only lists
	 * whose names start with gender when gender is not null. The first letter is uppercased before
	 * the name is returned.
	 */
	public static String getNameDynamic(String language, NameType nt, String gender)
	{
		language = language.trim();
		Set<String> syllablelistnames = WorldAndNameData.NAME_TYPES_TO_SYLLABLES.get(nt.name() + "." + language);
		if (syllablelistnames == null)
		{
			//Sanity check - does the name have a case mismatch?  Let's try fixing that...
			for (String nameType : NAME_TYPES_TO_SYLLABLES.keySet())
			{
				if (nameType.equalsIgnoreCase(nt.name() + "." + language))
				{
					language = nameType.substring(nameType.indexOf('.') + 1);
				}
			}
			syllablelistnames = WorldAndNameData.NAME_TYPES_TO_SYLLABLES.get(nt.name() + "." + language);
			if (syllablelistnames == null)
			{
				syllablelistnames = WorldAndNameData.NAME_TYPES_TO_SYLLABLES.get(nt.name() + "." + language.toLowerCase());
			}
			if (syllablelistnames == null)
			{
				return "no name";
			}
		}

		for (String syll : syllablelistnames)
		{
			syll = syll.trim();
		}
		// Maps each list name to its syllable set, so the rule loop can look lists up by the bare
		// names that rules use.
		Map<String, Set<String>> syllists = new HashMap<String, Set<String>>();
		int count1 = 0;
		for (String syll : syllablelistnames)
		{
			String key = nt.name() + "." + language + "." + syll;
			Set<String> sl = WorldAndNameData.NAME_TYPES_TO_SYLLABLES.get(key);
			syllists.put(syll, sl);
			count1++;
		}
		Set<String> languageconstruction = WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.get(nt.name() + "." + language);
		for (String lc : languageconstruction)
		{
			lc = lc.trim();
		}
		// Rules are scanned in TreeSet order against a running total: with 'A:0.3', 'B:0.7' and a
		// chance of 0.5, A fails because 0.5 is not below 0.3, the total becomes 0.3, and B is
		// picked because 0.5 is below 1.0.
		double chance = Math.random();
		double runningtotal = 0;
		//Loop 200 times to ensure no missed rules
		for (int count = 0; count < 200; count++)
		{
			for (String lc : languageconstruction)
			{
				String[] vals = lc.split(":"); //rule key:chance
				//Cumulative total of chance < random
				double d = Double.parseDouble(vals[1]);
				if (chance < runningtotal + d)
				{
					StringBuilder name = new StringBuilder();
					String[] set = ((String) WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.get(nt.name() + "." + language + "." + vals[0]).toArray()[0]).split(",");
					for (String key : set)
					{
						if (key.equals("+"))
						{ //randomly pick one from syllable list
							Set<String> s = syllists.keySet();
							// '+' is replaced by a list name chosen uniformly from this language,
							// and that name then goes through the same gender filter as a named
							// list.
							key = (String) s.toArray()[(int) (Math.random() * s.size())];
						}
						// With gender 'M', a rule 'Mfirst,Flast' uses only Mfirst; if no list in
						// the rule matches, the name stays empty.
						if (gender == null || key.startsWith(gender))
						{
							Set<String> sl = syllists.get(key.trim());
							name.append(sl.toArray()[(int) (Math.random() * sl.size())]);
						}
					}
					if (name.toString().equals(""))
					{
						// An empty name moves on to the next rule without adding this rule's
						// chance to runningtotal; the outer loop then rescans with runningtotal
						// carried over, so later rules and fresh '+' picks get further tries until
						// 200 passes end in 'no name'.
						continue;
					}
					// The name is not empty at this point, so taking its first character stays in
					// range.
					String c = name.substring(0, 1);
					c = c.toUpperCase();
					name = new StringBuilder(c + name.substring(1));
					return name.toString();
				} else
				{
					runningtotal += d;
				}
			}
		}
		return "no name";
	}

	/**
	 * Returns three different domain names by rerolling indexes until they differ, then reading
	 * them from the sorted key array. At least three domains must be loaded, because with fewer
	 * the reroll loops cannot end.
	 */
	public static String[] generate3Domains()
	{
		int one = (int) (Math.random() * DOMAINS_TO_SYMBOLS.keySet().size());
		int two = (int) (Math.random() * DOMAINS_TO_SYMBOLS.keySet().size());
		while (one == two)
		{
			two = (int) (Math.random() * DOMAINS_TO_SYMBOLS.keySet().size());
		}
		int three = (int) (Math.random() * DOMAINS_TO_SYMBOLS.keySet().size());
		while (three == two || three == one)
		{
			three = (int) (Math.random() * DOMAINS_TO_SYMBOLS.keySet().size());
		}
		Object[] o = DOMAINS_TO_SYMBOLS.keySet().toArray();
		return new String[]
				{ (String) o[one], (String) o[two], (String) o[three] };
	}

	/**
	 * Returns a symbol chosen uniformly for the domain, or a fixed message when the domain has no
	 * entry.
	 */
	public static String getHolySymbol(String domain)
	{
		Set<String> hs = DOMAINS_TO_SYMBOLS.get(domain);
		if (hs != null)
		{
			return (String) hs.toArray()[(int) (Math.random() * hs.size())];
		} else
		{
			return "Domain not found.";
		}
	}

	/**
	 * Creates one god as a Religion of type 'Pantheon', with a person name of random gender in the
	 * given language, three domains and an HTML summary; the later summary items are fixed
	 * headings with no generated content.
	 */
	public static Information generateReligionPantheonGod(String nametype, Culture culture)
	{
		String title = getNameDynamic(nametype, NameType.PersonName, Math.random() < 0.5 ? "M" : "F");
		String desc = "<h2>" + title + "</h2>";
		desc += "<ul>";
		String[] domains = generate3Domains();  //TODO: Prefer domains from Culture's Domains
		desc += "<li>Domains: " + domains[0] + ", " + domains[1] + ", " + domains[2] + "</li>";
		String holysymbol = getHolySymbol(domains[0]); //Holy symbol from the first domain
		desc += "<li>Holy Symbol:" + holysymbol + "</li>";
		desc += "<li>God's Physical Description</li>";
		desc += "<li>God's Personality</li>";
		desc += "<li>Common Followers</li>";
		desc += "<li>Origin/mini-story</li>";
		desc += "<li>Holidays</li>";
		desc += "<li>Goals/current event</li>";
		desc += "</ul>";
		return new Religion(title, "Pantheon", culture, domains, holysymbol, desc);
	}

	/**
	 * Four rolls of 1 to 6 give 4 to 24 gods, each generated separately, so names and domains can
	 * repeat between gods. The returned Religion carries the gods as its child entries.
	 */
	public static Religion generateReligionPantheon(String language, Culture culture)
	{
		int numgods = (int) (Math.random() * 6) + 1 + (int) (Math.random() * 6) + 1 + (int) (Math.random() * 6) + 1 + (int) (Math.random() * 6) + 1;
		List<Information> gods = new ArrayList<Information>();
		for (int i = 0; i < numgods; i++)
		{
			gods.add(generateReligionPantheonGod(language, culture));
		}
		String title = "Pantheon w/" + numgods + " gods";
		String description = "The gods are: ";
		for (Information i : gods)
		{
			description += i.getName() + ", ";
		}
		// Drops the ', ' after the last god; numgods is at least 4, so there is always a trailing
		// separator to remove.
		description = description.substring(0, description.length() - 2);
		description += "  It came from the " + culture.getName() + " culture. ";
		return new Religion(title, "Pantheon", culture, null, null, "", gods);
	}

	/**
	 * Builds a single named deity of type 'Monotheistic', whose holy symbol comes from the first
	 * of its three domains.
	 */
	public static Religion generateReligionMonotheistic(String language, Culture culture)
	{
		String name = getNameDynamic(language, NameType.PersonName, Math.random() < 0.5 ? "M" : "F");
		String title = name;
		String[] domains = generate3Domains();  //TODO: Prefer domains from Culture's Domains
		return new Religion(title, "Monotheistic", culture, domains, getHolySymbol(domains[0]), "");
	}

	/**
	 * Same construction as the monotheistic case, but labelled 'Demon Sect'.
	 */
	public static Religion generateReligionDemonSect(String language, Culture culture)
	{
		String name = getNameDynamic(language, NameType.PersonName, Math.random() < 0.5 ? "M" : "F");
		String title = name;
		String[] domains = generate3Domains();
		return new Religion(title, "Demon Sect", culture, domains, getHolySymbol(domains[0]), "");
	}

	/**
	 * Chosen for 'Spiritualistic' in generateReligion, but stored with the type label 'Mystical'.
	 */
	public static Religion generateReligionSpiritual(String language, Culture culture)
	{
		String name = getNameDynamic(language, NameType.PersonName, Math.random() < 0.5 ? "M" : "F");
		String title = name;
		String[] domains = generate3Domains();
		return new Religion(title, "Mystical", culture, domains, getHolySymbol(domains[0]), "");
	}

	/**
	 * Picks the religion's culture uniformly from the list, so the list must not be empty.
	 */
	public static Religion generateReligion(List<Information> cultures)
	{
		int primculturenum = (int) (Math.random() * cultures.size());
		Culture culture = (Culture) cultures.get(primculturenum);

		return generateReligion(culture);
	}

	/**
	 * Chooses a type from a ten-entry table with Pantheon 3 times, Monotheistic 2, Demon Sect 3
	 * and Spiritualistic 2, giving 30, 20, 30 and 20 percent; the culture's own language is passed
	 * on for naming.
	 */
	public static Religion generateReligion(Culture culture)
	{
		String language = culture.getLanguage();
		String[] types = new String[]
				{ "Pantheon", "Pantheon", "Pantheon", "Monotheistic", "Monotheistic", "Demon Sect", "Demon Sect", "Demon Sect", "Spiritualistic", "Spiritualistic" };
		String type = types[(int) (Math.random() * types.length)];
		Religion religion;
		switch (type)
		{
		case "Pantheon":
			religion = generateReligionPantheon(language, culture);
			break;
		case "Monotheistic":
			religion = generateReligionMonotheistic(language, culture);
			break;
		case "Demon Sect":
			religion = generateReligionDemonSect(language, culture);
			break;
		default:
			religion = generateReligionSpiritual(language, culture);
		}
		Religion info = religion;
		return info;
	}

	/**
	 * Generates num religions, each from a randomly chosen culture, and runs generateInfo on each
	 * one before grouping them under a single Religions entry.
	 */
	public static Information generateReligions(List<Information> cultures, int num)
	{
		String text = "<h1>Religions</h1>\nThis world has " + num + " popular or noteworthy religions.";
		List<Information> religions = new ArrayList<Information>();
		for (int i = 0; i < num; i++)
		{
			Religion r = generateReligion(cultures);
			r.generateInfo();
			religions.add(r);
		}
		Information i = new Information("Religions", text, religions);
		return i;
	}

	/**
	 * With a null type, a language is drawn from the location name types, but the culture's name
	 * is built as a person name in that language, so the language must appear in both lists to
	 * avoid 'no name'.
	 */
	public static Culture generateCulture(String type)
	{
		if (type == null)
		{
			type = WorldAndNameData.LOCATION_NAME_TYPES.get((int) (Math.random() * WorldAndNameData.LOCATION_NAME_TYPES.size()));
		}
		String name = getNameDynamic(type, NameType.PersonName, null);
		Culture c = new Culture(name, type, "");
		c.generateInfo();
		return c;
	}

	/**
	 * Each nation gets a new culture 80% of the time and a random existing one otherwise; an empty
	 * list always forces a new culture. New cultures are appended to the caller's list, which is
	 * how generateAllInfo collects them.
	 */
	public static Information generateNations(List<Information> cultures, int num)
	{
		List<Information> nations = new ArrayList<Information>();
		for (int i = 0; i < num; i++)
		{
			Culture c;
			if (Math.random() < .8 || cultures.size() == 0)
			{ //80% new, 20% existing
				c = generateCulture(null); //get new
				cultures.add(c);
			} else
			{//get existing
				c = (Culture) cultures.get((int) (Math.random() * cultures.size()));
			}

			Nation n = generateNation(c);
			nations.add(n);
		}
		Information nationstop = new Information("Nations", "<h1>Nations</h1>", nations);
		return nationstop;
	}

	/**
	 * Names the nation with a location name and its rulers with person names, all in the culture's
	 * language, with each ruler's gender drawn at 50%; the government is chosen uniformly from
	 * Nation.GOVERNMENTS and sets the number of rulers.
	 */
	public static Nation generateNation(Culture c)
	{
		String name = getNameDynamic(c.getLanguage(), NameType.LocationName, null);
		List<Culture> cs = new ArrayList<Culture>();
		cs.add(c); // for now only 1 culture
		String government = Nation.GOVERNMENTS[(int) (Math.random() * Nation.GOVERNMENTS.length)];
		String[] rulers = new String[Nation.numRulers(government)];
		for (int j = 0; j < rulers.length; j++)
		{
			rulers[j] = getNameDynamic(c.getLanguage(), NameType.PersonName, Math.random() < 0.5 ? "M" : "F");
		}
		Nation n = new Nation(name, cs, government, rulers, "");
		n.generateInfo();
		return n;
	}

	//Returns a random (id, description) pair for the terrain and level, or null if there is none
	public static Pair<String, String> generateRandomEncounter(String terrain, String level)
	{
		// A terrain key matches when its name appears anywhere in the terrain text, ignoring case,
		// so 'Forest Hills' can match both a 'Forest' key and a 'Hills' key.
		Set<String> terrainTypes = ENCOUNTERS_BY_TERRAIN.keySet();
		Set<String> terrainKeys = new HashSet<String>();
		for (String k : terrainTypes)
		{
			if (terrain.toLowerCase().contains(k.toLowerCase()))
			{
				terrainKeys.add(k);
			}
		}
		HashMap<String, String> possibleEncounters = new HashMap<String, String>();
		Map<String, String> idsToTerrainMap = new HashMap<String, String>();
		for (String terrainKey : terrainKeys)
		{
			Map<String, Map<String, Pair<String, String>>> terrainToMajorMinorMap = ENCOUNTERS_BY_TERRAIN.get(terrainKey);
			Map<String, Pair<String, String>> majorMinorToIdMap = terrainToMajorMinorMap.get(level);
			if (majorMinorToIdMap != null)
			{
				for (String idk : majorMinorToIdMap.keySet())
				{
					Pair<String, String> idToDescPair = majorMinorToIdMap.get(idk);
					if (idToDescPair != null)
					{
						//For a shared id, keep the entry from the longer terrain key
						String priorTerrain = idsToTerrainMap.get(idToDescPair.getKey());
						// If 'Hills' and 'Forest Hills' both list the same id, the entry from
						// 'Forest Hills' is kept whatever order the HashSet yields; between keys
						// of equal length, the one processed later wins.
						if (priorTerrain == null || priorTerrain.length() <= terrainKey.length())
						{
							possibleEncounters.put(idToDescPair.getKey(), idToDescPair.getValue());
							idsToTerrainMap.put(idToDescPair.getKey(), terrainKey);
						}
					}
				}
			}
		}
		//Always add the "AnyLand" entries as well
		Map<String, Map<String, Pair<String, String>>> anyTerrainToMajorMinorMap = ENCOUNTERS_BY_TERRAIN.get("AnyLand");
		//Use "Water" encounters instead for terrain that is named with "water"
		if (terrain.toLowerCase().contains("water"))
		{
			anyTerrainToMajorMinorMap = ENCOUNTERS_BY_TERRAIN.get("Water");
		}
		// Requires an 'AnyLand' key, or a 'Water' key for watery terrain, to be present; otherwise
		// the map lookup above returns null and this get throws.
		Map<String, Pair<String, String>> anyMajorMinorToIdMap = anyTerrainToMajorMinorMap.get(level);
		if (anyMajorMinorToIdMap != null)
		{
			for (String idk : anyMajorMinorToIdMap.keySet())
			{
				Pair<String, String> idToDescMap = anyMajorMinorToIdMap.get(idk);
				if (idToDescMap != null)
				{
					// General entries only fill ids that no matching terrain has already supplied.
					if (!possibleEncounters.containsKey(idToDescMap.getKey()))
					{
						possibleEncounters.put(idToDescMap.getKey(), idToDescMap.getValue());
					}
				}
			}
		}

		if (possibleEncounters.size() > 0)
		{
			//pick randomly between the potentials
			List<String> keys = new ArrayList<String>(possibleEncounters.keySet());
			// Every collected id is equally likely, however many terrain keys supplied entries.
			String key = keys.get((int) (Math.random() * possibleEncounters.size()));
			return new Pair<String, String>(key, possibleEncounters.get(key));
		}
		return null;
	}

}
