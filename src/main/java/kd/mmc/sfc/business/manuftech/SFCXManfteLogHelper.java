/*
 * Builds Markdown change logs that compare a process plan bill with its change bill.
 * compareOrderBillNXOrderBill writes the header section itself, then calls genMDFormatString once
 * for each of the two entry collections. That method uses compareField to decide whether a cell
 * changed, and displayCompareFieldValue or displayFieldValue to render it. getPropertyAlias and
 * getEntryPropertyAlias read column titles from entity metadata. The static field arrays drive
 * both the logged columns and getSrcBillSelects, which builds the field list used to load the
 * source bill.
 */
package kd.mmc.sfc.business.manuftech;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.sfc.common.enums.ChangeTypeEnum;
import kd.mmc.sfc.common.enums.InspectionTypeEnum;
import kd.mmc.sfc.common.enums.MachiningTypeEnum;
import kd.mmc.sfc.common.enums.OprStatusEnum;
import kd.mmc.sfc.common.enums.OprsourceTypeEnum;
import kd.mmc.sfc.common.enums.ProcessrelationEnum;
import kd.mmc.sfc.common.enums.ProcessseqTypeEnum;

/**
 * Stateless helper whose only shared data are the static arrays of loggable field names, read by
 * the log builders and by getSrcBillSelects alike.
 */
public class SFCXManfteLogHelper {

