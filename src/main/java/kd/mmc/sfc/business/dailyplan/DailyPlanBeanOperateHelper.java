/*
 * Merges daily plan beans in memory, deletes daily plan bills by primary key, and saves beans as
 * bills. combineBean touches no storage, so a merged bean reaches the database only when it is
 * later passed to saveDailyPlan. saveDailyPlan first converts every bean to a bill through
 * DailyPlanBeanConvertHelper, then saves them all in one call.
 */
package kd.mmc.sfc.business.dailyplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanEntryOfOprBean;

/**
 * 日计划bean的合并、删除、保存
 */
public class DailyPlanBeanOperateHelper {

	/**
	 * 合并日计划bean：被合并bean的工序分录追加到保留的bean之后
	 * 
	 * @param combineBeans 被合并的bean
	 * @param combineToBean 保留的bean
	 * @return 合并后的bean
	 */
	public DailyPlanBean combineBean(DailyPlanBean[] combineBeans, DailyPlanBean combineToBean) {
		// The entries are copied into an ArrayList because the list from Arrays.asList has a fixed
		// size and cannot grow. A null entry array on the kept bean throws NullPointerException
		// here.
		List<DailyPlanEntryOfOprBean> oprEntry = new ArrayList<>(Arrays.asList(combineToBean.getOprEntry()));
		for (DailyPlanBean bean : combineBeans) {
			// Entries are appended in array order. For example, the kept bean's [a,b] merged with
			// beans holding [c] and [d,e] gives [a,b,c,d,e]. Duplicates are not removed, and only
			// opr entries move; plan entries of the merged beans are dropped.
			oprEntry.addAll(Arrays.asList(bean.getOprEntry()));
		}
		// The kept bean is changed in place, so the returned bean is the same instance that was
		// passed as combineToBean.
		combineToBean.setOprEntry(oprEntry.toArray(new DailyPlanEntryOfOprBean[0]));
		return combineToBean;
	}

	/**
	 * 删除日计划
	 * 
	 * @param pks 日计划主键
	 */
	public void deleteDailyPlan(Set<Long> pks) {
		// Every sfc_dailyplan bill whose id is in pks is removed by a single delete call.
		DeleteServiceHelper.delete("sfc_dailyplan", new QFilter("id", "in", pks).toArray());
	}

	/**
	 * 根据bean更新单据后保存，没有主键的bean保存为新单据
	 * 
	 * @param beans 日计划bean
	 */
	public void saveDailyPlan(DailyPlanBean[] beans) {
		// Conversion has to come first because the save call accepts only the platform's data
		// objects, not beans.
		DynamicObject[] bills = new DailyPlanBeanConvertHelper().updateDynamicObjectByBean(beans);
		SaveServiceHelper.save(bills);
	}
}
