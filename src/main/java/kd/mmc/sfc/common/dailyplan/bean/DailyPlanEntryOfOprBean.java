/*
 * Mutable holder for one opr entry row of a daily plan. It carries source references, work card,
 * location and project objects, task times, hour figures, and three arrays of sub-entry beans for
 * reports, pre tasks and post tasks. combineBean moves these beans between daily plan beans by
 * reference, so a moved entry keeps its pkValue and all its sub-entries. Accessors store and
 * return references without copying or validating them.
 */
package kd.mmc.sfc.common.dailyplan.bean;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 日计划工序分录
 */
public class DailyPlanEntryOfOprBean {

	/**
	 * Typed as Object so it can hold whatever key type the entry uses. The key is kept when
	 * combineBean appends this bean to another plan.
	 */
	private Object pkValue;
	/**
	 * A primitive long, so it reads 0 until set and is never null.
	 */
	private long srcBillID;
	/**
	 * Also a primitive long that defaults to 0, set independently of srcBillID.
	 */
	private long srcBillEntryID;
	private String srcType;
	private String orderNo;
	/**
	 * Platform data objects are held by reference, so changes made to them elsewhere show up here
	 * as well.
	 */
	private DynamicObject workCard;
	private String workCardTitle;
	private DynamicObject processGroup;
	private DynamicObject profession;
	private DynamicObject zone;
	private DynamicObject area;
	private DynamicObject planArea;
	private DynamicObject project;
	private DynamicObject materialMTC;
	/**
	 * The task times can be null, and nothing checks that the end time comes after the begin time.
	 */
	private Date taskBeginTime;
	private Date taskEndTime;
	/**
	 * A free string stored exactly as given; no code here checks it against a set of codes.
	 */
	private String status;
	/**
	 * Reads false until it is set.
	 */
	private boolean oprException;
	private DynamicObject oprWorkHourUnit;
	/**
	 * BigDecimal keeps the hour figures exact in decimal. Each of these fields is null until set,
	 * and no range check is made.
	 */
	private BigDecimal workHour;
	private BigDecimal repairHours;
	private BigDecimal checkHours;
	private Date srcTime;
	private DynamicObject srcBizType;
	private DynamicObject pmtsTask;
	/**
	 * Holds a DynamicObject, not a numeric id.
	 */
	private DynamicObject mroOrderEntryID;
	private String techNo;
	/**
	 * A primitive long that reads 0 until set.
	 */
	private long defaultWorkSort;
	private DynamicObject stage;
	/**
	 * Null until set. No range is enforced, so the code here accepts any value, including negative
	 * ones.
	 */
	private BigDecimal completionRate;
	private String note;
	/**
	 * The three sub-entry arrays are null until set. Their getters return the stored array itself,
	 * so editing its elements changes this entry.
	 */
	private DailyPlanSubEntryOfRptBean[] subEntryRpt;
	private DailyPlanSubEntryOfPreTaskBean[] subEntryPreTask;
	private DailyPlanSubEntryOfPostTaskBean[] subEntryPostTask;

	public Object getPkValue() {
		return pkValue;
	}

	public void setPkValue(Object pkValue) {
		this.pkValue = pkValue;
	}

	public long getSrcBillID() {
		return srcBillID;
	}

	public void setSrcBillID(long srcBillID) {
		this.srcBillID = srcBillID;
	}

	public long getSrcBillEntryID() {
		return srcBillEntryID;
	}

	public void setSrcBillEntryID(long srcBillEntryID) {
		this.srcBillEntryID = srcBillEntryID;
	}

	public String getSrcType() {
		return srcType;
	}

