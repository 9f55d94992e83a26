/*
 * Mutable holder for one plan entry of a daily plan: a time window, a business status, a time slot
 * id and an array of allocation sub-entries. Accessors store and return references without copying
 * or validating them.
 */
package kd.mmc.sfc.common.dailyplan.bean;

import java.util.Date;

/**
 * 日计划编制计划分录
 */
public class DailyPlanEntryOfPlanBean {

	/**
	 * Typed as Object so it can hold whatever key type the entry uses.
	 */
	private Object pkValue;
	/**
	 * Both times may be null, and nothing checks that the start comes before the end.
	 */
	private Date planStartTime;
	private Date planEndTime;
	private String planBizStatus;
	/**
	 * A primitive long, so it reads 0 until set.
	 */
	private long timeSlotId;
	/**
	 * Null until set; the getter returns the stored array, not a copy.
	 */
	private DailyPlanSubEntryOfAllocBean[] subEntryAllocation;

	public Object getPkValue() {
		return pkValue;
	}

	public void setPkValue(Object pkValue) {
		this.pkValue = pkValue;
	}

	public Date getPlanStartTime() {
		return planStartTime;
	}

	public void setPlanStartTime(Date planStartTime) {
		this.planStartTime = planStartTime;
	}

	public Date getPlanEndTime() {
		return planEndTime;
	}

	public void setPlanEndTime(Date planEndTime) {
		this.planEndTime = planEndTime;
	}

	public String getPlanBizStatus() {
		return planBizStatus;
	}

	public void setPlanBizStatus(String planBizStatus) {
		this.planBizStatus = planBizStatus;
	}

	public long getTimeSlotId() {
		return timeSlotId;
	}

	public void setTimeSlotId(long timeSlotId) {
		this.timeSlotId = timeSlotId;
	}

	public DailyPlanSubEntryOfAllocBean[] getSubEntryAllocation() {
		return subEntryAllocation;
	}

	public void setSubEntryAllocation(DailyPlanSubEntryOfAllocBean[] subEntryAllocation) {
		this.subEntryAllocation = subEntryAllocation;
	}
}
