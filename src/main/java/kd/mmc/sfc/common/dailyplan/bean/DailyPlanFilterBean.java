/*
 * Mutable holder for the daily plan filter values: organisation, profession, dates, location
 * objects, project collections, informer and receiver users, and two flags. Accessors only store
 * and return values. Nothing here decides how an unset value is treated, so that choice belongs to
 * whatever code reads the bean.
 */
package kd.mmc.sfc.common.dailyplan.bean;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 日计划过滤条件
 */
public class DailyPlanFilterBean {

	/**
	 * A primitive long, so it reads 0 until set rather than null.
	 */
	private long orgId;
	private DynamicObject profession;
	/**
	 * Both dates are null until set.
	 */
	private Date plantime;
	private Date createtime;
	/**
	 * Its getter is named isIsallocation. The flag reads false until set.
	 */
	private boolean isallocation;
	private DynamicObject processgroup;
	/**
	 * A plain string stored exactly as given.
	 */
	private String srctype;
	private DynamicObject workstage;
	private DynamicObject area;
	private DynamicObject zone;
	private DynamicObject planArea;
	/**
	 * A plain string, with no check against any code list.
	 */
	private String orderTaskStatus;
	/**
	 * A collection holding several project objects.
	 */
	private DynamicObjectCollection mulProjects;
	/**
	 * A second collection, kept separate from mulProjects.
	 */
	private DynamicObjectCollection multiPro;
	/**
	 * Held apart from the profession field, and the two are set independently.
	 */
	private DynamicObject infoProfession;
	private DynamicObject informer;
	private DynamicObject receiveUser;
	/**
	 * The getter is isIsSwitchToAnd while the setter is setSwitchToAnd. The flag reads false until
	 * set.
	 */
	private boolean switchToAnd;

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public DynamicObject getProfession() {
		return profession;
	}

	public void setProfession(DynamicObject profession) {
		this.profession = profession;
	}

	public Date getPlantime() {
		return plantime;
	}

	public void setPlantime(Date plantime) {
		this.plantime = plantime;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public boolean isIsallocation() {
		return isallocation;
	}

	public void setIsallocation(boolean isallocation) {
		this.isallocation = isallocation;
	}

	public DynamicObject getProcessgroup() {
		return processgroup;
	}

	public void setProcessgroup(DynamicObject processgroup) {
		this.processgroup = processgroup;
	}

	public String getSrctype() {
		return srctype;
	}

	public void setSrctype(String srctype) {
		this.srctype = srctype;
	}

	public DynamicObject getWorkstage() {
		return workstage;
	}

	public void setWorkstage(DynamicObject workstage) {
		this.workstage = workstage;
	}

	public DynamicObject getArea() {
		return area;
	}

	public void setArea(DynamicObject area) {
		this.area = area;
	}

	public DynamicObject getZone() {
		return zone;
	}

	public void setZone(DynamicObject zone) {
		this.zone = zone;
	}

	public DynamicObject getPlanArea() {
		return planArea;
	}

	public void setPlanArea(DynamicObject planArea) {
		this.planArea = planArea;
	}

	public String getOrderTaskStatus() {
		return orderTaskStatus;
	}

	public void setOrderTaskStatus(String orderTaskStatus) {
		this.orderTaskStatus = orderTaskStatus;
	}

	public DynamicObjectCollection getMulProjects() {
		return mulProjects;
	}

	public void setMulProjects(DynamicObjectCollection mulProjects) {
		this.mulProjects = mulProjects;
	}

	public DynamicObjectCollection getMultiPro() {
		return multiPro;
	}

	public void setMultiPro(DynamicObjectCollection multiPro) {
		this.multiPro = multiPro;
	}

	public DynamicObject getInfoProfession() {
		return infoProfession;
	}

	public void setInfoProfession(DynamicObject infoProfession) {
		this.infoProfession = infoProfession;
	}

	public DynamicObject getInformer() {
		return informer;
	}

	public void setInformer(DynamicObject informer) {
		this.informer = informer;
	}

	public DynamicObject getReceiveUser() {
		return receiveUser;
	}

	public void setReceiveUser(DynamicObject receiveUser) {
		this.receiveUser = receiveUser;
	}

	public boolean isIsSwitchToAnd() {
		return switchToAnd;
	}

	public void setSwitchToAnd(boolean switchToAnd) {
		this.switchToAnd = switchToAnd;
	}
}
