/*
 * Holds a terrain name, a map from attribute name to quantity, and a point limit as a plain
 * mutable bean. The setter stores the given map reference itself, so later changes to that map
 * show through the getter.
 */
package com.obvibex.ographer.generator.world;

import java.util.HashMap;

public class DynamicTerrainSetting {
    String terrainName;
    HashMap<String, Integer> featureFilters; //Attribute name, quantity
    int maxPts;

    public String getTerrainName() {
        return terrainName;
    }

    public void setTerrainName(String terrainName) {
        this.terrainName = terrainName;
    }

    public HashMap<String, Integer> getFeatureFilters() {
        return featureFilters;
    }

    public void setFeatureFilters(HashMap<String, Integer> featureFilters) {
        this.featureFilters = featureFilters;
    }

    public int getMaxPts() {
        return maxPts;
    }

    public void setMaxPts(int maxPts) {
        this.maxPts = maxPts;
    }
    
}
