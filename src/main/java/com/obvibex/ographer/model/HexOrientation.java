/*
 * Two hex layouts, each shown to users through its descriptive label by toString.
 */
package com.obvibex.ographer.model;

public enum HexOrientation {

	COLUMNS("Columns Line Up"),
	ROWS("Rows Line Up");
	
	private final String name;
	HexOrientation(String name) 
	{       
		this.name = name;   
	}
	
	@Override
	public String toString() 
	{     
		return this.name;  
	}
}
