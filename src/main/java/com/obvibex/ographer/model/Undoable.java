package com.obvibex.ographer.model;

/**
 * Objects that can be copied for undo and later restored from such a copy.
 */
public interface Undoable {

	/** Returns a deep copy of the object for Undo.*/
    Undoable clone();
    
    /** Copy information from another instance of the Undoable.*/
    void makeIdenticalTo(Undoable other);
    
}
