/*
 * Converts coordinates between view levels for map objects. getConversionFactor gives the
 * multiplier from the level an object's point is stored at to a target level. getOffsetFactor
 * gives a matching integer offset of half that step.
 */
package com.obvibex.ographer.model;

import com.obvibex.ographer.model.MapData.ViewLevel;

public abstract class MapObject {

	/**
	 * Going to a finer level multiplies. With continentfactor 4 and kingdomfactor 5, WORLD to
	 * CONTINENT is 4, WORLD to KINGDOM is 20, and KINGDOM to WORLD is 1/20. Equal levels, or any
	 * pair not listed here, return 0.
	 */
	public double getConversionFactor(ViewLevel vl, ViewLevel currentObjViewLevel, int continentfactor, int kingdomfactor) {
		double factor = 0;
		
		if(vl == ViewLevel.CONTINENT && currentObjViewLevel == ViewLevel.WORLD){
			factor = (double)continentfactor;
		} else if(vl == ViewLevel.KINGDOM && currentObjViewLevel == ViewLevel.WORLD){
			factor = (double)(continentfactor*kingdomfactor);
		} else if(vl == ViewLevel.KINGDOM && currentObjViewLevel == ViewLevel.CONTINENT){
			factor = (double)(kingdomfactor);
		} else if(vl == ViewLevel.CONTINENT && currentObjViewLevel == ViewLevel.KINGDOM){
			factor = 1.0/(double)(kingdomfactor);
		} else if(vl == ViewLevel.WORLD && currentObjViewLevel == ViewLevel.KINGDOM){
			factor = 1.0/(double)(continentfactor*kingdomfactor);
		} else if(vl == ViewLevel.WORLD && currentObjViewLevel == ViewLevel.CONTINENT){
			factor = 1/(double)continentfactor;
		} 
		return factor;
	}
	
	/**
	 * Half the step, rounded down by integer division and negated when going to a coarser level.
	 * For example, continentfactor 5 gives 2 from WORLD to CONTINENT and -2 back.
	 */
	public int getOffsetFactor(ViewLevel vl, ViewLevel currentObjViewLevel, int continentfactor, int kingdomfactor) {
		int factor = 0;
		
		if(vl == ViewLevel.CONTINENT && currentObjViewLevel == ViewLevel.WORLD){
			factor = (continentfactor/2);
		} else if(vl == ViewLevel.KINGDOM && currentObjViewLevel == ViewLevel.WORLD){
			factor = (continentfactor*kingdomfactor/2);
		} else if(vl == ViewLevel.KINGDOM && currentObjViewLevel == ViewLevel.CONTINENT){
			factor = (kingdomfactor/2);
		} else if(vl == ViewLevel.CONTINENT && currentObjViewLevel == ViewLevel.KINGDOM){
			factor = -(kingdomfactor/2);
		} else if(vl == ViewLevel.WORLD && currentObjViewLevel == ViewLevel.KINGDOM){
			factor = -(continentfactor*kingdomfactor/2);
		} else if(vl == ViewLevel.WORLD && currentObjViewLevel == ViewLevel.CONTINENT){
			factor = -(continentfactor/2);
		} 
		return factor;
	}

}
