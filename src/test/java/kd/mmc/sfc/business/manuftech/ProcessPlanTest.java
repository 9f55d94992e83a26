/*
 * Tests process-plan (sfc_manftech) logic: the merge check, the change log built from a change
 * bill, and creating and reversing process report bills. The plan() builder saves a plan with one
 * sequence row and one operation row for a given production order. load() reloads plans from the
 * store before they are passed to the merge checker. Report tests first save a plan with bill
 * number MO1, a person M1 and an activity HD1. They then drive SfcCreateProcessReportBusiness
 * through report(), which fixes the order, sequence and quantity field.
 */
package kd.mmc.sfc.business.manuftech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.business.StoreTestSupport;

class ProcessPlanTest extends StoreTestSupport {

	/** A process plan of an order with one sequence row and one operation row. */
	private DynamicObject plan(String billno, long orderId, Object... oprFields) {
		// Every plan has plan type A, sequence 1 and operation 10, with outsourced machining type
		// 1002 and quantity 10. Two plans built with the same extra fields therefore agree on
		// everything the merge check compares.
		DynamicObject plan = set(BusinessDataServiceHelper.newDynamicObject("sfc_manftech"), "billno", billno, "org_id", ORG,
				"plantype", "A", "manufactureorderid", orderId);
		set(plan.getDynamicObjectCollection("proentryentity").addNew(), "processseq", "1", "processseqname", "主序列");
		set(plan.getDynamicObjectCollection("oprentryentity").addNew(), "oprparent", "1", "oprno", "10", "oprdescription", "车削",
				"machiningtype", "1002", "oprqty", new BigDecimal("10"));
		set(plan.getDynamicObjectCollection("oprentryentity").get(0), oprFields);
		SaveServiceHelper.save(new DynamicObject[] { plan });
		return plan;
	}

	/**
	 * Reloads each plan by primary key, so the checker works on stored values, including edits
	 * saved after plan() returned.
	 */
	private static DynamicObject[] load(DynamicObject... plans) {
		DynamicObject[] loaded = new DynamicObject[plans.length];
		for (int i = 0; i < plans.length; i++) {
			loaded[i] = BusinessDataServiceHelper.loadSingle(plans[i].getPkValue(), "sfc_manftech");
		}
		return loaded;
	}

	private static Map<Object, String> orders(Object... idAndNo) {
		Map<Object, String> orders = new HashMap<>();
		// Arguments alternate id and bill number. An odd count throws
		// ArrayIndexOutOfBoundsException and a non-String number throws ClassCastException.
		for (int i = 0; i < idAndNo.length; i += 2) {
			orders.put(idAndNo[i], (String) idAndNo[i + 1]);
		}
		return orders;
	}

	@Test
	void plansThatAgreePassTheMergeCheck() {
		DynamicObject a = plan("GX1", 1L);
		DynamicObject b = plan("GX2", 2L);
		Map<Object, String> orders = orders(1L, "MO1", 2L, "MO2");

		// When the plans agree, the check is expected to remove each order it finds a plan for,
		// leaving the map empty.
		ManuftecMergeChecker.checkManuftech(load(a, b), orders);

		assertTrue(orders.isEmpty());
	}

	@Test
	void mergeCheckReportsTheFirstDifference() {
		DynamicObject a = plan("GX1", 1L);
		// Each of the next three plans differs from plan a in one place: head plan type, sequence
		// name, or supplier on the outsourced operation.
		DynamicObject headDiffers = set(plan("GX2", 2L), "plantype", "B");
		DynamicObject sequenceDiffers = plan("GX3", 3L);
		sequenceDiffers.getDynamicObjectCollection("proentryentity").get(0).set("processseqname", "返工序列");
		DynamicObject supplierDiffers = plan("GX4", 4L, "supplier", save("bd_supplier", "number", "S1", "name", "协作厂"));
		// The head and sequence edits happen after plan() saved them, so they are saved again; the
		// supplier plan was saved with its supplier inside plan().
		SaveServiceHelper.save(new DynamicObject[] { headDiffers, sequenceDiffers });

		// The last case checks plan a against an order map that also lists order 9, which has no
		// plan.
		List<String> messages = Arrays.asList(
				assertThrows(KDBizException.class, () -> ManuftecMergeChecker.checkManuftech(load(a, headDiffers), orders())).getMessage(),
				assertThrows(KDBizException.class, () -> ManuftecMergeChecker.checkManuftech(load(a, sequenceDiffers), orders())).getMessage(),
				assertThrows(KDBizException.class, () -> ManuftecMergeChecker.checkManuftech(load(a, supplierDiffers), orders())).getMessage(),
				assertThrows(KDBizException.class, () -> ManuftecMergeChecker.checkManuftech(load(a), orders(1L, "MO1", 9L, "MO9"))).getMessage());

		// Each message names the differing plan's bill number and the field, and for entry fields
		// the row number too. The missing plan is reported by the order's number.
		assertEquals(Arrays.asList("工序计划[GX2]合并单失败:计划类型不一致。", "工序计划[GX3]合并单失败:工序序列分录第[1]行序列名称不一致。",
				"工序计划[GX4]合并单失败:工序分录第[1]行加工类型为委外加工，建议供应商不一致。", "生产工单[MO9]不存在工序计划，请检查"), messages);
	}

