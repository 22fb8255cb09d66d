/*
 * Keeps a linear undo history with a cursor, currentMark. Entries below the cursor can be undone
 * and the entry at the cursor can be redone. Both return null when nothing is available.
 */
package com.obvibex.ographer.model;

import java.util.ArrayList;
import java.util.List;

public class UndoStack {

	List<UndoAction> actions = new ArrayList<>();
	int currentMark;
	
	public final static int limit=1000;
	
	/**
	 * Discards every redo entry at or past the mark, appends the new action and drops the oldest
	 * entries beyond 1000. The mark then moves to the end.
	 */
	public void add(UndoAction un){
		while(currentMark<actions.size()){
			actions.remove(currentMark);
		}
		
		actions.add(un);
		
		while(actions.size()>limit)
			actions.remove(0);
		currentMark=actions.size();
		
	}

	/**
	 * With three actions and the mark at 3, undo returns index 2 and leaves the mark at 2. A redo
	 * then returns the same action and restores the mark to 3.
	 */
	public UndoAction getCurrentActionUndo() {
		if(currentMark>0){
			UndoAction ua= actions.get(currentMark-1);
			currentMark--;
			return ua;
		}
		return null;
	}

	public UndoAction getCurrentActionNoPop() {
		if(currentMark>0){
			return actions.get(currentMark-1);
		}
		return null;
	}

	public UndoAction getCurrentActionRedo() {
		if(currentMark<actions.size()){
			UndoAction ua= actions.get(currentMark);
			currentMark++;
			return ua;
		}
		
		return null;
	}
	
	
}
