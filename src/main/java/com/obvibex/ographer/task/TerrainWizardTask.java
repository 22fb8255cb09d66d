/*
 * Fills every Blank cell of a terrain grid as a background JavaFX task, modifying the given array
 * in place. It copies the grid's type names first, and only searches that copy, so cells filled
 * during the run never become sources for other cells. Each change is recorded in one undo group,
 * and progress percentages go to the application's status line through the message listener.
 */
package com.obvibex.ographer.task;

import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapLogic;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.undo.UndoAction;
import com.obvibex.ographer.undo.UndoActionGroup;
import com.obvibex.ographer.undo.UndoRedoHandler;

import javafx.concurrent.Task;

/**
 * This task fills any Blank terrain with the
 * closest non-blank terrain of the original grid.
 */
public class TerrainWizardTask extends Task<Boolean> {
	final UndoRedoHandler undoRedoHandler;
	final ViewLevel vl;
	final Terrain[][] terrain;
	final boolean addRandomnessToNewTerrain;
	final Worldographer worldographer; //back-reference to update status field

	public TerrainWizardTask(Worldographer w, UndoRedoHandler undoRedoHandler, ViewLevel vl,
            Terrain[][] terrain, boolean addRandomnessToNewTerrain) {
		this.worldographer = w;
		this.undoRedoHandler = undoRedoHandler;
		this.vl = vl;
		this.terrain = terrain;
		this.addRandomnessToNewTerrain = addRandomnessToNewTerrain;

		messageProperty().addListener(
            (observable, oldValue, newValue) -> worldographer.addStatus(newValue)
        );
	}

    @Override
    protected Boolean call() throws InterruptedException {
        // Reads terrain[0], so the grid must have at least one row and one column; the copy keeps
        // only each cell's type name.
        Terrain[][] terrainorig = new Terrain[terrain.length][terrain[0].length];
		for(int x=0;x<terrain.length;x++) {
			for(int y=0;y<terrain[0].length;y++) {
				terrainorig[x][y] = new Terrain(terrain[x][y].getTypeName(), true);
			}
		}

		// The group is pushed before any action is added; the same object keeps collecting
		// changes, so one undo reverts the whole run, and with no handler the changes are simply
		// not undoable.
		UndoActionGroup uag = new UndoActionGroup();
		if(undoRedoHandler != null) {
			undoRedoHandler.push(uag);
		}
		
		for(int x=0;x<terrain.length;x++) {
			// Progress is based on the column index, so with 200 columns, column 50 reports 25%;
			// the loop never reports 100, and the final message replaces it.
			updateMessage("Terrain Wizard: "+(int)(x*(100d/terrain.length))+"%");
			for(int y=0;y<terrain[0].length;y++) {
				//find Blank terrain
				if(terrain[x][y].getTypeName().equals("Blank")) { //$NON-NLS-1$
					//Find the closest piece of terrain with the smallest distance calculation
					double closestdistance = Double.MAX_VALUE;
					Terrain t = null;

					// Tries every offset pair up to the grid size in all four diagonal directions
					// and measures Euclidean distance, so each Blank cell may scan the whole grid.
					for(int xdiff = 0;xdiff<terrain.length;xdiff++) {
						for(int ydiff = 0;ydiff<terrain[0].length;ydiff++) {
							if((x+xdiff < terrain.length) && (y+ydiff < terrain[0].length) && (!(terrainorig[x+xdiff][y+ydiff].getTypeName().equals("Blank")))) { //$NON-NLS-1$
								double tempcd = Math.sqrt(xdiff*xdiff + ydiff*ydiff);
								// The strict comparison keeps the first source found at the
								// closest distance; for a Blank at (2,2) with sources at (3,2) and
								// (1,2), (3,2) wins because the +x direction is tested first.
								if(tempcd<closestdistance) {
									closestdistance = tempcd;
									t = terrainorig[x+xdiff][y+ydiff];
								}
							}
							if(((x-xdiff) >= 0) && ((y-ydiff) >= 0) && (!(terrainorig[x-xdiff][y-ydiff].getTypeName().equals("Blank")))) { //$NON-NLS-1$
								double tempcd = Math.sqrt(xdiff*xdiff + ydiff*ydiff);
								if(tempcd<closestdistance) {
									closestdistance = tempcd;
									t = terrainorig[x-xdiff][y-ydiff];
								}
							}
							if((x+xdiff < terrain.length) && ((y-ydiff) >= 0) && (!(terrainorig[x+xdiff][y-ydiff].getTypeName().equals("Blank")))) { //$NON-NLS-1$
								double tempcd = Math.sqrt(xdiff*xdiff + ydiff*ydiff);
								if(tempcd<closestdistance) {
									closestdistance = tempcd;
									t = terrainorig[x+xdiff][y-ydiff];
								}
							}
							if(((x-xdiff) >= 0) && ((y+ydiff) < terrain[0].length) && (!(terrainorig[x-xdiff][y+ydiff].getTypeName().equals("Blank")))) { //$NON-NLS-1$
								double tempcd = Math.sqrt(xdiff*xdiff + ydiff*ydiff);
								if(tempcd<closestdistance) {
									closestdistance = tempcd;
									t = terrainorig[x-xdiff][y+ydiff];
								}
							}
						}
					}

					//set terrain based on found Terrain item
					if(t!=null) {
						Terrain oldt = terrain[x][y]; 
						// The new type comes from MapLogic.getNewType given the found type name
						// and the randomness flag, so it need not equal the source type.
						terrain[x][y] = new Terrain(MapLogic.getNewType(t.getTypeName(), addRandomnessToNewTerrain), true);

						//Process a single UNDO Action
						uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.TERRAIN, null, terrain[x][y], oldt, x, y, vl));
					}
				}
			}
		}
		updateMessage("Terrain Wizard: Complete");
        return true;
    }

}
