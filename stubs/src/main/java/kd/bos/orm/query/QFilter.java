/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A condition on a property path ("billno", "oprentryentity.profession"), with and/or filters
 * joined to it in place and read from left to right.
 */
public class QFilter {

	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		nests.add(new Object[] { "and", filter });
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(new Object[] { "or", filter });
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** The property paths of this filter and of those joined to it. */
	public List<String> getProperties() {
		List<String> properties = new ArrayList<>();
		properties.add(property);
		for (Object[] nest : nests) {
			properties.addAll(((QFilter) nest[1]).getProperties());
		}
		return properties;
	}

	/**
	 * Tests the filter; values gives the values a path has on the tested object, and a condition
	 * holds when one of them matches.
	 */
	public boolean test(Function<String, List<Object>> values) {
		boolean result = false;
		for (Object actual : values.apply(property)) {
			if (compare(actual, cp, value)) {
				result = true;
				break;
			}
		}
		for (Object[] nest : nests) {
			boolean next = ((QFilter) nest[1]).test(values);
			result = "and".equals(nest[0]) ? result && next : result || next;
		}
		return result;
	}

	private static boolean compare(Object actual, String cp, Object expected) {
		if ("in".equals(cp)) {
			Collection<?> candidates = expected instanceof Collection ? (Collection<?>) expected
					: expected instanceof Object[] ? Arrays.asList((Object[]) expected) : null;
			if (candidates != null) {
				for (Object candidate : candidates) {
					Integer order = order(actual, candidate);
					if (order != null && order == 0) {
						return true;
					}
				}
			}
			return false;
		}
		Integer order = order(actual, expected);
		switch (cp) {
			case "=":
				return order != null && order == 0;
			case "!=":
			case "<>":
				return order == null || order != 0;
			case ">":
				return order != null && order > 0;
			case ">=":
				return order != null && order >= 0;
			case "<":
				return order != null && order < 0;
			case "<=":
				return order != null && order <= 0;
			default:
				throw new IllegalArgumentException("QFilter operator " + cp);
		}
	}

	/** Orders two values across types; null when they cannot be compared. */
	private static Integer order(Object a, Object b) {
		a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
		b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
		if (a == null || b == null) {
			return a == b ? Integer.valueOf(0) : null;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return toBoolean(a) == toBoolean(b) ? 0 : 1;
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		if (a instanceof Number || b instanceof Number) {
			try {
				return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return Integer.signum(a.toString().compareTo(b.toString()));
	}

	private static boolean toBoolean(Object value) {
		return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equals(value.toString());
	}
}
