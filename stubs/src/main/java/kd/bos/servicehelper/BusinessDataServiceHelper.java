/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Loads whole bills (every field, entry and sub-entry, whatever the select list names) of the
 * heads that match every filter; a filter on an entry field matches a head when one of its rows
 * matches.
 */
public class BusinessDataServiceHelper {

	public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
		return ORM.create().load(entityNumber, filters).toArray(new DynamicObject[0]);
	}

	/** An order by an entry field ("oprentryentity.defaultworksort asc") orders that entry's rows. */
	public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters, String orderBy) {
		DynamicObject[] bills = load(entityNumber, selectProperties, filters);
		String[] order = orderBy == null ? new String[0] : orderBy.trim().split("\\s+");
		if (order.length > 0 && order[0].contains(".")) {
			String[] path = order[0].split("\\.");
			boolean desc = order.length > 1 && "desc".equalsIgnoreCase(order[1]);
			for (DynamicObject bill : bills) {
				bill.getDynamicObjectCollection(path[0]).sort((a, b) -> {
					int result = ((Comparable) a.get(path[1])).compareTo(b.get(path[1]));
					return desc ? -result : result;
				});
			}
		}
		return bills;
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityNumber, String selectProperties, QFilter[] filters) {
		Map<Object, DynamicObject> bills = new LinkedHashMap<>();
		for (DynamicObject bill : load(entityNumber, selectProperties, filters)) {
			bills.put(bill.getPkValue(), bill);
		}
		return bills;
	}

	/** The bill with that pk, which may be a numeric String, or null. */
	public static DynamicObject loadSingle(Object pk, String entityNumber) {
		Object id = pk instanceof String ? Long.valueOf((String) pk) : pk;
		return first(load(entityNumber, null, new QFilter("id", "=", id).toArray()));
	}

	public static DynamicObject loadSingle(String entityNumber, String selectProperties, QFilter[] filters) {
		return first(load(entityNumber, selectProperties, filters));
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityNumber, String selectProperties) {
		return loadSingle(pk, entityNumber);
	}

	public static DynamicObject loadSingleFromCache(String entityNumber, String selectProperties, QFilter[] filters) {
		return loadSingle(entityNumber, selectProperties, filters);
	}

	/** A new bill with the default values of its metadata. */
	public static DynamicObject newDynamicObject(String entityNumber) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		DynamicObject bill = new DynamicObject(type);
		JSONObject defaults = type.getDefaults();
		for (String field : defaults.keySet()) {
			bill.set(field, defaults.get(field));
		}
		return bill;
	}

	private static DynamicObject first(DynamicObject[] bills) {
		return bills.length == 0 ? null : bills[0];
	}

}
