/*
 * A named culture entry that records which language it is based on. It fills its own HTML
 * description when given blank text. It writes the language as an extra attribute on the
 * information element it inherits.
 */
package com.obvibex.ographer.information;

import com.obvibex.ographer.generator.world.WorldAndNameData;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Represents a player/humanlike species culture within the map.
 */
public class Culture extends Information {
	private String language;
	public Culture(String name, String lang, String text){
		this(name,lang,text,UUID.randomUUID());
	}
	
	public Culture(String name, String lang, String text,UUID uuid) {
		super(name,text,new ArrayList<Information>());
		
		// The language must be set before the text check below, because generateInfo reads it.
		setLanguage(lang);
		
		//Replace with generated text if empty
		if (text == null || "".equals(text.trim()))
			setText(generateInfo());
		else
			setText(text);
		// The superclass constructor already assigned a random UUID; this replaces it with the
		// caller's.
		this.uuid=uuid;
	}
	
	public void setLanguage(String lang){
		language=lang;
	}
	public String getLanguage(){
		return language;
	}
	
	@Override
	public String generateInfo() {
		String s = "<h2>"+name+"</h2>\n<ul>\n"+
				"<li>Language is based on "+language+"</li>\n";
		
		s+=WorldAndNameData.generateCultureData();
				
		s+="\n</ul>";
		return s;
	}
	
	public String getXMLString(){
		String info = super.getXMLString();
		
		// The first 12 characters are "<information", so the language attribute lands right after
		// the element name and before uuid.
		return info.substring(0, 12)+" language=\""+language+"\" "+info.substring(12);
	}
	
	@Override
	public String getAdditionalWriteInfo() {
		return " language=\""+language+
				"\" ";
	}
}