	/**
	 * Returns a map with three Markdown sections under the keys "sfc_xmanftech", "proentryentity"
	 * and "oprentryentity", or null when either bill is null.
	 */
	public static Map<String, String> compareOrderBillNXOrderBill(DynamicObject srcBill, DynamicObject xBill,
			Map<Long, Long> xbillEntryId_srcBillEntryIdMap) {

		// Both bills are required; on null no partial log is built.
		if (srcBill != null && xBill != null) {
			Map<String, String> rs = new HashMap<String, String>(16);

			// 表头和单据变更相关
			String[] billfields = canLogBillField;
			// Each metadata line ends with two spaces before the newline, which Markdown renders
			// as a line break inside the quote block.
			StringBuilder billMD = new StringBuilder();

			billMD.append(ResManager.loadKDString("### 工序计划【", "SFCXManfteLogHelper_0", "mmc-sfc-business", new Object[0]));
			billMD.append(srcBill.getString("billno"));
			billMD.append(ResManager.loadKDString("】变更情况 ### ", "SFCXManfteLogHelper_1", "mmc-sfc-business", new Object[0])).append("\n --- \n");
			billMD.append(ResManager.loadKDString("> 变更人：", "SFCXManfteLogHelper_2", "mmc-sfc-business", new Object[0]));
			billMD.append(displayFieldValue("modifier", xBill.get("modifier")));
			billMD.append("  \n");
			billMD.append(ResManager.loadKDString("> 变更单号：", "SFCXManfteLogHelper_12", "mmc-sfc-business", new Object[0]));
			billMD.append(displayFieldValue("billno", xBill.get("billno")));
			billMD.append("  \n");
			billMD.append(ResManager.loadKDString("> 生产组织：", "SFCXManfteLogHelper_13", "mmc-sfc-business", new Object[0]));
			billMD.append(displayFieldValue("org", xBill.get("org")));
			billMD.append("  \n");
			// The date pattern comes from the current user's format settings. changedate must hold
			// a Date here; because it is formatted first, displayFieldValue receives a String and
			// only passes it through appendLineFeed.
			String format = InteServiceHelper.getUserFormat(UserServiceHelper.getCurrentUserId()).getDateFormat()
					.getDateFormat();
			SimpleDateFormat df = new SimpleDateFormat(format);
			billMD.append(ResManager.loadKDString("> 变更单日期：", "SFCXManfteLogHelper_3", "mmc-sfc-business", new Object[0]));
			billMD.append(displayFieldValue("changedate", df.format((Date) xBill.get("changedate"))));
			billMD.append("  \n");
			billMD.append(ResManager.loadKDString("> 变更版本：", "SFCXManfteLogHelper_4", "mmc-sfc-business", new Object[0]));
			billMD.append(xBill.get("version"));
			billMD.append("  \n");
			billMD.append(ResManager.loadKDString("> 变更原因：", "SFCXManfteLogHelper_5", "mmc-sfc-business", new Object[0]));
			billMD.append(xBill.get("reason"));
			billMD.append("  \n");
			billMD.append(ResManager.loadKDString("\n#### 工序计划表头变更内容 ####", "SFCXManfteLogHelper_6", "mmc-sfc-business", new Object[0])).append('\n');
			// Header row and separator row of a three-column table: field name, old value, new
			// value.
			billMD.append(ResManager.loadKDString("|字段名称|原值|变更值|", "SFCXManfteLogHelper_7", "mmc-sfc-business", new Object[0])).append('\n').append("|-|-|-|")
					.append('\n');

			// Only fields in canLogBillField are checked, and unchanged fields add no row, so the
			// table can consist of its header alone.
			for (int fi = 0; fi < billfields.length; fi++) {
				Object srcField = srcBill.get(billfields[fi]);
				Object newField = xBill.get(billfields[fi]);
				// 值相同不填充
				if (!compareField(srcField, newField)) {

					billMD.append('|');
					// Column titles come from the source bill's metadata and skip entry
					// collections, so only header fields resolve here.
					billMD.append(getPropertyAlias(srcBill.getDataEntityType(), billfields[fi]));
					billMD.append('|');

					// A null or empty original value leaves the old-value cell blank instead of
					// rendering it.
					if (srcField == null || !StringUtils.isNotEmpty(srcField.toString())) {
						billMD.append("");
					} else {
						billMD.append(displayFieldValue("", srcField));
					}
					billMD.append('|');
					billMD.append(displayFieldValue("", newField));

					billMD.append("|\n");
				}

			}

			// The header section is stored first, under the change bill's entity key.
			rs.put("sfc_xmanftech", billMD.toString());

			// 工序序列变更记录 -拼接MD
			String[] billEntryFields = canLogProentryEntryField;
			String[] billEntryChangeFields = canLogProentryEntryChangeField;
			String billEntryMD = "\n" + ResManager.loadKDString("#### 工序序列变更内容 ####", "SFCXManfteLogHelper_8", "mmc-sfc-business", new Object[0]) + "\n";

			// The source and change bills use the same entry name, and the change rows link back
			// to source rows through proentryid.
			billEntryMD = billEntryMD
					+ genMDFormatString(srcBill, xBill, "proentryentity", "proentryentity", billEntryFields,
							billEntryChangeFields, "proentryid", "prochangetype");

			rs.put("proentryentity", billEntryMD);

			// 工序列表变更 -拼接MD
			String[] oprEntryFields = canLogOprentryEntryField;
			String[] oprEntryChangeFields = canLogOprentryEntryChangeField;
			String billOprEntryMD = "\n" + ResManager.loadKDString("#### 工序列表变更内容 ####", "SFCXManfteLogHelper_9", "mmc-sfc-business", new Object[0]) + "\n";

			// The same table builder runs for the operation list, linked through oprentryid and
			// typed by oprchangetype.
			billOprEntryMD = billOprEntryMD
					+ genMDFormatString(srcBill, xBill, "oprentryentity", "oprentryentity", oprEntryFields,
							oprEntryChangeFields, "oprentryid", "oprchangetype");

			rs.put("oprentryentity", billOprEntryMD);
			return rs;
		} else {
			return null;
		}
	}

