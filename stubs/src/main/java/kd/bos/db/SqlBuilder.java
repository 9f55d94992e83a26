/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SQL text with its ? parameters. */
public class SqlBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public void append(String text, Object... values) {
		sql.append(text);
		params.addAll(Arrays.asList(values));
	}

	/** Appends "column IN (?, ...)"; an empty list matches nothing. */
	public void appendIn(String column, Object[] values) {
		if (values.length == 0) {
			sql.append(' ').append(column).append(" IN (NULL)");
			return;
		}
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			marks.append(i == 0 ? "?" : ",?");
		}
		sql.append(' ').append(column).append(" IN (").append(marks).append(')');
		params.addAll(Arrays.asList(values));
	}

	public String getSql() {
		return sql.toString();
	}

	public List<Object> getParams() {
		return params;
	}
}
