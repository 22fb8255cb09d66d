/*
 * Keeps per-level scale data for the WORLD, CONTINENT, KINGDOM and PROVINCE view levels: a
 * triangle size per level, the factors that scale one level to the next, and horizontal, vertical
 * and grid offsets between levels. apply copies a ViewLevelDataSetup in. It sets the world size
 * first, then derives the continent, kingdom and province sizes in that order through
 * ViewLevel.setTriangleSize with the given MapData, and only then copies the offsets.
 * getTriangleSize picks the stored size for a level and falls back to the world size.
 */
package com.obvibex.ographer.map.component;

import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;

public class ViewLevelData {
			
		/**
		 * Factors start at -1 until apply copies them in; apply treats a factor of zero as "derive
		 * no size for this level".
		 */
		private int continentFactor = -1;
		private int kingdomFactor = -1;
		private int provinceFactor = -1;
		
		public void setWorldToContinentHOffset(double worldToContinentHOffset) {
			this.worldToContinentHOffset = worldToContinentHOffset;
		}

		public void setContinentToKingdomHOffset(double continentToKingdomHOffset) {
			this.continentToKingdomHOffset = continentToKingdomHOffset;
		}

		public void setKingdomToProvinceHOffset(double kingdomToProvinceHOffset) {
			this.kingdomToProvinceHOffset = kingdomToProvinceHOffset;
		}

		public void setWorldToContinentVOffset(double worldToContinentVOffset) {
			this.worldToContinentVOffset = worldToContinentVOffset;
		}

		public void setContinentToKingdomVOffset(double continentToKingdomVOffset) {
			this.continentToKingdomVOffset = continentToKingdomVOffset;
		}

		public void setKingdomToProvinceVOffset(double kingdomToProvinceVOffset) {
			this.kingdomToProvinceVOffset = kingdomToProvinceVOffset;
		}

		/**
		 * These setters only store the value; none of them calls ViewLevel.setTriangleSize, which
		 * only apply does.
		 */
		public void setTriangleSizeContinent(int triangleSizeContinent) {
			this.triangleSizeContinent = triangleSizeContinent;
		}

		public void setTriangleSizeKingdom(int triangleSizeKingdom) {
			this.triangleSizeKingdom = triangleSizeKingdom;
		}

		public void setTriangleSizeProvince(int triangleSizeProvince) {
			this.triangleSizeProvince = triangleSizeProvince;
		}

		public void setTriangleSizeWorld(int triangleSizeWorld) {
			this.triangleSizeWorld = triangleSizeWorld;
		}

		public double getWorldToContinentHOffset() {
			return worldToContinentHOffset;
		}

		public double getContinentToKingdomHOffset() {
			return continentToKingdomHOffset;
		}

		public double getKingdomToProvinceHOffset() {
			return kingdomToProvinceHOffset;
		}

		public double getWorldToContinentVOffset() {
			return worldToContinentVOffset;
		}

		public double getContinentToKingdomVOffset() {
			return continentToKingdomVOffset;
		}

		public double getKingdomToProvinceVOffset() {
			return kingdomToProvinceVOffset;
		}

		public int getTriangleSizeContinent() {
			return triangleSizeContinent;
		}

		public int getTriangleSizeKingdom() {
			return triangleSizeKingdom;
		}

		public int getTriangleSizeProvince() {
			return triangleSizeProvince;
		}

		public int getTriangleSizeWorld() {
			return triangleSizeWorld;
		}

		/**
		 * Offsets are only stored and returned; nothing in this class reads them.
		 */
		private double worldToContinentHOffset = 0;
		private double continentToKingdomHOffset = 0;
		private double kingdomToProvinceHOffset = 0;
		private double worldToContinentVOffset = 0;
		private double continentToKingdomVOffset = 0;
		private double kingdomToProvinceVOffset = 0;
		/**
		 * Three pairs of grid offsets. The kingdom-province getters below read the
		 * continent-kingdom pair, since no field of their own exists.
		 */
		private double gridOffsetWorldContinentX = 0;
		private double gridOffsetWorldContinentY = 0;
		private double gridOffsetContinentKingdomX = 0;
		private double gridOffsetContinentKingdomY = 0;		
		private double gridOffsetWorldKingdomX = 0;
		private double gridOffsetWorldKingdomY = 0;

		/**
		 * Sizes are 0 until set. apply assigns only triangleSizeWorld itself, and the other three
		 * change only through their setters.
		 */
		private int triangleSizeContinent;
		private int triangleSizeKingdom;
		private int triangleSizeProvince;
		private int triangleSizeWorld;

		public double getGridOffsetWorldContinentX() {
			return gridOffsetWorldContinentX;
		}

		public void setGridOffsetWorldContinentX(double gridOffsetWorldContinentX) {
			this.gridOffsetWorldContinentX = gridOffsetWorldContinentX;
		}

		public double getGridOffsetWorldContinentY() {
			return gridOffsetWorldContinentY;
		}

		public void setGridOffsetWorldContinentY(double gridOffsetWorldContinentY) {
			this.gridOffsetWorldContinentY = gridOffsetWorldContinentY;
		}

		/**
		 * Returns the same field as getGridOffsetContinentKingdomX.
		 */
		public double getGridOffsetKingdomProvinceX() {
			return gridOffsetContinentKingdomX;
		}

