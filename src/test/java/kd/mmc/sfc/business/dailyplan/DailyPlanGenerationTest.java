/*
 * Covers creating daily plans from upstream bills (manufacturing tech bills with their related
 * tasks, maintenance order entries and coordination bills) and releasing plans. Most generators
 * are run twice to show that a source pushed once is not pushed again. A missing filter or a
 * failed conversion is reported through the recorded tip list.
 */
package kd.mmc.sfc.business.dailyplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.business.StoreTestSupport;

class DailyPlanGenerationTest extends StoreTestSupport {

	private static DynamicObject[] plans() {
		return BusinessDataServiceHelper.load("sfc_dailyplan", "id", null);
	}

	/**
	 * A TreeSet sorts the names and drops duplicates, so the comparison ignores load order.
	 */
	private static Set<String> taskNames() {
		Set<String> names = new TreeSet<>();
		for (DynamicObject plan : plans()) {
			names.add(plan.getString("taskname"));
		}
		return names;
	}

	@Test
	void createDailyPlanPushesOperationsOncePerRelatedTask() {
		DynamicObject welder = save("mpdm_professiona", "number", "P1", "name", "焊工");
		DynamicObject fitter = save("mpdm_professiona", "number", "P2", "name", "钳工");
		save("sfc_dailyplan_filter", "user_id", USER, "profession", welder);
		DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mroorder");
		set(order.getDynamicObjectCollection("treeentryentity").addNew(), "taskstatus", "A", "bizstatus", "A");
		SaveServiceHelper.save(new DynamicObject[] { order });
		DynamicObject tech = set(BusinessDataServiceHelper.newDynamicObject("sfc_mromanuftech"), "billno", "M1", "billstatus", "C", "org_id", ORG);
		set(tech.getDynamicObjectCollection("mftentryseq").addNew(), "id",
				order.getDynamicObjectCollection("treeentryentity").get(0).getPkValue(), "taskstatus", "A", "bizstatus", "A");
		// There are two welder operations and one fitter operation, and the saved filter names the
		// welder.
		for (DynamicObject profession : new DynamicObject[] { welder, welder, fitter }) {
			set(tech.getDynamicObjectCollection("oprentryentity").addNew(), "oprstatus", "A", "oprprofessiona", profession);
		}
		SaveServiceHelper.save(new DynamicObject[] { tech });
		// Both tasks are related only to the first welder operation, by its entry id as text.
		long related = id(tech.getDynamicObjectCollection("oprentryentity").get(0));
		for (String name : new String[] { "拆卸", "安装" }) {
			DynamicObject task = save("pmts_task", "number", name, "name", name, "planstartdate", new Date(1000L));
			save("fmm_task_relations", "sourcebilltype", "sfc_mromanuftech", "sourcebillentryid", String.valueOf(related), "targetbillid", id(task));
		}
		DailyPlanHelper helper = new DailyPlanHelper();
		helper.setPlatView(view);

		helper.createDailyPlan();
		// The second run uses a new helper without a view and still yields only three plans: one
		// for bill M1 and one per related task.
		new DailyPlanHelper().createDailyPlan();

		assertEquals(new TreeSet<>(Arrays.asList("M1", "拆卸", "安装")), taskNames());
		assertEquals(3, plans().length);
		for (DynamicObject plan : plans()) {
			DynamicObject entry = plan.getDynamicObjectCollection("oprentryentity").get(0);
			assertEquals(id(tech), entry.getLong("srcbillid"));
			assertEquals(id(welder), entry.getLong("profession"));
			assertEquals(ORG, plan.getLong("org"));
			// Plans made for related tasks have isfilltask true, and the plan named after the tech
			// bill has it false.
			assertEquals(!"M1".equals(plan.getString("taskname")), plan.getBoolean("isfilltask"));
		}
		assertEquals(Collections.emptyList(), tips);
	}

	@Test
	void createDailyPlanWithoutSavedFilterShowsTheTip() {
		DailyPlanHelper helper = new DailyPlanHelper();
		helper.setPlatView(view);

		helper.createDailyPlan();
		DailyPlanToCoorHelper coor = new DailyPlanToCoorHelper();
		coor.setPlatView(view);
		coor.createCoorDailyPlan();

		// Both helpers report the same missing-filter tip.
		assertEquals(Collections.nCopies(2, "未找到查询条件，请录入查询条件"), tips);
	}

