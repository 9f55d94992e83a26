/*
 * Converts daily plan bills of the entity sfc_dailyplan between the platform's DynamicObject form
 * and a DailyPlanBean tree, and builds split copies of a bean. Reading runs getDailyPlan, then
 * getDataFromDB with the field list from buildFields, then convertToBean, which walks the header,
 * the operation entries with their report, predecessor and successor sub-entries, and the plan
 * entries with their allocation sub-entries. Writing runs updateDynamicObjectByBean, which reloads
 * the bills by primary key and copies header and operation-entry values from the beans onto them
 * or onto new objects, but does not save them. Splitting uses copyNewBean and splitDailyPlanBean,
 * which take a persisted sequence number from sfc_dailyplansplitno. The class has no fields, so
 * separate calls share no in-memory state.
 */
package kd.mmc.sfc.business.dailyplan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanEntryOfOprBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanEntryOfPlanBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanSubEntryOfAllocBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanSubEntryOfPostTaskBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanSubEntryOfPreTaskBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanSubEntryOfRptBean;

public class DailyPlanBeanConvertHelper {

	/**
	 * 根据筛选条件，查询日计划单据
	 * 
	 * @param filter 单据筛选条件
	 * @return 日计划bean
	 */
	public DailyPlanBean[] getDailyPlan(Set<QFilter> filter) {
		// Loads all matching bills first, then converts them, so the returned array has one bean
		// per loaded bill and keeps the load order; no match gives an empty array.
		final DynamicObject[] dataFromDB = getDataFromDB(filter);
		return convertToBean(dataFromDB);
	}

	/**
	 * 获取单据的dynamicObject对象
	 * 
	 * @param filter 单据筛选条件
	 * @return 单据dynamicObject对象
	 */
	public DynamicObject[] getDataFromDB(Set<QFilter> filter) {
		// The filters are passed as one array, and operation entries come back ordered by
		// defaultworksort ascending, so each bean's operation entry array follows that order too.
		return BusinessDataServiceHelper.load("sfc_dailyplan", buildFields(), filter.toArray(new QFilter[0]), "oprentryentity.defaultworksort asc");
	}

	/**
	 * 构建数据库查询字段
	 * 
	 * @return 查询字段，字符串拼接
	 */
	private String buildFields() {
		// Every field read later by the single-row converters or written by the update methods is
		// listed here; a field added to a converter must also be added here so that load brings it
		// in. Entry and sub-entry fields are listed by bare name, without the entry key as a
		// prefix.
		StringBuilder sb = new StringBuilder();
		sb.append("id,billno,org,billstatus,creator,taskno,taskname,taskstatus,dispatchstatus,allocationstatus,isexception,createtime,begintime,endtime,bizstatus,istaskchange,modifytime,modifier,auditor,auditdate");
		
		sb.append(",plantimedym,plantimedym_tag,planuserdym,planuserdym_tag,isfilltask,jobsrctype");// 维度，编制计划专用
		
		sb.append(",tasktype,billtype,isimportant");
		
		// 工序
		sb.append(",");
		// Operation entry fields; these feed singleConvertOprEntry and match what
		// updateOprEntryDynamicObject writes back.
		sb.append("srcbillid,srcbillentryid,srctype,orderno,workcard,processgroup,profession,zone,area,planarea,project,materialmtc,taskbegintime,taskendtime,status,isoprexception,oprworkhourunit,workhour,repairhours,checkhours,srctime,srcbiztype,workcardtitle,pmtstask");
		sb.append(",stage,defaultworksort,techno,mroorderentryid,completionrate,note");
		// 报工
		sb.append(",");
		sb.append("person,reportbegintime,reportendtime,workhourunit,actualhour,worktype");
		// 前置任务
		sb.append(",");
		sb.append("pretask,pretaskrelation,predelay");
		// 后置任务
		sb.append(",");
		sb.append("posttask,posttaskrelation,postdelay");
		// 编制计划
		sb.append(",");
		sb.append("planstarttime,planendtime,planbizstatus,timeslotproid");
		// 人员
		sb.append(",");
		sb.append("userincharge,rolenumber,studystatus,classgroup,userprofession");
		return sb.toString();
	}

	/**
	 * 把单据的dynamicObject对象转换为bean
	 * 
	 * @param datas 单据dynamicObject对象
	 * @return 日计划bean
	 */
	private DailyPlanBean[] convertToBean(DynamicObject[] datas) {
		// The result array matches the input one to one; an empty input gives an empty array.
		final DailyPlanBean[] beans = new DailyPlanBean[datas.length];
		for (int i = 0; i < datas.length; i++) {
			beans[i] = singleConvertToBean(datas[i]);
		}
		return beans;
	}

