/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;

/**
 * A bill head, entry row or query row: values by property name. A reference holds the id of its
 * target and loads the target's head the first time it is read; set("x_id", pk) sets reference x
 * by its id.
 */
public class DynamicObject {

	private final DynamicObjectType type;
	private final Object parent;
	private final Map<String, Object> values = new HashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this(type, null);
	}

	public DynamicObject(DynamicObjectType type, Object parent) {
		this.type = type;
		this.parent = parent;
		for (IDataEntityProperty property : type.getProperties()) {
			if (property instanceof EntryProp) {
				values.put(property.getName(), new DynamicObjectCollection(((EntryProp) property).getItemType(), this));
			} else {
				values.put(property.getName(), ((DynamicProperty) property).defaultValue());
			}
		}
	}

	public IDataEntityType getDataEntityType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}

	public boolean containsProperty(String name) {
		return type.getProperty(name) != null;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public Object get(String name) {
		DynamicProperty property = type.getProperty(name);
		if (property == null && name.endsWith("_id") && isRef(name.substring(0, name.length() - 3))) {
			Object value = values.get(name.substring(0, name.length() - 3));
			return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
		}
		Object value = values.get(name);
		if (property != null && property.isRef() && value != null && !(value instanceof DynamicObject)) {
			long id = ((Number) value).longValue();
			value = id == 0L ? null : ORM.create().loadReference(property.getTarget(), id);
			values.put(name, value);
		}
		return value;
	}

	public void set(String name, Object value) {
		if (type.getProperty(name) == null && name.endsWith("_id") && isRef(name.substring(0, name.length() - 3))) {
			name = name.substring(0, name.length() - 3);
		}
		values.put(name, value);
	}

	private boolean isRef(String name) {
		DynamicProperty property = type.getProperty(name);
		return property != null && property.isRef();
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public long getLong(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value instanceof String) {
			return ((String) value).isEmpty() ? 0L : Long.parseLong((String) value);
		}
		return value == null ? 0L : ((Number) value).longValue();
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		if (value == null) {
			return BigDecimal.ZERO;
		}
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		return value instanceof Boolean ? (Boolean) value : "1".equals(value) || "true".equals(value);
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	@Override
	public String toString() {
		return type.getName() + "#" + getPkValue();
	}
}
