package kd.mmc.sfc.business.dailyplan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mmc.sfc.business.StoreTestSupport;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanBean;

class DailyPlanQueryTest extends StoreTestSupport {

	private DynamicObject plan(String billno, DynamicObject profession, long begin, String... tasks) {
		DynamicObject plan = set(kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("sfc_dailyplan"),
				"billno", billno, "taskname", billno, "org_id", ORG, "begintime", new Date(begin), "endtime", new Date(begin + 3600_000L));
		for (String task : tasks) {
			set(plan.getDynamicObjectCollection("oprentryentity").addNew(), "techno", task, "profession", profession);
		}
		kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] { plan });
		return plan;
	}

	@Test
	void queryReturnsThePlansOfTheSavedFilter() {
		DynamicObject welder = save("mpdm_professiona", "number", "P1", "name", "焊工");
		DynamicObject fitter = save("mpdm_professiona", "number", "P2", "name", "钳工");
		plan("A", welder, 1000L, "T1", "T2");
		plan("B", fitter, 1000L, "T3");
		save("sfc_dailyplan_filter", "user_id", USER, "profession", welder);
		DailyPlanHelper helper = new DailyPlanHelper();
		helper.setPlatView(view);

		DailyPlanBean[] plans = helper.query();

		assertEquals(1, plans.length);
		assertEquals("A", plans[0].getBillno());
		assertEquals(2, plans[0].getOprEntry().length);
		assertEquals("焊工", plans[0].getOprEntry()[0].getProfession().getString("name"));
	}

	@Test
	void queryWithoutSavedFilterShowsTheTip() {
		DailyPlanHelper helper = new DailyPlanHelper();
		helper.setPlatView(view);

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
}
