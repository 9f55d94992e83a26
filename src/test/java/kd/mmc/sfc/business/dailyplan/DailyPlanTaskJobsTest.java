/*
 * Tests the daily-plan helpers against the store that StoreTestSupport provides. Each test saves
 * the bills it needs, such as saved filters, task relations, tasks, plans and work orders. It then
 * calls a DailyPlanHelper or DailyPlanToCoorHelper method and checks what comes back or what was
 * written to the saved plan. The plan helper is bound to the shared view, so opened forms can be
 * inspected through forms. The plan() builder saves a head and any number of operation entries in
 * one call, so most tests build their data in a few lines.
 */
package kd.mmc.sfc.business.dailyplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.business.StoreTestSupport;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanCoorFilterBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanFilterBean;

class DailyPlanTaskJobsTest extends StoreTestSupport {

	/**
	 * Each call returns a fresh helper bound to the shared view, so a test can call helper() twice
	 * without carrying state between calls.
	 */
	private DailyPlanHelper helper() {
		DailyPlanHelper helper = new DailyPlanHelper();
		helper.setPlatView(view);
		return helper;
	}

	/** A saved plan with one operation entry per field list. */
	private DynamicObject plan(Object[] head, Object[]... entries) {
		// Head fields go in first, then the organisation is set to ORG on every plan, so a head
		// array may omit the org but cannot change it.
		DynamicObject plan = set(BusinessDataServiceHelper.newDynamicObject("sfc_dailyplan"), head);
		set(plan, "org_id", ORG);
		// Each varargs array becomes one new row of oprentryentity, in the order given; with no
		// entry arrays the plan is saved with an empty entry.
		for (Object[] entry : entries) {
			set(plan.getDynamicObjectCollection("oprentryentity").addNew(), entry);
		}
		// The plan is saved before it is returned, so callers can read its id and reload it.
		SaveServiceHelper.save(new DynamicObject[] { plan });
		return plan;
	}

	/**
	 * Wraps loose values in an array so that several field lists can be passed to plan() as
	 * separate varargs arguments.
	 */
	private static Object[] of(Object... values) {
		return values;
	}

	/**
	 * Adds one row to a multi-select base-data field and points its fbasedataid at the target
	 * object.
	 */
	private static void addRef(DynamicObject bill, String mulref, DynamicObject target) {
		bill.getDynamicObjectCollection(mulref).addNew().set("fbasedataid", target);
	}

