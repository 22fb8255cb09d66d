package com.obvibex.ographer.data;

import com.obvibex.ographer.map.MapData;

/**
 * ViewLevel indicates the level the view being used is at, such as a whole World level (global scale) or Kingdom level
 * (only displaying regions of a set scale)
 *
 */
public enum ViewLevel
{
	/**
	 * Map scale levels from largest to smallest; the display label is kept separate from the
	 * constant name.
	 */
	WORLD("World"),
	CONTINENT("Continent"),
	KINGDOM("Kingdom"),
	PROVINCE("Province"),
	SETTLEMENT("Settlement"),
        BATTLEMAT("Battlemat"),
        COSMIC("Cosmic");
	
	private String name;
	ViewLevel(String label)
	{
		name = label;
	}
	public String getName()
	{
		return name;
	}
	/**
	 * Changes the label on the shared enum constant, which affects every use of that level.
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Only the four scaled levels store a triangle size; any other level ignores the call.
	 */
	public void setTriangleSize(int triangleSize, MapData mapData)
	{
		if(this == CONTINENT)
			mapData.getView().setTriangleSizeContinent(triangleSize);
		else if(this == KINGDOM)
			mapData.getView().setTriangleSizeKingdom(triangleSize);
		else if(this == PROVINCE)
			mapData.getView().setTriangleSizeProvince(triangleSize);
		else if(this == WORLD)
			mapData.getView().setTriangleSizeWorld(triangleSize);
	}
}
