package com.obvibex.ographer.undo;

import java.util.ArrayList;
import java.util.List;

/**
 * The UndoStack holds a list of actions (UndoAction) eg add a forest, remove a lake
 */
public class UndoStack
{
	final List<UndoAction> actions = new ArrayList<>();
	/**
	 * The mark counts entries that can be undone. Entries from the mark up to the end can be
	 * redone.
	 */
	int currentMark = 0; //mark of stack, if this is #3 then 0-2 are past, 3-stackend is future
	
	public static final int limit = 1000; //TODO make into preference

	public void add(UndoAction undoAction)
	{
		//drop any redo entries past the mark
		while (currentMark < actions.size())
		{
			actions.remove( currentMark );
		}	
		actions.add(undoAction); //add the action
		
		// Only the newest 1000 entries are kept; the oldest are dropped first.
		while (actions.size() > limit)
		{
			actions.remove( 0 );
		}		
		
		currentMark = actions.size();
	}

	public UndoAction getCurrentActionUndo()
	{
		// The mark only moves down while it is above zero, so it never goes negative.
		if (currentMark < 1) return null; //nothing there yet
		
		if ( actions.size() > 0 )
		{
			UndoAction ua = actions.get(currentMark -1);
			--currentMark;
			if (currentMark < 0) currentMark = 0;
			return ua;
		}
		else return null;
	}
	
	public UndoAction getCurrentActionNoPop()
	{
		if ( actions.size() > 0 && currentMark > 0 )
		{
			return actions.get(currentMark -1);
		}
		else return null;
	}


	public UndoAction getCurrentActionRedo()
	{
		if (currentMark < actions.size())
		{
			UndoAction ua = actions.get(currentMark);
			++currentMark;
			return ua;
		}
		else return null;
	}
}