	public void setSrcType(String srcType) {
		this.srcType = srcType;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public DynamicObject getWorkCard() {
		return workCard;
	}

	public void setWorkCard(DynamicObject workCard) {
		this.workCard = workCard;
	}

	public String getWorkCardTitle() {
		return workCardTitle;
	}

	public void setWorkCardTitle(String workCardTitle) {
		this.workCardTitle = workCardTitle;
	}

	public DynamicObject getProcessGroup() {
		return processGroup;
	}

	public void setProcessGroup(DynamicObject processGroup) {
		this.processGroup = processGroup;
	}

	public DynamicObject getProfession() {
		return profession;
	}

	public void setProfession(DynamicObject profession) {
		this.profession = profession;
	}

	public DynamicObject getZone() {
		return zone;
	}

	public void setZone(DynamicObject zone) {
		this.zone = zone;
	}

	public DynamicObject getArea() {
		return area;
	}

	public void setArea(DynamicObject area) {
		this.area = area;
	}

	public DynamicObject getPlanArea() {
		return planArea;
	}

	public void setPlanArea(DynamicObject planArea) {
		this.planArea = planArea;
	}

	public DynamicObject getProject() {
		return project;
	}

	public void setProject(DynamicObject project) {
		this.project = project;
	}

	public DynamicObject getMaterialMTC() {
		return materialMTC;
	}

	public void setMaterialMTC(DynamicObject materialMTC) {
		this.materialMTC = materialMTC;
	}

	public Date getTaskBeginTime() {
		return taskBeginTime;
	}

	public void setTaskBeginTime(Date taskBeginTime) {
		this.taskBeginTime = taskBeginTime;
	}

	public Date getTaskEndTime() {
		return taskEndTime;
	}

	public void setTaskEndTime(Date taskEndTime) {
		this.taskEndTime = taskEndTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isOprException() {
		return oprException;
	}

	public void setOprException(boolean oprException) {
		this.oprException = oprException;
	}

	public DynamicObject getOprWorkHourUnit() {
		return oprWorkHourUnit;
	}

	public void setOprWorkHourUnit(DynamicObject oprWorkHourUnit) {
		this.oprWorkHourUnit = oprWorkHourUnit;
	}

	public BigDecimal getWorkHour() {
		return workHour;
	}

	public void setWorkHour(BigDecimal workHour) {
		this.workHour = workHour;
	}

	public BigDecimal getRepairHours() {
		return repairHours;
	}

	public void setRepairHours(BigDecimal repairHours) {
		this.repairHours = repairHours;
	}

	public BigDecimal getCheckHours() {
		return checkHours;
	}

	public void setCheckHours(BigDecimal checkHours) {
		this.checkHours = checkHours;
	}

	public Date getSrcTime() {
		return srcTime;
	}

	public void setSrcTime(Date srcTime) {
		this.srcTime = srcTime;
	}

	public DynamicObject getSrcBizType() {
		return srcBizType;
	}

	public void setSrcBizType(DynamicObject srcBizType) {
		this.srcBizType = srcBizType;
	}

	public DynamicObject getPmtsTask() {
		return pmtsTask;
	}

	public void setPmtsTask(DynamicObject pmtsTask) {
		this.pmtsTask = pmtsTask;
	}

	public DynamicObject getMroOrderEntryID() {
		return mroOrderEntryID;
	}

	public void setMroOrderEntryID(DynamicObject mroOrderEntryID) {
		this.mroOrderEntryID = mroOrderEntryID;
	}

	public String getTechNo() {
		return techNo;
	}

	public void setTechNo(String techNo) {
		this.techNo = techNo;
	}

	public long getDefaultWorkSort() {
		return defaultWorkSort;
	}

	public void setDefaultWorkSort(long defaultWorkSort) {
		this.defaultWorkSort = defaultWorkSort;
	}

	public DynamicObject getStage() {
		return stage;
	}

	public void setStage(DynamicObject stage) {
		this.stage = stage;
	}

	public BigDecimal getCompletionRate() {
		return completionRate;
	}

	public void setCompletionRate(BigDecimal completionRate) {
		this.completionRate = completionRate;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public DailyPlanSubEntryOfRptBean[] getSubEntryRpt() {
		return subEntryRpt;
	}

	public void setSubEntryRpt(DailyPlanSubEntryOfRptBean[] subEntryRpt) {
		this.subEntryRpt = subEntryRpt;
	}

	public DailyPlanSubEntryOfPreTaskBean[] getSubEntryPreTask() {
		return subEntryPreTask;
	}

	public void setSubEntryPreTask(DailyPlanSubEntryOfPreTaskBean[] subEntryPreTask) {
		this.subEntryPreTask = subEntryPreTask;
	}

	public DailyPlanSubEntryOfPostTaskBean[] getSubEntryPostTask() {
		return subEntryPostTask;
	}

	public void setSubEntryPostTask(DailyPlanSubEntryOfPostTaskBean[] subEntryPostTask) {
		this.subEntryPostTask = subEntryPostTask;
	}
}
