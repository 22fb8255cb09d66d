/*
 * A religion entry with a type label, a list of domains, a holy symbol and an originating culture.
 * When the text is blank, it renders those fields into an HTML list. When saving, it stores them
 * as XML attributes, referencing the culture by UUID. Unlike the other entries, it can take a
 * caller-supplied children list.
 */
package com.obvibex.ographer.information;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Religion extends Information {

	private String type;
	private String[] domains;
	private String holySymbol;
	private Culture culture;
	
	/**
	 * These constants are possible values for type; the setter does not check that type is one of
	 * them.
	 */
	public static final String TYPE_MONOTHEISM = "Monotheistic";
	public static final String TYPE_PANTHEON   = "Pantheon";
	public static final String TYPE_MYSTICAL   = "Mystical";
	public static final String TYPE_DEMON_SECT = "Demon Sect";
	
	public Religion(String name, String type,Culture cs, String[] domains,String holySymbol,
					String text)
	{
		this(name,type,cs,domains,holySymbol,text,new ArrayList<Information>());
	}
				
	public Religion(String name, String type,Culture cs, String[] domains,String holySymbol,
			String text,List<Information> children) {
		this(name,type,cs,domains,holySymbol,
			 text,children,UUID.randomUUID());
	}
	
	public Religion(String name, String type,Culture cs, String[] domains,String holySymbol,
					String text,List<Information> children,UUID uuid)
	{
		// The given children list is used as passed. The shorter constructor passes a new empty
		// list.
		super(name,text,children);
		
		setName(name);
		setType(type);
		setCulture(cs);
		setDomains(domains);
		setHolySymbol(holySymbol);
		
		// Blank or whitespace-only text is replaced with generated HTML, so the setters above must
		// run first.
		if (text == null || "".equals(text.trim()))
			setText(generateInfo());
		else
			setText(text);
		this.uuid=uuid;
	}
		
	public void setDomains(String[] domains) {
		this.domains = domains;	
	}
	
	@Override
	public String generateInfo() {
		// The type appears in parentheses after the name, for example "Sol (Pantheon)".
		StringBuilder text = new StringBuilder("<h2>"+name+" ("+type+")"+"</h2>\n<ul>\n");
		
		if (domains!=null && domains.length>0){
			text.append("<li>Domains: ");
			for(int i=0; i<domains.length-1; i++){
				text.append(domains[i]+", ");
			}
			// "and " goes only before the last of several domains: {"War","Sun"} gives "War, and
			// Sun", while {"War"} gives "War".
			if (domains.length>1)
				text.append("and ");
			text.append(domains[domains.length-1]+"</li>\n");
		}
		
		// A null holy symbol leaves out its list item entirely, and a null culture does the same
		// below.
		if (holySymbol!=null){
			text.append("<li>Holy Symbol: "+holySymbol+"</li>\n");
		}
		
		//Culture
		if (culture!=null)
			text.append("<li>From the "+culture.getName()+" culture.</li>\n");

		text.append("</ul>");
		
		return text.toString();
	}
	
	public void setCulture(Culture culture){
		this.culture=culture;
	}

	public Culture getCulture() {
		return culture;
	}

	public void setType(String type) {
		this.type=type;
	}
	
	public String getType(){
		return type;
	}

	public void setHolySymbol(String holySymbol) {
		this.holySymbol = holySymbol;
	}

	@Override
	public String getAdditionalWriteInfo() {
		// Domains are joined with commas and no spaces, and a null array gives an empty attribute.
		StringBuilder ds = new StringBuilder();
		if (domains!=null)
			for (String d:domains){
				if (ds.toString().equals("")){
					ds = new StringBuilder(d);
				} else
					ds.append(","+d);
			}
		
		return " religionType=\""+type+
				"\" culture=\""+culture.uuid+
				"\" holySymbol=\""+holySymbol+
				"\" domains=\""+ds+
				"\" ";
	}
	
	@Override
	public String getXMLString(){
		
		StringBuilder ds = new StringBuilder();
		if (domains!=null)
			for (String d:domains){
				if (ds.toString().equals("")){
					ds = new StringBuilder(d);
				} else
					ds.append(","+d);
			}
		
		//Religion type and culture
		String generalInfo = super.getXMLString();
		
		// The attributes go in after the first 12 characters, "<information", so they come before
		// uuid.
		return generalInfo.substring(0, 12)+" religionType=\""+type+
			"\" culture=\""+culture.uuid+
			"\" holySymbol=\""+holySymbol+
			"\" domains=\""+ds+
			"\" "+generalInfo.substring(12);
	}

}
