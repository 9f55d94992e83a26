/*
 * Mutable holder for one post task sub-entry of an opr entry: the linked task, the relation code
 * and the delay. Accessors store and return values without validation.
 */
package kd.mmc.sfc.common.dailyplan.bean;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 日计划后置任务子分录
 */
public class DailyPlanSubEntryOfPostTaskBean {

	private Object pkValue;
	private DynamicObject postTask;
	/**
	 * A plain string; no code here checks its value.
	 */
	private String postTaskRelation;
	/**
	 * Null until set. No sign or range check is made.
	 */
	private BigDecimal postDelay;

	public Object getPkValue() {
		return pkValue;
	}

	public void setPkValue(Object pkValue) {
		this.pkValue = pkValue;
	}

	public DynamicObject getPostTask() {
		return postTask;
	}

	public void setPostTask(DynamicObject postTask) {
		this.postTask = postTask;
	}

	public String getPostTaskRelation() {
		return postTaskRelation;
	}

	public void setPostTaskRelation(String postTaskRelation) {
		this.postTaskRelation = postTaskRelation;
	}

	public BigDecimal getPostDelay() {
		return postDelay;
	}

	public void setPostDelay(BigDecimal postDelay) {
		this.postDelay = postDelay;
	}
}
