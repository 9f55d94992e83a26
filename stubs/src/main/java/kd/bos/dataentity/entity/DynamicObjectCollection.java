/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The rows of an entry, sub-entry or multi-reference, each of the entry's own type. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private final DynamicObjectType itemType;
	private final Object parent;

	public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
		this.itemType = itemType;
		this.parent = parent;
	}

	public DynamicObjectType getDynamicObjectType() {
		return itemType;
	}

	/** Appends a new row, numbered after the last one, and returns it. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(itemType, parent);
		row.set("seq", size() + 1);
		add(row);
		return row;
	}
}