	/**
	 * Copies the header values one by one, then converts the two entry collections. The primary
	 * key is kept so updateDynamicObjectByBean can match the bean back to its stored bill later.
	 */
	private DailyPlanBean singleConvertToBean(DynamicObject billData) {
		final DailyPlanBean bean = new DailyPlanBean();
		bean.setPkValue(billData.getPkValue());
		bean.setBillno(billData.getString("billno"));
		bean.setOrg(billData.getDynamicObject("org"));
		bean.setBillStatus(billData.getString("billstatus"));
		bean.setCreator(billData.getDynamicObject("creator"));
		bean.setTaskNo(billData.getString("taskno"));
		bean.setTaskName(billData.getString("taskname"));
		bean.setTaskType(billData.getString("tasktype"));
		bean.setBillType(billData.getDynamicObject("billtype"));
		bean.setTaskStatus(billData.getString("taskstatus"));
		bean.setDispatchStatus(billData.getString("dispatchstatus"));
		bean.setAllocationStatus(billData.getString("allocationstatus"));
		bean.setException(billData.getBoolean("isexception"));
		bean.setCreateTime(billData.getDate("createtime"));
		bean.setBeginTime(billData.getDate("begintime"));
		bean.setEndTime(billData.getDate("endtime"));
		bean.setBizStatus(billData.getString("bizstatus"));
		bean.setTaskChange(billData.getBoolean("istaskchange"));
		bean.setModifier(billData.getDynamicObject("modifier"));
		bean.setModifytime(billData.getDate("modifytime"));
		bean.setImportant(billData.getBoolean("isimportant"));
		bean.setPlanTimedym(billData.getString("plantimedym"));
		bean.setPlanTimedym_tag(billData.getString("plantimedym_tag"));
		bean.setPlanUserdym(billData.getString("planuserdym"));
		bean.setPlanUserdym_tag(billData.getString("planuserdym_tag"));
		// 工序分录
		final DynamicObjectCollection oprEntry = billData.getDynamicObjectCollection("oprentryentity");
		// The converted operation entries keep the order of the loaded collection, which is the
		// defaultworksort order set in getDataFromDB.
		bean.setOprEntry(convertOprEntry(oprEntry));
		// 编制计划分录
		final DynamicObjectCollection planEntry = billData.getDynamicObjectCollection("planentryentity");
		bean.setPlanEntry(convertPlanEntry(planEntry));
		return bean;
	}

	/**
	 * 根据界面字段和值更新bean对象
	 * 
	 * @param bean      bean变量
	 * @param formValue 更改后的界面值
	 * @return 更新后的bean变量
	 */
	public DailyPlanBean updateDailyPlanBeanByForm(DailyPlanBean bean, DynamicObject formValue) {
		// Only the task name and allocation status are taken from the form; every other bean value
		// stays as it was. The same bean object is changed and returned, not a copy.
		bean.setTaskName(formValue.getString("taskname"));
		bean.setAllocationStatus(formValue.getString("allocationstatus"));
		return bean;
	}

	/**
	 * 转换工序分录的dynamicobject对象到bean
	 * 
	 * @param oprEntry 分录的dynamicobject对象
	 * @return 分录的bean对象
	 */
	private DailyPlanEntryOfOprBean[] convertOprEntry(DynamicObjectCollection oprEntry) {
		// One bean per row, in row order; the size is read from the collection, so an empty entry
		// gives a zero-length array rather than null.
		DailyPlanEntryOfOprBean[] entryBean = new DailyPlanEntryOfOprBean[oprEntry.size()];
		for (int i = 0; i < oprEntry.size(); i++) {
			DynamicObject entryRow = oprEntry.get(i);
			entryBean[i] = singleConvertOprEntry(entryRow);
		}
		return entryBean;
	}
	
	/**
	 * Each row's primary key is stored so updateOprEntryDynamicObject can later match the bean to
	 * the same row. The three sub-entry collections are converted last and put on the bean as
	 * arrays.
	 */
	private DailyPlanEntryOfOprBean singleConvertOprEntry(DynamicObject oprEntryRow) {
		DailyPlanEntryOfOprBean bean = new DailyPlanEntryOfOprBean();
		bean.setPkValue(oprEntryRow.getPkValue());
		bean.setSrcBillID(oprEntryRow.getLong("srcbillid"));
		bean.setSrcBillEntryID(oprEntryRow.getLong("srcbillentryid"));
		bean.setSrcType(oprEntryRow.getString("srctype"));
		bean.setOrderNo(oprEntryRow.getString("orderno"));
		bean.setWorkCard(oprEntryRow.getDynamicObject("workcard"));
		bean.setProcessGroup(oprEntryRow.getDynamicObject("processgroup"));
		bean.setProfession(oprEntryRow.getDynamicObject("profession"));
		bean.setZone(oprEntryRow.getDynamicObject("zone"));
		bean.setArea(oprEntryRow.getDynamicObject("area"));
		bean.setPlanArea(oprEntryRow.getDynamicObject("planarea"));
		bean.setProject(oprEntryRow.getDynamicObject("project"));
		bean.setMaterialMTC(oprEntryRow.getDynamicObject("materialmtc"));
		bean.setTaskBeginTime(oprEntryRow.getDate("taskbegintime"));
		bean.setTaskEndTime(oprEntryRow.getDate("taskendtime"));
		bean.setStatus(oprEntryRow.getString("status"));
		bean.setOprException(oprEntryRow.getBoolean("isoprexception"));
		bean.setOprWorkHourUnit(oprEntryRow.getDynamicObject("oprworkhourunit"));
		bean.setWorkHour(oprEntryRow.getBigDecimal("workhour"));
		bean.setRepairHours(oprEntryRow.getBigDecimal("repairhours"));
		bean.setCheckHours(oprEntryRow.getBigDecimal("checkhours"));
		bean.setSrcTime(oprEntryRow.getDate("srctime"));
		bean.setSrcBizType(oprEntryRow.getDynamicObject("srcbiztype"));
		bean.setWorkCardTitle(oprEntryRow.getString("workcardtitle"));
		bean.setPmtsTask(oprEntryRow.getDynamicObject("pmtstask"));
		bean.setMroOrderEntryID(oprEntryRow.getDynamicObject("mroorderentryid"));
		bean.setTechNo(oprEntryRow.getString("techno"));
		bean.setDefaultWorkSort(oprEntryRow.getLong("defaultworksort"));
		bean.setStage(oprEntryRow.getDynamicObject("stage"));
		bean.setCompletionRate(oprEntryRow.getBigDecimal("completionrate"));
		bean.setNote(oprEntryRow.getString("note"));
		// 报工子分录
		final DynamicObjectCollection subRptEntry = oprEntryRow.getDynamicObjectCollection("repsubentryentity");
		// The report sub-entry is converted even when empty, so getSubEntryRpt on a loaded bean
		// returns an array and not null.
		bean.setSubEntryRpt(convertRptSubEntry(subRptEntry));
		// 前置任务子分录
		final DynamicObjectCollection subPreTaskEntry = oprEntryRow.getDynamicObjectCollection("prepositiontaskentry");
		bean.setSubEntryPreTask(convertPreTaskEntry(subPreTaskEntry));
		// 后置任务子分录
		final DynamicObjectCollection subPostTaskEntry = oprEntryRow.getDynamicObjectCollection("postpositiontaskentry");
		bean.setSubEntryPostTask(convertPostTaskEntry(subPostTaskEntry));
		return bean;
	}
	
