/*
 * Template for one room: size bounds in grid cells, drawn from min up to max - 1, and the names of
 * attached rooms, where a trailing "-" marks a child that createRooms may skip.
 */
package com.obvibex.ographer.generator.battlemat;

import java.util.List;

public class ProceduralDungeonRoom {
	public String type;
	public int minWidth;
	public int minHeight;
	public int maxWidth;
	public int maxHeight;
	public List<String> adjacentRooms;

	public ProceduralDungeonRoom(String type, int minWidth, int minHeight, int maxWidth, int maxHeight,
			List<String> adjacentRooms) {
		this.type = type;
		this.minWidth = minWidth;
		this.minHeight = minHeight;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.adjacentRooms = adjacentRooms;
	}
	
}
