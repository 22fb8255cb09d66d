/*
 * Holds a tile's terrain extras: an optional background colour, an icy flag, a temporary GM-only
 * flag and seven resource bytes indexed by the nested ResourceType. equals and hashCode cover all
 * four fields and compare the resource arrays by content.
 */
package com.obvibex.ographer.model.mapobjects;

import java.util.Arrays;

import javafx.scene.paint.Color;

public class TerrainExtraInfo {
    /**
     * Each constant's value is its index in the seven-byte resources array.
     */
    public enum ResourceType {
        Animals(0),Brick(1),Crops(2), Gems(3),
        Lumber(4), Metals(5), Rock(6);

        private final int value;
        private ResourceType(int v){
            value = v;
        }
        public int value() { return value;}
    }
    
    private Color backgroundColor = null;
    private byte[] resources = {0,0,0,0,0,0,0};
    private boolean isIcy;
    private boolean isTempGMOnly = false;

    public TerrainExtraInfo() {
        isIcy = false;
    }

    public TerrainExtraInfo(boolean icy) {
        this.isIcy = icy;
    }

    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((backgroundColor == null) ? 0 : backgroundColor.hashCode());
		result = prime * result + (isIcy ? 1231 : 1237);
		result = prime * result + (isTempGMOnly ? 1231 : 1237);
		result = prime * result + Arrays.hashCode(resources);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TerrainExtraInfo other = (TerrainExtraInfo) obj;
		if (backgroundColor == null) {
			if (other.backgroundColor != null)
				return false;
		} else if (!backgroundColor.equals(other.backgroundColor))
			return false;
		if (isIcy != other.isIcy)
			return false;
		if (isTempGMOnly != other.isTempGMOnly)
			return false;
		if (!Arrays.equals(resources, other.resources))
			return false;
		return true;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	/**
	 * Stores the given array itself, so later writes by the caller show up here.
	 */
	public void setResources(byte[] resources) {
		this.resources=resources;
	}

	public boolean isIcy() {
		return isIcy;
	}

	public void setIcy(boolean isIcy) {
		this.isIcy = isIcy;
	}
    public void setTempGMOnly(boolean isTempGMOnly){
        this.isTempGMOnly = isTempGMOnly;
    }

	/**
	 * A null array yields a fresh zeroed array, so writes into that result are not kept.
	 */
	public byte[] getResources() {
		if(resources != null)
			return resources;
		else
			return new byte[] {0,0,0,0,0,0,0};
	}

    /**
     * Index 0 (Animals) is left out of the check; a null array counts as all zero.
     */
    public boolean areAllResourcesButFirstZero() {
        if(resources == null)
            return true;
        else
            return resources[1] == 0 && resources[2] == 0 && resources[3] == 0 && resources[4] == 0 && resources[5] == 0 && resources[6] == 0;
    }

	/**
	 * Enum valueOf throws IllegalArgumentException for a name that is not a constant.
	 */
	public byte getOneResource(String key) {
		return getResources()[ResourceType.valueOf(key).value()];
	}
	public boolean isTempGMOnly(){
	    return isTempGMOnly;
    }
}