	/**
	 * Same pattern as the other collection converters: a same-length array filled in row order.
	 */
	private DailyPlanSubEntryOfPreTaskBean[] convertPreTaskEntry(DynamicObjectCollection subPreTaskEntry) {
		DailyPlanSubEntryOfPreTaskBean[] preTaskBeans = new DailyPlanSubEntryOfPreTaskBean[subPreTaskEntry.size()];
		for (int i = 0; i < subPreTaskEntry.size(); i++) {
			preTaskBeans[i] = singleConvertPreTaskEntry(subPreTaskEntry.get(i));
		}
		return preTaskBeans;
	}
	
	/**
	 * Keeps the row primary key so the write-back can find this predecessor row by key.
	 */
	private DailyPlanSubEntryOfPreTaskBean singleConvertPreTaskEntry(DynamicObject subPreTaskEntryRow) {
		DailyPlanSubEntryOfPreTaskBean bean = new DailyPlanSubEntryOfPreTaskBean();
		bean.setPkValue(subPreTaskEntryRow.getPkValue());
		bean.setPreTask(subPreTaskEntryRow.getDynamicObject("pretask"));
		bean.setPreTaskRelation(subPreTaskEntryRow.getString("pretaskrelation"));
		bean.setPreDelay(subPreTaskEntryRow.getBigDecimal("predelay"));
		return bean;
	}
	
	/**
	 * Same-length array in row order; an empty sub-entry gives an empty array.
	 */
	private DailyPlanSubEntryOfPostTaskBean[] convertPostTaskEntry(DynamicObjectCollection subPostTaskEntry) {
		DailyPlanSubEntryOfPostTaskBean[] postTaskBeans = new DailyPlanSubEntryOfPostTaskBean[subPostTaskEntry.size()];
		for (int i = 0; i < subPostTaskEntry.size(); i++) {
			postTaskBeans[i] = singleConvertPostTaskEntry(subPostTaskEntry.get(i));
		}
		return postTaskBeans;
	}
	
	/**
	 * Keeps the row primary key so the write-back can find this successor row by key.
	 */
	private DailyPlanSubEntryOfPostTaskBean singleConvertPostTaskEntry(DynamicObject subPostTaskEntryRow) {
		DailyPlanSubEntryOfPostTaskBean bean = new DailyPlanSubEntryOfPostTaskBean();
		bean.setPkValue(subPostTaskEntryRow.getPkValue());
		bean.setPostTask(subPostTaskEntryRow.getDynamicObject("posttask"));
		bean.setPostTaskRelation(subPostTaskEntryRow.getString("posttaskrelation"));
		bean.setPostDelay(subPostTaskEntryRow.getBigDecimal("postdelay"));
		return bean;
	}

	/**
	 * 转换报工子分录的dynamicobject对象到bean
	 * 
	 * @param subRptEntry 子分录的dynamicobject对象
	 * @return 子分录的bean对象
	 */
	private DailyPlanSubEntryOfRptBean[] convertRptSubEntry(DynamicObjectCollection subRptEntry) {
		// Same-length array in row order; an empty report sub-entry gives an empty array.
		DailyPlanSubEntryOfRptBean[] subBean = new DailyPlanSubEntryOfRptBean[subRptEntry.size()];
		for (int i = 0; i < subRptEntry.size(); i++) {
			DynamicObject subRptRow = subRptEntry.get(i);
			subBean[i] = singleConvertRptSubEntry(subRptRow);
		}
		return subBean;
	}
	
