/*
 * Builds a tree of world-book entries, each with a title, text and optional children, and randomly
 * generates nations, cultures and religions whose names come from syllable rules in
 * worldbook.properties. The properties live in one static object loaded by the first constructor
 * call, which also fills NAME_TYPES and Religion's domain tables, so name generation works only
 * after some Information has been created. Generators share a cultures list: generateNations fills
 * it and generateReligions draws from it, so nations must be generated first, and each generated
 * entry's text is set from its own getInfo.
 */
package com.obvibex.ographer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Information
{
	private String title;
	private String text;
	/**
	 * Null for leaf groups such as Intro and Timelines, so addChild must not be called on those.
	 */
	public List<Information> children;
	/**Language names available for name generation, read from the properties file*/
	public static String[] NAME_TYPES = null;

	public Information(String title, String text, List<Information> c)
	{
		this.title=title;
		this.text=text;
		children=c;
		// Props is reloaded only while empty, so a load that read nothing is retried on each
		// construction.
		if(props.size() == 0)
			loadProps();
	}

		static Properties props = new Properties();
		public void loadProps()
		{
			try {
					props.load(getClass().getResourceAsStream("worldbook.properties"));
					
					String languages = props.getProperty("Languages");
					// Languages are comma-separated and trimmed, while domains and symbols below
					// split on comma-space exactly.
					NAME_TYPES=languages.split(",");
					for(int i=0; i<NAME_TYPES.length;i++) NAME_TYPES[i]=NAME_TYPES[i].trim();
						
					String domains = props.getProperty("Religion.Domains");
					if(domains!=null)
					{
						Religion.DOMAINS=domains.split(", ");
						for(String d : Religion.DOMAINS)
						{
							System.err.println("searching: Religion.Domain."+d+".Symbols");
							String symbols =	 props.getProperty("Religion.Domain."+d+".Symbols");
							if(symbols!=null)
								Religion.SYMBOLS.put(d, symbols.split(", "));
						}
					}
					
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Generate all information as a list of top-level groups (intro, nations, cultures, religions, timelines)
		 */
		public static List<Information> generateAllInfo()
		{
			// The Intro entry is built first, which loads the properties the generators below
			// need. Dice: 4d6 gives 4 to 24 nations and 3d4 gives 3 to 12 religions.
			List<Information> info=new ArrayList<Information>();
			info.add(new Information("Intro", "", null));
			List<Information> cultures=new ArrayList<Information>();
			//4d6 nations
			Information nations=Information.generateNations(cultures, (int) (Math.random()*6)+1 + (int) (Math.random()*6)+1 + (int) (Math.random()*6)+1 + (int) (Math.random()*6)+1 );
			info.add(nations);
			Information culturestop = new Information("Cultures", "", cultures);
			info.add(culturestop);
			
			Information religiontop = Information.generateReligions(cultures, (int) (Math.random()*4)+1 + (int) (Math.random()*4)+1 + (int) (Math.random()*4)+1 );//3d4

			info.add(religiontop);
			info.add(new Information("Timelines", "", null));
			
			return info;
		}
		

		//one straight name
		public static String getName(String type, boolean isplace)
		{
			// A null type picks a random language.
			if(type==null)
				type=NAME_TYPES[(int) (Math.random()*NAME_TYPES.length)];
			return getNameDynamic(type, isplace);
		}
		
		/**
		 * Generate a name in the given language from the syllable lists and weighted constructions in the properties
		 */
		public static String getNameDynamic(String language, boolean isplace)
		{
			// Keys read: Language.Syllables.<lang> lists syllable list names,
			// Language.Syllables.<lang>.<list> holds each list, and
			// Language.Construction.[Place.]<lang> holds weighted constructions.
			String[] syllablelistnames = ((String) props.get("Language.Syllables."+language)).split(",");
			for(String syll : syllablelistnames)
				syll=syll.trim();
			
			
			Map<String, String[]> syllists = new HashMap<>();
			for(int i=0; i<syllablelistnames.length; i++)
			{
				String[] sl = ((String) props.get("Language.Syllables."+language+"."+syllablelistnames[i])).split(",");
				syllists.put(syllablelistnames[i], sl);
			}
			String[] languageconstruction = ((String) props.get("Language.Construction."+(isplace?"Place.":"")+language)).split(",");
			for(String lc : languageconstruction)
				lc=lc.trim();
			// Weighted pick: with constructions A:0.5,B:0.5 and chance 0.7, A fails (0.7 < 0.5 is
			// false), the total rises to 0.5, and B wins since 0.7 < 1.0; if the weights sum below
			// chance, no construction matches.
			double chance=Math.random();
			double runningtotal=0;
 
			//each construction is "name:weight"; pick one by cumulative weight
			for(String lc : languageconstruction)
			{
				String[] vals = lc.split(":");
				double d = Double.parseDouble(vals[1]);
				if(chance < runningtotal + d)
				{
					String name = "";
					// Construction parts are looked up without the Place. prefix, so place and
					// person constructions of one name share one definition.
					String[] set = ((String) props.get("Language.Construction."+language+"."+vals[0])).split(",");
					for(String key : set) 
					{
						if(key.equals("+")) //any syllable list
						{
							Set<String> s = syllists.keySet();
							 // A + slot draws from a uniformly chosen syllable list.
							 key = (String) s.toArray() [(int) (Math.random()*s.size())];
						}
						String[] sl = syllists.get(key);
						name+=sl[(int) (Math.random()*sl.length)];
					}

					String c = name.substring(0,1);
					c=c.toUpperCase();
					name=c+name.substring(1);
					return name;
				}
				runningtotal +=d;
			}
			
			return "no name";
		}
		

		/**
		 * Draws three distinct indexes by resampling on collision, so DOMAINS needs at least three
		 * entries or these loops never end.
		 */
		public static String[] generate3Domains()
		{
			int one = (int) (Math.random()*Religion.DOMAINS.length);
			int two = (int) (Math.random()*Religion.DOMAINS.length);
			while(one==two)
				two = (int) (Math.random()*Religion.DOMAINS.length);
			int three = (int) (Math.random()*Religion.DOMAINS.length);
			while(three==two || three==one)
				three = (int) (Math.random()*Religion.DOMAINS.length);
			
			String[] s={Religion.DOMAINS[one],Religion.DOMAINS[two],Religion.DOMAINS[three]};
			return s;
		}
	
	public static Information generateReligionPantheonGod(String nametype, String culturename)
	{
		String title=getName(nametype, false);
		String[] domains = generate3Domains();
		// The holy symbol comes from the first of the three domains.
		return new Religion(title, "Pantheon", null, domains, Religion.getHolySymbol(domains[0]), "");
	}
	
	public static Religion generateReligionPantheon(String language, String culturename)
	{
		// 4d6 gives 4 to 24 gods; the title records the count.
		int numgods = (int) (Math.random()*6)+1 + (int) (Math.random()*6)+1 + (int) (Math.random()*6)+1 + (int) (Math.random()*6)+1;
		List<Information> gods = new ArrayList<Information>();
		for(int i=0; i<numgods; i++)
		{
			gods.add(generateReligionPantheonGod(language, culturename));
		}
		String title="Pantheon w/"+numgods+" gods";
		String description="The gods are: ";
		for(Information i : gods)
		{
			description+=i.getTitle()+", ";
			
		}
		description=description.substring(0, description.length()-2); //drop the trailing ", "
		description+="  It came from the "+culturename+" culture. ";
		return new Religion(title, "Pantheon", culturename, null, null, "", gods);
	}


	public static Religion generateReligionMonotheistic(String language, String culturename)
	{
		String name=getName(language, false);
		String title=name;
		String[] domains = generate3Domains();
		return new Religion(title, "Monotheistic", culturename, domains, Religion.getHolySymbol(domains[0]), "");
	}
	
	public static Religion generateReligionDemonSect(String language, String culturename)
	{
		String name=getName(language, false);
		String title=name;
		String[] domains = generate3Domains();
		return new Religion(title, "Demon Sect", culturename, domains, Religion.getHolySymbol(domains[0]), "");
	}

	public static Religion generateReligionSpiritual(String language, String culturename)
	{
		String name=getName(language, false);
		String title=name;
		String[] domains = generate3Domains();
		return new Religion(title, "Mystical", culturename, domains, Religion.getHolySymbol(domains[0]), "");
	}

	/**
	 * Generate a single religion based on a randomly chosen culture
	 * @param cultures cultures to pick the originating culture from
	 */
	public static Religion generateReligion(List<Information> cultures)
	{
		// The culture is picked uniformly and cast to Culture, so the list must hold only Culture
		// objects; an empty list makes get throw.
		int primculturenum=(int) (Math.random()*cultures.size());
		Information culture = cultures.get(primculturenum);
		String language = ((Culture) culture).getLanguage();

		//repeated entries weight the random choice
		String[] types=
			{
				"Pantheon",
				"Pantheon",
				"Pantheon",
				"Monotheistic",
				"Monotheistic",
				"Demon Sect",
				"Demon Sect",
				"Demon Sect",
				"Spiritualistic",
				"Spiritualistic"
			};
		// With ten slots: Pantheon and Demon Sect 30% each, Monotheistic and Spiritualistic 20%
		// each; Spiritualistic falls to the last branch and is labelled Mystical.
		String type = types[(int) (Math.random()*types.length)];
		Religion info;
		if(type.equals("Pantheon"))
			info = generateReligionPantheon(language, culture.getTitle());
		else if(type.equals("Monotheistic"))
			info = generateReligionMonotheistic(language, culture.getTitle());
		else if(type.equals("Demon Sect"))
			info = generateReligionDemonSect(language, culture.getTitle());
		else
			info = generateReligionSpiritual(language, culture.getTitle());

		return info;
		
	}
	
	/**
	 * Generate a number of religions from the given cultures
	 */
	public static Information generateReligions(List<Information> cultures, int num)
	{
		String text="This world has "+num+" popular or noteworthy religions.";
		List<Information> religions = new ArrayList<Information>();
		for(int i=0; i<num; i++)
		{
			Religion r=generateReligion(cultures);
			// Text is filled from the religion's own getInfo rendering.
			r.setText(r.getInfo());
			religions.add(r);
		}
		
		Information i = new Information("Religions", text, religions);
		return i;
	}
	
	
	/**
	 * Generate a single culture with a random language
	 */
	public static Culture generateCulture()
	{
		// NAME_TYPES must already be loaded; the culture's name is drawn from its own language.
		String type=Information.NAME_TYPES[(int) (Math.random()* Information.NAME_TYPES.length)];
		String name = Information.getName(type, false);
		Culture c = new Culture(name, type, "");
		c.setText(c.getInfo());
		return c;
	}
	
	public static Information generateNations(List<Information> cultures, int num)
	{
		List<Information> nations = new ArrayList<Information>();
		for(int i=0; i< num; i++)
		{
			//new culture 40% of the time (or if none exist yet), otherwise reuse an existing one
			Culture c = null;
			if(Math.random()<.4 || cultures.size()==0)
			{
				c=generateCulture();
				cultures.add(c);
			}
			else
			{
				c=(Culture) cultures.get((int) (Math.random()*cultures.size()));
			}
			
			// Nation and ruler names use the culture's language, and the ruler count depends on
			// the chosen government.
			String name = Information.getName(c.getLanguage(), false);
			String[] cs = {c.getName()};
			String government = Nation.GOVERNMENTS[(int) (Math.random()*Nation.GOVERNMENTS.length)]; 
			String[] rulers = new String[Nation.numRulers(government)];
			for(int i2=0; i2< rulers.length; i2++)
				rulers[i2]=Information.getName(c.getLanguage(), false);
			
			Nation n = new Nation(name, cs, government, rulers, "");
			n.setText(n.getInfo());
			nations.add(n);

		}

		//some nations get a second (and occasionally a third) culture
		for(Information i : nations)
		{
			Nation n=(Nation) i;
			double chance=Math.random();
			// One draw decides both extras: chance 0.05 tries a second and third culture, 0.2 only
			// a second, 0.5 none. Titles are compared with the stored culture name, which matches
			// because a Culture's title is its name.
			if(chance < 0.33)
			{
				//must not match the original; give up after 10 tries
				String culture1=cultures.get((int) (Math.random()*cultures.size())).getTitle();
				// With only one culture every draw matches, so the loop gives up and nothing is
				// added.
				int acount=0;
				while(culture1.equals(n.getCultures()[0])) {
					culture1=cultures.get((int) (Math.random()*cultures.size())).getTitle();
					acount++;
					if(acount>=10) break;
				}
				if(acount<10) n.addCulture(culture1);
				if(chance < 0.10)
				{
					String culture2=cultures.get((int) (Math.random()*cultures.size())).getTitle();
					int bcount=0;
					// The third must differ from both the first culture and the drawn second one,
					// even when that second was not added.
					while(culture2.equals(n.getCultures()[0]) || culture2.equals(culture1)) {
						culture2=cultures.get((int) (Math.random()*cultures.size())).getTitle();
						bcount++;
						if(bcount>=10) break;
					}
					if(bcount<10) n.addCulture(culture2);
				}
			}
		}
		
		Information nationstop = new Information("Nations", "", nations);

		return nationstop;
	}
	
	
	public void addChild(Information c) {
		children.add(c);
	}

	@Override
	public String toString() {
		return title;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Base entries render as their title; subclasses override this to produce HTML that the
	 * generators store as text.
	 */
	public String getInfo()
	{
		return title;
	}

	/**
	 * @param text the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

}