	/**
	 * Builds one Markdown table for an entry collection. The rows come from three passes over the
	 * change rows in their own order: modified rows that really differ, then new rows, then
	 * cancelled rows. Rows with any other change type are never written. The columns are
	 * billEntryFields followed by billEntryChangeFields.
	 */
	public static String genMDFormatString(DynamicObject srcBill, DynamicObject xBill, String entryName,
			String xEntryName, String[] billEntryFields, String[] billEntryChangeFields, String srcBillEntryIDField,
			String entryChangeTypeField) {
		StringBuilder billEntryMDTemp = new StringBuilder();
		billEntryMDTemp.append('|');
		StringBuilder fieldNameMDTemp = new StringBuilder();
		StringBuilder fieldZWMDTemp = new StringBuilder();

		// 需要展示的字段名
		for (int i = 0; i < billEntryFields.length; i++) {
			// Titles are resolved against the change bill's metadata, looking inside the entry
			// named entryName or a sub-entry with that name.
			fieldNameMDTemp.append(getEntryPropertyAlias(xBill.getDataEntityType(), entryName, billEntryFields[i]));
			fieldNameMDTemp.append('|');
		}
		for (int i = 0; i < billEntryChangeFields.length; i++) {
			fieldNameMDTemp
					.append(getEntryPropertyAlias(xBill.getDataEntityType(), entryName, billEntryChangeFields[i]));
			fieldNameMDTemp.append('|');
		}
		billEntryMDTemp.append(fieldNameMDTemp);

		// The source collection must be non-null, because getEntryMap iterates it without a check.
		DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(entryName);
		DynamicObjectCollection xBillEntrys = xBill.getDynamicObjectCollection(xEntryName);

		Map<Long, DynamicObject> srcEntryId_entryDyObjMap = getEntryMap(srcBillEntrys);

		// When the change bill has no such collection, only the title row is returned, without the
		// alignment row.
		if (xBillEntrys != null) {
			fieldZWMDTemp.append("\n|");

			// 字段占位
			for (int i = 0; i < billEntryFields.length; i++) {
				// There is one centred-alignment marker per column in both arrays, so the count
				// matches the title row; adding a field to either array keeps them aligned
				// automatically.
				fieldZWMDTemp.append(":-:|");
			}
			for (int i = 0; i < billEntryChangeFields.length; i++) {
				fieldZWMDTemp.append(":-:|");
			}
			billEntryMDTemp.append(fieldZWMDTemp);

			// 先遍历变更单的行，找到对应的原单行
			for (int i = 0; i < xBillEntrys.size(); i++) {
				DynamicObject xBillEntry = xBillEntrys.get(i);

				// The link to the source row can be a reference object or a raw Long. Anything
				// else leaves 0, which normally matches no source row, so the modified row is
				// silently skipped.
				Long srcBillEntryID = 0L;
				Object srcBillEntryIDObj = xBillEntry.get(srcBillEntryIDField);
				if (srcBillEntryIDObj instanceof DynamicObject) {
					srcBillEntryID = ((DynamicObject) srcBillEntryIDObj).getLong("id");
				} else if (srcBillEntryIDObj instanceof Long) {
					srcBillEntryID = (Long) srcBillEntryIDObj;
				}

				// 变更类型为修改
				if (ChangeTypeEnum.MODIFY.getValue().equals(xBillEntry.get(entryChangeTypeField))) {
					// A modified row whose source row is not found in the map is dropped entirely.
					DynamicObject srcBillEntry = srcEntryId_entryDyObjMap.get(srcBillEntryID);

					if (srcBillEntry != null) {

						StringBuilder rowMD = new StringBuilder("\n|");
						boolean isChange = false;

						// 比较，有变化行才添加到文档中
						Object srcField;
						Object newField;
						for (int fi = 0; fi < billEntryFields.length; fi++) {
							newField = xBillEntry.get(billEntryFields[fi]);
							// If the source row lacks the property, the new value stands in for
							// the old one, so that column compares equal and shows only the new
							// value.
							srcField = newField;
							if (srcBillEntry.containsProperty(billEntryFields[fi])) {
								srcField = srcBillEntry.get(billEntryFields[fi]);
							}

							// Both values pass through unit before comparison, so any conversion
							// added there would affect equality as well as display.
							srcField = unit(xBill, xBillEntry, billEntryFields[fi], srcField);
							newField = unit(xBill, xBillEntry, billEntryFields[fi], newField);
							// 值相同只显示新值
							if (compareField(srcField, newField)) {
								rowMD.append(displayFieldValue(billEntryFields[fi], newField));
								rowMD.append('|');

							} else {
								rowMD.append(displayCompareFieldValue(billEntryFields[fi], srcField, newField));
								rowMD.append('|');
								isChange = true;
							}
						}

						for (int fi = 0; fi < billEntryChangeFields.length; fi++) {

							newField = xBillEntry.get(billEntryChangeFields[fi]);
							srcField = newField;
							if (srcBillEntry.containsProperty(billEntryChangeFields[fi])) {
								srcField = srcBillEntry.get(billEntryChangeFields[fi]);
							}

							srcField = unit(xBill, xBillEntry, billEntryChangeFields[fi], srcField);
							newField = unit(xBill, xBillEntry, billEntryChangeFields[fi], newField);

							// 值相同只显示新值
							if (compareField(srcField, newField)) {
								rowMD.append(displayFieldValue(billEntryChangeFields[fi], newField));
								rowMD.append('|');

							} else {
								rowMD.append(
										displayCompareFieldValue(billEntryChangeFields[fi], srcField, newField));
								rowMD.append('|');
								isChange = true;
							}
						}
						// A modified row is emitted only if at least one column differed. For
						// example, a row whose values all match its source row produces no output.
						if (isChange) {
							billEntryMDTemp.append(rowMD);
						}
					}
				}
			}

			for (int i = 0; i < xBillEntrys.size(); i++) {
				DynamicObject xBillEntry = xBillEntrys.get(i);
				// 变更类型为新增
				if (ChangeTypeEnum.NEW.getValue().equals(xBillEntry.get(entryChangeTypeField))) {

					billEntryMDTemp.append("\n|");
					Object newField;
					for (int fi = 0; fi < billEntryFields.length; fi++) {
						newField = xBillEntry.get(billEntryFields[fi]);

						// Only BigDecimal values go through unit in this pass, while the modified
						// and cancelled passes convert every value.
						if (newField instanceof BigDecimal) {
							newField = unit(xBill, xBillEntry, billEntryFields[fi], newField);
						}
						// 非空值加粗显示
						if (newField == null) {
							billEntryMDTemp.append(displayFieldValue(billEntryFields[fi], newField));
							billEntryMDTemp.append('|');
						} else if (!newField.equals("")) {
							billEntryMDTemp.append('*');

							billEntryMDTemp.append(displayFieldValue(billEntryFields[fi], newField));
							billEntryMDTemp.append("*|");
						} else {
							billEntryMDTemp.append(displayFieldValue(billEntryFields[fi], newField));
							billEntryMDTemp.append('|');
						}
					}
					for (int fi = 0; fi < billEntryChangeFields.length; fi++) {
						newField = xBillEntry.get(billEntryChangeFields[fi]);
						if (newField instanceof BigDecimal) {
							newField = unit(xBill, xBillEntry, billEntryChangeFields[fi], newField);
						}

						if (newField == null) {
							billEntryMDTemp.append(displayFieldValue(billEntryChangeFields[fi], newField));
							billEntryMDTemp.append('|');
						} else if (!newField.equals("")) {
							billEntryMDTemp.append('*');
							billEntryMDTemp.append(displayFieldValue(billEntryChangeFields[fi], newField));
							billEntryMDTemp.append("*|");
						} else {
							billEntryMDTemp.append(displayFieldValue(billEntryChangeFields[fi], newField));
							billEntryMDTemp.append('|');
						}
					}
				}
			}

			for (int i = 0; i < xBillEntrys.size(); i++) {
				DynamicObject xBillEntry = xBillEntrys.get(i);

				// 变更类型为取消，删除线显示
				if (ChangeTypeEnum.CANCEL.getValue().equals(xBillEntry.get(entryChangeTypeField))) {

					billEntryMDTemp.append("\n|");
					Object newField;
					for (int fi = 0; fi < billEntryFields.length; fi++) {
						newField = xBillEntry.get(billEntryFields[fi]);
						newField = unit(xBill, xBillEntry, billEntryFields[fi], newField);

						billEntryMDTemp.append("~~");
						billEntryMDTemp.append(displayFieldValue(billEntryFields[fi], newField));
						billEntryMDTemp.append("~~|");
					}

					for (int fi = 0; fi < billEntryChangeFields.length; fi++) {

						newField = xBillEntry.get(billEntryChangeFields[fi]);
						newField = unit(xBill, xBillEntry, billEntryChangeFields[fi], newField);

						billEntryMDTemp.append("~~");
						billEntryMDTemp.append(displayFieldValue(billEntryChangeFields[fi], newField));
						billEntryMDTemp.append("~~|");
					}
				}
			}
		}
		return billEntryMDTemp.toString();
	}