	@Test
	void filterBeansComeFromTheUsersSavedFilters() {
		DynamicObject welder = save("mpdm_professiona", "number", "P1", "name", "焊工");
		DynamicObject project = save("pmpd_project", "number", "J1", "name", "C919");
		// The user filter is owned by USER and holds both the plan fields and the info fields
		// (informer, receiver, switch flag), so one saved row feeds both buildFilterBean and
		// buildInfoFilterBean.
		DynamicObject filter = set(BusinessDataServiceHelper.newDynamicObject("sfc_dailyplan_filter"), "user_id", USER,
				"profession", welder, "plantime", new Date(5000L), "ordertaskstatus", "A", "infoprofession", welder,
				"informer_id", USER, "receiveuser_id", USER, "isswitchtoand", true);
		addRef(filter, "mulproject", project);
		addRef(filter, "multipro", welder);
		DynamicObject coor = set(BusinessDataServiceHelper.newDynamicObject("sfc_dailycoor_filter"), "couser_id", USER,
				"isplaneproject", true, "coprofession", welder, "providetime", new Date(7000L));
		addRef(coor, "coproject", project);
		SaveServiceHelper.save(new DynamicObject[] { filter, coor });
		DailyPlanHelper helper = helper();

		DailyPlanFilterBean bean = helper.buildFilterBean();
		DailyPlanFilterBean info = helper.buildInfoFilterBean();
		Map<String, Object> his = new HashMap<>();
		// buildHisFilterBean takes bare ids under these keys and is expected to resolve them into
		// full objects, as the name checks below show.
		his.put("newProfession", id(welder));
		his.put("newMulProjectIds", Collections.singletonList(id(project)));
		DailyPlanFilterBean hisBean = helper.buildHisFilterBean(his);
		DailyPlanCoorFilterBean coorBean = new DailyPlanToCoorHelper().buildCoorFilterBean();

		assertEquals(ORG, bean.getOrgId());
		assertEquals("焊工", bean.getProfession().getString("name"));
		assertEquals(new Date(5000L), bean.getPlantime());
		assertEquals("A", bean.getOrderTaskStatus());
		// The project list comes back as multi-select rows, so it is turned into primary keys
		// before being compared with the single saved project id.
		assertEquals(Collections.singletonList(id(project)), kd.bd.mpdm.common.utils.MulBaseDataUtils.getPkValuesByMulData(bean.getMulProjects()));
		// The receiver is USER, so the name checked here is the one StoreTestSupport gives that
		// user.
		assertEquals("张三", info.getReceiveUser().getString("name"));
		assertTrue(info.isIsSwitchToAnd());
		assertEquals(1, info.getMultiPro().size());
		assertEquals("焊工", hisBean.getProfession().getString("name"));
		assertEquals("C919", hisBean.getMulProjects().get(0).getString("name"));
		assertTrue(coorBean.getIsPlaneProject());
		assertEquals(new Date(7000L), coorBean.getProvideTime());
		assertEquals(1, coorBean.getCoproject().size());
		// Switching the current user to 8 is expected to make each of the three builders return
		// null.
		kd.bos.context.RequestContext.get().setCurrUserId(8L);
		assertNull(helper.buildFilterBean());
		assertNull(helper.buildInfoFilterBean());
		assertNull(new DailyPlanToCoorHelper().buildCoorFilterBean());
	}

	@Test
	void relatedTasksWithoutPlanAreFoundPerSourceEntry() {
		// Three relations point the same source entry 100 at tasks 7, 8 and 9, so that entry
		// should map to all three task ids.
		for (long task : new long[] { 7L, 8L, 9L }) {
			save("fmm_task_relations", "sourcebilltype", "sfc_mromanuftech", "sourcebillentryid", "100", "targetbillid", task);
		}
		save("fmm_task_relations", "sourcebilltype", "sfc_mromanuftech", "sourcebillentryid", "200", "targetbillid", 5L);
		// This relation shares entry id 100 but has a different source bill type, so task 6 must
		// not appear in either map.
		save("fmm_task_relations", "sourcebilltype", "pom_mroorder", "sourcebillentryid", "100", "targetbillid", 6L);
		DailyPlanHelper helper = helper();
		helper.setTechEntryPKs(new HashSet<>(Arrays.asList(100L, 200L)));
		// The same entry ids are set both as longs and as strings because the helper keeps both
		// sets.
		helper.setStrtechEntryPKs(new HashSet<>(Arrays.asList("100", "200")));
		Map<Long, Object> expectedRelations = new HashMap<>();
		expectedRelations.put(100L, new HashSet<>(Arrays.asList(7L, 8L, 9L)));
		expectedRelations.put(200L, Collections.singleton(5L));
		// Before any plan exists, both source entries are expected with all their tasks: 100 with
		// {7, 8, 9} and 200 with {5}.
		assertEquals(expectedRelations, new HashMap<>(helper.getDailyPlanOprDataForBOTP()));

		// Plan A already covers task 7 for entry 100, while plan B references entry 100 without a
		// task.
		plan(of("billno", "A"), of("srcbillentryid", 100L, "pmtstask_id", 7L));
		plan(of("billno", "B"), of("srcbillentryid", 100L));

		// After those plans are saved, entry 100 is expected with only 8 and 9, and entry 200 is
		// no longer expected at all; both query methods must agree.
		Map<Long, Object> expected = Collections.singletonMap(100L, new HashSet<>(Arrays.asList(8L, 9L)));
		assertEquals(expected, new HashMap<>(helper.getDailyPlanOprData()));
		assertEquals(expected, new HashMap<>(helper.getDailyPlanOprDataForBOTP()));
	}

