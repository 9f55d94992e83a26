/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;

/**
 * The type of a bill head, an entry row or a multi-reference row, read from the entity's
 * metadata: {"table", "fields": {name: "type [target] [column]"}, "entries": {...}, "names"}.
 * Heads keep their pk in fid, entries in fentryid, sub-entries in fdetailid and multi-reference
 * rows in fpkid; a row's parent column is the pk column of the row above it.
 */
public class DynamicObjectType implements IDataEntityType {

	private final String name;
	private final String table;
	private final String pkColumn;
	private final String parentColumn;
	private final DynamicPropertyCollection properties = new DynamicPropertyCollection();
	private final Map<String, DynamicProperty> index = new HashMap<>();

	public DynamicObjectType(String name, JSONObject meta, String pkColumn, String parentColumn) {
		this.name = name;
		this.table = meta.getString("table");
		this.pkColumn = pkColumn;
		this.parentColumn = parentColumn;
		JSONObject names = meta.getJSONObject("names") == null ? new JSONObject() : meta.getJSONObject("names");
		add(new DynamicProperty("id", "long", pkColumn, null, "id"));
		if (parentColumn != null) {
			add(new DynamicProperty("seq", "integer", "fseq", null, "seq"));
		}
		JSONObject fields = meta.getJSONObject("fields");
		for (String field : fields == null ? new ArrayList<String>() : fields.keySet()) {
			String[] spec = fields.getString(field).split(" ");
			Object displayName = names.getString(field) == null ? field : names.getString(field);
			if ("mulref".equals(spec[0])) {
				JSONObject rowMeta = new JSONObject();
				rowMeta.put("table", spec[2]);
				DynamicObjectType rowType = new DynamicObjectType(field, rowMeta, "fpkid", pkColumn);
				rowType.add(new DynamicProperty("fbasedataid", "ref", "fbasedataid", spec[1], field));
				add(new EntryProp(field, "mulref", rowType, displayName));
			} else if ("ref".equals(spec[0])) {
				add(new DynamicProperty(field, "ref", spec.length > 2 ? spec[2] : "f" + field + "id", spec[1], displayName));
			} else {
				add(new DynamicProperty(field, spec[0], spec.length > 1 ? spec[1] : "f" + field, null, displayName));
			}
		}
		JSONObject entries = meta.getJSONObject("entries");
		for (String entry : entries == null ? new ArrayList<String>() : entries.keySet()) {
			JSONObject entryMeta = entries.getJSONObject(entry);
			if (entryMeta.getString("table") == null) {
				entryMeta.put("table", table + "_" + entry);
			}
			DynamicObjectType itemType = new DynamicObjectType(entry, entryMeta,
					parentColumn == null ? "fentryid" : "fdetailid", pkColumn);
			add(new EntryProp(entry, "entry", itemType, names.getString(entry) == null ? entry : names.getString(entry)));
		}
	}

	private void add(DynamicProperty property) {
		properties.add(property);
		index.put(property.getName(), property);
	}

	public String getName() {
		return name;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public DynamicProperty getProperty(String name) {
		return index.get(name);
	}

	public String getTable() {
		return table;
	}

	public String getPkColumn() {
		return pkColumn;
	}

	public String getParentColumn() {
		return parentColumn;
	}

	/** The entries, sub-entries and multi-references of this type. */
	public List<EntryProp> getEntryProps() {
		List<EntryProp> entries = new ArrayList<>();
		for (IDataEntityProperty property : properties) {
			if (property instanceof EntryProp) {
				entries.add((EntryProp) property);
			}
		}
		return entries;
	}

	/** Finds an entry by name here or at any depth below. */
	public EntryProp findEntry(String name) {
		for (EntryProp entry : getEntryProps()) {
			if (entry.getName().equals(name)) {
				return entry;
			}
			EntryProp found = entry.getItemType().findEntry(name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
