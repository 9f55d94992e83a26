/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Flat queries: one row per head and entry row that the selected and filtered paths reach. */
public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
		List<Map<String, Object>> rows = ORM.create().query(entityNumber, selectFields, filters);
		JSONObject fields = new JSONObject();
		for (String key : rows.isEmpty() ? new ArrayList<String>() : rows.get(0).keySet()) {
			fields.put(key, "any");
		}
		JSONObject meta = new JSONObject();
		meta.put("fields", fields);
		DynamicObjectType rowType = new DynamicObjectType(entityNumber, meta, "fid", null);
		DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
		for (Map<String, Object> row : rows) {
			DynamicObject obj = new DynamicObject(rowType);
			row.forEach(obj::set);
			result.add(obj);
		}
		return result;
	}

	public static DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
		List<Row> rows = new ArrayList<>();
		for (Map<String, Object> row : ORM.create().query(entityNumber, selectFields, filters)) {
			rows.add(new Row(new ArrayList<>(row.keySet()), new ArrayList<>(row.values())));
		}
		return new DataSet(rows);
	}
}