	@Test
	void completeDailyPlanFillsTaskDataOnce() {
		// The saved task T0 is the predecessor of T1, with relation FS and a delay of 2, so the
		// plan entry must receive one predecessor row.
		DynamicObject before = save("pmts_task", "number", "T0", "name", "拆卸");
		DynamicObject task = BusinessDataServiceHelper.newDynamicObject("pmts_task");
		set(task, "number", "T1", "name", "安装", "planstartdate", new Date(1000L), "planenddate", new Date(9000L));
		set(task.getDynamicObjectCollection("prepositiontaskentry").addNew(), "prepositiontask", before, "taskrelation", "FS",
				"predelayed", new BigDecimal("2"));
		SaveServiceHelper.save(new DynamicObject[] { task });
		DynamicObject plan = plan(of("billno", "A"), of("pmtstask", task));
		DynamicObject loaded = BusinessDataServiceHelper.loadSingle(id(plan), "sfc_dailyplan");

		// Running completeDailyPlan twice on the same loaded plan checks that it fills data once:
		// the predecessor list still has exactly one row afterwards.
		helper().completeDailyPlan(new DynamicObject[] { loaded });
		helper().completeDailyPlan(new DynamicObject[] { loaded });

		assertEquals("T1", loaded.getString("taskno"));
		assertEquals("安装", loaded.getString("taskname"));
		assertEquals(new Date(9000L), loaded.getDate("endtime"));
		DynamicObject row = loaded.getDynamicObjectCollection("oprentryentity").get(0);
		assertEquals(new Date(1000L), row.getDate("taskbegintime"));
		DynamicObjectCollection pre = row.getDynamicObjectCollection("prepositiontaskentry");
		assertEquals(1, pre.size());
		assertEquals("拆卸", pre.get(0).getDynamicObject("pretask").getString("name"));
		assertEquals("FS", pre.get(0).getString("pretaskrelation"));
		// isfilltask is expected to be set on the plan once the task data has been filled.
		assertTrue(loaded.getBoolean("isfilltask"));
	}

	@Test
	void statusTypeAndTimeHelpers() {
		// Both plans share the window from 1000 to 2000 ms; they differ only in bizstatus and in
		// the important flag.
		DynamicObject ready = plan(of("bizstatus", "B", "taskstatus", "B", "isimportant", true, "begintime", new Date(1000L), "endtime", new Date(2000L)));
		DynamicObject draft = plan(of("bizstatus", "A", "taskstatus", "B", "begintime", new Date(1000L), "endtime", new Date(2000L)));
		DailyPlanHelper helper = helper();

		// Only the plan with bizstatus B passes; the draft plan and an id with no plan (-1) both
		// fail.
		assertTrue(helper.validateTransmitStatus(id(ready)));
		assertFalse(helper.validateTransmitStatus(id(draft)));
		assertFalse(helper.validateTransmitStatus(-1L));
		// Expected by time: for the important plan, 1500 (inside the window) gives important and
		// 3000 (after the end) gives both. For the draft plan, 999 (before the start) gives error
		// and 2000 (the end itself) gives null.
		assertEquals("important", DailyPlanHelper.getTaskType(String.valueOf(id(ready)), 1500L));
		assertEquals("both", DailyPlanHelper.getTaskType(String.valueOf(id(ready)), 3000L));
		assertEquals("error", DailyPlanHelper.getTaskType(String.valueOf(id(draft)), 999L));
		assertNull(DailyPlanHelper.getTaskType(String.valueOf(id(draft)), 2000L));
		// The task id is read from a JSON string whose value is text, parsed to a Long; a missing
		// key yields null.
		assertEquals(Long.valueOf(42L), helper.getTaskId("{\"taskId\":\"42\"}"));
		assertNull(helper.getTaskId("{}"));
		// 8*3600+5*60+9 = 29109 seconds is expected to format as zero-padded hours, minutes and
		// seconds.
		assertEquals("08:05:09", DailyPlanHelper.secToTime(8 * 3600 + 5 * 60 + 9));
		// The expected value is multiplied by 1000, so timeToSeconds(8, 5, 9) must return
		// 29109000, a count of milliseconds.
		assertEquals((8 * 3600 + 5 * 60 + 9) * 1000, DailyPlanHelper.timeToSeconds(8, 5, 9));
	}

