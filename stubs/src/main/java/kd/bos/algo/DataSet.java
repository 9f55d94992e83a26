/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The rows of a query, held in memory. */
public class DataSet implements Iterable<Row>, AutoCloseable {

	private final List<Row> rows;

	public DataSet(List<Row> rows) {
		this.rows = rows;
	}

	public Iterator<Row> iterator() {
		return rows.iterator();
	}

	public DataSet copy() {
		return new DataSet(new ArrayList<>(rows));
	}

	/** The distinct rows of both, as SQL UNION. */
	public DataSet union(DataSet other) {
		Map<List<Object>, Row> distinct = new LinkedHashMap<>();
		for (Row row : rows) {
			distinct.putIfAbsent(row.values(), row);
		}
		for (Row row : other.rows) {
			distinct.putIfAbsent(row.values(), row);
		}
		return new DataSet(new ArrayList<>(distinct.values()));
	}

	/** The rows sorted by the given columns, each "name" or "name desc"; equal rows keep their order. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public DataSet orderBy(String[] fields) {
		List<Row> sorted = new ArrayList<>(rows);
		for (int i = fields.length - 1; i >= 0; i--) {
			String[] parts = fields[i].trim().split("\\s+");
			Comparator<Row> order = Comparator.comparing(row -> (Comparable) row.get(parts[0]),
					Comparator.nullsFirst(Comparator.naturalOrder()));
			sorted.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? order.reversed() : order);
		}
		return new DataSet(sorted);
	}

	public void close() {
	}
}
