/*
 * Tests the daily-plan helper's query, split and combine operations, and the bean converter's
 * write-back. Each test saves sfc_dailyplan bills through the local plan builder and runs one
 * helper call. It then reads the results back through a query filtered on the seeded org and
 * checks bill numbers, entry counts and tips. The tests pin down three rules: a copy made by a
 * split gets the bill number plus a running suffix, combining keeps the plan that begins earliest,
 * and a plan that already has plan entries is refused.
 */
package kd.mmc.sfc.business.dailyplan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.business.StoreTestSupport;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanEntryOfOprBean;

class DailyPlanBeanJobsTest extends StoreTestSupport {

	/**
	 * Saves a plan that spans one hour from begin, with one operation entry per task number; every
	 * entry gets the same profession, which may be null.
	 */
	private DynamicObject plan(String billno, DynamicObject profession, long begin, String... tasks) {
		DynamicObject plan = set(BusinessDataServiceHelper.newDynamicObject("sfc_dailyplan"),
				"billno", billno, "taskname", billno, "org_id", ORG, "begintime", new Date(begin), "endtime", new Date(begin + 3600_000L));
		for (String task : tasks) {
			set(plan.getDynamicObjectCollection("oprentryentity").addNew(), "techno", task, "profession", profession);
		}
		SaveServiceHelper.save(new DynamicObject[] { plan });
		return plan;
	}

	@Test
	void queryReturnsThePlansOfTheSavedFilter() {
		DynamicObject welder = save("mpdm_professiona", "number", "P1", "name", "焊工");
		DynamicObject fitter = save("mpdm_professiona", "number", "P2", "name", "钳工");
		DynamicObject strip = save("mpdm_stage", "number", "S1", "name", "解体");
		DynamicObject a = plan("A", welder, 1000L, "T1", "T2");
		// This only changes the in-memory entry; it reaches the store when a is saved again
		// together with c below.
		a.getDynamicObjectCollection("oprentryentity").get(0).set("stage", strip);
		plan("B", fitter, 1000L, "T3");
		// welder on one operation, the stage on the other: no single operation meets the filter
		DynamicObject c = plan("C", welder, 1000L, "T4", "T5");
		set(c.getDynamicObjectCollection("oprentryentity").get(1), "profession", fitter, "stage", strip);
		SaveServiceHelper.save(new DynamicObject[] { a, c });
		// Only A has a single operation with both the welder profession and the stage, so A alone
		// is expected.
		save("sfc_dailyplan_filter", "user_id", USER, "profession", welder, "workstage", strip);
		DailyPlanHelper helper = new DailyPlanHelper();
		helper.setPlatView(view);

		DailyPlanBean[] plans = helper.query();

		assertEquals(1, plans.length);
		assertEquals("A", plans[0].getBillno());
		// Both of A's operations come back, so the filter selects whole plans, not just the
		// matching entries.
		assertEquals(2, plans[0].getOprEntry().length);
		assertEquals("焊工", plans[0].getOprEntry()[0].getProfession().getString("name"));
	}

	@Test
	void queryWithoutSavedFilterShowsTheTip() {
		DailyPlanHelper helper = new DailyPlanHelper();
		helper.setPlatView(view);

		// Without a saved filter, both the no-argument query and a null filter set return an empty
		// array, and each call adds the same tip, hence two copies.
		assertEquals(0, helper.query().length);
		assertEquals(0, helper.query(null).length);
		assertEquals(Collections.nCopies(2, "未找到查询条件，请录入查询条件"), tips);
	}

	@Test
	void splitMovesTheNamedEntriesToANewPlan() {
		DynamicObject plan = plan("A", null, 1000L, "T1", "T2");
		long moved = id(plan.getDynamicObjectCollection("oprentryentity").get(1));
		DailyPlanHelper helper = new DailyPlanHelper();
		helper.setPlatView(view);

		// The set holds an operation entry id, not a plan id.
		helper.splitDailyPlan(new HashSet<>(Collections.singleton(moved)));

		Set<QFilter> all = new HashSet<>(Collections.singleton(new QFilter("org", "=", ORG)));
		DailyPlanBean[] plans = helper.query(all);
		assertEquals(2, plans.length);
		assertEquals("A", plans[0].getBillno());
		assertEquals(1, plans[0].getOprEntry().length);
		assertEquals("T1", plans[0].getOprEntry()[0].getTechNo());
		assertEquals("A-1", plans[1].getBillno());
		assertEquals("T2", plans[1].getOprEntry()[0].getTechNo());
	}

	private DailyPlanBean[] all() {
		return new DailyPlanHelper().query(new HashSet<>(Collections.singleton(new QFilter("org", "=", ORG))));
	}