		/**
		 * Returns the same field as getGridOffsetContinentKingdomY.
		 */
		public double getGridOffsetKingdomProvinceY() {
			return gridOffsetContinentKingdomY;
		}
		public double getGridOffsetContinentKingdomX() {
			return gridOffsetContinentKingdomX;
		}

		public void setGridOffsetContinentKingdomX(double gridOffsetContinentKingdomX) {
			this.gridOffsetContinentKingdomX = gridOffsetContinentKingdomX;
		}

		public double getGridOffsetContinentKingdomY() {
			return gridOffsetContinentKingdomY;
		}

		public void setGridOffsetContinentKingdomY(double gridOffsetContinentKingdomY) {
			this.gridOffsetContinentKingdomY = gridOffsetContinentKingdomY;
		}

		public double getGridOffsetWorldKingdomX() {
			return gridOffsetWorldKingdomX;
		}

		public void setGridOffsetWorldKingdomX(double gridOffsetWorldKingdomX) {
			this.gridOffsetWorldKingdomX = gridOffsetWorldKingdomX;
		}

		public double getGridOffsetWorldKingdomY() {
			return gridOffsetWorldKingdomY;
		}

		public void setGridOffsetWorldKingdomY(double gridOffsetWorldKingdomY) {
			this.gridOffsetWorldKingdomY = gridOffsetWorldKingdomY;
		}

		public int getContinentFactor() {
			return continentFactor;
		}

		public void setContinentFactor(int continentFactor) {
			this.continentFactor = continentFactor;
		}

		public int getKingdomFactor() {
			return kingdomFactor;
		}

		public void setKingdomFactor(int kingdomFactor) {
			this.kingdomFactor = kingdomFactor;
		}

		public int getProvinceFactor() {
			return provinceFactor;
		}

		public void setProvinceFactor(int provinceFactor) {
			this.provinceFactor = provinceFactor;
		}		
		
		/**
		 * Compares with ==, so WORLD and any other value, null included, reach the last branch and
		 * return the world size.
		 */
		public int getTriangleSize(ViewLevel vl) {
			if(vl==ViewLevel.CONTINENT) {
				return triangleSizeContinent;
			}
			else if(vl==ViewLevel.KINGDOM) {
				return triangleSizeKingdom;
			}
			else if(vl==ViewLevel.PROVINCE) {
				return triangleSizeProvince;
			}
			else {
				return triangleSizeWorld;
			}
		}
		
		/**
		 * Precondition: setup is non-null. mapData is only passed on to each
		 * ViewLevel.setTriangleSize call.
		 */
		public void apply(ViewLevelDataSetup setup, MapData mapData) {
			
			// Must be stored before the checks below, because getTriangleSize(WORLD) reads this
			// field.
			triangleSizeWorld = setup.triangleSize;
			
			ViewLevel.WORLD.setTriangleSize(triangleSizeWorld, mapData);
			
			// Factors are stored before the size steps, so the factor getters report exactly what
			// was applied, including zeros for skipped levels.
			continentFactor = setup.continentFactor;
			kingdomFactor = setup.kingdomFactor;
			provinceFactor = setup.provinceFactor;
			

			// Each level's triangle size derives from the level above it times its factor
			if(continentFactor!=0 && getTriangleSize(ViewLevel.WORLD)!=0) {
				ViewLevel.CONTINENT.setTriangleSize(getTriangleSize(ViewLevel.WORLD)*continentFactor, mapData);
			}
			// getTriangleSize(CONTINENT) reads triangleSizeContinent, which this method never
			// assigns, so the kingdom size builds on whatever that field holds at this point. If
			// it holds 80 and kingdomFactor is 3, KINGDOM receives 240.
			if(kingdomFactor!=0 && getTriangleSize(ViewLevel.CONTINENT)!=0) {
				ViewLevel.KINGDOM.setTriangleSize(getTriangleSize(ViewLevel.CONTINENT)*kingdomFactor, mapData);
			}
			// Same pattern one level down. The products use int arithmetic, so very large sizes
			// and factors wrap around instead of raising an error.
			if(provinceFactor!=0 && getTriangleSize(ViewLevel.KINGDOM)!=0) {
				ViewLevel.PROVINCE.setTriangleSize(getTriangleSize(ViewLevel.KINGDOM)*provinceFactor, mapData);
			}
			
			
			// Offsets are copied after the size steps and play no part in them.
			worldToContinentHOffset = setup.worldToContinentHOffset;
			continentToKingdomHOffset = setup.continentToKingdomHOffset;
			kingdomToProvinceHOffset = setup.kingdomToProvinceHOffset;
			worldToContinentVOffset = setup.worldToContinentVOffset;
			continentToKingdomVOffset = setup.continentToKingdomVOffset;
			kingdomToProvinceVOffset = setup.kingdomToProvinceVOffset;
			gridOffsetContinentKingdomX = setup.gridOffsetContinentKingdomX;
			gridOffsetContinentKingdomY = setup.gridOffsetContinentKingdomY;
			gridOffsetWorldContinentX = setup.gridOffsetWorldContinentX;
			gridOffsetWorldContinentY = setup.gridOffsetWorldContinentY;
			gridOffsetWorldKingdomX = setup.gridOffsetWorldKingdomX;
			gridOffsetWorldKingdomY = setup.gridOffsetWorldKingdomY;			
		}
	}
