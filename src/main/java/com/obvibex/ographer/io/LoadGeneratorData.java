/*
 * Opens bundled generator data, settlement settings for several styles plus the world book and
 * terrain properties, from the generator-data folder on the class path. Each getter returns a new
 * stream to one fixed resource, and the caller is responsible for closing it.
 */
package com.obvibex.ographer.io;

import java.io.InputStream;

/**
 * Load files using class loader so files can be loaded correctly from JAR. (Otherwise File()
 * causes error because cannot "find file" inside JAR)
 */
public class LoadGeneratorData {

	/**
	 * getResourceAsStream returns null rather than throwing when the path is not on the class
	 * path, so callers must check for null.
	 */
	public InputStream getCityMedieval() {
		return getClass().getClassLoader().getResourceAsStream("generator-data/city-medieval-gensettings.xml");
	}

	public InputStream getCityModern() {
		return getClass().getClassLoader().getResourceAsStream("generator-data/settlementconfig-modern.xml");
	}

	public InputStream getCityPostApocalypse() {
		return getClass().getClassLoader().getResourceAsStream("generator-data/settlementconfig-postapoc.xml");
	}

	public InputStream getCitySFClean() {
		return getClass().getClassLoader().getResourceAsStream("generator-data/settlementconfig-futuristic-clean.xml");
	}

	public InputStream getCitySFGritty() {
		return getClass().getClassLoader().getResourceAsStream("generator-data/settlementconfig-futuristic-gritty.xml");
	}

	public InputStream getCitySFRetro() {
		return getClass().getClassLoader().getResourceAsStream("generator-data/settlementconfig-futuristic-retro.xml");
	}

	public InputStream getCityWestern() {
		return getClass().getClassLoader().getResourceAsStream("generator-data/settlementconfig-western.xml");
	}

	public InputStream getWorldBook() {
		return getClass().getClassLoader().getResourceAsStream("generator-data/worldbook.properties");
	}

	public InputStream getTerrainProperties() {
		return getClass().getClassLoader().getResourceAsStream("generator-data/terrain.properties");
	}

}