	/**
	 * The primary key is kept so the write-back updates this report row in place instead of adding
	 * a new one.
	 */
	private DailyPlanSubEntryOfRptBean singleConvertRptSubEntry(DynamicObject subRptEntryRow) {
		DailyPlanSubEntryOfRptBean bean = new DailyPlanSubEntryOfRptBean();
		bean.setPkValue(subRptEntryRow.getPkValue());
		bean.setPerson(subRptEntryRow.getDynamicObject("person"));
		bean.setReportBeginTime(subRptEntryRow.getDate("reportbegintime"));
		bean.setReportEndTime(subRptEntryRow.getDate("reportendtime"));
		bean.setWorkHourUnit(subRptEntryRow.getDynamicObject("workhourunit"));
		bean.setActualHour(subRptEntryRow.getBigDecimal("actualhour"));
		bean.setWorkType(subRptEntryRow.getString("worktype"));
		return bean;
	}
	
	/**
	 * 转换编制计划分录的dynamicobject对象到bean
	 * 
	 * @param planEntry 分录的dynamicobject对象
	 * @return 分录的bean对象
	 */
	private DailyPlanEntryOfPlanBean[] convertPlanEntry(DynamicObjectCollection planEntry) {
		// One plan-entry bean per row, in row order, each with its allocation sub-entry converted
		// inside.
		DailyPlanEntryOfPlanBean[] beans = new DailyPlanEntryOfPlanBean[planEntry.size()];
		for (int i = 0; i < planEntry.size(); i++) {
			beans[i] = singleConvertPlanEntry(planEntry.get(i));
		}
		return beans;
	}
	
	private DailyPlanEntryOfPlanBean singleConvertPlanEntry(DynamicObject planEntryRow) {
		DailyPlanEntryOfPlanBean bean = new DailyPlanEntryOfPlanBean();
		bean.setPkValue(planEntryRow.getPkValue());
		bean.setPlanStartTime(planEntryRow.getDate("planstarttime"));
		bean.setPlanEndTime(planEntryRow.getDate("planendtime"));
		bean.setPlanBizStatus(planEntryRow.getString("planbizstatus"));
		// timeslotproid is read with getLong, so it is stored as a number, not as a referenced
		// object.
		bean.setTimeSlotId(planEntryRow.getLong("timeslotproid"));
		// 转换编制计划子分录
		final DynamicObjectCollection allocSubEntry = planEntryRow.getDynamicObjectCollection("allocsubentryentity");
		bean.setSubEntryAllocation(convertAllocSubEntry(allocSubEntry));
		return bean;
	}
	
	/**
	 * 转换编制计划子分录的dynamicobject对象到bean
	 * 
	 * @param allocSubEntry 子分录的dynamicobject对象
	 * @return 子分录的bean对象
	 */
	private DailyPlanSubEntryOfAllocBean[] convertAllocSubEntry(DynamicObjectCollection allocSubEntry) {
		// Same-length array in row order; an empty allocation sub-entry gives an empty array.
		DailyPlanSubEntryOfAllocBean[] beans = new DailyPlanSubEntryOfAllocBean[allocSubEntry.size()];
		for (int i = 0; i < allocSubEntry.size(); i++) {
			beans[i] = singleConvertAllocSubEntry(allocSubEntry.get(i));
		}
		return beans;
	}
	
	/**
	 * Referenced objects such as the user in charge and role are kept as DynamicObjects, while
	 * studystatus is kept as a string.
	 */
	private DailyPlanSubEntryOfAllocBean singleConvertAllocSubEntry(DynamicObject allocSubEntryRow){
		DailyPlanSubEntryOfAllocBean bean = new DailyPlanSubEntryOfAllocBean();
		bean.setPkValue(allocSubEntryRow.getPkValue());
		bean.setUserIncharge(allocSubEntryRow.getDynamicObject("userincharge"));
		bean.setRoleNumber(allocSubEntryRow.getDynamicObject("rolenumber"));
		bean.setStudyStatus(allocSubEntryRow.getString("studystatus"));
		bean.setClassGroup(allocSubEntryRow.getDynamicObject("classgroup"));
		bean.setUserProfession(allocSubEntryRow.getDynamicObject("userprofession"));
		return bean;
	}

	/**
	 * 根据bean更新db对象
	 * 
	 * @param beans 需要更新的bean变量
	 * @return 更新后的db对象
	 */
	public DynamicObject[] updateDynamicObjectByBean(DailyPlanBean[] beans) {
		// The result list follows the order of the input beans, whether each bill was found in the
		// database or newly created.
		final List<DynamicObject> dyList = new ArrayList<>(8);
		// Collecting keys in a set means duplicate beans for one bill cause only one load of that
		// bill; both beans are then applied to the same loaded object in turn.
		final Set<Object> ids = new HashSet<>(8);
		for (int i = 0; i < beans.length; i++) {
			DailyPlanBean dailyPlanBean = beans[i];
			Object pkValue = dailyPlanBean.getPkValue();
			ids.add(pkValue);
		}
		final Set<QFilter> filters = new HashSet<>(8);
		filters.add(new QFilter("id", "in", ids));
		// All bills are loaded in a single query with an "id in" filter and the full field list,
		// so the updates below run against complete objects.
		final DynamicObject[] dys = getDataFromDB(filters);
		// Indexes the loaded bills by primary key so each bean finds its bill without a second
		// scan.
		final Map<Object, DynamicObject> mapDailyPlan = new HashMap<>(8);
		for (DynamicObject bill : dys) {
			mapDailyPlan.put(bill.getPkValue(), bill);
		}
		for (int i = 0; i < beans.length; i++) {
			DailyPlanBean dailyBean = beans[i];
			DynamicObject headDy = mapDailyPlan.get(dailyBean.getPkValue());
			// A bean whose key matches no loaded bill, such as one built by copyNewBean without a
			// key, gets a new empty sfc_dailyplan object instead.
			if (headDy == null) {
				headDy = BusinessDataServiceHelper.newDynamicObject("sfc_dailyplan");
			}
			// Values go onto the object in memory only; nothing in this method saves it, so the
			// caller has to persist the returned objects.
			convertBeanToDynamicObject(headDy, dailyBean);
			dyList.add(headDy);
		}
		return dyList.toArray(new DynamicObject[0]);
	}
	
