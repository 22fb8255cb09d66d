/*
 * Bundles several UndoActions into one entry so an UndoStack can treat them as a single step. Its
 * own action, thing and object are null; the grouped actions are kept in insertion order.
 */
package com.obvibex.ographer.model;

import java.util.ArrayList;
import java.util.List;

public class UndoActionGroup extends UndoAction {

	List<UndoAction> actions = new ArrayList<>();
	
	public UndoActionGroup() {
		super(null, null, null);
	}

	public void addAction(UndoAction act){
		actions.add(act);
	}
	
	public List<UndoAction> getActions() {
		return actions;
	}


}