	@Test
	void changeLogShowsChangedNewAndCancelledRows() {
		// The source plan is reloaded so its entries carry stored primary keys for the change rows
		// to point at.
		DynamicObject src = BusinessDataServiceHelper.loadSingle(plan("GX1", 1L).getPkValue(), "sfc_manftech");
		DynamicObject otherOrg = save("bos_org", "number", "O2", "name", "二厂");
		// The deprecated Date constructor counts years from 1900 and months from zero; the log
		// below checks the day it formats to.
		DynamicObject change = set(BusinessDataServiceHelper.newDynamicObject("sfc_xmanftech"), "billno", "BG1", "org", otherOrg,
				"modifier_id", USER, "changedate", new Date(126, 2, 5), "version", "2", "reason", "改型");
		set(change.getDynamicObjectCollection("proentryentity").addNew(), "prochangetype", "B", "processseq", "1",
				"processseqname", "副序列", "proentryid", src.getDynamicObjectCollection("proentryentity").get(0).getPkValue());
		set(change.getDynamicObjectCollection("proentryentity").addNew(), "prochangetype", "A", "processseq", "2", "processseqname", "新序列");
		set(change.getDynamicObjectCollection("oprentryentity").addNew(), "oprchangetype", "C", "oprparent", "1", "oprno", "10",
				"oprentryid", src.getDynamicObjectCollection("oprentryentity").get(0).getPkValue());

		// The result maps the change-bill key and each entry key to a Markdown fragment, with
		// headings and table rows built with pipes.
		Map<String, String> log = SFCXManfteLogHelper.compareOrderBillNXOrderBill(src, change, new HashMap<>());

		assertTrue(log.get("sfc_xmanftech").contains("> 变更人：张三"));
		assertTrue(log.get("sfc_xmanftech").contains("> 变更单日期：2026-03-05"));
		// The organisation row shows the source org name and the change bill's org name side by
		// side.
		assertTrue(log.get("sfc_xmanftech").contains("|生产组织|维修厂|二厂|"));
		String sequences = log.get("proentryentity");
		assertTrue(sequences.startsWith("\n#### 工序序列变更内容 ####\n|变更类型|序列号|序列名称|"));
		// Change types are expected to render as follows: B as a modified row showing old >> new,
		// A as a new row in italics, and C as a cancelled row in strikethrough.
		assertTrue(sequences.contains("****修改****|1|主序列 >> **副序列**|"));
		assertTrue(sequences.contains("|***新增***|*2*|*新序列*|"));
		assertTrue(log.get("oprentryentity").contains("|~~**取消**~~|~~1~~|~~10~~|"));
		change.getDynamicObjectCollection("oprentryentity").get(0).set("oprchangetype", "B");
		change.getDynamicObjectCollection("oprentryentity").get(0).set("oprqty", new BigDecimal("10.5"));
		// Turning the operation row into a modification with quantity 10.5 (was 10) is expected to
		// show the new value with an upward arrow.
		assertTrue(SFCXManfteLogHelper.compareOrderBillNXOrderBill(src, change, new HashMap<>()).get("oprentryentity").contains(" >> **10.5**&uarr;|"));
	}

