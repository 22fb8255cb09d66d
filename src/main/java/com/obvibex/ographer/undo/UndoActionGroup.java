/*
 * Bundles several UndoAction entries into one stack entry, so that one undo or redo covers them
 * all.
 */
package com.obvibex.ographer.undo;

import java.util.ArrayList;
import java.util.List;

public class UndoActionGroup extends UndoAction
{
	final List<UndoAction> actions = new ArrayList<>();

	/**
	 * creates a grouped up collection of related actions, used for undo/redo
	 */
	public UndoActionGroup()
	{
		// Action, thing and object stay null, so the handler checks for a group with instanceof
		// before it reads them.
		super(null, null, null);
	}
	
	public void addAction(UndoAction undoAction)
	{
		actions.add(undoAction);
	}
	public List<UndoAction> getActions()
	{
		return actions;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder( "UndoActionGroup:"+actions.size()+":\n" );
		
		for (UndoAction ua : actions)
		{
			sb.append("   ").append(ua.toString());
			if (!ua.equals( actions.get(actions.size() -1))) sb.append("\n");
		}
		
		return sb.toString();
	}
}
