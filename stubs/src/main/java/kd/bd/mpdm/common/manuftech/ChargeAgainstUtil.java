/* Stand-in for another module (kd.bd.mpdm): a small working replacement written from this library's calls, not that module itself. */
package kd.bd.mpdm.common.manuftech;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ChargeAgainstUtil {

	/**
	 * Reverses one summary row of a process report bill: a new report bill with that row alone,
	 * its quantities negated, the reason and dates set, is saved; returns its bill number.
	 */
	public static String startCaService(DynamicObject srcBill, String entrySeq, String careason, Date cxDate, Date bookDate) {
		DynamicObject reversal = (DynamicObject) OrmUtils.clone(srcBill, false, true);
		DynamicObjectCollection rows = reversal.getDynamicObjectCollection("sumentry");
		rows.removeIf(row -> !row.getString("seq").equals(entrySeq));
		for (DynamicObject row : rows) {
			for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
				if ("decimal".equals(((DynamicProperty) property).getType())) {
					row.set(property.getName(), row.getBigDecimal(property.getName()).negate());
				}
			}
		}
		reversal.set("billno", CodeRuleServiceHelper.getNumber("sfc_processreportbill", reversal, "0"));
		reversal.set("srcbillno", srcBill.getString("billno"));
		reversal.set("careason", careason);
		reversal.set("reportdate", cxDate);
		reversal.set("bookdate", bookDate);
		SaveServiceHelper.save(new DynamicObject[] { reversal });
		return reversal.getString("billno");
	}
}
