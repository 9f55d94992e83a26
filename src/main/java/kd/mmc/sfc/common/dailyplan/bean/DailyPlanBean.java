/*
 * Mutable holder for one daily plan bill: its header values, an array of opr entry beans and an
 * array of plan entry beans, each entry bean holding its own sub-entry arrays. Setters store what
 * they are given without copying or checking it, and getters return the stored reference.
 * DailyPlanBeanOperateHelper replaces the opr entry array when merging beans and passes beans to a
 * converter when saving. getShowStatus is the only member that computes anything; all the others
 * read or write a single field.
 */
package kd.mmc.sfc.common.dailyplan.bean;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 日计划
 */
public class DailyPlanBean {

	/**
	 * Typed as Object so it can hold whatever key type the bill uses. saveDailyPlan stores a bean
	 * with no key as a new bill.
	 */
	private Object pkValue;
	private String billno;
	/**
	 * Platform data object held by reference, so any change made to it elsewhere shows up here as
	 * well.
	 */
	private DynamicObject org;
	/**
	 * Raw status code, which may be null or empty; getShowStatus maps those two cases to A for
	 * display.
	 */
	private String billStatus;
	private DynamicObject creator;
	private String taskNo;
	private String taskName;
	private String taskType;
	private DynamicObject billType;
	private String taskStatus;
	private String dispatchStatus;
	private String allocationStatus;
	/**
	 * Primitive boolean flags read false until they are set.
	 */
	private boolean exception;
	/**
	 * Date fields stay null until set, and no ordering is enforced between beginTime and endTime.
	 */
	private Date createTime;
	private Date beginTime;
	private Date endTime;
	private String bizStatus;
	private boolean taskChange;
	private DynamicObject modifier;
	private Date modifytime;
	private boolean important;
	/**
	 * Text value with a _tag companion. For the bill fields that follow this pattern,
	 * MydailyPlanUtils stores a copy cut to 255 characters in the plain field and the full text in
	 * the _tag field.
	 */
	private String planTimedym;
	private String planTimedym_tag;
	private String planUserdym;
	private String planUserdym_tag;
	/**
	 * Null until set, and combineBean fails on a null array. The getter returns this same array,
	 * so editing its elements changes the bean.
	 */
	private DailyPlanEntryOfOprBean[] oprEntry;
	/**
	 * Plan entries; combineBean does not merge these.
	 */
	private DailyPlanEntryOfPlanBean[] planEntry;

	/**
	 * 显示状态取自单据状态：A 暂存，B 已提交，C 已审核；未设置时按暂存显示
	 */
	public String getShowStatus() {
		// For example, null or "" gives "A", "C" gives "C", and any other value is returned as it
		// is.
		return billStatus == null || billStatus.isEmpty() ? "A" : billStatus;
	}

	public Object getPkValue() {
		return pkValue;
	}

	public void setPkValue(Object pkValue) {
		this.pkValue = pkValue;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public DynamicObject getOrg() {
		return org;
	}

	public void setOrg(DynamicObject org) {
		this.org = org;
	}

	public String getBillStatus() {
		return billStatus;
	}

	public void setBillStatus(String billStatus) {
		this.billStatus = billStatus;
	}

	public DynamicObject getCreator() {
		return creator;
	}

	public void setCreator(DynamicObject creator) {
		this.creator = creator;
	}

	public String getTaskNo() {
		return taskNo;
	}

	public void setTaskNo(String taskNo) {
		this.taskNo = taskNo;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public DynamicObject getBillType() {
		return billType;
	}

	public void setBillType(DynamicObject billType) {
		this.billType = billType;
	}

	public String getTaskStatus() {
		return taskStatus;
	}

	public void setTaskStatus(String taskStatus) {
		this.taskStatus = taskStatus;
	}

	public String getDispatchStatus() {
		return dispatchStatus;
	}

	public void setDispatchStatus(String dispatchStatus) {
		this.dispatchStatus = dispatchStatus;
	}

	public String getAllocationStatus() {
		return allocationStatus;
	}

	public void setAllocationStatus(String allocationStatus) {
		this.allocationStatus = allocationStatus;
	}

	public boolean isException() {
		return exception;
	}

	public void setException(boolean exception) {
		this.exception = exception;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getBizStatus() {
		return bizStatus;
	}

	public void setBizStatus(String bizStatus) {
		this.bizStatus = bizStatus;
	}

	public boolean isTaskChange() {
		return taskChange;
	}

	public void setTaskChange(boolean taskChange) {
		this.taskChange = taskChange;
	}

	public DynamicObject getModifier() {
		return modifier;
	}

	public void setModifier(DynamicObject modifier) {
		this.modifier = modifier;
	}

	public Date getModifytime() {
		return modifytime;
	}

	public void setModifytime(Date modifytime) {
		this.modifytime = modifytime;
	}

	public boolean isImportant() {
		return important;
	}

	public void setImportant(boolean important) {
		this.important = important;
	}

	public String getPlanTimedym() {
		return planTimedym;
	}

	public void setPlanTimedym(String planTimedym) {
		this.planTimedym = planTimedym;
	}

	public String getPlanTimedym_tag() {
		return planTimedym_tag;
	}

	public void setPlanTimedym_tag(String planTimedym_tag) {
		this.planTimedym_tag = planTimedym_tag;
	}

	public String getPlanUserdym() {
		return planUserdym;
	}

	public void setPlanUserdym(String planUserdym) {
		this.planUserdym = planUserdym;
	}

	public String getPlanUserdym_tag() {
		return planUserdym_tag;
	}

	public void setPlanUserdym_tag(String planUserdym_tag) {
		this.planUserdym_tag = planUserdym_tag;
	}

	public DailyPlanEntryOfOprBean[] getOprEntry() {
		return oprEntry;
	}

	public void setOprEntry(DailyPlanEntryOfOprBean[] oprEntry) {
		this.oprEntry = oprEntry;
	}

	public DailyPlanEntryOfPlanBean[] getPlanEntry() {
		return planEntry;
	}

	public void setPlanEntry(DailyPlanEntryOfPlanBean[] planEntry) {
		this.planEntry = planEntry;
	}
}
