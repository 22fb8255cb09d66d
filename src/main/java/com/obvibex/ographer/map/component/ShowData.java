/*
 * Holds on/off switches for what a map shows: notes, the two GMOnly flags, feature labels, grid,
 * grid numbers and shadows. apply overwrites all seven from a ShowDataSetup.
 */
package com.obvibex.ographer.map.component;

public class ShowData {
	/**
	 * These starting values differ from ShowDataSetup's defaults for GMOnly and gridNumbers, which
	 * are false here and true there, so a first apply can switch those on.
	 */
	private boolean notes = false;
	private boolean GMOnly = false;
	private boolean GMOnlyGlow = false;
	
	private boolean featureLabels = true;
	
	private boolean grid = true;
	private boolean gridNumbers = false;
	
	private boolean shadows = true;
	public boolean isFeatureLabels() {
		return featureLabels;
	}

	public void setFeatureLabels(boolean featureLabels) {
		this.featureLabels = featureLabels;
	}

	public boolean isNotes() {
		return notes;
	}
	
	public void setNotes(boolean notes) {
		this.notes = notes;
	}
	
	public boolean isGMOnly() {
		return GMOnly;
	}

	public void setGMOnly(boolean gmOnly) {
		GMOnly = gmOnly;
	}

	public boolean isGMOnlyGlow() {
		return GMOnlyGlow;
	}

	public void setGMOnlyGlow(boolean gMOnlyGlow) {
		GMOnlyGlow = gMOnlyGlow;
	}

	public boolean isGrid() {
		return grid;
	}

	public void setGrid(boolean grid) {
		this.grid = grid;
	}

	public boolean isGridNumbers() {
		return gridNumbers;
	}

	public void setGridNumbers(boolean gridNumbers) {
		this.gridNumbers = gridNumbers;
	}

	public boolean isShadows() {
		return shadows;
	}

	public void setShadows(boolean shadows) {
		this.shadows = shadows;
	}

	/**
	 * Each flag takes the setup's value through its setter; a null setup throws
	 * NullPointerException.
	 */
	public void apply(ShowDataSetup showDataSetup) {						
		setNotes(showDataSetup.notes);
		setGMOnly(showDataSetup.GMOnly);
		setGMOnlyGlow(showDataSetup.GMOnlyGlow);
		setFeatureLabels(showDataSetup.featureLabels);
		setGrid(showDataSetup.grid);
		setGridNumbers(showDataSetup.gridNumbers);
		setShadows(showDataSetup.shadows);
	}	

}
