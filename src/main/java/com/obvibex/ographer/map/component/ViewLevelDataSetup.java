/*
 * Plain public input for ViewLevelData.apply. Every field starts at zero, so unless the factors
 * are filled in, apply derives no continent, kingdom or province size and sets only the world
 * size.
 */
package com.obvibex.ographer.map.component;

public class ViewLevelDataSetup {
		
		public int triangleSize;
		public int continentFactor;
		public int kingdomFactor;
		public int provinceFactor;
		
		public double worldToContinentHOffset;
		public double continentToKingdomHOffset;
		public double kingdomToProvinceHOffset;
		public double worldToContinentVOffset;
		public double continentToKingdomVOffset;
		public double kingdomToProvinceVOffset;
		public double gridOffsetContinentKingdomX;
		public double gridOffsetContinentKingdomY;
		public double gridOffsetWorldContinentX;
		public double gridOffsetWorldContinentY;
		public double gridOffsetWorldKingdomX;
		public double gridOffsetWorldKingdomY;
	}
