package com.obvibex.ographer.undo;

/**
 * An object whose state can be copied and later restored from such a copy,
 * to support the undo/redo process.
 */
public interface Undoable
{
	/**
	 * Should return a separate copy that a later makeIdenticalTo can restore from.
	 */
	Undoable clone();
	void makeIdenticalTo(Undoable t);
}