	/**
	 * Only operation entries and header values are written back; plan entries and their allocation
	 * sub-entries are not touched here.
	 */
	private void convertBeanToDynamicObject(DynamicObject headDy, DailyPlanBean bean) {
		// 工序分录
		final DailyPlanEntryOfOprBean[] oprEntryBeans = bean.getOprEntry();
		final DynamicObjectCollection oprEntryDy = headDy.getDynamicObjectCollection("oprentryentity");
		convertOprEntryBeans(oprEntryDy, oprEntryBeans);
		updateHeadDynamicObject(headDy, bean);
	}
	
	/**
	 * Each header field read in singleConvertToBean is written back, except the primary key,
	 * tasktype and isimportant, which keep the values already on the object.
	 */
	private void updateHeadDynamicObject(DynamicObject headDy, DailyPlanBean bean) {
		headDy.set("billno", bean.getBillno());
		headDy.set("org", bean.getOrg());
		headDy.set("billstatus", bean.getBillStatus());
		headDy.set("creator", bean.getCreator());
		headDy.set("taskno", bean.getTaskNo());
		headDy.set("taskname", bean.getTaskName());
		headDy.set("taskstatus", bean.getTaskStatus());
		headDy.set("dispatchstatus", bean.getDispatchStatus());
		headDy.set("allocationstatus", bean.getAllocationStatus());
		headDy.set("isexception", bean.isException());
		headDy.set("createtime", bean.getCreateTime());
		headDy.set("begintime", bean.getBeginTime());
		headDy.set("endtime", bean.getEndTime());
		headDy.set("bizstatus", bean.getBizStatus());
		headDy.set("istaskchange", bean.isTaskChange());
		headDy.set("modifier", bean.getModifier());
		headDy.set("modifytime", bean.getModifytime());
		headDy.set("plantimedym", bean.getPlanTimedym());
		headDy.set("plantimedym_tag", bean.getPlanTimedym_tag());
		headDy.set("planuserdym", bean.getPlanUserdym());
		headDy.set("planuserdym_tag", bean.getPlanUserdym_tag());
		headDy.set("billtype", bean.getBillType());
	}

	/**
	 * 根据entry的bean更新dynamicobject对应分录，返回的集合只保留pk存在于oprBean中的分录行及新增的分录行
	 * 
	 * @param oprEntryDy    dynamicobject对象的工序分录
	 * @param oprEntryBeans bean对象的工序分录
	 * @return 更新后的工序分录集合
	 */
	private DynamicObjectCollection convertOprEntryBeans(DynamicObjectCollection oprEntryDy, DailyPlanEntryOfOprBean[] oprEntryBeans) {
		// Cloning and then clearing gives an empty collection of the same type, used to gather the
		// rows kept for the result.
		final DynamicObjectCollection oprEntryDyNew = (DynamicObjectCollection)oprEntryDy.clone();
		oprEntryDyNew.clear();
		// For each stored row, every bean with the same primary key updates it and adds it.
		// Example: stored rows 1, 2, 3 with beans 2 and 5 means row 2 is updated and added, and
		// rows 1 and 3 are left in the stored collection but not added.
		for (DynamicObject oprEntryRow : oprEntryDy) {
			// The casts need both keys to be Long; a bean built by copyNewOprEntryBean has no key,
			// so equals is false and it matches no stored row.
			final Long oprEntryRowPk = (Long)oprEntryRow.getPkValue();
			for (DailyPlanEntryOfOprBean dailyPlanEntryOfOprBean : oprEntryBeans) {
				final Long beanPk = (Long)dailyPlanEntryOfOprBean.getPkValue();
				if (oprEntryRowPk.equals(beanPk)) {
					updateOprEntryDynamicObject(oprEntryRow, dailyPlanEntryOfOprBean);
					oprEntryDyNew.add(oprEntryRow);
				}
			}
		}
		// 如果 新的bean中的pk在生成的dynamicobject对象中不存在，增加工序分录
		for (int i = 0; i < oprEntryBeans.length; i++) {
			// A bean whose key matches no row in the stored collection is treated as new. In the
			// example above, bean 5 gets a fresh row.
			final int dataIndex = findDataIndexByPk(oprEntryDy, oprEntryBeans[i].getPkValue());
			if (dataIndex < 0) {
				// addNew appends the row to the stored collection itself, so it ends up on the
				// bill object and also in the returned collection.
				DynamicObject row = oprEntryDy.addNew();
				updateOprEntryDynamicObject(row, oprEntryBeans[i]);
				oprEntryDyNew.add(row);
			}
		}
		// The returned collection holds only the matched and added rows; rows not matched stay in
		// the stored entry collection.
		return oprEntryDyNew;
	}

