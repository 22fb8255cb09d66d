package com.obvibex.ographer.undo;

/**
 * Describes an action that can be undone or redone.
 * The action is reasonably specific, that is it should know what action is being done
 * on what type of object and what change is being made to that object.
 */
public class UndoAction
{
	public static enum Action {ADD, REMOVE, MODIFY, REORDER, MODIFY_LOCATION, MODIFY_LABEL, MODIFY_SHAPE};
	public static enum Thing {LAYER, TERRAIN, FEATURE, LINE, LINE_PT, MAP_SHAPE, //ie POLY
		SHAPE_PTS, CONTOUR_FILL, LABEL, LINE_GROUP, CONTOUR_GROUP, NOTE}; //TODO add some editable facets for FEATURE, eg name, type
	//MAP_SHAPE is any type of Shape such as poly. One type is LINE but it's easier to think of a line as a thin poly.
	//SHAPE_PTS is for changed points of a shape
	
	protected final Action action;
	protected final Thing thing;
	protected final Object object; //thing to change
	protected final Object newValue; //new value of thing, for Add object
	protected final Object oldValue; //old value of thing, for Remove object
	protected final Object modifier1; //eg ViewLevel, index, layer and location
	protected final Object modifier2; //eg second coordinate or old radius
	/**
	 * Not final, unlike the other modifiers, so it can be set after construction through
	 * setModifier3.
	 */
	protected Object modifier3; //eg ViewLevel
	
	/**
	 * Set to the creation time; push compares timestamps less than 100 ms apart to decide whether
	 * actions merge into one group.
	 */
	protected long timestamp;
	
	/**
	 * Creates an action without values or modifiers.
	 */
	public UndoAction(Action action, Thing thing, Object object)
	{
		// Every value and modifier is left null, so this form only suits actions that need nothing
		// but the object, such as adding or removing a feature.
		this(action, thing, object, null, null, null, null, null);
	}
		
	/**
	 * Creates an action with its values and modifiers.
	 * @param action
	 * @param thing
	 * @param object
	 * @param newValue
	 * @param oldValue
	 * @param modifier1
	 * @param modifier2
	 * @param modifier3
	 */
	public UndoAction(Action action, Thing thing, Object object, Object newValue, Object oldValue,
			Object modifier1, Object modifier2, Object modifier3)
	{
		this.action = action;
		this.thing = thing;
		this.object = object;
		this.newValue = newValue;
		this.oldValue = oldValue;
		this.modifier1 = modifier1;
		this.modifier2 = modifier2;
		this.modifier3 = modifier3;
		// The group check in UndoRedoHandler.push relies on this time, so an action built well
		// before it is pushed will not merge with the actions before it.
		timestamp = System.currentTimeMillis();
	}

	public Action getAction()
	{
		return action;
	}

	public Thing getThing()
	{
		return thing;
	}

	public Object getObject()
	{
		return object;
	}

	public Object getNewValue()
	{
		return newValue;
	}
	
	public Object getOldValue()
	{
		return oldValue;
	}

	public Object getModifier1()
	{
		return modifier1;
	}
	
	public Object getModifier2()
	{
		return modifier2;
	}
	
	public Object getModifier3()
	{
		return modifier3;
	}
	/**
	 * For a TERRAIN MODIFY, a non-null value here makes undo write to the terrain grid of that
	 * ViewLevel rather than to the stored object.
	 */
	public void setModifier3(Object modifier3)
	{
		this.modifier3 = modifier3;
	}

	public void setTimestamp(long time)
	{
		timestamp = time;
	}
	public long getTimestamp()
	{
		return timestamp;
	}

	@Override
	public String toString()
	{
		return "UndoAction:" + action + " thing:"+thing + " obj:"+object + " newVal:"+newValue
				+ " oldVal:"+oldValue
				+ " mod1:"+modifier1
				+ " mod2:"+modifier2
				+ " mod3:"+modifier3
				+"";
	}
}
