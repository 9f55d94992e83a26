/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A field of an entity: its type (text, combo, integer, long, decimal, date, boolean, ref, mulref,
 * entry), its column, the entity a reference points to and its display name.
 */
public class DynamicProperty implements IDataEntityProperty {

	private final String name;
	private final String type;
	private final String column;
	private final String target;
	private final Object displayName;

	public DynamicProperty(String name, String type, String column, String target, Object displayName) {
		this.name = name;
		this.type = type;
		this.column = column;
		this.target = target;
		this.displayName = displayName;
	}

	public String getName() {
		return name;
	}

	public Object getDisplayName() {
		return displayName;
	}

	public String getType() {
		return type;
	}

	public String getColumn() {
		return column;
	}

	public String getTarget() {
		return target;
	}

	public boolean isRef() {
		return "ref".equals(type);
	}

	/** The value of a new object: "" for texts, 0 for numbers, false for booleans, else null. */
	public Object defaultValue() {
		switch (type) {
			case "text":
			case "combo":
				return "";
			case "long":
				return 0L;
			case "integer":
				return 0;
			case "decimal":
				return BigDecimal.ZERO;
			case "boolean":
				return Boolean.FALSE;
			default:
				return null;
		}
	}
}