	/**
	 * 根据分录bean更新dynamicobject的分录行
	 * 
	 * @param oprRow oprEntryDy的分录行
	 * @param bean   oprEntryBeans的分录对象
	 */
	private void updateOprEntryDynamicObject(DynamicObject oprRow, DailyPlanEntryOfOprBean bean) {
		// Every bean value is written, so a null value in the bean clears the matching field on
		// the row.
		oprRow.set("srcbillid", bean.getSrcBillID());
		oprRow.set("srcbillentryid", bean.getSrcBillEntryID());
		oprRow.set("srctype", bean.getSrcType());
		oprRow.set("orderno", bean.getOrderNo());
		oprRow.set("workcard", bean.getWorkCard());
		oprRow.set("workcardtitle", bean.getWorkCardTitle());
		oprRow.set("processgroup", bean.getProcessGroup());
		oprRow.set("profession", bean.getProfession());
		oprRow.set("zone", bean.getZone());
		oprRow.set("area", bean.getArea());
		oprRow.set("planarea", bean.getPlanArea());
		oprRow.set("project", bean.getProject());
		oprRow.set("materialmtc", bean.getMaterialMTC());
		oprRow.set("taskbegintime", bean.getTaskBeginTime());
		oprRow.set("taskendtime", bean.getTaskEndTime());
		oprRow.set("status", bean.getStatus());
		oprRow.set("isoprexception", bean.isOprException());
		oprRow.set("oprworkhourunit", bean.getOprWorkHourUnit());
		oprRow.set("workhour", bean.getWorkHour());
		oprRow.set("repairhours", bean.getRepairHours());
		oprRow.set("checkhours", bean.getCheckHours());
		oprRow.set("srctime", bean.getSrcTime());
		oprRow.set("srcbiztype", bean.getSrcBizType());
		oprRow.set("pmtstask", bean.getPmtsTask());
		oprRow.set("mroorderentryid", bean.getMroOrderEntryID());
		oprRow.set("techno", bean.getTechNo());
		oprRow.set("defaultworksort", bean.getDefaultWorkSort());
		oprRow.set("stage", bean.getStage());
		oprRow.set("completionrate", bean.getCompletionRate());
		oprRow.set("note", bean.getNote());

		// 报工子分录
		final DailyPlanSubEntryOfRptBean[] subEntryRptBeans = bean.getSubEntryRpt();
		// A null sub-entry array leaves the report rows as they are. Otherwise, rows matched by
		// key are updated and unmatched beans get new rows; stored rows with no matching bean are
		// kept.
		if (subEntryRptBeans != null) {
			final DynamicObjectCollection subRptEntryDy = oprRow.getDynamicObjectCollection("repsubentryentity");
			for (int i = 0; i < subEntryRptBeans.length; i++) {
				// Example: stored report rows 10 and 11 with beans 11 and null-key means row 11 is
				// updated, a new row is added for the keyless bean, and row 10 stays.
				int dataIndex = findDataIndexByPk(subRptEntryDy, subEntryRptBeans[i].getPkValue());
				if (dataIndex >= 0) {
					// 已有的分录行，不做pk的新增
					final DynamicObject row = subRptEntryDy.get(dataIndex);
					updateSubRptEntryDynamicObject(row, subEntryRptBeans[i]);
				} else {
					DynamicObject row = subRptEntryDy.addNew();
					updateSubRptEntryDynamicObject(row, subEntryRptBeans[i]);
				}
			}
		}

		// 前置任务分录
		final DailyPlanSubEntryOfPreTaskBean[] subEntryPreBeans = bean.getSubEntryPreTask();
		// Same rule as the report sub-entry: null skips the update, a key match updates in place,
		// and any other bean adds a row; no rows are removed.
		if (subEntryPreBeans != null) {
			final DynamicObjectCollection subPreEntryDy = oprRow.getDynamicObjectCollection("prepositiontaskentry");
			for (int i = 0; i < subEntryPreBeans.length; i++) {
				int dataIndex = findDataIndexByPk(subPreEntryDy, subEntryPreBeans[i].getPkValue());
				if (dataIndex >= 0) {
					// 已有的分录行，不做pk的新增
					final DynamicObject row = subPreEntryDy.get(dataIndex);
					updateSubPreEntryDynamicObject(row, subEntryPreBeans[i]);
				} else {
					DynamicObject row = subPreEntryDy.addNew();
					updateSubPreEntryDynamicObject(row, subEntryPreBeans[i]);
				}
			}
		}

		// 后置任务分录
		final DailyPlanSubEntryOfPostTaskBean[] subEntryPostBeans = bean.getSubEntryPostTask();
		// Same match-or-append rule for successor rows; stored rows without a matching bean stay
		// on the entry.
		if (subEntryPostBeans != null) {
			final DynamicObjectCollection subPostEntryDy = oprRow.getDynamicObjectCollection("postpositiontaskentry");
			for (int i = 0; i < subEntryPostBeans.length; i++) {
				int dataIndex = findDataIndexByPk(subPostEntryDy, subEntryPostBeans[i].getPkValue());
				if (dataIndex >= 0) {
					// 已有的分录行，不做pk的新增
					final DynamicObject row = subPostEntryDy.get(dataIndex);
					updateSubPostEntryDynamicObject(row, subEntryPostBeans[i]);
				} else {
					DynamicObject row = subPostEntryDy.addNew();
					updateSubPostEntryDynamicObject(row, subEntryPostBeans[i]);
				}
			}
		}
	}

