/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

/** Saves bills to the store: heads upserted, entry rows replaced, new rows given ids. */
public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] bills) {
		for (DynamicObject bill : bills) {
			ORM.create().save(bill);
		}
		return bills;
	}

	public static Object[] save(DynamicObject[] bills, OperateOption option) {
		return save(bills);
	}

	public static OperationResult saveOperate(String entityNumber, DynamicObject[] bills, OperateOption option) {
		save(bills);
		OperationResult result = new OperationResult();
		for (DynamicObject bill : bills) {
			result.getBillNos().put(bill.getPkValue().toString(), bill.getString("billno"));
		}
		return result;
	}
}
