/*
 * Mutable holder for one pre task sub-entry of an opr entry: the linked task, the relation code
 * and the delay. Accessors store and return values without validation.
 */
package kd.mmc.sfc.common.dailyplan.bean;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 日计划前置任务子分录
 */
public class DailyPlanSubEntryOfPreTaskBean {

	private Object pkValue;
	private DynamicObject preTask;
	/**
	 * A plain string; no code here checks its value.
	 */
	private String preTaskRelation;
	/**
	 * Null until set. No sign or range check is made.
	 */
	private BigDecimal preDelay;

	public Object getPkValue() {
		return pkValue;
	}

	public void setPkValue(Object pkValue) {
		this.pkValue = pkValue;
	}

	public DynamicObject getPreTask() {
		return preTask;
	}

	public void setPreTask(DynamicObject preTask) {
		this.preTask = preTask;
	}

	public String getPreTaskRelation() {
		return preTaskRelation;
	}

	public void setPreTaskRelation(String preTaskRelation) {
		this.preTaskRelation = preTaskRelation;
	}

	public BigDecimal getPreDelay() {
		return preDelay;
	}

	public void setPreDelay(BigDecimal preDelay) {
		this.preDelay = preDelay;
	}
}
