/*
 * Records one edit for undo and redo: what kind of change it was, what kind of map element it
 * touched, the affected object, its new and old values, and three untyped modifiers. The meaning
 * of the modifiers depends on the action. Every field except modifier3 is fixed at construction.
 */
package com.obvibex.ographer.model;

public class UndoAction {

	private Action action;
	private Thing thing;
	private Object object;
	private Object newValue;
	private Object oldValue;
	/**
	 * The three modifiers carry extra context that only callers interpret; the class never reads
	 * them.
	 */
	private Object modifier1;
	private Object modifier2;
	private Object modifier3;

	public enum Action{
		ADD, REMOVE, MODIFY, 
		MODIFY_GM_ONLY, MODIFY_FILL, MODIFY_STROKE, MODIFY_OPACITY, MODIFY_WIDTH, MODIFY_HEIGHT, 
		MODIFY_CLOSURE, MODIFY_END_ANGLE, MODIFY_START_ANGLE, MODIFY_SNAP, MODIFY_TAGS, MODIFY_STYLE, 
		MODIFY_TEXTURE, MODIFY_COLOR, MODIFY_HASH_INVERT, MODIFY_ID_TYPE, MODIFY_SIZE,
		MODIFY_LOCATION, MODIFY_TEXT, MODIFY_ROTATION, MODIFY_OUTLINE_COLOR,
		MODIFY_OUTLINE_SIZE, MODIFY_FONT, MODIFY_GMONLY, MODIFY_LABEL,
		MODIFY_LABEL_BG_COLOR, MODIFY_SHOW_ROOFLINE, MODIFY_LAYER,
		MODIFY_DROP_SHADOW, MODIFY_INNER_SHADOW, MODIFY_BOX_BLUR, 
		MODIFY_GRADIENT_EDGE, REORDER };

	public enum Thing{TERRAIN, FEATURE, LINE, LINE_PT, SHAPE, SHAPE_PT, CONTOUR_FILL, MAPITEM, LABEL, LINE_GROUP, CONTOUR_GROUP, MAPITEM_GROUP };

	
	/**
	 * Leaves the new and old values and all three modifiers null.
	 */
	public UndoAction(Action action, Thing thing, Object object){
		this(action, thing, object, null, null, null, null, null);
	}
	
	public UndoAction(Action action, Thing thing, Object obj, Object newval, Object oldval, Object mod1, Object mod2, Object mod3){
		this.action=action;
		this.thing=thing;
		this.object=obj;
		this.newValue=newval;
		this.oldValue=oldval;
		this.modifier1=mod1;
		this.modifier2=mod2;
		this.modifier3=mod3;
	}
		
			
	public Action getAction() {
		return action;
	}
	public Thing getThing() {
		return thing;
	}
	public Object getObject() {
		return object;
	}

	public Object getNewValue() {
		return newValue;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getModifier1() {
		return modifier1;
	}


	public Object getModifier2() {
		return modifier2;
	}

	
	public Object getModifier3() {
		return modifier3;
	}	

	/**
	 * The only setter, so modifier3 is the one field that can change after the record is stored.
	 */
	public void setModifier3(Object mod3) {
		modifier3 = mod3;
	}	
	
	@Override
	public String toString() {
		return "UndoAction:"+action+" thing:"+thing+" obj:"+object+" newVal:"+newValue+" oldVal:"+oldValue+
				" mod1:"+modifier1+" mod2:"+modifier2+" mod3"+modifier3;
	}
	
}
