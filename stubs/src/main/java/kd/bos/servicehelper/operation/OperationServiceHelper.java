/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.servicehelper.operation;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Runs an operation of an entity's metadata ("operations": {key: {"require": {...}, "set":
 * {...}}}): each bill in the required state gets the fields set and is saved; a bill that is
 * missing or in another state gets an error info and is left unchanged.
 */
public class OperationServiceHelper {

	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
		JSONObject operation = EntityMetadataCache.getDataEntityType(entityNumber).getOperation(operationKey);
		OperationResult result = new OperationResult();
		Map<Object, DynamicObject> bills = BusinessDataServiceHelper.loadFromCache(entityNumber, null, new QFilter("id", "in", pks).toArray());
		for (Object pk : pks) {
			DynamicObject bill = bills.get(pk);
			if (bill == null) {
				result.addErrorInfo(pk, ResManager.loadKDString("单据不存在。", "OperationServiceHelper_0", "bos-servicehelper"));
				continue;
			}
			result.getBillNos().put(pk.toString(), bill.getString("billno"));
			JSONObject require = operation.getJSONObject("require");
			boolean allowed = true;
			for (String field : require.keySet()) {
				allowed &= require.getString(field).equals(bill.getString(field));
			}
			if (!allowed) {
				result.addErrorInfo(pk, ResManager.loadKDString("单据状态不满足操作条件。", "OperationServiceHelper_1", "bos-servicehelper"));
				continue;
			}
			JSONObject set = operation.getJSONObject("set");
			for (String field : set.keySet()) {
				bill.set(field, set.get(field));
			}
			ORM.create().save(bill);
		}
		return result;
	}
}