	/**
	 * Indexes source rows by their "id". When ids are duplicated, the later row replaces the
	 * earlier one.
	 */
	private static Map<Long, DynamicObject> getEntryMap(DynamicObjectCollection srcBillEntrys) {
		Map<Long, DynamicObject> srcEntryId_entryDyObjMap = new HashMap<>(16);

		for (DynamicObject srcBillEntry : srcBillEntrys) {
			long id = srcBillEntry.getLong("id");
			srcEntryId_entryDyObjMap.put(id, srcBillEntry);
		}
		return srcEntryId_entryDyObjMap;
	}

	/**
	 * The value comes back unchanged. The bill and entry arguments are not read.
	 */
	private static Object unit(DynamicObject xBill, DynamicObject xBillEntry, String newFieldName, Object newField) {
		// 目前不做单位转换，原值返回
		return newField;
	}

	/**
	 * 工序序列变更-表头能被记录的字段
	 */
	protected final static String[] canLogBillField = { "org" };
	/**
	 * 工序序列变更-工序序列单据体能被记录的字段
	 */
	protected final static String[] canLogProentryEntryField = { "prochangetype", "processseq", "processseqname",
			"processseqtype" };
	/**
	 * 工序序列变更-工序序列单据体的变更能被记录的字段
	 */
	protected final static String[] canLogProentryEntryChangeField = { "processseqqty", "processplanbegintime",
			"processplanendtime", "processreference", "processrelation", "processoutput", "processoutputdesc",
			"processinput", "processinputdesc", "processplanouttime", "processplanintime" };

