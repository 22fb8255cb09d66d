/*
 * A nation entry that holds its government type, its ruler names and references to its cultures.
 * It builds an HTML summary from these when no text is given. The numRulers helper picks how many
 * rulers fit a government from the GOVERNMENTS list. Both XML paths add rulers, government and
 * culture UUIDs as attributes on the inherited information element.
 */
package com.obvibex.ographer.information;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Represents a collection of towns and cities, separated from other nations by land or water.
 *
 */
public class Nation extends Information {

	private List<Culture> cultures;
	private String government;
	private String[] rulers;
	
	public static final String[] GOVERNMENTS = {"Monarchy",
		"Constitutional Monarchy",
		"Theocracy",
		"Representative Democracy",
		"Republic",
		"Dictatorial",
		"Oligarchy (eldest)",
		"Oligarchy (scholars)",
		"Oligarchy (military)"
	};
	
	/**
	 * Constitutional Monarchy gives 2. Each of the three oligarchies gives a random 3 to 6:
	 * Math.random()*4 truncates to 0..3, and adding 3 gives 3..6. Any other string, including
	 * null, gives 1.
	 */
	public static int numRulers(String governmentType){
		if (GOVERNMENTS[1].equals(governmentType)) {
			return 2;
		} else if (GOVERNMENTS[6].equals(governmentType) ||
				   GOVERNMENTS[7].equals(governmentType) || 
				   GOVERNMENTS[8].equals(governmentType)){
			return ((int)(Math.random()*4))+3;
		} else {
			return 1;
		}		
	}
	
	public Nation(String name, List<Culture> cultures, String government, String[] rulers, String text) {
		this(name,cultures,government,rulers,text,UUID.randomUUID());
	}
	
	public Nation(String name, List<Culture> cultures, String government, String[] rulers, String text, UUID uuid){
		super(name,text,new ArrayList<Information>());
		
		// All fields are set before the text check, since generateInfo reads government, cultures
		// and rulers.
		setName(name);
		setGovernment(government);
		setCultures(cultures);
		setRulers(rulers);
		
		if (text == null || "".equals(text.trim()))
			setText(generateInfo());
		else
			setText(text);
		
		this.uuid=uuid;
	}

	public void setCultures(List<Culture> cultures){
		this.cultures=cultures;
	}
	
	public List<Culture> getCultures(){
		return cultures;
	}
	
	@Override
	public String generateInfo() {
		StringBuilder text = new StringBuilder("<h2>"+name+"</h2>\n<ul>\n");
		
		//Government
		text.append("<li>Government: "+government+"</li>");
		
		//Cultures
		if (cultures!=null && cultures.size()>0){
			text.append("<li>Cultures: ");
			// The loop stops before the last item so that "and " can go in front of it. Cultures
			// A, B, C give "A, B, and C"; a single culture gives just its name.
			for(int i=0; i<cultures.size()-1; i++){
				text.append(cultures.get(i).getName()+", ");
			}
			
			if (cultures.size()>1)
				text.append("and "+cultures.get(cultures.size()-1)+"</li>\n");
			else
				text.append(cultures.get(cultures.size()-1)+"</li>\n");
		}
		
		//Rulers
		if (rulers!=null && rulers.length>0){
			text.append("<li>Rulers: ");
			for(int i=0; i<rulers.length-1; i++){
				text.append(rulers[i]+", ");
			}
			
			if (rulers.length>1)
				text.append("and "+rulers[rulers.length-1]+"</li>\n");
			else
				text.append(rulers[rulers.length-1]+"</li>\n");
		}
		
		text.append("</ul>");
		
		return text.toString();
	}
	
	public void setGovernment(String government){
		this.government=government;
	}

	public void setRulers(String[] rulers) {
		this.rulers = rulers;
	}

	@Override
	public String getAdditionalWriteInfo() {
		StringBuilder cs = new StringBuilder();
		// Culture UUIDs are joined with commas and no spaces, and null entries are skipped. Rulers
		// are joined with ", ", so the two attributes use different separators.
		for (Culture c: cultures){
			if (c == null)
				continue;
			// An empty builder marks the first culture, which starts the list without a leading
			// comma.
			if (cs.toString().equals("")){
				cs = new StringBuilder(c.uuid+"");
			} else
				cs.append(","+c.uuid);
		}
		StringBuilder ruler = new StringBuilder();
		for (int i=0;i<rulers.length; i++){
			ruler.append(rulers[i]);
			if (i<rulers.length-1)
				ruler.append(", ");
		}
		
		return " rulers=\""+ruler+
				"\" government=\""+government+
				"\" cultures=\""+cs+
				"\" ";
	}
	@Override
	public String getXMLString(){
		StringBuilder cs = new StringBuilder();
		for (Culture c: cultures){
			if (cs.toString().equals("")){
				cs = new StringBuilder(c.uuid+"");
			} else
				cs.append(","+c.uuid);
		}
		String generalInfo = super.getXMLString();
		StringBuilder ruler = new StringBuilder();
		for (int i=0;i<rulers.length; i++){
			ruler.append(rulers[i]);
			if (i<rulers.length-1)
				ruler.append(", ");
		}
		
		// The attributes are placed right after the 12-character "<information" and before the
		// uuid attribute that the superclass writes.
		return generalInfo.substring(0, 12)+" rulers=\""+ruler+
				"\" government=\""+government+
				"\" cultures=\""+cs+
				"\" "+generalInfo.substring(12);
	}
}
