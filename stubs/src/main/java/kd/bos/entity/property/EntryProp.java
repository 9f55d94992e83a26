/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** An entry, sub-entry or multi-reference: a collection of rows of its own type and table. */
public class EntryProp extends DynamicProperty {

	private final DynamicObjectType itemType;

	public EntryProp(String name, String type, DynamicObjectType itemType, Object displayName) {
		super(name, type, null, null, displayName);
		this.itemType = itemType;
	}

	public IDataEntityType getDynamicCollectionItemPropertyType() {
		return itemType;
	}

	public DynamicObjectType getItemType() {
		return itemType;
	}
}