	/**
	 * Writes only the report fields and leaves the row key alone, so an updated row keeps its
	 * identity.
	 */
	private void updateSubRptEntryDynamicObject(DynamicObject rptRow, DailyPlanSubEntryOfRptBean bean) {
		rptRow.set("person", bean.getPerson());
		rptRow.set("reportbegintime", bean.getReportBeginTime());
		rptRow.set("reportendtime", bean.getReportEndTime());
		rptRow.set("workhourunit", bean.getWorkHourUnit());
		rptRow.set("actualhour", bean.getActualHour());
		rptRow.set("worktype", bean.getWorkType());
	}

	/**
	 * Writes the predecessor task, relation and delay, leaving the row key unchanged.
	 */
	private void updateSubPreEntryDynamicObject(DynamicObject preRow, DailyPlanSubEntryOfPreTaskBean bean) {
		preRow.set("pretask", bean.getPreTask());
		preRow.set("pretaskrelation", bean.getPreTaskRelation());
		preRow.set("predelay", bean.getPreDelay());
	}

	/**
	 * Writes the successor task, relation and delay, leaving the row key unchanged.
	 */
	private void updateSubPostEntryDynamicObject(DynamicObject postRow, DailyPlanSubEntryOfPostTaskBean bean) {
		postRow.set("posttask", bean.getPostTask());
		postRow.set("posttaskrelation", bean.getPostTaskRelation());
		postRow.set("postdelay", bean.getPostDelay());
	}

