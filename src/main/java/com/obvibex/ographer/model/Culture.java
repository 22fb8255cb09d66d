/*
 * Holds a generated culture's name and the language its names come from, and renders them as a
 * small HTML fragment.
 */
package com.obvibex.ographer.model;

import java.util.ArrayList;

public class Culture extends Information
{
	private String name;
	private String language;

	public Culture(String name, String lang, String text) 
	{
		// The name also becomes the inherited title; setName later updates only the name field.
		super(name, text, new ArrayList<>());
		setName(name);
		setLanguage(lang);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setLanguage(String lang) {
		this.language = lang;
	}
	
	public String getLanguage() {
		return language;
	}
	
	@Override
	public String getInfo()
	{
		String html="<h2>"+name+"</h2>\n<ul>\n";
		html+="<ul>\n<li>Language is based on "+language+"</li>\n";
		html+="</ul>";
		
		return html;
	}

}
