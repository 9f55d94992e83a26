/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.algo;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A row of a DataSet; columns are found whatever their case. */
public class Row {

	private final Map<String, Object> values = new LinkedHashMap<>();

	/** Keeps the first value of each column name. */
	public Row(List<String> names, List<Object> values) {
		for (int i = 0; i < names.size(); i++) {
			this.values.putIfAbsent(names.get(i).toLowerCase(), values.get(i));
		}
	}

	public Object get(String name) {
		return values.get(name.toLowerCase());
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public Long getLong(String name) {
		Object value = get(name);
		if (value == null || value instanceof Number) {
			return value == null ? null : ((Number) value).longValue();
		}
		return value.toString().isEmpty() ? 0L : Long.valueOf(value.toString());
	}

	public Integer getInteger(String name) {
		Long value = getLong(name);
		return value == null ? null : value.intValue();
	}

	public Boolean getBoolean(String name) {
		Object value = get(name);
		return value instanceof Boolean ? (Boolean) value : Boolean.valueOf("1".equals(value) || "true".equals(value));
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	List<Object> values() {
		return new java.util.ArrayList<>(values.values());
	}
}
