/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Reads and writes whole bills in the store's tables: the head row, and the rows of its entries,
 * sub-entries and multi-references. Filters and flat queries are worked out on the loaded bills.
 */
public class ORM {

	private static final ORM INSTANCE = new ORM();
	private static final Pattern SELECT_ITEM = Pattern.compile("(\\S+)(?:\\s+(?:(?i)as\\s+)?(\\S+))?");

	public static ORM create() {
		return INSTANCE;
	}

	/** New ids from the store's one sequence. */
	public long[] genLongIds(String entityNumber, int count) {
		long[] ids = new long[count];
		try {
			for (int i = 0; i < count; i++) {
				try (PreparedStatement statement = DB.prepare("SELECT NEXT VALUE FOR seq_ids", Collections.emptyList());
						ResultSet rs = statement.executeQuery()) {
					rs.next();
					ids[i] = rs.getLong(1);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return ids;
	}

	/** The whole bills of an entity where one binding of their entry rows matches every filter, in id order. */
	public List<DynamicObject> load(String entityNumber, QFilter[] filters) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		List<List<EntryProp>> chains = chains(type, new ArrayList<>(), filters);
		List<DynamicObject> result = new ArrayList<>();
		for (DynamicObject head : read(type, "", Collections.emptyList(), true)) {
			for (Map<String, DynamicObject> bound : bind(head, chains)) {
				if (matches(head, bound, filters)) {
					result.add(head);
					break;
				}
			}
		}
		return result;
	}

	/** The head of a referenced object, or null when there is none with that id. */
	public DynamicObject loadReference(String entityNumber, long id) {
		List<DynamicObject> heads = read(EntityMetadataCache.getDataEntityType(entityNumber), " WHERE fid = ?",
				Collections.singletonList(id), false);
		return heads.isEmpty() ? null : heads.get(0);
	}

	/**
	 * Flat rows, one per head and entry row that the selected and filtered paths reach. A row is
	 * keyed by the alias of its select item, else by the path as written; a reference gives its id.
	 */
	public List<Map<String, Object>> query(String entityNumber, String selectFields, QFilter[] filters) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		Map<String, String> items = new LinkedHashMap<>();
		for (String item : selectFields.split(",")) {
			Matcher matcher = SELECT_ITEM.matcher(item.trim());
			if (matcher.matches()) {
				items.put(matcher.group(2) == null ? matcher.group(1) : matcher.group(2), matcher.group(1));
			}
		}
		List<List<EntryProp>> ordered = chains(type, new ArrayList<>(items.values()), filters);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (DynamicObject head : read(type, "", Collections.emptyList(), true)) {
			for (Map<String, DynamicObject> bound : bind(head, ordered)) {
				if (matches(head, bound, filters)) {
					Map<String, Object> row = new LinkedHashMap<>();
					for (Map.Entry<String, String> item : items.entrySet()) {
						List<Object> values = values(head, bound, item.getValue());
						row.put(item.getKey(), values.isEmpty() ? null : values.get(0));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/** Saves a bill: the head row is written, its entry rows replaced; new rows get ids. */
	public void save(DynamicObject bill) {
		MainEntityType type = (MainEntityType) bill.getDataEntityType();
		try {
			DB.ensureTables(type);
			write(type, bill, null, true);
			deleteRows(type, Collections.singletonList(bill.getPkValue()));
			writeEntries(type, bill);
		} catch (SQLException e) {
			throw new IllegalStateException("save " + type.getName(), e);
		}
	}

	/** Deletes a bill with its entry rows. */
	public void delete(DynamicObject bill) {
		MainEntityType type = (MainEntityType) bill.getDataEntityType();
		try {
			deleteRows(type, Collections.singletonList(bill.getPkValue()));
			execute("DELETE FROM " + type.getTable() + " WHERE fid = ?", Collections.singletonList(bill.getPkValue()));
		} catch (SQLException e) {
			throw new IllegalStateException("delete " + type.getName(), e);
		}
	}

	private boolean matches(DynamicObject head, Map<String, DynamicObject> bound, QFilter[] filters) {
		for (QFilter filter : filters == null ? new QFilter[0] : filters) {
			if (filter != null && !filter.test(path -> values(head, bound, path))) {
				return false;
			}
		}
		return true;
	}

	/** The entry chains that the paths and the filters' properties pass through, shortest first. */
	private List<List<EntryProp>> chains(MainEntityType type, List<String> paths, QFilter[] filters) {
		for (QFilter filter : filters == null ? new QFilter[0] : filters) {
			if (filter != null) {
				paths.addAll(filter.getProperties());
			}
		}
		Set<List<EntryProp>> chains = new LinkedHashSet<>();
		for (String path : paths) {
			List<EntryProp> chain = chain(type, path);
			for (int i = 1; i <= chain.size(); i++) {
				chains.add(chain.subList(0, i));
			}
		}
		List<List<EntryProp>> ordered = new ArrayList<>(chains);
		ordered.sort(Comparator.comparingInt(List::size));
		return ordered;
	}

	/** The entries a path passes through, from the head down. */
	private List<EntryProp> chain(DynamicObjectType type, String path) {
		List<EntryProp> chain = new ArrayList<>();
		String[] parts = path.trim().split("\\.");
		DynamicObjectType current = type;
		for (int i = 0; i < parts.length; i++) {
			DynamicProperty property = current.getProperty(parts[i]);
			if (property == null && i == 0 && type.findEntry(parts[0]) != null) {
				chain.addAll(entryPath(type, parts[0]));
				current = chain.get(chain.size() - 1).getItemType();
			} else if (property instanceof EntryProp && !"mulref".equals(property.getType())) {
				chain.add((EntryProp) property);
				current = ((EntryProp) property).getItemType();
			} else {
				break;
			}
		}
		return chain;
	}

	private List<EntryProp> entryPath(DynamicObjectType type, String entryName) {
		for (EntryProp entry : type.getEntryProps()) {
			if (entry.getName().equals(entryName)) {
				return new ArrayList<>(Collections.singletonList(entry));
			}
			List<EntryProp> below = entryPath(entry.getItemType(), entryName);
			if (!below.isEmpty()) {
				below.add(0, entry);
				return below;
			}
		}
		return new ArrayList<>();
	}

	/** Each combination of entry rows of a head, an empty entry giving one row of nulls. */
	private List<Map<String, DynamicObject>> bind(DynamicObject head, List<List<EntryProp>> chains) {
		List<Map<String, DynamicObject>> result = new ArrayList<>();
		result.add(new HashMap<>());
		for (List<EntryProp> chain : chains) {
			String name = chain.get(chain.size() - 1).getName();
			List<Map<String, DynamicObject>> next = new ArrayList<>();
			for (Map<String, DynamicObject> bound : result) {
				DynamicObject owner = chain.size() == 1 ? head : bound.get(chain.get(chain.size() - 2).getName());
				List<DynamicObject> rows = owner == null ? Collections.emptyList() : owner.getDynamicObjectCollection(name);
				for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
					Map<String, DynamicObject> copy = new HashMap<>(bound);
					copy.put(name, row);
					next.add(copy);
				}
			}
			result = next;
		}
		return result;
	}

	/**
	 * The values of a path on a head: an entry gives its bound row, or else all its rows; a
	 * reference at the end of a path gives its id, 0 when empty. An entry may be named alone.
	 */
	private List<Object> values(DynamicObject head, Map<String, DynamicObject> bound, String path) {
		String[] parts = path.trim().split("\\.");
		DynamicObjectType headType = (DynamicObjectType) head.getDataEntityType();
		List<Object> current = new ArrayList<>(Collections.singletonList(head));
		int start = 0;
		if (headType.getProperty(parts[0]) == null && headType.findEntry(parts[0]) != null) {
			for (EntryProp entry : entryPath(headType, parts[0])) {
				current = step(current, entry, bound);
			}
			start = 1;
		}
		for (int i = start; i < parts.length; i++) {
			List<Object> next = new ArrayList<>();
			for (Object value : current) {
				DynamicObject obj = (DynamicObject) value;
				DynamicProperty property = ((DynamicObjectType) obj.getDataEntityType()).getProperty(parts[i]);
				if (property == null) {
					throw new IllegalArgumentException(obj.getDataEntityType().getName() + " has no property " + path);
				}
				if (property instanceof EntryProp) {
					next.addAll(step(Collections.singletonList(obj), (EntryProp) property, bound));
				} else if (property.isRef() && i < parts.length - 1) {
					DynamicObject target = obj.getDynamicObject(parts[i]);
					if (target != null) {
						next.add(target);
					}
				} else if (property.isRef()) {
					Object id = obj.get(parts[i] + "_id");
					next.add(id == null ? Long.valueOf(0L) : id);
				} else {
					next.add(obj.get(parts[i]));
				}
			}
			current = next;
		}
		return current;
	}

	private List<Object> step(List<Object> owners, EntryProp entry, Map<String, DynamicObject> bound) {
		List<Object> rows = new ArrayList<>();
		if (bound.containsKey(entry.getName())) {
			if (bound.get(entry.getName()) != null) {
				rows.add(bound.get(entry.getName()));
			}
			return rows;
		}
		for (Object owner : owners) {
			rows.addAll(((DynamicObject) owner).getDynamicObjectCollection(entry.getName()));
		}
		return rows;
	}

	private List<DynamicObject> read(MainEntityType type, String where, List<Object> params, boolean entries) {
		List<DynamicObject> heads = new ArrayList<>();
		try {
			DB.ensureTables(type);
			try (PreparedStatement statement = DB.prepare("SELECT * FROM " + type.getTable() + where + " ORDER BY fid", params);
					ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					DynamicObject head = new DynamicObject(type);
					fill(head, rs);
					heads.add(head);
				}
			}
			if (entries) {
				readEntries(type, heads);
			}
		} catch (SQLException e) {
			throw new IllegalStateException("load " + type.getName(), e);
		}
		return heads;
	}

	private void readEntries(DynamicObjectType type, List<DynamicObject> owners) throws SQLException {
		if (owners.isEmpty()) {
			return;
		}
		Map<Object, DynamicObject> byPk = new HashMap<>();
		for (DynamicObject owner : owners) {
			byPk.put(owner.getPkValue(), owner);
		}
		for (EntryProp entry : type.getEntryProps()) {
			DynamicObjectType item = entry.getItemType();
			List<DynamicObject> rows = new ArrayList<>();
			String sql = "SELECT * FROM " + item.getTable() + " WHERE " + item.getParentColumn() + " IN (" + marks(byPk.size())
					+ ") ORDER BY " + item.getParentColumn() + ", fseq, " + item.getPkColumn();
			try (PreparedStatement statement = DB.prepare(sql, new ArrayList<>(byPk.keySet())); ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					DynamicObject owner = byPk.get(rs.getLong(item.getParentColumn()));
					DynamicObject row = new DynamicObject(item, owner);
					fill(row, rs);
					owner.getDynamicObjectCollection(entry.getName()).add(row);
					rows.add(row);
				}
			}
			readEntries(item, rows);
		}
	}

	private void fill(DynamicObject obj, ResultSet rs) throws SQLException {
		for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
			if (property instanceof EntryProp) {
				continue;
			}
			DynamicProperty field = (DynamicProperty) property;
			Object value = rs.getObject(field.getColumn());
			if (value == null) {
				value = field.defaultValue();
			} else if (value instanceof Timestamp) {
				value = new Date(((Timestamp) value).getTime());
			} else if ("boolean".equals(field.getType())) {
				value = "1".equals(value.toString());
			} else if ("integer".equals(field.getType())) {
				value = ((Number) value).intValue();
			} else if ("long".equals(field.getType()) || field.isRef()) {
				value = ((Number) value).longValue();
			}
			obj.set(field.getName(), value);
		}
	}

	private void write(DynamicObjectType type, DynamicObject obj, Object parentId, boolean merge) throws SQLException {
		Object pk = obj.getPkValue();
		if (pk == null || ((Number) pk).longValue() == 0L) {
			obj.set("id", genLongIds(type.getName(), 1)[0]);
		}
		List<String> columns = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		if (parentId != null) {
			columns.add(type.getParentColumn());
			values.add(parentId);
		}
		for (IDataEntityProperty property : type.getProperties()) {
			if (!(property instanceof EntryProp)) {
				DynamicProperty field = (DynamicProperty) property;
				columns.add(field.getColumn());
				values.add(toColumn(field, obj));
			}
		}
		String sql = (merge ? "MERGE INTO " : "INSERT INTO ") + type.getTable() + " (" + String.join(",", columns) + ")"
				+ (merge ? " KEY (" + type.getPkColumn() + ")" : "") + " VALUES (" + marks(columns.size()) + ")";
		execute(sql, values);
	}

	private Object toColumn(DynamicProperty field, DynamicObject obj) {
		Object value = field.isRef() ? obj.get(field.getName() + "_id") : obj.get(field.getName());
		if (value == null) {
			return field.isRef() ? Long.valueOf(0L) : null;
		}
		switch (field.getType()) {
			case "text":
			case "combo":
				return value.toString();
			case "decimal":
				return new BigDecimal(value.toString());
			default:
				return value;
		}
	}

	private void writeEntries(DynamicObjectType type, DynamicObject owner) throws SQLException {
		for (EntryProp entry : type.getEntryProps()) {
			DynamicObjectCollection rows = owner.getDynamicObjectCollection(entry.getName());
			for (int i = 0; i < rows.size(); i++) {
				rows.get(i).set("seq", i + 1);
				write(entry.getItemType(), rows.get(i), owner.getPkValue(), false);
				writeEntries(entry.getItemType(), rows.get(i));
			}
		}
	}

	private void deleteRows(DynamicObjectType type, List<Object> ownerIds) throws SQLException {
		if (ownerIds.isEmpty()) {
			return;
		}
		for (EntryProp entry : type.getEntryProps()) {
			DynamicObjectType item = entry.getItemType();
			String where = " WHERE " + item.getParentColumn() + " IN (" + marks(ownerIds.size()) + ")";
			List<Object> rowIds = new ArrayList<>();
			try (PreparedStatement statement = DB.prepare("SELECT " + item.getPkColumn() + " FROM " + item.getTable() + where, ownerIds);
					ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					rowIds.add(rs.getLong(1));
				}
			}
			deleteRows(item, rowIds);
			execute("DELETE FROM " + item.getTable() + where, ownerIds);
		}
	}

	private void execute(String sql, List<Object> params) throws SQLException {
		try (PreparedStatement statement = DB.prepare(sql, params)) {
			statement.execute();
		}
	}

	private static String marks(int count) {
		return String.join(",", Collections.nCopies(count, "?"));
	}
}