	@Test
	void splitNamingEveryEntryCopiesThePlan() {
		DynamicObject plan = plan("A", null, 1000L, "T1");
		DailyPlanHelper helper = new DailyPlanHelper();

		// Naming A's only entry still leaves A with one entry, and the copy A-1 also takes A-1 as
		// its task name.
		helper.splitDailyPlan(new HashSet<>(Collections.singleton(id(plan.getDynamicObjectCollection("oprentryentity").get(0)))));

		DailyPlanBean[] plans = all();
		assertEquals(Arrays.asList("A", "A-1"), Arrays.asList(plans[0].getBillno(), plans[1].getBillno()));
		assertEquals("A-1", plans[1].getTaskName());
		assertEquals("T1", plans[1].getOprEntry()[0].getTechNo());
		assertEquals(1, plans[0].getOprEntry().length);
	}

	@Test
	void combineKeepsTheFirstPlanWithAllEntriesAndTheLatestEnd() {
		// A begins later but is saved first; B begins at 1000000 ms.
		DynamicObject later = plan("A", null, 5000_000L, "T1");
		DynamicObject first = plan("B", null, 1000_000L, "T2", "T3");
		DailyPlanHelper helper = new DailyPlanHelper();

		// B is kept because it begins earliest, A's entry is appended after B's own, and the end
		// becomes A's: 5000000 + 3600000 = 8600000 ms.
		helper.combineDailyPlan(new HashSet<>(Arrays.asList(id(later), id(first))));

		DailyPlanBean[] plans = all();
		assertEquals(1, plans.length);
		assertEquals("B", plans[0].getBillno());
		assertEquals(new Date(5000_000L + 3600_000L), plans[0].getEndTime());
		assertEquals(Arrays.asList("T2", "T3", "T1"), Arrays.asList(plans[0].getOprEntry()[0].getTechNo(),
				plans[0].getOprEntry()[1].getTechNo(), plans[0].getOprEntry()[2].getTechNo()));
	}

	@Test
	void plansWithPlanEntriesAreNeitherSplitNorCombined() {
		DynamicObject planned = plan("A", null, 1000L, "T1", "T2");
		// One plan entry is enough for both operations below to be refused with a tip that names
		// the bill number.
		planned.getDynamicObjectCollection("planentryentity").addNew().set("planstarttime", new Date());
		SaveServiceHelper.save(new DynamicObject[] { planned });
		DynamicObject other = plan("B", null, 1000L, "T3");
		DailyPlanHelper helper = new DailyPlanHelper();
		helper.setPlatView(view);

		helper.splitDailyPlan(new HashSet<>(Collections.singleton(id(planned.getDynamicObjectCollection("oprentryentity").get(0)))));
		helper.combineDailyPlan(new HashSet<>(Arrays.asList(id(planned), id(other))));

		assertEquals(Arrays.asList("[A]任务已排计划，不允许拆分操作", "[A]任务已排计划，不允许组合操作"), tips);
		assertEquals(2, all().length);
		assertEquals(2, all()[0].getOprEntry().length);
	}

	@Test
	void beansWriteBackChangedAddedEntriesAndNewBills() {
		SaveServiceHelper.save(new DynamicObject[] { set(plan("A", null, 1000L, "T1"), "plantimedym", "2026-08-05 08:00~10:00", "planuserdym", "赵师傅") });
		DailyPlanBeanConvertHelper convert = new DailyPlanBeanConvertHelper();
		DailyPlanBean bean = all()[0];
		// updateDailyPlanBeanByForm copies the task name and allocation status from this form
		// object onto the bean.
		DynamicObject form = set(BusinessDataServiceHelper.newDynamicObject("sfc_dailyplan"), "taskname", "新名", "allocationstatus", "B");
		convert.updateDailyPlanBeanByForm(bean, form);
		bean.getOprEntry()[0].setNote("已改");
		DailyPlanEntryOfOprBean added = new DailyPlanEntryOfOprBean();
		added.setTechNo("T9");
		// The existing entry is updated in place, and the entry without a key is stored as a new
		// one.
		bean.setOprEntry(new DailyPlanEntryOfOprBean[] { bean.getOprEntry()[0], added });
		DailyPlanBean copy = convert.copyNewBean(bean);

		// One conversion handles both beans: the edited bill is updated and the copy is written as
		// a new bill.
		SaveServiceHelper.save(convert.updateDynamicObjectByBean(new DailyPlanBean[] { bean, copy }));

		DailyPlanBean[] plans = all();
		assertEquals("新名", plans[0].getTaskName());
		assertEquals("B", plans[0].getAllocationStatus());
		assertEquals("已改", plans[0].getOprEntry()[0].getNote());
		assertEquals("T9", plans[0].getOprEntry()[1].getTechNo());
		assertEquals(Arrays.asList("2026-08-05 08:00~10:00", "赵师傅", "赵师傅"),
				Arrays.asList(plans[0].getPlanTimedym(), plans[0].getPlanUserdym(), plans[1].getPlanUserdym()));
		assertEquals("A-1", plans[1].getBillno());
		assertEquals(2, plans[1].getOprEntry().length);
		// With A-1 already stored, the next split bean is numbered A-2.
		assertEquals("A-2", convert.splitDailyPlanBean(plans[0], Collections.singleton((Long) plans[0].getOprEntry()[1].getPkValue())).get(0).getBillno());
	}
}