	/**
	 * 工序列表变更-工序列表单据体能被记录的字段
	 */
	protected final static String[] canLogOprentryEntryField = { "oprchangetype", "oprparent",
			"oprno", "oproperation", "oprdescription" };
	/**
	 * 工序列表变更-工序列表单据体的变更能被记录的字段
	 */
	protected final static String[] canLogOprentryEntryChangeField = { "oprorg", "oprworkcenter",
			"oprworkshop", "oprctrlstrategy", "machiningtype", "workstation", "inspectiontype", "oprunit",
			"oprstandardqty", "oprqty", "oprplanbegintime", "oprplanfinishtime", "oprstatus", "oprsourcetype",
			"collaborative", "storagepoint" };

	/**
	 * Checks in order: both null; both empty locale values; equals in either direction; BigDecimal
	 * compareTo, so 1.0 equals 1.00; DynamicObject primary keys; and finally toString text, so
	 * Long 5 equals String "5". A null paired with a non-null value that fails all of these
	 * returns false.
	 */
	public static boolean compareField(Object srcField, Object newField) {

		// 都是空的返回true
		if (srcField == null && newField == null) {
			return true;
		}
		if (srcField instanceof OrmLocaleValue && ((OrmLocaleValue) srcField).isEmpty()) {
			if (newField instanceof OrmLocaleValue && ((OrmLocaleValue) newField).isEmpty()) {
				return true;
			}
		}

		// Calling equals from both sides covers types whose equals is not symmetric with the other
		// value's class.
		if (newField != null && newField.equals(srcField)) {
			return true;
		} else if (srcField != null && srcField.equals(newField)) {
			return true;
		} else if (srcField instanceof BigDecimal && newField instanceof BigDecimal
				&& ((BigDecimal) srcField).compareTo((BigDecimal) newField) == 0) {
			return true;
		} else if (srcField instanceof DynamicObject && newField instanceof DynamicObject
				&& Objects.equals(((DynamicObject) srcField).getPkValue(), ((DynamicObject) newField).getPkValue())) {
			return true;
		} else {
			// 按字符串比较
			if (srcField != null && newField != null) {
				String srcFieldStr = srcField.toString();
				if (srcFieldStr != null) {
					if (srcFieldStr.equals(newField.toString())) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Renders a changed value as "old >> **new**". For BigDecimal an arrow entity is added: 10 to
	 * 12 gives "10 >> **12**&uarr;", and 12 to 10 ends with "&darr;". Returns "" only for the
	 * equality cases checked at the top, which do not include the primary-key or text matches that
	 * compareField accepts.
	 */
	public static String displayCompareFieldValue(String newFieldName, Object srcField, Object newField) {
		// 都是空的返回空串
		if (srcField == null && newField == null) {
			return "";
		}
		if (srcField instanceof OrmLocaleValue && ((OrmLocaleValue) srcField).isEmpty()) {
			if (newField instanceof OrmLocaleValue && ((OrmLocaleValue) newField).isEmpty()) {
				return "";
			}
		}

		// Equal values give an empty cell rather than a comparison.
		if (newField != null && newField.equals(srcField)) {
			return "";
		} else if (srcField != null && srcField.equals(newField)) {
			return "";
		} else if (srcField instanceof BigDecimal && newField instanceof BigDecimal) {
			if (((BigDecimal) srcField).compareTo((BigDecimal) newField) == 0) {
				return "";
			} else if (((BigDecimal) srcField).compareTo((BigDecimal) newField) < 0) {
				return displayFieldValue(newFieldName, srcField) + " >> **"
						+ displayFieldValue(newFieldName, newField) + "**" + "&uarr;";
			} else if (((BigDecimal) srcField).compareTo((BigDecimal) newField) > 0) {
				return displayFieldValue(newFieldName, srcField) + " >> **"
						+ displayFieldValue(newFieldName, newField) + "**" + "&darr;";
			}
		}
		return displayFieldValue(newFieldName, srcField) + " >> **" + displayFieldValue(newFieldName, newField) + "**";

	}

	/**
	 * Turns one value into cell text, with null giving "". Enum-coded fields are looked up by
	 * field name and must hold Strings because of the casts. Change-type fields are bolded. Dates
	 * use the user's pattern, and Booleans use localized yes and no text. Referenced objects show
	 * a name or number, and any other value goes through appendLineFeed.
	 */
	public static String displayFieldValue(String newFieldName, Object newField) {

		if (newField == null) {
			return "";
		}

		// The field name, not the value type, selects the enum, so a field with an empty name
		// skips all of these lookups.
		if ("machiningtype".equals(newFieldName)) {
			return MachiningTypeEnum.getName((String) newField);
		}
		if ("inspectiontype".equals(newFieldName)) {
			return InspectionTypeEnum.getName((String) newField);
		}
		if ("processrelation".equals(newFieldName)) {
			return ProcessrelationEnum.getName((String) newField);
		}
		if ("oprsourcetype".equals(newFieldName)) {
			return OprsourceTypeEnum.getName((String) newField);
		}
		if ("oprstatus".equals(newFieldName)) {
			return OprStatusEnum.getName((String) newField);
		}
		if ("processseqtype".equals(newFieldName)) {
			return ProcessseqTypeEnum.getName((String) newField);
		}
		// Change-type columns are always shown in bold, even in unchanged modified rows.
		if ("prochangetype".equals(newFieldName)
				|| "oprchangetype".equals(newFieldName)
				|| "oprchangetype4".equals(newFieldName)) {
			return "**" + ChangeTypeEnum.getName((String) newField) + "**";
		}

		// The user's date format is fetched again on every date value rendered.
		if (newField instanceof Date) {
			Date d = (Date) newField;
			String format = InteServiceHelper.getUserFormat(UserServiceHelper.getCurrentUserId()).getDateFormat()
					.getDateFormat();
			SimpleDateFormat df = new SimpleDateFormat(format);
			return df.format(d);

		} else if (newField instanceof Boolean) {
			Boolean b = (Boolean) newField;

			return b ? ResManager.loadKDString("是", "SFCXManfteLogHelper_10", "mmc-sfc-business", new Object[0])
					: ResManager.loadKDString("否", "SFCXManfteLogHelper_11", "mmc-sfc-business", new Object[0]);

		} else if (newField instanceof DynamicObject) {

			DynamicObject dyo = (DynamicObject) newField;
			// 物料生产信息显示对应物料的名称
			if ("bd_materialmftinfo".equals(dyo.getDataEntityType().getName())) {
				DynamicObject materialDyObj = BusinessDataServiceHelper
						.loadSingle(dyo.getDynamicObject("masterid").getPkValue(), "bd_material");
				return materialDyObj.getString("name");

			}

			// The fallback order is name, then number, then the object's own toString.
			if (dyo.containsProperty("name") && dyo.getString("name") != null) {
				return dyo.getString("name");
			}
			if (dyo.containsProperty("number") && dyo.getString("number") != null) {
				return dyo.getString("number");
			}

			return dyo.toString();
		} else {

			return appendLineFeed(newField.toString());
		}

	}

	/**
	 * Strings shorter than 50 characters are returned unchanged. The input must be non-null
	 * because its length is read directly.
	 */
	public static String appendLineFeed(String str) {
		StringBuffer sb = new StringBuffer(str);

		// 每50个字符插入一个空格
		int spaceCount = str.length() / 50;
		if (spaceCount >= 1) {
			for (int i = 0; i < spaceCount; i++) {
				// Each earlier insert shifts the text right by one, hence the extra "+ i". For 120
				// chars, spaceCount = 2 and spaces land at index 50 and 101, giving 122 chars. For
				// exactly 100 chars the second space is appended at the end.
				sb.insert(50 * (i + 1) + i, " ");
			}
		}
		return sb.toString();
	}
	/**
	 * Scans only top-level properties, skipping entry collections. It returns the display name of
	 * the first property whose name matches, or null when none matches.
	 */
	public static String getPropertyAlias(IDataEntityType dt, String propertyName) {
		DynamicPropertyCollection dynPropColl = (DynamicPropertyCollection) dt.getProperties();
		Iterator<IDataEntityProperty> it = dynPropColl.iterator();
		while (it.hasNext()) {
			IDataEntityProperty dataEntityProp = it.next();
			if (!(dataEntityProp instanceof EntryProp)) {

				if (dataEntityProp.getName().equals(propertyName)) {

					return dataEntityProp.getDisplayName().toString();
				}
			}
		}
		return null;
	}

	/**
	 * First looks for an entry named entryName. For every other entry, it looks for a nested
	 * sub-entry with that name. A miss inside the matching entry does not stop the scan, and null
	 * is returned only after all entries have been checked.
	 */
	public static String getEntryPropertyAlias(IDataEntityType dt, String entryName, String propertyName) {
		DynamicPropertyCollection dynPropColl = (DynamicPropertyCollection) dt.getProperties();
		Iterator<IDataEntityProperty> it = dynPropColl.iterator();
		while (it.hasNext()) {
			IDataEntityProperty dataEntityProp = it.next();
			if (dataEntityProp instanceof EntryProp && dataEntityProp.getName().equals(entryName)) {

				DataEntityPropertyCollection entry = ((EntryProp) dataEntityProp)
						.getDynamicCollectionItemPropertyType().getProperties();
				Iterator<IDataEntityProperty> itEntry = entry.iterator();
				while (itEntry.hasNext()) {
					IDataEntityProperty dataEntityPropEntry = itEntry.next();
					if (dataEntityPropEntry.getName().equals(propertyName)) {
						return dataEntityPropEntry.getDisplayName().toString();
					}
				}
			} else if (dataEntityProp instanceof EntryProp) {
				// 在子单据体中查找
				DataEntityPropertyCollection entry = ((EntryProp) dataEntityProp)
						.getDynamicCollectionItemPropertyType().getProperties();
				Iterator<IDataEntityProperty> itEntry = entry.iterator();
				while (itEntry.hasNext()) {
					IDataEntityProperty dataEntityPropEntry = itEntry.next();
					if (dataEntityPropEntry instanceof EntryProp && dataEntityPropEntry.getName().equals(entryName)) {
						DataEntityPropertyCollection subEntry = ((EntryProp) dataEntityPropEntry)
								.getDynamicCollectionItemPropertyType().getProperties();
						Iterator<IDataEntityProperty> itSubEntry = subEntry.iterator();
						while (itSubEntry.hasNext()) {
							IDataEntityProperty dataEntityPropSubEntry = itSubEntry.next();
							if (dataEntityPropSubEntry.getName().equals(propertyName)) {
								return dataEntityPropSubEntry.getDisplayName().toString();
							}
						}
					}
				}

			}

		}
		return null;
	}

	/**
	 * Builds a comma-separated selection string. It starts with org, billno and version, adds the
	 * header fields bare, and prefixes entry fields with their entry name. The result therefore
	 * begins "org,billno,version,org,proentryentity.prochangetype", with org appearing twice
	 * because canLogBillField contains it.
	 */
	public static String getSrcBillSelects() {
		StringBuilder sb = new StringBuilder();
		sb.append("org");
		sb.append(",").append("billno");
		sb.append(",").append("version");
		for (String field : canLogBillField) {
			sb.append(",").append(field);
		}
		// Every column that genMDFormatString compares is listed here, so adding a field to a log
		// array also loads it from the source bill.
		for (String field : canLogProentryEntryField) {
			sb.append(",")
					.append("proentryentity")
					.append(".")
					.append(field);
		}
		for (String field : canLogProentryEntryChangeField) {
			sb.append(",")
					.append("proentryentity")
					.append(".")
					.append(field);
		}
		for (String field : canLogOprentryEntryField) {
			sb.append(",")
					.append("oprentryentity")
					.append(".")
					.append(field);
		}
		for (String field : canLogOprentryEntryChangeField) {
			sb.append(",")
					.append("oprentryentity")
					.append(".")
					.append(field);
		}
		// Entry fields follow the same array order as the log table columns, with the process
		// sequence entry first and then the operation entry.
		return sb.toString();
	}
}
