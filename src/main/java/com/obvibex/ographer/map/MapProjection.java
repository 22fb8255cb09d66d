/*
 * Lists the two map projections, each showing a readable label.
 */
package com.obvibex.ographer.map;

public enum MapProjection {
	FLAT("Flat"),
	ICOSAHEDRAL("Icosahedral")
	;
	
	private final String name;
	
	private MapProjection(String name) {
		this.name = name;
	}
	
	public String toString() {
		return name;
	}
}
