/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class OrmUtils {

	/** A deep copy of an object and its entry rows; with clearPrimaryKey the copies get pk 0. */
	public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKey) {
		return copy(source, null, clearPrimaryKey);
	}

	private static DynamicObject copy(DynamicObject source, Object parent, boolean clearPrimaryKey) {
		DynamicObject target = new DynamicObject((DynamicObjectType) source.getDataEntityType(), parent);
		for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
			String name = property.getName();
			if (property instanceof EntryProp) {
				DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
				for (DynamicObject row : source.getDynamicObjectCollection(name)) {
					rows.add(copy(row, target, clearPrimaryKey));
				}
			} else {
				target.set(name, "id".equals(name) && clearPrimaryKey ? Long.valueOf(0L) : source.get(name));
			}
		}
		return target;
	}
}