	@Test
	void changeLogHelpersDisplayValues() {
		DynamicObject material = save("bd_material", "number", "WL1", "name", "轴承");
		DynamicObject mftInfo = save("bd_materialmftinfo", "number", "WL1", "masterid", material);
		// A 120-character text checks where appendLineFeed inserts characters.
		char[] text = new char[120];
		Arrays.fill(text, 'x');

		// The select list is a comma-joined field string; only its start and end are checked.
		assertTrue(SFCXManfteLogHelper.getSrcBillSelects().startsWith("org,billno,version,org,proentryentity.prochangetype,"));
		assertTrue(SFCXManfteLogHelper.getSrcBillSelects().endsWith(",oprentryentity.collaborative,oprentryentity.storagepoint"));
		// Display values are expected to map machining type 1002 to its label, a Date to a day
		// string, TRUE to a yes label, and a manufacturing-info row to its master material's name.
		assertEquals("委外加工", SFCXManfteLogHelper.displayFieldValue("machiningtype", "1002"));
		assertEquals("2026-03-05", SFCXManfteLogHelper.displayFieldValue("x", new Date(126, 2, 5)));
		assertEquals("是", SFCXManfteLogHelper.displayFieldValue("x", Boolean.TRUE));
		assertEquals("轴承", SFCXManfteLogHelper.displayFieldValue("material", BusinessDataServiceHelper.loadSingle(mftInfo.getPkValue(), "bd_materialmftinfo")));
		// 120 characters in and 122 out means two characters are added, with a space expected at
		// index 50.
		assertEquals(122, SFCXManfteLogHelper.appendLineFeed(new String(text)).length());
		assertEquals(' ', SFCXManfteLogHelper.appendLineFeed(new String(text)).charAt(50));
	}

	/**
	 * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, Object> map(Object... keyAndValue) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keyAndValue.length; i += 2) {
			map.put((String) keyAndValue[i], keyAndValue[i + 1]);
		}
		return map;
	}

	/**
	 * Reports order MO1, sequence 1 and the given operation, using one summary row, one person row
	 * and one activity row.
	 */
	private Map<String, Object> report(String oprno, Map<String, Object> sum, Map<String, Object> person, Map<String, Object> activity) {
		return new SfcCreateProcessReportBusiness().createReportBill("MO1", "1", oprno, "qty", Collections.singletonList(sum),
				Collections.singletonList(person), Collections.singletonList(activity), null);
	}

	@Test
	void createReportBillPushesAndSavesAReportOfTheOperation() {
		plan("MO1", 1L);
		save("mpdm_manuperson", "number", "M1", "name", "李四");
		save("mpdm_activity", "number", "HD1", "name", "装夹");

		// The input asks for completed 8, qualified 9, scrap 1 and work waste 2.
		Map<String, Object> result = report("10", map("completqty", "8", "qualifyqty", "9", "scrapqty", "1", "workwasteqty", "2"),
				map("userno", "M1", "qtyfield", "8"), map("repactivity", "HD1", "repbaseqty", "1", "repactualqty", "2"));

		assertEquals(Boolean.TRUE, result.get("success"));
		DynamicObject bill = BusinessDataServiceHelper.loadSingle("sfc_processreportbill", "", new QFilter("billno", "=", result.get("message")).toArray());
		DynamicObject sum = bill.getDynamicObjectCollection("sumentry").get(0);
		assertEquals("MO1", sum.getString("manufacturenun"));
		// Quantities are compared with compareTo so that scale differences such as 8 and 8.00
		// still match.
		assertEquals(0, new BigDecimal("8").compareTo(sum.getBigDecimal("completqty")));
		// The qualified 9 passed in is expected to come back as 8, the same as the completed
		// quantity.
		assertEquals(0, new BigDecimal("8").compareTo(sum.getBigDecimal("qualifyqty")));
		// Scrap 1 plus work waste 2 is expected to give a junk quantity of 3.
		assertEquals(0, new BigDecimal("3").compareTo(sum.getBigDecimal("junkqty")));
		assertEquals("李四", sum.getDynamicObjectCollection("childreportentity").get(0).getDynamicObject("userno").getString("name"));
		assertEquals(0, new BigDecimal("8").compareTo(sum.getDynamicObjectCollection("childreportentity").get(0).getBigDecimal("qtyfield")));
		assertEquals("装夹", sum.getDynamicObjectCollection("repsubentryentity").get(0).getDynamicObject("repactivity").getString("name"));
	}

