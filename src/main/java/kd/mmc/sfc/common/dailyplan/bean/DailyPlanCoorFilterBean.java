/*
 * Mutable holder for the filter values used in cross-profession coordination: a flag, a collection
 * of projects, single profession and type objects, and two dates. Accessors only store and return
 * references, without copies or checks.
 */
package kd.mmc.sfc.common.dailyplan.bean;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 跨行业协调过滤条件
 */
public class DailyPlanCoorFilterBean {

	/**
	 * The accessors are getIsPlaneProject and setIsPlaneProject, keeping the field's is prefix.
	 * The flag reads false until it is set.
	 */
	private boolean isPlaneProject;
	/**
	 * A collection rather than a single object, so it can hold several projects.
	 */
	private DynamicObjectCollection coproject;
	private DynamicObject coprofession;
	private DynamicObject cotype;
	/**
	 * Both dates stay null until set, and no order between them is enforced.
	 */
	private Date provideTime;
	private Date hopeTime;

	public boolean getIsPlaneProject() {
		return isPlaneProject;
	}

	public void setIsPlaneProject(boolean isPlaneProject) {
		this.isPlaneProject = isPlaneProject;
	}

	public DynamicObjectCollection getCoproject() {
		return coproject;
	}

	public void setCoproject(DynamicObjectCollection coproject) {
		this.coproject = coproject;
	}

	public DynamicObject getCoprofession() {
		return coprofession;
	}

	public void setCoprofession(DynamicObject coprofession) {
		this.coprofession = coprofession;
	}

	public DynamicObject getCotype() {
		return cotype;
	}

	public void setCotype(DynamicObject cotype) {
		this.cotype = cotype;
	}

	public Date getProvideTime() {
		return provideTime;
	}

	public void setProvideTime(Date provideTime) {
		this.provideTime = provideTime;
	}

	public Date getHopeTime() {
		return hopeTime;
	}

	public void setHopeTime(Date hopeTime) {
		this.hopeTime = hopeTime;
	}
}
