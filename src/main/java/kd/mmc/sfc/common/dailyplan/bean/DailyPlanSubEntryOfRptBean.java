/*
 * Mutable holder for one report sub-entry of an opr entry: person, report time window, hour unit,
 * actual hours and work type. Accessors store and return references without copying or validating
 * them.
 */
package kd.mmc.sfc.common.dailyplan.bean;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 日计划报工子分录
 */
public class DailyPlanSubEntryOfRptBean {

	/**
	 * Typed as Object so it can hold whatever key type the row uses.
	 */
	private Object pkValue;
	private DynamicObject person;
	/**
	 * Both times may be null, and nothing checks that the begin time comes before the end time.
	 */
	private Date reportBeginTime;
	private Date reportEndTime;
	private DynamicObject workHourUnit;
	/**
	 * BigDecimal keeps the figure exact. It is null until set, and no range is enforced.
	 */
	private BigDecimal actualHour;
	/**
	 * A plain string stored exactly as given.
	 */
	private String workType;

	public Object getPkValue() {
		return pkValue;
	}

	public void setPkValue(Object pkValue) {
		this.pkValue = pkValue;
	}

	public DynamicObject getPerson() {
		return person;
	}

	public void setPerson(DynamicObject person) {
		this.person = person;
	}

	public Date getReportBeginTime() {
		return reportBeginTime;
	}

	public void setReportBeginTime(Date reportBeginTime) {
		this.reportBeginTime = reportBeginTime;
	}

	public Date getReportEndTime() {
		return reportEndTime;
	}

	public void setReportEndTime(Date reportEndTime) {
		this.reportEndTime = reportEndTime;
	}

	public DynamicObject getWorkHourUnit() {
		return workHourUnit;
	}

	public void setWorkHourUnit(DynamicObject workHourUnit) {
		this.workHourUnit = workHourUnit;
	}

	public BigDecimal getActualHour() {
		return actualHour;
	}

	public void setActualHour(BigDecimal actualHour) {
		this.actualHour = actualHour;
	}

	public String getWorkType() {
		return workType;
	}

	public void setWorkType(String workType) {
		this.workType = workType;
	}
}