	@Test
	void maintenanceOrderEntriesArePushedOnce() {
		DynamicObject order = set(BusinessDataServiceHelper.newDynamicObject("pom_mroorder"), "billno", "WO1", "org_id", ORG);
		order.getDynamicObjectCollection("oprentryentity").addNew();
		order.getDynamicObjectCollection("oprentryentity").addNew();
		SaveServiceHelper.save(new DynamicObject[] { order });
		Map<Long, Long> entries = new HashMap<>();
		for (DynamicObject entry : order.getDynamicObjectCollection("oprentryentity")) {
			entries.put(id(entry), id(order));
		}
		DailyPlanHelper helper = new DailyPlanHelper();
		helper.setPlatView(view);
		// The same entry ids are set both as numbers and as text before the push.
		helper.setTechEntryPKs(new HashSet<>(entries.keySet()));
		Set<String> texts = new HashSet<>();
		entries.keySet().forEach(pk -> texts.add(String.valueOf(pk)));
		helper.setStrtechEntryPKs(texts);

		// The map goes from entry id to order id, and each entry becomes its own plan, so there
		// are two target bills.
		ConvertOperationResult result = helper.createDailyPlanFromMROOrder(entries);

		assertTrue(result.isSuccess());
		assertEquals(2, result.getTargetBillIds().size());
		Set<Long> sources = new HashSet<>();
		for (DynamicObject plan : plans()) {
			DynamicObject entry = plan.getDynamicObjectCollection("oprentryentity").get(0);
			assertEquals("pom_mroorder", entry.getString("srctype"));
			assertEquals("WO1", entry.getString("orderno"));
			sources.add(entry.getLong("srcbillentryid"));
		}
		assertEquals(entries.keySet(), sources);
		// Pushing the same entries again returns null and adds no tip.
		assertNull(helper.createDailyPlanFromMROOrder(entries));
		assertTrue(tips.isEmpty());
		// The unknown entry id -5 makes the conversion fail: no plan is added and one failure tip
		// is shown.
		assertFalse(helper.createDailyPlanFromMROOrder(Collections.singletonMap(-5L, id(order))).isSuccess());
		assertEquals(2, plans().length);
		assertEquals(Collections.singletonList("检修工单生成日计划失败,原因请查看监控日志"), tips);
	}

	@Test
	void coordinationBillsWithADailyTaskArePushedOnce() {
		DynamicObject typeWithTask = save("bos_billtype", "number", "XT-A", "name", "工装协调");
		DynamicObject typeWithout = save("bos_billtype", "number", "XT-B", "name", "其他协调");
		// Both bill types are given daily-task id 5.
		save("fmm_croindustrycotype", "crossindustrycoordtype", typeWithTask, "prodailytasks_id", 5L);
		save("fmm_croindustrycotype", "crossindustrycoordtype", typeWithout, "prodailytasks_id", 5L);
		// Only XT1 should become a plan. XT2 has business status A and no org, and XT3 has the
		// other bill type and isairproject false.
		DynamicObject ready = save("pom_coordination", "billno", "XT1", "org_id", ORG, "billtype", typeWithTask, "isairproject", true, "businessstatus", "B");
		save("pom_coordination", "billno", "XT2", "billtype", typeWithTask, "isairproject", true, "businessstatus", "A");
		save("pom_coordination", "billno", "XT3", "billtype", typeWithout, "isairproject", false, "businessstatus", "B");
		save("sfc_dailycoor_filter", "couser_id", USER);
		DailyPlanToCoorHelper helper = new DailyPlanToCoorHelper();
		helper.setPlatView(view);

		helper.createCoorDailyPlan();
		helper.createCoorDailyPlan();

		assertEquals(1, plans().length);
		assertEquals("XT1", plans()[0].getString("taskname"));
		assertEquals(ORG, id(plans()[0].getDynamicObject("org")));
		// The source id list holds the ready bill once, even after two runs.
		assertEquals(Collections.singletonList(id(ready)), helper.getDailyPlanCoorData());
	}

	@Test
	void transmitReleasesPlansInStatusBAndReportsTheOthers() {
		DynamicObject ready = save("sfc_dailyplan", "billno", "DP1", "bizstatus", "B", "taskstatus", "B");
		DynamicObject draft = save("sfc_dailyplan", "billno", "DP2", "bizstatus", "A", "taskstatus", "B");
		DynamicObject next = save("sfc_dailyplan", "billno", "DP3", "bizstatus", "B", "taskstatus", "B");
		DailyPlanHelper helper = new DailyPlanHelper();
		helper.setPlatView(view);

		// Only DP1 and DP3, with bizstatus B, move from taskstatus B to C; DP2, with bizstatus A,
		// is reported in a tip that ends with a newline.
		helper.transmitDailyPlan(new HashSet<>(Arrays.asList(id(ready), id(draft))));
		helper.transmitDailyPlan(Collections.singleton(id(next)));

		assertEquals("C", BusinessDataServiceHelper.loadSingle(id(ready), "sfc_dailyplan").getString("taskstatus"));
		assertEquals("B", BusinessDataServiceHelper.loadSingle(id(draft), "sfc_dailyplan").getString("taskstatus"));
		assertEquals(Collections.singletonList("日计划单DP2:单据状态不满足操作条件。\n"), tips);
		// The two calls give one tip and one success notice in total.
		assertEquals(Collections.singletonList("下达成功"), successes);
	}
}
