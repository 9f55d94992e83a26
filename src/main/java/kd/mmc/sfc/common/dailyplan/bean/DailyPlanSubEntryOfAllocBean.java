/*
 * Mutable holder for one allocation sub-entry under a plan entry: the person in charge, role,
 * study status, class group and profession. Accessors store and return references without checks.
 */
package kd.mmc.sfc.common.dailyplan.bean;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 日计划人员子分录
 */
public class DailyPlanSubEntryOfAllocBean {

	/**
	 * Typed as Object so it can hold whatever key type the sub-entry uses.
	 */
	private Object pkValue;
	/**
	 * Platform data objects held by reference, each null until set.
	 */
	private DynamicObject userIncharge;
	private DynamicObject roleNumber;
	/**
	 * A plain string stored exactly as given.
	 */
	private String studyStatus;
	private DynamicObject classGroup;
	private DynamicObject userProfession;

	public Object getPkValue() {
		return pkValue;
	}

	public void setPkValue(Object pkValue) {
		this.pkValue = pkValue;
	}

	public DynamicObject getUserIncharge() {
		return userIncharge;
	}

	public void setUserIncharge(DynamicObject userIncharge) {
		this.userIncharge = userIncharge;
	}

	public DynamicObject getRoleNumber() {
		return roleNumber;
	}

	public void setRoleNumber(DynamicObject roleNumber) {
		this.roleNumber = roleNumber;
	}

	public String getStudyStatus() {
		return studyStatus;
	}

	public void setStudyStatus(String studyStatus) {
		this.studyStatus = studyStatus;
	}

	public DynamicObject getClassGroup() {
		return classGroup;
	}

	public void setClassGroup(DynamicObject classGroup) {
		this.classGroup = classGroup;
	}

	public DynamicObject getUserProfession() {
		return userProfession;
	}

	public void setUserProfession(DynamicObject userProfession) {
		this.userProfession = userProfession;
	}
}