	/**
	 * 根据主键在dynamicob对象中查找数据的index
	 * 
	 * @param collection 数据集
	 * @param pkValue    主键值
	 * @return 主键匹配的index，如果没有找到，index等于-1
	 */
	private int findDataIndexByPk(DynamicObjectCollection collection, Object pkValue) {
		// Linear scan that returns the first row whose key equals pkValue, or -1 when none does,
		// including when the collection is empty.
		int index = -1;
		for (int i = 0; i < collection.size(); i++) {
			final DynamicObject data = collection.get(i);
			final Object dataPk = data.getPkValue();
			// The comparison is called on the row key, so a null pkValue never matches and is
			// treated as not found.
			if (dataPk.equals(pkValue)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * 拆单，生成新的单据bean，不指定分录id
	 * 
	 * @param originBean 元bean，用于复制
	 * @return 新的单据bean
	 */
	public DailyPlanBean copyNewBean(DailyPlanBean originBean) {
		// The new bean gets no primary key, so on write-back it cannot match a stored bill and a
		// new object is created for it.
		DailyPlanBean newBean = new DailyPlanBean();
		// Each call takes and saves the next split number, so a number is used up even if the
		// copied bean is never saved.
		final Long splitNo = getSplitBillNo(originBean.getBillno());
		// Appends the split number after a hyphen. Example: bill number DP001 with a stored
		// counter of 2 gives split number 3 and bill number DP001-3; the task name gets the same
		// suffix.
		newBean.setBillno(String.format("%1$s-%2$s", originBean.getBillno(), splitNo));
		newBean.setOrg(originBean.getOrg());
		newBean.setBillStatus(originBean.getBillStatus());
		newBean.setCreator(originBean.getCreator());
		newBean.setTaskNo(originBean.getTaskNo());
		newBean.setTaskName(String.format("%1$s-%2$s", originBean.getTaskName(), splitNo));
		newBean.setTaskStatus(originBean.getTaskStatus());
		newBean.setDispatchStatus(originBean.getDispatchStatus());
		newBean.setAllocationStatus(originBean.getAllocationStatus());
		newBean.setException(originBean.isException());
		newBean.setCreateTime(originBean.getCreateTime());
		newBean.setBeginTime(originBean.getBeginTime());
		newBean.setEndTime(originBean.getEndTime());
		newBean.setBizStatus(originBean.getBizStatus());
		newBean.setTaskChange(originBean.isTaskChange());
		newBean.setModifier(originBean.getModifier());
		newBean.setModifytime(originBean.getModifytime());
		newBean.setPlanTimedym(originBean.getPlanTimedym());
		newBean.setPlanUserdym(originBean.getPlanUserdym());
		newBean.setBillType(originBean.getBillType());
		// The copied operation entries have no keys and no sub-entries; the plan entries, the
		// isimportant flag and both _tag values are not carried over.
		newBean.setOprEntry(copyNewOprEntryBean(originBean.getOprEntry()));
		return newBean;
	}

	/**
	 * Builds new entry beans field by field with no primary key, so each one will be written as a
	 * new row.
	 */
	private DailyPlanEntryOfOprBean[] copyNewOprEntryBean(DailyPlanEntryOfOprBean[] originOprBean) {
		DailyPlanEntryOfOprBean[] newOprBean = new DailyPlanEntryOfOprBean[originOprBean.length];
		for (int i = 0; i < originOprBean.length; i++) {
			// Sub-entry arrays are not set on the copy, so what updateOprEntryDynamicObject sees
			// for them depends on the bean's defaults.
			DailyPlanEntryOfOprBean newBean = new DailyPlanEntryOfOprBean();
			newBean.setSrcBillID(originOprBean[i].getSrcBillID());
			newBean.setSrcBillEntryID(originOprBean[i].getSrcBillEntryID());
			newBean.setSrcType(originOprBean[i].getSrcType());
			newBean.setOrderNo(originOprBean[i].getOrderNo());
			newBean.setWorkCard(originOprBean[i].getWorkCard());
			newBean.setProcessGroup(originOprBean[i].getProcessGroup());
			newBean.setProfession(originOprBean[i].getProfession());
			newBean.setZone(originOprBean[i].getZone());
			newBean.setArea(originOprBean[i].getArea());
			newBean.setPlanArea(originOprBean[i].getPlanArea());
			newBean.setProject(originOprBean[i].getProject());
			newBean.setMaterialMTC(originOprBean[i].getMaterialMTC());
			newBean.setTaskBeginTime(originOprBean[i].getTaskBeginTime());
			newBean.setTaskEndTime(originOprBean[i].getTaskEndTime());
			newBean.setStatus(originOprBean[i].getStatus());
			newBean.setOprException(originOprBean[i].isOprException());
			newBean.setOprWorkHourUnit(originOprBean[i].getOprWorkHourUnit());
			newBean.setWorkHour(originOprBean[i].getWorkHour());
			newBean.setRepairHours(originOprBean[i].getRepairHours());
			newBean.setCheckHours(originOprBean[i].getCheckHours());
			newBean.setSrcTime(originOprBean[i].getSrcTime());
			newBean.setSrcBizType(originOprBean[i].getSrcBizType());
			newBean.setWorkCardTitle(originOprBean[i].getWorkCardTitle());
			newBean.setPmtsTask(originOprBean[i].getPmtsTask());
			newBean.setMroOrderEntryID(originOprBean[i].getMroOrderEntryID());
			newBean.setTechNo(originOprBean[i].getTechNo());
			newBean.setDefaultWorkSort(originOprBean[i].getDefaultWorkSort());
			newBean.setStage(originOprBean[i].getStage());
			newBean.setCompletionRate(originOprBean[i].getCompletionRate());
			newBean.setNote(originOprBean[i].getNote());
			newOprBean[i] = newBean;
		}
		return newOprBean;
	}

	/**
	 * 拆单日计划
	 * 
	 * @param originBean 源数据的bean
	 * @param splitEntry 拆单的分录id
	 * @return 目标数据的bean
	 */
	public List<DailyPlanBean> splitDailyPlanBean(DailyPlanBean originBean, Set<Long> splitEntry) {
		// The result list always holds exactly one bean, the split bill.
		List<DailyPlanBean> newBeans = new ArrayList<>(8);
		DailyPlanEntryOfOprBean[] originOprBeans = originBean.getOprEntry();
		List<DailyPlanEntryOfOprBean> splitOprBeans = new ArrayList<>(8);
		for (DailyPlanEntryOfOprBean originOprEntryBean : originOprBeans) {
			Long oprEntryPk = (Long)originOprEntryBean.getPkValue();
			// The primary keys are cast to Long, so splitEntry must hold Long values to match.
			// Entries whose key is not in the set stay only on the original bean.
			if (splitEntry.contains(oprEntryPk)) {
				splitOprBeans.add(originOprEntryBean);
			}
		}
		// copyNewBean gives the header and a split number; its copied operation entries are then
		// replaced with just the selected ones.
		DailyPlanBean splitNewBean = copyNewBean(originBean);
		// The selected entries are the original bean objects with their primary keys, not copies.
		// Example: entries 1, 2, 3 with splitEntry {2, 3} gives a new bean holding entries 2 and 3
		// in their original order.
		splitNewBean.setOprEntry(splitOprBeans.toArray(new DailyPlanEntryOfOprBean[0]));
		newBeans.add(splitNewBean);
		return newBeans;
	}

	/**
	 * 获取并生成最新的拆单序号
	 * 
	 * @param originNo 原订单号
	 * @return 新的拆单序号
	 */
	private Long getSplitBillNo(String originNo) {
		// Keeps one counter record per original bill number in sfc_dailyplansplitno.
		QFilter filter = new QFilter("billno", "=", originNo);
		DynamicObject bill = BusinessDataServiceHelper.loadSingle("sfc_dailyplansplitno", "billno,currentno", filter.toArray());
		// Starts at 1, so the first split of a bill number gets the suffix 1.
		Long maxIndex = 1L;
		if (bill != null) {
			Long currentNo = bill.getLong("currentno");
			// Increments the stored counter. Example: currentno 4 gives 5, which is saved and
			// returned.
			maxIndex = currentNo + 1;
			bill.set("currentno", maxIndex);
			// The counter is saved right away, before the caller saves the split bill.
			SaveServiceHelper.save(new DynamicObject[] { bill });
		} else {
			// With no counter record yet, a new one is created holding the bill number and the
			// value 1.
			DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("sfc_dailyplansplitno");
			newDynamicObject.set("billno", originNo);
			newDynamicObject.set("currentno", maxIndex);
			SaveServiceHelper.save(new DynamicObject[] { newDynamicObject });
		}
		// The value returned is the one just saved, so repeated calls for the same bill number
		// give 1, 2, 3 and so on.
		return maxIndex;
	}

}
