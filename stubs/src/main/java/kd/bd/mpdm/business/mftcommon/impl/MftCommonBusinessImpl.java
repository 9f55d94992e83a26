/* Stand-in for another module (kd.bd.mpdm): a small working replacement written from this library's calls, not that module itself. */
package kd.bd.mpdm.business.mftcommon.impl;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Helpers of the manufacturing business APIs: the result map, readers of the parameter maps, push
 * arguments, and look-ups of base data by number.
 */
public class MftCommonBusinessImpl {

	protected Map<String, Object> genReturnMap(String message, Boolean success, String errorCode) {
		Map<String, Object> result = new HashMap<>(4);
		result.put("success", success);
		result.put("message", message);
		result.put("errorCode", errorCode);
		return result;
	}

	protected PushArgs genPushArgs(String sourceEntity, String targetEntity, String ruleId) {
		PushArgs args = new PushArgs();
		args.setSourceEntityNumber(sourceEntity);
		args.setTargetEntityNumber(targetEntity);
		args.setRuleId(ruleId);
		args.setBuildConvReport(true);
		return args;
	}

	protected String getErrByRes(ConvertOperationResult result) {
		return String.join(";", result.getMessages());
	}

	protected String getTargetBillNoString(List<DynamicObject> bills) {
		List<String> billNos = new ArrayList<>(bills.size());
		for (DynamicObject bill : bills) {
			billNos.add(bill.getString("billno"));
		}
		return String.join(",", billNos);
	}

	protected boolean isEmptyList(List<?> list) {
		return list == null || list.isEmpty();
	}

	protected BigDecimal getCompletQty(Map<String, Object> map) {
		return decimal(map, "completqty");
	}

	protected BigDecimal getQualifyQty(Map<String, Object> map) {
		return decimal(map, "qualifyqty");
	}

	protected BigDecimal getWorkWasteqty(Map<String, Object> map) {
		return decimal(map, "workwasteqty");
	}

	protected BigDecimal getScrapQty(Map<String, Object> map) {
		return decimal(map, "scrapqty");
	}

	protected BigDecimal getReceiveQty(Map<String, Object> map) {
		return decimal(map, "receiveqty");
	}

	protected BigDecimal getReworkQty(Map<String, Object> map) {
		return decimal(map, "reworkqty");
	}

	protected BigDecimal getPersonQtyField(Map<String, Object> map) {
		return decimal(map, "qtyfield");
	}

	protected BigDecimal getPersonProption(Map<String, Object> map) {
		return decimal(map, "proportion");
	}

	protected BigDecimal getRepbaseqty(Map<String, Object> map) {
		return decimal(map, "repbaseqty");
	}

	protected BigDecimal getRepactualqty(Map<String, Object> map) {
		return decimal(map, "repactualqty");
	}

	protected Date getActualBeginTime(Map<String, Object> map) {
		return date(map, "repactualbegintime");
	}

	protected Date getActualEndTime(Map<String, Object> map) {
		return date(map, "repactualfinishtime");
	}

	protected DynamicObject getManuPerson(Map<String, Object> map) {
		return byNumber("mpdm_manuperson", map.get("userno"));
	}

	protected DynamicObject getRepactivity(Map<String, Object> map) {
		return byNumber("mpdm_activity", map.get("repactivity"));
	}

	protected DynamicObject getRepresources(Map<String, Object> map) {
		return byNumber("mpdm_resource", map.get("represources"));
	}

	protected DynamicObject getActstandardformula(Map<String, Object> map) {
		return byNumber("mpdm_activityformula", map.get("actstandardformula"));
	}

	private static BigDecimal decimal(Map<String, Object> map, String key) {
		Object value = map.get(key);
		return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
	}

	/** A Date, or a text as yyyy-MM-dd HH:mm:ss or yyyy-MM-dd; null when absent. */
	private static Date date(Map<String, Object> map, String key) {
		Object value = map.get(key);
		if (value == null || value instanceof Date) {
			return (Date) value;
		}
		String text = value.toString();
		try {
			return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException(key + ": " + text, e);
		}
	}

	private static DynamicObject byNumber(String entityNumber, Object number) {
		if (number == null || "".equals(number)) {
			return null;
		}
		return BusinessDataServiceHelper.loadSingle(entityNumber, "id,number,name", new QFilter("number", "=", number).toArray());
	}
}
