/* Stand-in for another module (kd.bd.mpdm): a small working replacement written from this library's calls, not that module itself. */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MulBaseDataUtils {

	/** The pk of each row's fbasedataid, or else the row's own id. */
	public static List<Long> getPkValuesByMulData(DynamicObjectCollection rows) {
		List<Long> pks = new ArrayList<>(rows.size());
		for (DynamicObject row : rows) {
			pks.add(row.containsProperty("fbasedataid") ? row.getLong("fbasedataid") : row.getLong("id"));
		}
		return pks;
	}
}
