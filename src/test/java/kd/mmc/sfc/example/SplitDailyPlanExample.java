/*
 * Example program that saves an organisation and a daily plan with two operation entries, then
 * splits the second entry off with DailyPlanHelper.splitDailyPlan. It prints the plans of
 * organisation 1 before and after the split: each line shows the bill number, task name and
 * technology numbers of the plan's operations. The request context is set to user 7 and org 1
 * first, so the saved data and the queries run under that user and org.
 */
package kd.mmc.sfc.example;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.business.dailyplan.DailyPlanHelper;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanEntryOfOprBean;

/** Saves a daily plan with two operations, splits one off and prints the plans before and after. */
public class SplitDailyPlanExample {

	public static void main(String[] args) {
		RequestContext.get().setCurrUserId(7L);
		RequestContext.get().setOrgId(1L);
		DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
		org.set("id", 1L);
		org.set("name", "维修厂");
		DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("sfc_dailyplan");
		plan.set("billno", "DP-001");
		plan.set("taskname", "更换轴承");
		plan.set("org_id", 1L);
		plan.set("begintime", new Date());
		plan.set("endtime", new Date());
		plan.getDynamicObjectCollection("oprentryentity").addNew().set("techno", "拆卸");
		plan.getDynamicObjectCollection("oprentryentity").addNew().set("techno", "安装");
		// The org and the plan are saved together, so the plan's entries get the primary keys used
		// below.
		SaveServiceHelper.save(new DynamicObject[] { org, plan });

		DailyPlanHelper helper = new DailyPlanHelper();
		// The same filter set is used for both queries, so the two printouts list the plans of the
		// same organisation.
		Set<QFilter> filters = new HashSet<>(Collections.singleton(new QFilter("org", "=", 1L)));
		print("before", helper.query(filters));
		// Only the second entry's key is passed, so that entry is the one split off.
		Long second = (Long) plan.getDynamicObjectCollection("oprentryentity").get(1).getPkValue();
		helper.splitDailyPlan(new HashSet<>(Collections.singleton(second)));
		print("after splitDailyPlan", helper.query(filters));
	}

	private static void print(String title, DailyPlanBean[] plans) {
		System.out.println(title + ":");
		for (DailyPlanBean plan : plans) {
			StringBuilder line = new StringBuilder("  " + plan.getBillno() + " " + plan.getTaskName() + ":");
			for (DailyPlanEntryOfOprBean entry : plan.getOprEntry()) {
				line.append(' ').append(entry.getTechNo());
			}
			System.out.println(line);
		}
	}
}