	@Test
	void queryMROOrderFindsTheExceptionOrdersOfTheFilter() {
		DynamicObject project = save("pmpd_project", "number", "J1", "name", "C919");
		DynamicObject welder = save("mpdm_professiona", "number", "P1", "name", "焊工");
		DynamicObject filter = set(BusinessDataServiceHelper.newDynamicObject("sfc_dailyplan_filter"), "user_id", USER, "profession", welder);
		addRef(filter, "mulproject", project);
		SaveServiceHelper.save(new DynamicObject[] { filter });
		// Each row gives an order's bill number, exception type id, bill status and entry task
		// status. Each of WO2 to WO4 differs from WO1 in exactly one of these, so only WO1 should
		// match.
		for (Object[] order : new Object[][] { { "WO1", 3L, "C", "A" }, { "WO2", 0L, "C", "A" }, { "WO3", 3L, "A", "A" }, { "WO4", 3L, "C", "B" } }) {
			DynamicObject bill = set(BusinessDataServiceHelper.newDynamicObject("pom_mroorder"), "billno", order[0], "dailyexptype_id",
					order[1], "billstatus", order[2], "org_id", ORG);
			set(bill.getDynamicObjectCollection("treeentryentity").addNew(), "taskstatus", order[3], "bizstatus", "A", "project", project);
			SaveServiceHelper.save(new DynamicObject[] { bill });
		}

		// The query reads the current user's saved filter: its profession comes back as a string
		// id, and its project restricts the work-order entries.
		Map<String, Object> result = helper().queryMROOrder();

		assertEquals(String.valueOf(id(welder)), result.get("profession"));
		DynamicObjectCollection rows = (DynamicObjectCollection) result.get("mroOrderEntity");
		assertEquals(1, rows.size());
		assertEquals("WO1", rows.get(0).getString("billno"));
		assertEquals(id(project), rows.get(0).getLong("treeentryentity.project"));
		// After the filter's profession is cleared, the profession key is expected to be null
		// while the same single order is still found.
		SaveServiceHelper.save(new DynamicObject[] { set(filter, "profession", null) });
		Map<String, Object> withoutProfession = helper().queryMROOrder();
		assertNull(withoutProfession.get("profession"));
		assertEquals(1, ((DynamicObjectCollection) withoutProfession.get("mroOrderEntity")).size());
	}

	@Test
	void noticeIsWrittenOnEveryOperationEntry() {
		DynamicObject welder = save("mpdm_professiona", "number", "P1", "name", "焊工");
		DynamicObject plan = plan(of("billno", "A"), of("techno", "T1"), of("techno", "T2"));
		DynamicObject receiver = save("bos_user", "number", "U2", "name", "赵六");
		DailyPlanHelper helper = helper();
		// openDpForm is expected to record the inform form, so its settings can be checked after
		// tranParameter runs.
		helper.openDpForm(null, "请配合");
		DynamicObject picked = set(BusinessDataServiceHelper.newDynamicObject("sfc_dailyplan_filter"));
		addRef(picked, "multipro", welder);
		Map<String, Object> returned = new HashMap<>();
		returned.put("txt", "请配合");
		returned.put("informer", receiver);
		returned.put("user", USER);
		// These keys mimic the values the inform form returns on close: text, notifier, informer
		// and picked professions.
		returned.put("baseData", picked.getDynamicObjectCollection("multipro"));

		// The returned values are written to every operation row of the plan whose id is given as
		// a string.
		helper.tranParameter(returned, String.valueOf(id(plan)));

		// The opened form is expected to be modal and to carry the user as a custom parameter,
		// with a close callback on this action id.
		assertEquals("sfc_dailyplaninform", forms.get(0).getFormId());
		assertEquals(ShowType.Modal, forms.get(0).getOpenStyle().getShowType());
		assertEquals(USER, forms.get(0).getCustomParams().get("user"));
		assertEquals("infotext_information", forms.get(0).getCloseCallBack().getActionId());
		// The plan is reloaded from the store, so these checks see what tranParameter saved and
		// not the in-memory object.
		for (DynamicObject row : BusinessDataServiceHelper.loadSingle(id(plan), "sfc_dailyplan").getDynamicObjectCollection("oprentryentity")) {
			assertEquals("请配合", row.getString("informcontext"));
			assertEquals(id(receiver), row.getLong("notifier"));
			assertEquals(USER, row.getLong("informer"));
			assertEquals(id(welder), row.getDynamicObjectCollection("multiprofession").get(0).getLong("fbasedataid"));
		}
		// This longer text checks how the inform context is truncated.
		returned.put("txt", "请配合完成三号机位左侧起落架的拆装并复查液压管路");
		helper.tranParameter(returned, String.valueOf(id(plan)));
		DynamicObject row = BusinessDataServiceHelper.loadSingle(id(plan), "sfc_dailyplan").getDynamicObjectCollection("oprentryentity").get(0);
		// The short field keeps only the first 15 characters, while the full text goes into
		// informcontext_tag.
		assertEquals("请配合完成三号机位左侧起落架的", row.getString("informcontext"));
		assertEquals("请配合完成三号机位左侧起落架的拆装并复查液压管路", row.getString("informcontext_tag"));
	}

