package com.obvibex.ographer.map.generator;

import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.ui.setup.SetupCityScreen;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.paint.Color;

/**
 * Settings for the settlement generator. Defaults are those of the city setup screen. Coast and
 * river ends are clock indexes (0 = 12:00 to 11); main road ends are clock strings such as "3:00".
 * Wall radius and street distance are in tiles, skipChance is a percentage, and the three tree
 * counts are percentages of tree cover.
 */
public class CitySetup {
	public int population = 5000;
	public boolean dense = false;
	public int extraPushBack = 20;
	public String buildingLabels = "Name";
	/**
	 * Both maps start empty and are keyed by plain strings; nothing in this class fills them.
	 */
	public Map<String, Integer> buildingCounts = new HashMap<>();
	public Map<String, Boolean> buildingsOnRoads = new HashMap<>();

	public boolean hasCoast = false;
	/**
	 * coastStart and coastEnd have no initialiser, so both start at 0, the 12:00 index. The same
	 * holds for riverStart and riverEnd.
	 */
	public int coastStart;
	public int coastEnd;
	public boolean hasRiver = false;
	public int riverStart;
	public int riverEnd;

	public String mainRoad1Start = "9:00";
	public String mainRoad1End = "3:00";
	public String mainRoad2Start = "12:00";
	public String mainRoad2End = "6:00";
	public boolean mainRoadsPerpendicular = false;
	public double windiness = 0.1;
	/** "texture" uses roadtexture, anything else roadcolor. */
	public String roadtype = "color";
	/**
	 * No texture is set here, so roadtexture stays null until assigned. With the default roadtype
	 * of "color", roadcolor is the one in use.
	 */
	public TextureType roadtexture;
	public Color roadcolor = new Color(0.2, 0.2, 0.2, 1.0);

	public boolean hasWall = false;
	public int wallTowers = 8;
	public int wallRadius = 15;

	public SetupCityScreen.LAYOUTS streetLayout = SetupCityScreen.LAYOUTS.Random;
	public int numStreets = 150;
	public int skipChance = 15;
	public double streetDistance = 4.0;

	public int deciduous = 20;
	public int evergreen = 5;
	public int tropical = 0;

	/** True for a blank map: nothing is generated. */
	public boolean dontGenerate = false;
	/** "texture", "terrain" or "color". */
	public String bgType = "texture";
	/**
	 * Null until assigned.
	 */
	public TextureType bgTexture;
}