	@Test
	void createReportBillRejectsBadInput() {
		plan("MO1", 1L);
		save("mpdm_manuperson", "number", "M1", "name", "李四");
		save("mpdm_activity", "number", "HD1", "name", "装夹");
		Map<String, Object> person = map("userno", "M1");
		Map<String, Object> activity = map("repactivity", "HD1");
		SfcCreateProcessReportBusiness business = new SfcCreateProcessReportBusiness();

		// Error codes expected: an empty order number gives sfc.100001; operation 99, which is not
		// on the plan, gives 100002; a completed quantity of 0 gives 100004; a negative rework
		// quantity gives 100005.
		assertEquals("sfc.100001", business.createReportBill("", "1", "10", "qty", null, null, null, null).get("errorCode"));
		assertEquals("sfc.100002", report("99", map("completqty", "1"), person, activity).get("errorCode"));
		assertEquals("sfc.100004", report("10", map("completqty", "0"), person, activity).get("errorCode"));
		assertEquals("sfc.100005", report("10", map("completqty", "1", "reworkqty", "-1"), person, activity).get("errorCode"));
		// A completed quantity of 11 exceeds the operation's quantity of 10 and is expected to
		// throw, as is an unknown person, an unknown activity, an unknown resource or an unknown
		// formula.
		assertThrows(KDBizException.class, () -> report("10", map("completqty", "11"), person, activity));
		assertThrows(KDBizException.class, () -> report("10", map("completqty", "1"), map("userno", "M9"), activity));
		assertThrows(KDBizException.class, () -> report("10", map("completqty", "1"), person, map("repactivity", "HD9")));
		assertThrows(KDBizException.class, () -> report("10", map("completqty", "1"), person, map("repactivity", "HD1", "represources", "R9")));
		assertThrows(KDBizException.class, () -> report("10", map("completqty", "1"), person, map("repactivity", "HD1", "actstandardformula", "F9")));
	}

	@Test
	void reportChargeAgainstReversesTheSummaryRow() {
		plan("MO1", 1L);
		save("mpdm_manuperson", "number", "M1", "name", "李四");
		save("mpdm_activity", "number", "HD1", "name", "装夹");
		// The message of a successful report is the new bill number, used here to find the bill.
		String billno = (String) report("10", map("completqty", "8"), map("userno", "M1"), map("repactivity", "HD1")).get("message");
		DynamicObject bill = BusinessDataServiceHelper.loadSingle("sfc_processreportbill", "", new QFilter("billno", "=", billno).toArray());
		// The report date is moved to the first of the month, so the reversal dates below fall
		// after it.
		SaveServiceHelper.save(new DynamicObject[] { set(bill, "reportdate", new Date(126, 2, 1)) });
		SfcCreateProcessReportBusiness business = new SfcCreateProcessReportBusiness();

		// The reversal takes a reason and two date strings; the second date is expected to become
		// the reversal's book date.
		Map<String, Object> result = business.reportChargeAgainst(billno, "MO1", "10", "报错数量", "2026-03-05", "2026-03-06");

		assertEquals(Boolean.TRUE, result.get("success"));
		String reversalNo = result.get("message").toString().trim();
		DynamicObject reversal = BusinessDataServiceHelper.loadSingle("sfc_processreportbill", "", new QFilter("billno", "=", reversalNo).toArray());
		assertEquals("报错数量", reversal.getString("careason"));
		assertEquals(new Date(126, 2, 6), reversal.getDate("bookdate"));
		// The reversal negates the summary row, so completed 8 becomes -8.
		assertEquals(0, new BigDecimal("-8").compareTo(reversal.getDynamicObjectCollection("sumentry").get(0).getBigDecimal("completqty")));

		// Error codes expected: an unknown bill gives sfc.100001; a missing date gives 100003; a
		// second date one day before the first gives 100004; dates before the report date give
		// 100005.
		assertEquals("sfc.100001", business.reportChargeAgainst("X", null, null, "", "2026-03-05", null).get("errorCode"));
		assertEquals("sfc.100003", business.reportChargeAgainst(billno, null, null, "", null, null).get("errorCode"));
		assertEquals("sfc.100004", business.reportChargeAgainst(billno, null, null, "", "2026-03-05", "2026-03-04").get("errorCode"));
		assertEquals("sfc.100005", business.reportChargeAgainst(billno, null, null, "", "2026-02-01", "2026-02-02").get("errorCode"));
		// With the report time later on the first of the month, reversal dates on that same day
		// are still expected to succeed.
		SaveServiceHelper.save(new DynamicObject[] { set(bill, "reportdate", new Date(126, 2, 1, 10, 0)) });
		assertEquals(Boolean.TRUE, business.reportChargeAgainst(billno, null, null, "", "2026-03-01", "2026-03-01").get("success"));
		// A row with key INV0004 and value 1 is written to the system parameter table on the scm
		// route. After that, the pair of dates refused above with sfc.100004 is expected to
		// succeed.
		SqlBuilder param = new SqlBuilder();
		param.append("INSERT INTO t_sysparam (fentity, fkey, fvalue) VALUES (?, ?, ?)", "sbs_scmcapplevelparam", "INV0004", "1");
		DB.execute(new DBRoute("scm"), param);
		assertEquals(Boolean.TRUE, business.reportChargeAgainst(billno, null, null, "", "2026-03-05", "2026-03-04").get("success"));
	}
}