	/**
	 * Collects the primary keys of the rows a push would send, in selection order.
	 */
	private static List<Object> pks(PushArgs args) {
		List<Object> pks = new ArrayList<>();
		for (ListSelectedRow row : args.getSelectedRows()) {
			pks.add(row.getPrimaryKeyValue());
		}
		return pks;
	}

	@Test
	void followUpBillsArePushedFromThePlanOrItsWorkOrders() {
		DynamicObject wo1 = save("pom_mroorder", "billno", "WO1");
		DynamicObject wo2 = save("pom_mroorder", "billno", "WO2");
		DynamicObject plan = plan(of("billno", "A"), of("orderno", "WO1"), of("orderno", "WO2"));
		DailyPlanHelper helper = helper();
		Long planId = id(plan);

		// These three pushes are checked only for their target bill type.
		assertEquals("pmtm_workappointment", helper.workAppointBill(planId).getTargetEntityNumber());
		assertEquals("msplan_otherneedplan", helper.otherNeedBill(planId).getTargetEntityNumber());
		assertEquals("sfc_staffneeds", helper.staffBill(planId).getTargetEntityNumber());
		// The requisition push uses the plan itself as its single source row.
		PushArgs req = helper.reqBillApply(planId);
		assertEquals(Arrays.asList("sfc_dailyplan", "im_mdc_mftreqbill"), Arrays.asList(req.getSourceEntityNumber(), req.getTargetEntityNumber()));
		assertEquals(Collections.singletonList(planId), pks(req));
		// Coordination, SWS and NRC pushes are expected to select the work orders named by the
		// plan's entries, in entry order (WO1 then WO2).
		List<Object> orders = Arrays.asList(id(wo1), id(wo2));
		assertEquals(orders, pks(helper.coorBillApply(planId)));
		assertEquals("pom_coordination", helper.coorBillApply(planId).getTargetEntityNumber());
		assertEquals(orders, pks(helper.swsBillApply(planId)));
		assertEquals("pom_mrosws", helper.swsBillApply(planId).getTargetEntityNumber());
		assertEquals(orders, pks(helper.nrcBillApply(planId)));
		assertEquals("pom_mronrc", helper.nrcBillApply(planId).getTargetEntityNumber());
	}

	@Test
	void coordinationSourcesOfExistingPlans() {
		// An entry with source bill id 0 is expected to be ignored, so only 50 is collected.
		plan(of("billno", "A"), of("srcbillid", 50L));
		plan(of("billno", "B"), of("srcbillid", 0L));

		assertEquals(Collections.singletonList(50L), new DailyPlanToCoorHelper().getDailyPlanCoorData());
	}
}
