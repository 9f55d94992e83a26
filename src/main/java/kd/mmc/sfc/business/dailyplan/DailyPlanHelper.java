/*
 * Builds, queries and reshapes daily plan bills (sfc_dailyplan) for the shop floor. Generation
 * reads the current user's saved filter record and finds maintenance operation entries through an
 * order query and an operation query. It drops entries whose tasks are already covered, pushes the
 * rest through the conversion service, then clones each pushed plan once per remaining task and
 * fills in task data. The entry key sets collected during generation are instance state that the
 * existence lookups read afterwards. Other members combine, split and transmit plans, build push
 * arguments for follow-up bills, update flags with direct SQL and assemble notification query
 * rows.
 */
package kd.mmc.sfc.business.dailyplan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanEntryOfOprBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanEntryOfPlanBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanFilterBean;

/**
 * 日计划公共方法
 */
public class DailyPlanHelper {

    private static final Log logger = LogFactory.getLog(DailyPlanHelper.class);

    /**
     * Form view used by every tip and success notification and by openDpForm; it has to be set
     * through setPlatView before calling any method that reports to the user.
     */
    private IFormView platView;
    /**
     * Operation entry primary keys gathered by createDailyPlanFromMROTech; getDailyPlanExists
     * filters existing daily plan rows by these keys. The set is created on the first row and
     * never cleared, so it keeps growing across calls on the same instance.
     */
    private Set<Object> techEntryPKs;
    /**
     * String form of the same entry keys, used by getDailyPlanRelationExists to match the
     * sourcebillentryid column of the task relation table; it is filled row by row together with
     * techEntryPKs.
     */
    private Set<String> strtechEntryPKs;
    private Set<Object> mroEntryPKs;
    private Set<String> strMROEntryPKs;
    private int maxDays;
    private Date startDate;

    public IFormView getPlatView() {
        return platView;
    }

    public void setPlatView(IFormView platView) {
        this.platView = platView;
    }

    public Set<Object> getTechEntryPKs() {
        return techEntryPKs;
    }

    public void setTechEntryPKs(Set<Object> techEntryPKs) {
        this.techEntryPKs = techEntryPKs;
    }

    public Set<String> getStrtechEntryPKs() {
        return strtechEntryPKs;
    }

    public void setStrtechEntryPKs(Set<String> strtechEntryPKs) {
        this.strtechEntryPKs = strtechEntryPKs;
    }

    public Set<Object> getMROEntryPKs() {
        return mroEntryPKs;
    }

    public void setMROEntryPKs(Set<Object> mroEntryPKs) {
        this.mroEntryPKs = mroEntryPKs;
    }

    public Set<String> getStrMROEntryPKs() {
        return strMROEntryPKs;
    }

    public void setStrMROEntryPKs(Set<String> stMROEntryPKs) {
        this.strMROEntryPKs = stMROEntryPKs;
    }

    public int getMaxDays() {
        return maxDays;
    }

    public void setMaxDays(int maxDays) {
        this.maxDays = maxDays;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    private Map<Long, Long> mapMRO = new HashMap<>(8);

    public Map<Long, Long> getMapMRO() {
        return mapMRO;
    }

    /**
     * 按照工序生成日计划
     */
    public void createDailyPlan() {
        // Build the filter bean from form data
        DailyPlanFilterBean filterBean = buildFilterBean();
        // If no filter bean is found, show a notification and return
        if (filterBean == null) {
            // Without a saved filter record there is nothing to restrict the search, so the method
            // stops after the notice and no push happens.
            platView.showTipNotification(
                ResManager.loadKDString("未找到查询条件，请录入查询条件", 
                    "DailyPlanHelper_1", "mmc-sfc-business"));
            return;
        }

        // Push daily plans from the maintenance operations
        createDailyPlanFromMROTech(filterBean);
    }

    /**
     * 按照日期查询日计划
     *
     * @return 日计划列表
     */
    public DailyPlanBean[] query() {
        // Build the filter bean from form data
        DailyPlanFilterBean filterBean = buildFilterBean();
        // If no filter bean is found, show a notification and return an empty array
        if (filterBean == null) {
            platView.showTipNotification(
                ResManager.loadKDString("未找到查询条件，请录入查询条件", 
                    "DailyPlanHelper_1", "mmc-sfc-business"));
            // An empty array rather than null lets callers loop over the result without a null
            // check.
            return new DailyPlanBean[0];
        }
        // Create a filter based on the filter bean
        Set<QFilter> dailyPlanFilter = createDailyPlanFilter(filterBean);
        // Convert the filter to a daily plan
        DailyPlanBeanConvertHelper convert = new DailyPlanBeanConvertHelper();
        // The filter set goes to DailyPlanBeanConvertHelper, which turns matching bills into
        // beans; createDailyPlanFilter adds the org condition unconditionally, so results stay
        // within the request's organisation.
        return convert.getDailyPlan(dailyPlanFilter);
    }

    /**
     * 按照过滤条件查询日计划
     *
     * @return 日计划列表
     */
    public DailyPlanBean[] query(Set<QFilter> filters) {
        // Only a null set triggers the notice; an empty set is passed on unchanged to the
        // converter.
        if (filters == null) {
            platView.showTipNotification(
                ResManager.loadKDString("未找到查询条件，请录入查询条件", 
                    "DailyPlanHelper_1", "mmc-sfc-business"));
            return new DailyPlanBean[0];
        }

        // Convert the filter to a daily plan
        DailyPlanBeanConvertHelper convert = new DailyPlanBeanConvertHelper();
        return convert.getDailyPlan(filters);
    }

    /**
     * 检修工序中检修工序数据按检修工序下推日计划--自定义过滤项
     * 
     * @param filterBean
     */
    private void createDailyPlanFromMROTech(DailyPlanFilterBean filterBean) {
        // 检修工序过滤
        Set<QFilter> createMROTechFilter = createMROTechFilter(filterBean);
        // Filter maintenance work orders based on entry filters
        Set<QFilter> createMROTechOrderFilter = createMROTechOrderFilter(filterBean);
        // Create a set to hold order entry IDs that match the filter criteria
        Set<Long> orderEntryID = new HashSet<>(8);
        // Collects the tree entry ids of maintenance orders that pass the order filter; these ids
        // later restrict operation rows through mftentryseq.id.
        DataSet orderDS = QueryServiceHelper.queryDataSet("DailyPlanHelper_queryMROTechOrder", "pom_mroorder",
                "treeentryentity.id", createMROTechOrderFilter.toArray(new QFilter[0]), null);
        try {
            // Iterate through the result set and add matching entry IDs to the set
            for (Row row : orderDS) {
                orderEntryID.add(row.getLong("treeentryentity.id"));
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            orderDS.close();
        }

        // Create a set to filter work orders by task status
        QFilter techFilter = new QFilter("billstatus", "=", "C");
        // Operation bills are taken only with billstatus C, an order task status of A, B or D and
        // a business status of A; these codes match the order filter built in
        // createMROTechOrderFilter.
        Set<String> taskStatus = new HashSet<>(3);
        taskStatus.add("A");
        taskStatus.add("B");
        taskStatus.add("D");
        techFilter.and("mftentryseq.taskstatus", "in", taskStatus);
        techFilter.and("mftentryseq.bizstatus", "=", "A");
        // If order entry IDs are available, add them to the filter
        if (!orderEntryID.isEmpty()) {
            // If no order entry matched, this condition is skipped, so operations are then chosen
            // by the other conditions alone rather than by an empty id list.
            techFilter.and("mftentryseq.id", "in", orderEntryID);
        }

        // Create a set to filter work orders by operation status
        Set<String> oprStatus = new HashSet<>(6);
        // Operation rows qualify when their status is A, B, C, D, E or H and they are not flagged
        // invalid.
        oprStatus.add("A");
        oprStatus.add("B");
        oprStatus.add("C");
        oprStatus.add("D");
        oprStatus.add("E");
        oprStatus.add("H");
        techFilter.and("oprentryentity.oprstatus", "in", oprStatus);
        // Exclude work orders with invalid operations
        techFilter.and("oprentryentity.oprinvalid", "=", false);

        // The status conditions join the user-driven ones from createMROTechFilter; all filters in
        // the array must hold for a row to be returned.
        createMROTechFilter.add(techFilter);
        // 工序分录id，map
        Map<Long, Long> mapTech = new HashMap<>(8);
        // Each result row pairs a bill id with one operation entry id, so a bill with three
        // qualifying entries yields three rows.
        DataSet techDS = QueryServiceHelper.queryDataSet("DailyPlanHelper_queryMROTech", "sfc_mromanuftech",
                "id,oprentryentity.id", createMROTechFilter.toArray(new QFilter[0]), null);
        try {
            // 根据过滤条件获取相应的检修工序数据
            for (Row row : techDS) {
                Object entryID = row.get("oprentryentity.id");
                Object id = row.get("id");
                // Both key sets are created on first use and kept on the instance, because the
                // existence lookups called next read them instead of taking parameters.
                if (strtechEntryPKs == null) {
                    strtechEntryPKs = new HashSet<>(8);
                }
                if (techEntryPKs == null) {
                    techEntryPKs = new HashSet<>(8);
                }
                strtechEntryPKs.add(entryID.toString());
                techEntryPKs.add(entryID);
                // mapTech is keyed by entry id with the owning bill id as value; the casts expect
                // both columns to come back as Long.
                mapTech.put((Long) entryID, (Long) id);
            }
        } finally {
            techDS.close();
        }

        // 剔除已存在的生产任务
        Map<Long, Set<Long>> dailyPlanOprData = getDailyPlanOprData();
        Map<Long, Long> newMapTech = new HashMap<>(16);
        // An entry is kept when it has no daily plan yet, or when it has one but still has unused
        // tasks. For example, with {100: {8, 9}, 101: {}}, entry 100 is kept, 101 is dropped, and
        // an entry 102 absent from the map is kept.
        for (Map.Entry<Long, Long> keyLong : mapTech.entrySet()) {
            if (dailyPlanOprData.get(keyLong.getKey()) != null) {
                Set<Long> taskids = dailyPlanOprData.get(keyLong.getKey());
                if (taskids != null && !taskids.isEmpty()) {
                    newMapTech.put(keyLong.getKey(), keyLong.getValue());
                }
            } else {
                newMapTech.put(keyLong.getKey(), keyLong.getValue());
            }
        }
        // Nothing new to push, so neither the conversion nor the cloning step runs.
        if (newMapTech.isEmpty()) {
            return;
        }
        // 下推生产任务
        PushArgs pushArgs = new PushArgs();
        // Pushes from the maintenance operation bill to the daily plan bill with a conversion
        // report, one selected row per kept entry.
        pushArgs.setSourceEntityNumber("sfc_mromanuftech");
        pushArgs.setTargetEntityNumber("sfc_dailyplan");
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> rows = new ArrayList<>(10);
        for (Map.Entry<Long, Long> entryID : newMapTech.entrySet()) {
            // The selected row names the owning bill id and is narrowed to one oprentryentity row
            // by the entry primary key.
            ListSelectedRow row = new ListSelectedRow(entryID.getValue());
            row.setEntryEntityKey("oprentryentity");
            row.setEntryPrimaryKeyValue(entryID.getKey());
            rows.add(row);
        }
        if (rows.isEmpty()) {
            logger.info("对应的工序计划没有需要下推的数据。");
        }
        pushArgs.setSelectedRows(rows);
        // pushAndSave converts and saves the target bills, so the daily plans exist in the
        // database before cloneDailyPlanByTaskSet reads them back by their target ids.
        ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
        // On failure the user is pointed to the monitoring log and no cloning is attempted.
        if (!pushResult.isSuccess()) {
            platView.showTipNotification(
                    ResManager.loadKDString("检修工序计划生成日计划失败,原因请查看监控日志", "DailyPlanHelper_3", "mmc-sfc-business"));
        } else {
            // 根据任务数量，为每个任务生成一条日计划
            cloneDailyPlanByTaskSet(pushResult);
        }
    }

    /**
     * 按照检修工单下推日计划
     * 
     * @param mapMRO
     *            Map<Long, Long>
     * @return
     */
    public ConvertOperationResult createDailyPlanFromMROOrder(Map<Long, Long> mapMRO) {
        // 剔除已存在的生产任务
        Map<Long, Set<Long>> dailyPlanOprData = getDailyPlanOprData();
        // Same keep rule as the operation route: entries with no daily plan, or with unused tasks
        // left, are kept. getDailyPlanOprData reads techEntryPKs and strtechEntryPKs, so those
        // must already be set on this instance.
        Map<Long, Long> newMapMRO = new HashMap<>(16);
        for (Map.Entry<Long, Long> keyLong : mapMRO.entrySet()) {
            if (dailyPlanOprData.get(keyLong.getKey()) != null) {
                Set<Long> taskids = dailyPlanOprData.get(keyLong.getKey());
                if (taskids != null && !taskids.isEmpty()) {
                    newMapMRO.put(keyLong.getKey(), keyLong.getValue());
                }
            } else {
                newMapMRO.put(keyLong.getKey(), keyLong.getValue());
            }
        }
        // Returns null, not an empty result, when nothing is left to push; callers have to check
        // for null before reading the result.
        if (newMapMRO.isEmpty()) {
            return null;
        }
        PushArgs pushArgs = new PushArgs();
        // Here the source is the maintenance order bill, and this method does not clone the pushed
        // plans per task.
        pushArgs.setSourceEntityNumber("pom_mroorder");
        pushArgs.setTargetEntityNumber("sfc_dailyplan");
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> rows = new ArrayList<>(10);
        for (Map.Entry<Long, Long> entryID : newMapMRO.entrySet()) {
            ListSelectedRow row = new ListSelectedRow(entryID.getValue());
            row.setEntryEntityKey("oprentryentity");
            row.setEntryPrimaryKeyValue(entryID.getKey());
            rows.add(row);
        }
        if (rows.isEmpty()) {
            logger.info("对应的工序计划没有需要下推的数据。");
        }
        pushArgs.setSelectedRows(rows);
        ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
        // A failed push still returns the result object after the notice, so callers can inspect
        // it.
        if (!pushResult.isSuccess()) {
            platView.showTipNotification(
                    ResManager.loadKDString("检修工单生成日计划失败,原因请查看监控日志", "DailyPlanHelper_9", "mmc-sfc-business"));
        }
        return pushResult;
    }

    /**
     * 查询维修工单
     */
    public Map<String, Object> queryMROOrder() {
        // Create a map to store the query results
        Map<String, Object> resMap = new HashMap<>(16);
        // Build the filter bean from form data
        DailyPlanFilterBean filterBean = buildFilterBean();
        // If no filter bean is found, show a notification and return the empty result map
        if (filterBean == null) {
            platView.showTipNotification(
                    ResManager.loadKDString("未找到查询条件，请录入查询条件", "DailyPlanHelper_1", "mmc-sfc-business"));
            return resMap;
        }

        // Create a set of query filters based on the filter bean
        Set<QFilter> createMROOrderFilter = createMROOrderFilter(filterBean);
        // Create a filter to check if the bill status is "C"
        QFilter orderFilter = new QFilter("billstatus", "=", "C");
        // Define a set of task statuses to include
        Set<String> taskStatus = new HashSet<>(2);
        // Orders qualify only with task status A or D, a narrower set than the A, B, D used when
        // generating from operations, together with billstatus C and business status A.
        taskStatus.add("A");
        taskStatus.add("D");
        // Add conditions to the order filter
        orderFilter.and("treeentryentity.taskstatus", "in", taskStatus);
        orderFilter.and("treeentryentity.bizstatus", "=", "A");
        // Add the order filter to the filter set
        createMROOrderFilter.add(orderFilter);

        // Define the fields to select in the query
        String selectFields = "id,billno,dailyexptype,"
                + "treeentryentity.id,treeentryentity.materielmtc,treeentryentity.project";
        // Execute the query and retrieve the dynamic object collection
        DynamicObjectCollection mroOrderEntity = QueryServiceHelper.query("pom_mroorder", selectFields,
                createMROOrderFilter.toArray(new QFilter[0]));
        // Add the query results to the result map; without a saved profession it is null
        DynamicObject profession = filterBean.getProfession();
        // The profession key is turned into a string by concatenation, so a key 123 is stored as
        // "123".
        resMap.put("profession", profession == null ? null : profession.getPkValue() + "");
        resMap.put("mroOrderEntity", mroOrderEntity);

        // The map carries two keys, profession and mroOrderEntity; when the filter record is
        // missing it is returned empty instead.
        return resMap;
    }

    /**
     * 根据任务数量，为每个任务生成一条日计划
     * 
     * @param pushResult
     */
    private void cloneDailyPlanByTaskSet(ConvertOperationResult pushResult) {
        // Collects the plans that receive a task: the pushed plan itself for the first task and
        // one clone for each further task.
        List<DynamicObject> copyDataEntitys = new ArrayList<>(8);
        // 任务分录ID，任务ID集合map Map<Long, Set<Long>>
        Map<Long, Set<Long>> dailyPlanOprDataForBOTP = getDailyPlanOprDataForBOTP();
        // With no task sets at all, the pushed plans stay as pushAndSave saved them and neither
        // completion nor a second save runs.
        if (dailyPlanOprDataForBOTP.isEmpty()) {
            return;
        }
        Set<Object> targetBillIds = pushResult.getTargetBillIds();
        Set<QFilter> filters = new HashSet<>(8);
        // Reloads the freshly pushed plans by their target bill ids so they can be edited and
        // saved again.
        QFilter filter = new QFilter("id", "in", targetBillIds);
        filters.add(filter);
        DailyPlanBeanConvertHelper fieldHelper = new DailyPlanBeanConvertHelper();
        DynamicObject[] dailyPlans = fieldHelper.getDataFromDB(filters);
        for (DynamicObject dailyplan : dailyPlans) {
            // 获取工序分录
            DynamicObjectCollection oprentryentity = dailyplan.getDynamicObjectCollection("oprentryentity");
            // 获取源单分录ID
            Long sourcebillentryid = oprentryentity.get(0).getLong("srcbillentryid");
            // Only the first operation entry's source entry id is read, so each pushed plan is
            // matched to the task set of one source operation entry.
            Set<Long> setTaskId = dailyPlanOprDataForBOTP.get(sourcebillentryid);
            // 根据 分录ID setTaskId克隆
            if (setTaskId != null && !setTaskId.isEmpty()) {
                // The counter separates the first task, which reuses the pushed plan, from the
                // rest, which each need a clone. With tasks {8, 9, 11} the pushed plan takes one
                // of them and two clones take the others, in the set's iteration order.
                int i = 0;

                for (Long taskid : setTaskId) {
                    // 载入任务信息
                    DynamicObject task = BusinessDataServiceHelper.loadSingleFromCache(taskid, "pmts_task", "id");
                    if (i == 0) {
                        oprentryentity.get(0).set("pmtstask", task);
                        copyDataEntitys.add(dailyplan);
                    } else {
                        // 克隆头
                        DynamicObject copyObj = (DynamicObject) OrmUtils.clone(dailyplan, false, true);
                        // 获取组织
                        DynamicObject org = copyObj.getDynamicObject("org");
                        // 根据组织重新获取编码规则
                        String newCode = CodeRuleServiceHelper.getNumber("sfc_dailyplan", copyObj, org.getPkValue().toString());
                        // 单据编号
                        copyObj.set("billno", newCode);
                        // 克隆体
                        DynamicObjectCollection copyoprentryentity = copyObj.getDynamicObjectCollection("oprentryentity");
                        // Each clone gets a new bill number from the code rule for its own
                        // organisation, so it does not share the pushed plan's number, and its
                        // first operation entry points at its own task.
                        copyoprentryentity.get(0).set("pmtstask", task);
                        copyDataEntitys.add(copyObj);
                    }
                    // Incremented after each task so only the first pass takes the branch that
                    // reuses the pushed plan.
                    i++;
                }
            }
        }
        // 完善日计划工序项
        completeDailyPlan(copyDataEntitys.toArray(new DynamicObject[0]));
        // 保存单据
        SaveServiceHelper.save(copyDataEntitys.toArray(new DynamicObject[0]), OperateOption.create());
    }

    /**
     * 创建单据查询时使用的过滤项
     * 
     * @param filterBean
     *            DailyPlanFilterBean
     * @return Set<QFilter>
     */
    private Set<QFilter> createDailyPlanFilter(DailyPlanFilterBean filterBean) {
        // Each filled-in field of the filter bean adds one condition on the daily plan; fields
        // left empty add nothing.
        Set<QFilter> filters = new HashSet<>(8);

        // 作业 多选字段
        // oprentryentity.profession
        DynamicObject profession = filterBean.getProfession();
        if (profession != null) {
            filters.add(new QFilter("oprentryentity.profession", "=", profession.getPkValue()));
        }

        // 项目 多选字段
        // oprentryentity.project
        DynamicObjectCollection mulProjects = filterBean.getMulProjects();
        // Multi-select projects become an in-list of primary keys; an empty selection adds no
        // project condition.
        if (mulProjects != null && !mulProjects.isEmpty()) {
            List<Long> projects = MulBaseDataUtils.getPkValuesByMulData(mulProjects);
            filters.add(new QFilter("oprentryentity.project", "in", projects));
        }

        // 计划时间 begintime
        Date plantime = filterBean.getPlantime();
        // Plans match when they begin on or before the chosen plan time, not only on that exact
        // day.
        if (plantime != null) {
            filters.add(new QFilter("begintime", "<=", plantime));
        }

        // 施工区域
        // oprentryentity.area
        DynamicObject area = filterBean.getArea();
        if (area != null) {
            filters.add(new QFilter("oprentryentity.area", "=", area.getPkValue()));
        }

        // 生产班组
        // oprentryentity.planarea
        DynamicObject planArea = filterBean.getPlanArea();
        if (planArea != null) {
            filters.add(new QFilter("oprentryentity.planarea", "=", planArea.getPkValue()));
        }

        // 工序组 处理组
        // oprentryentity.processgroup
        DynamicObject processgroup = filterBean.getProcessgroup();
        if (processgroup != null) {
            filters.add(new QFilter("oprentryentity.processgroup", "=", processgroup.getPkValue()));
        }

        // 工作阶段 oprentryentity.stage
        DynamicObject workstage = filterBean.getWorkstage();
        if (workstage != null) {
            filters.add(new QFilter("oprentryentity.stage", "=", workstage.getPkValue()));
        }

        // 获取组织
        long orgId = filterBean.getOrgId();
        // 组织
        filters.add(new QFilter("org", "=", orgId));
        // The org condition is present in every returned set, so even an otherwise empty filter
        // restricts results to the request's organisation.
        return filters;
    }

    /**
     * 检修工序过滤
     * 
     * @param filterBean
     *            DailyPlanFilterBean
     * @return Set<QFilter>
     */
    private Set<QFilter> createMROTechFilter(DailyPlanFilterBean filterBean) {
        // Conditions here target the maintenance operation bill, whose field names differ from the
        // daily plan's, such as oprprofessiona for profession and a head-level project field.
        Set<QFilter> filters = new HashSet<>(8);
        // 作业 多选字段
        DynamicObject profession = filterBean.getProfession();
        if (profession != null) {
            filters.add(new QFilter("oprentryentity.oprprofessiona", "=", profession.getPkValue()));
        }
        // 项目 多选字段
        DynamicObjectCollection mulProjects = filterBean.getMulProjects();
        if (mulProjects != null && !mulProjects.isEmpty()) {
            List<Long> projects = MulBaseDataUtils.getPkValuesByMulData(mulProjects);
            filters.add(new QFilter("project", "in", projects));
        }
        // 工序组 处理组
        // oprentryentity.processgroup
        DynamicObject processgroup = filterBean.getProcessgroup();
        if (processgroup != null) {
            filters.add(new QFilter("oprentryentity.processgroup", "=", processgroup.getPkValue()));
        }
        // 工单下推检修工序时使用的工单任务状态过滤项 mftentryseq.taskstatus
        String orderTaskStatus = filterBean.getOrderTaskStatus();
        // A non-empty saved order task status adds an equality condition on
        // mftentryseq.taskstatus, in addition to the A, B, D set the caller adds.
        if (!orderTaskStatus.isEmpty()) {
            filters.add(new QFilter("mftentryseq.taskstatus", "=", orderTaskStatus));
        }
        return filters;
    }

    /**
     * 检修工单过滤
     * 
     * @param filterBean
     *            DailyPlanFilterBean
     * @return Set<QFilter>
     */
    private Set<QFilter> createMROTechOrderFilter(DailyPlanFilterBean filterBean) {
        // Unlike createMROOrderFilter, this set carries no organisation condition.
        HashSet<QFilter> filters = new HashSet<>(8);
        // 任务状态
        Set<String> taskStatus = new HashSet<>(3);
        taskStatus.add("A");
        taskStatus.add("B");
        taskStatus.add("D");
        // mroorder.taskstatus
        filters.add(new QFilter("treeentryentity.taskstatus", "in", taskStatus));
        filters.add(new QFilter("treeentryentity.bizstatus", "=", "A"));
        // 检修工单下推检修工序时使用的工单状态过滤项 dailyexptype
        QFilter qFilter = new QFilter("dailyexptype", "=", 0L);
        // Only orders with dailyexptype 0 are taken here, while createMROOrderFilter takes those
        // above 0, so the two order queries select disjoint sets of orders.
        filters.add(qFilter);
        // 检修工单下推检修工序时使用的项目过滤项 pom_mroorder.project
        DynamicObjectCollection mulProjects = filterBean.getMulProjects();
        if (mulProjects != null && !mulProjects.isEmpty()) {
            List<Long> projects = MulBaseDataUtils.getPkValuesByMulData(mulProjects);
            filters.add(new QFilter("treeentryentity.project", "in", projects));
        }
        return filters;
    }

    /**
     * 检修工单过滤
     * 
     * @param filterBean
     *            DailyPlanFilterBean
     * @return Set<QFilter>
     */
    private Set<QFilter> createMROOrderFilter(DailyPlanFilterBean filterBean) {
        HashSet<QFilter> filters = new HashSet<>(8);
        // 检修工单下推检修工序时使用的工单状态过滤项 dailyexptype
        QFilter qFilter = new QFilter("dailyexptype", ">", 0L);
        // Orders with a dailyexptype above 0 are the ones queryMROOrder returns; the project and
        // organisation conditions narrow them further.
        filters.add(qFilter);
        // 检修工单下推检修工序时使用的项目过滤项 pom_mroorder.project
        DynamicObjectCollection mulProjects = filterBean.getMulProjects();
        if (mulProjects != null && !mulProjects.isEmpty()) {
            List<Long> projects = MulBaseDataUtils.getPkValuesByMulData(mulProjects);
            filters.add(new QFilter("treeentryentity.project", "in", projects));
        }
        // 获取组织
        long orgId = filterBean.getOrgId();
        // 组织
        filters.add(new QFilter("org", "=", orgId));
        return filters;
    }

    /**
     * 最下推单据后，需要继续完善其任务项的信息。 生成日计划时使用此方法补齐信息
     * 
     * @param dailyPlan
     */
    public void completeDailyPlan(DynamicObject[] dailyPlan) {
        // 获取单据中的任务信息，填充完整后保存单据
        // 为减少远程调用次数 先查询所有任务，后根据任务id填充相应的单据。
        // 1、获取任务id
        Set<Long> taskIDs = new HashSet<>(8);
        // The first pass gathers every task key referenced by any operation entry of any given
        // plan, so fillTaskData can load all tasks in one call.
        for (DynamicObject bill : dailyPlan) {
            DynamicObjectCollection oprEntry = bill.getDynamicObjectCollection("oprentryentity");
            for (DynamicObject oprRow : oprEntry) {
                // 载入任务，补齐数据
                DynamicObject task = oprRow.getDynamicObject("pmtstask");
                if (task != null) {
                    // The cast requires task primary keys to be Long.
                    taskIDs.add((Long) task.getPkValue());
                }
            }
        }
        // 2、执行查询、补齐数据
        if (!taskIDs.isEmpty()) {
            // If no entry carries a task, the plans are left untouched, including their isfilltask
            // flag.
            fillTaskData(dailyPlan, taskIDs);
        }
    }

    /**
     * 查询填充任务信息
     * 
     * @param dailyPlan
     *            日计划
     * @param taskIDs
     *            任务单据主键集合
     */
    private void fillTaskData(DynamicObject[] dailyPlan, Set<Long> taskIDs) {
        QFilter filter = new QFilter("id", "in", taskIDs);
        // Loads all referenced tasks with only the fields from buildTaskSelectFields, keyed by
        // primary key for the lookup per entry.
        Map<Object, DynamicObject> taskMap = BusinessDataServiceHelper.loadFromCache("pmts_task", buildTaskSelectFields(),
                filter.toArray());
        for (DynamicObject bill : dailyPlan) {
            // Plans already marked isfilltask are skipped, which keeps a repeated call from
            // appending predecessor and successor rows a second time.
            boolean filled = bill.getBoolean("isfilltask");
            if (!filled) {
                DynamicObjectCollection oprEntry = bill.getDynamicObjectCollection("oprentryentity");
                // 补齐工序项
                fillOprEntry(bill, oprEntry, taskMap);
                // 任务信息补齐后，更新标记
                bill.set("isfilltask", true);
            }
        }
    }

    /**
     * 构建查询任务字段内容
     * 
     * @return 查询任务内容
     */
    private String buildTaskSelectFields() {
        StringBuilder sb = new StringBuilder();
        // The field list includes the predecessor and successor sub-fields that fillPreTaskEntry
        // and fillPostTaskEntry copy.
        sb.append("number,name,planstartdate,planenddate,");
        // 前序任务
        sb.append("prepositiontaskentry.prepositiontask,prepositiontaskentry.taskrelation,"
                + "prepositiontaskentry.predelayed,");
        // 后序任务
        sb.append("postpositiontaskentry.postpositiontask,postpositiontaskentry.taskrelationtwo,"
                + "postpositiontaskentry.postdelayed");
        return sb.toString();
    }

    /**
     * Copies task data onto each operation entry that has a task and onto the plan head. The head
     * fields taskno, taskname, begintime and endtime are overwritten per entry, so with several
     * tasked entries the last one in entry order wins; times are set only when the task has them.
     */
    private void fillOprEntry(DynamicObject bill, DynamicObjectCollection oprEntry,
            Map<Object, DynamicObject> taskMap) {
        for (DynamicObject row : oprEntry) {
            DynamicObject task = row.getDynamicObject("pmtstask");
            if (task != null) {
                DynamicObject taskDy = taskMap.get(task.getPkValue());
                bill.set("taskno", taskDy.get("number"));
                bill.set("taskname", taskDy.get("name"));
                // 开始时间
                if (taskDy.get("planstartdate") != null) {
                    bill.set("begintime", taskDy.get("planstartdate"));
                    row.set("taskbegintime", taskDy.get("planstartdate"));
                }
                // 结束时间
                if (taskDy.get("planenddate") != null) {
                    bill.set("endtime", taskDy.get("planenddate"));
                    row.set("taskendtime", taskDy.get("planenddate"));
                }
                // 前序任务
                DynamicObjectCollection pretask = taskDy.getDynamicObjectCollection("prepositiontaskentry");
                fillPreTaskEntry(row.getDynamicObjectCollection("prepositiontaskentry"), pretask);
                // 后序任务
                DynamicObjectCollection posttask = taskDy.getDynamicObjectCollection("postpositiontaskentry");
                fillPostTaskEntry(row.getDynamicObjectCollection("postpositiontaskentry"), posttask);
            }
        }
    }

    /**
     * Appends one predecessor row per task predecessor, mapping prepositiontask, taskrelation and
     * predelayed to pretask, pretaskrelation and predelay; rows already in the entry are kept.
     */
    private void fillPreTaskEntry(DynamicObjectCollection pretaskEntry, DynamicObjectCollection pretask) {
        for (DynamicObject taskInfo : pretask) {
            DynamicObject newRow = pretaskEntry.addNew();
            newRow.set("pretask", taskInfo.get("prepositiontask"));
            newRow.set("pretaskrelation", taskInfo.get("taskrelation"));
            newRow.set("predelay", taskInfo.get("predelayed"));
        }
    }

    /**
     * Appends one successor row per task successor, mapping postpositiontask, taskrelationtwo and
     * postdelayed to posttask, posttaskrelation and postdelay.
     */
    private void fillPostTaskEntry(DynamicObjectCollection posttaskEntry, DynamicObjectCollection posttask) {
        for (DynamicObject taskInfo : posttask) {
            DynamicObject newRow = posttaskEntry.addNew();
            newRow.set("posttask", taskInfo.get("postpositiontask"));
            newRow.set("posttaskrelation", taskInfo.get("taskrelationtwo"));
            newRow.set("postdelay", taskInfo.get("postdelayed"));
        }
    }

    /**
     * 从数据库中获取查询生成日计划的过滤项内容
     * 
     * @return DailyPlanFilterBean
     */
    public DailyPlanFilterBean buildFilterBean() {
        // The filter is the current user's saved record in sfc_dailyplan_filter; the organisation
        // comes from the request context, not from that record.
        long currentUserId = UserServiceHelper.getCurrentUserId();
        long userDefaultOrgID = RequestContext.get().getOrgId();
        QFilter filter = new QFilter("user", "=", currentUserId);
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("sfc_dailyplan_filter",
                "profession,project,plantime,createtime,isallocation,processgroup,srctype,workstage,workarea,zone,planarea,"
                        + "ordertaskstatus,mulproject,multipro",
                filter.toArray());
        // Returns null when the user has no saved filter record, which createDailyPlan, query and
        // queryMROOrder turn into a notice.
        if (loadSingle != null) {
            DailyPlanFilterBean bean = new DailyPlanFilterBean();
            bean.setOrgId(userDefaultOrgID);
            // 作业
            DynamicObject profession = loadSingle.getDynamicObject("profession");
            bean.setProfession(profession);
            // 计划时间
            Date plantime = loadSingle.getDate("plantime");
            bean.setPlantime(plantime);
            // 创建时间
            Date createtime = loadSingle.getDate("createtime");
            bean.setCreatetime(createtime);
            // 是否已分配
            boolean isallocation = loadSingle.getBoolean("isallocation");
            bean.setIsallocation(isallocation);
            // 处理组
            DynamicObject processgroup = loadSingle.getDynamicObject("processgroup");
            bean.setProcessgroup(processgroup);
            // 任务来源
            String srctype = loadSingle.getString("srctype");
            bean.setSrctype(srctype);
            // 工作阶段
            DynamicObject workstage = loadSingle.getDynamicObject("workstage");
            bean.setWorkstage(workstage);
            // 施工区域
            DynamicObject workarea = loadSingle.getDynamicObject("workarea");
            bean.setArea(workarea);
            // 轮区
            DynamicObject zone = loadSingle.getDynamicObject("zone");
            bean.setZone(zone);
            // 生产班组
            DynamicObject planarea = loadSingle.getDynamicObject("planarea");
            bean.setPlanArea(planarea);
            // 检修工单下推检修工序时使用 工单状态
            bean.setOrderTaskStatus(loadSingle.getString("ordertaskstatus"));
            // 单据项目
            bean.setMulProjects(loadSingle.getDynamicObjectCollection("mulproject"));
            // 关联专业
            DynamicObjectCollection multiPro = loadSingle.getDynamicObjectCollection("multipro");
            bean.setMultiPro(multiPro);
            return bean;
        }
        return null;
    }
    
    /**
     * 获取影响数据范围内的历史生产任务的过滤条件
     * @return
     */
    public DailyPlanFilterBean buildHisFilterBean(Map<String,Object> filterMap) {
        // Expects newProfession as a Long and newMulProjectIds as a List<Long>; the casts fail on
        // other types. Only profession and projects are set on the bean; org id and the other
        // fields are left unset.
        if(filterMap!=null) {
            //作业专业id
            Long newProfession = (Long) filterMap.get("newProfession");
            QFilter professionFilter = new QFilter("id", "=", newProfession);
            //项目ids
            List<Long> newMulProjectIds = (List<Long>) filterMap.get("newMulProjectIds");
            QFilter mulProjectIdsFilter = new QFilter("id", "in", newMulProjectIds);
            // The profession is loaded as a full object, while projects come back as plain query
            // rows with id and name.
            DynamicObject profession = BusinessDataServiceHelper.loadSingle("mpdm_professiona", "id,name", new QFilter[] {professionFilter});
            DynamicObjectCollection mulProject = QueryServiceHelper.query("pmpd_project", "id,name", new QFilter[] {mulProjectIdsFilter});
            DailyPlanFilterBean bean = new DailyPlanFilterBean();
            bean.setProfession(profession);
            bean.setMulProjects(mulProject);
            return bean;
        }
        return null;
    }

    /**
     * 
     * @return Map<Long, Set<Long>>
     */
    public Map<Long, Set<Long>> getDailyPlanOprData() {
        // Builds entry id to unused task ids in three steps: tasks already on daily plans, tasks
        // related to the operation entries, then excludePlan followed by removal of zero ids.
        Map<Long, Set<Long>> planData = getDailyPlanExists();
        Map<Long, Set<Long>> planDataTask = getDailyPlanRelationExists();
        // For example, plans {100: {0, 7}} and relations {100: {7, 8, 9}} give {100: {0, 8, 9}}
        // after excludePlan and {100: {8, 9}} once zero ids are dropped. Entries found only in the
        // relation map do not appear in the result.
        Map<Long, Set<Long>> excludePlan = excludePlan(planData, planDataTask);
        excludePlan = getDailyPlanOprDataExcludeExists(excludePlan);
        return excludePlan;
    }
    /**
     * 
     * @return Map<Long, Set<Long>>
     */
    public Map<Long, Set<Long>> getDailyPlanOprDataForBOTP() {
        Map<Long, Set<Long>> result;
        Map<Long, Set<Long>> planData = getDailyPlanExists();
        // When no daily plan references the collected entries, the raw relation map is returned,
        // giving every related task for each entry; otherwise the same exclusion as
        // getDailyPlanOprData applies.
        if (!planData.isEmpty()) {
            Map<Long, Set<Long>> planDataTask = getDailyPlanRelationExists();
            Map<Long, Set<Long>> excludePlan = excludePlan(planData, planDataTask);
            result = getDailyPlanOprDataExcludeExists(excludePlan);
        } else {
            result = getDailyPlanRelationExists();
        }
        return result;
    }

    /**
     * 获取当前条件下，已存在的生产任务
     * 
     * @return Map<Long, Set<Long>>
     */
    private Map<Long, Set<Long>> getDailyPlanExists() {
        // Maps each source entry id found on existing daily plan operation rows to the task ids on
        // those rows; several plans for the same entry add their tasks to one set.
        Map<Long, Set<Long>> planData = new HashMap<>(8);
        // Restricted to the keys in techEntryPKs, so it only sees plans that came from the
        // operation entries collected earlier.
        QFilter filter = new QFilter("oprentryentity.srcbillentryid", "in", techEntryPKs);
        DataSet dsDaily = QueryServiceHelper.queryDataSet("MroTechToDailyPlan_alldaily", "sfc_dailyplan", 
                "oprentryentity.srcbillentryid,oprentryentity.pmtstask", filter.toArray(), null);
        try {
            for (Row row : dsDaily) {
                Long srcbillentryid = row.getLong("oprentryentity.srcbillentryid");
                Long pmtstask = row.getLong("oprentryentity.pmtstask");
                if (!planData.containsKey(srcbillentryid)) {
                    Set<Long> pmtstaskSet = new HashSet<>(2);
                    pmtstaskSet.add(pmtstask);
                    planData.put(srcbillentryid, pmtstaskSet);
                } else {
                    Set<Long> taskids = planData.get(srcbillentryid);
                    taskids.add(pmtstask);
                }
            }
        } finally {
            dsDaily.close();
        }
        return planData;
    }

    /**
     * 
     * @param planData
     *            Map<Long, Set<Long>>
     * @param planDataTask
     *            Map<Long, Set<Long>>
     * @return Map<Long, Set<Long>>
     */
    private Map<Long, Set<Long>> excludePlan(Map<Long, Set<Long>> planData,
            Map<Long, Set<Long>> planDataTask) {
        // Mutates both maps in place: each plan set loses its positive ids and gains the related
        // tasks not already on a plan, and each relation set loses the plan tasks. An entry
        // without relations keeps only its ids of 0 or below, so {0, 7} becomes {0}.
        for (Map.Entry<Long, Set<Long>> keyEntry : planData.entrySet()) {
            Set<Long> originIDs = keyEntry.getValue();
            if (planDataTask.get(keyEntry.getKey()) != null) {
                Set<Long> taskids = planDataTask.get(keyEntry.getKey());
                for (Long originID : originIDs) {
                    // Every task already on a plan is removed from the related tasks, compared by
                    // value.
                    taskids.removeIf(e -> (e.compareTo(originID) == 0));
                }
                // Positive ids are dropped so only ids of 0 or below remain before the unused
                // related tasks are added back.
                originIDs.removeIf(e -> (e.compareTo(0L) > 0));
                originIDs.addAll(taskids);
            } else {
                originIDs.removeIf(e -> (e.compareTo(0L) > 0));
            }
        }
        return planData;
    }

    /**
     * 剔除任务ID为0的数据
     * 
     * @param planData
     *            planData
     * @return Map<Long, Set<Long>>
     */
    private Map<Long, Set<Long>> getDailyPlanOprDataExcludeExists(Map<Long, Set<Long>> planData) {
        // Removes id 0 from every set; an entry can end with an empty set, which the generation
        // methods treat as nothing left to push for it.
        for (Map.Entry<Long, Set<Long>> keyEntry : planData.entrySet()) {
            Set<Long> ids = keyEntry.getValue();
            ids.removeIf(e -> (e.compareTo(0L) == 0));
        }
        return planData;
    }

    /**
     * 获取当前条件下，存在的生产任务,不包括日计划
     *
     * @return Map<Long, Set<Long>>
     */
    private Map<Long, Set<Long>> getDailyPlanRelationExists() {
        // Reads task relation rows whose source is a maintenance operation bill entry in
        // strtechEntryPKs, mapping source entry id to the set of target task ids.
        QFilter filter = new QFilter("sourcebilltype", "=", "sfc_mromanuftech");
        filter.and(new QFilter("sourcebillentryid", "in", strtechEntryPKs));
        Map<Long, Set<Long>> planDataTask = new HashMap<>(8);
        DataSet dsRelation = QueryServiceHelper.queryDataSet("MroTechToDailyPlan_fmmrelation", "fmm_task_relations",
                "sourcebillentryid,targetbillid", filter.toArray(), null);
        try {
            for (Row row : dsRelation) {
                Long sourcebillentryid = row.getLong("sourcebillentryid");
                Long targetbillid = row.getLong("targetbillid");
                if (planDataTask.containsKey(sourcebillentryid)) {
                    Set<Long> taskids = planDataTask.get(sourcebillentryid);
                    taskids.add(targetbillid);
                } else {
                    Set<Long> target = new HashSet<>(2);
                    target.add(targetbillid);
                    planDataTask.put(sourcebillentryid, target);
                }
            }
        } finally {
            dsRelation.close();
        }
        return planDataTask;
    }


    /**
     * 描述: 时间转换<br>
     *
     * 参数: @param seconds : 类型: int
     *
     * @return：String <br>           返回: 时间, 例如：00:00:00 <br>
     * 
     */
    public static String secToTime(int seconds) {
        int hour;
        int minute;
        int second;

        // Splits the seconds into whole hours, minutes and seconds; 3725 gives 1 hour, 2 minutes
        // and 5 seconds, formatted as 01:02:05.
        hour = seconds / 3600;
        minute = (seconds - hour * 3600) / 60;
        second = seconds - hour * 3600 - minute * 60;

        StringBuilder str = new StringBuilder();
        // Values below 10 get a leading zero; hours of 100 or more print in full, so 360000
        // seconds gives 100:00:00.
        if (hour >= 10) {
            str.append(String.format("%s:", hour));
        } else {
            str.append(String.format("0%s:", hour));
        }

        if (minute >= 10) {
            str.append(String.format("%s:", minute));
        } else {
            str.append(String.format("0%s:", minute));
        }

        if (second >= 10) {
            str.append(String.format("%s", second));
        } else {
            str.append(String.format("0%s", second));
        }

        return str.toString();
    }

    /**
     * 描述: 时间转换<br>
     *
     * 参数: @param hour : 类型: int
     * 参数: @param minute : 类型: int
     * 参数: @param second : 类型: int
     *
     * @return：int <br>           返回: 存储的毫秒数 <br>
     * 
     */
    public static int timeToSeconds(int hour, int minute, int second) {
        // The sum in seconds is multiplied by 1000 before returning, so 1 hour, 2 minutes and 3
        // seconds give 3723 seconds and a result of 3723000.
        int result = 0;
        result += hour * 60 * 60;
        result += minute * 60;
        result += second;
        return (result * 1000);
    }

    /**
     * 描述: 日计划并单<br>
     * 
     * @param dailyPlanIDs
     *            要合并的日计划主键集合
     */
    public void combineDailyPlan(Set<Long> dailyPlanIDs) {
        // 1、转换主键 单据bean
        Set<QFilter> filters = new HashSet<>(8);
        // Loads the chosen plans as beans; the first one starts as the plan the others are merged
        // into.
        filters.add(new QFilter("id", "in", dailyPlanIDs));
        DailyPlanBeanConvertHelper convert = new DailyPlanBeanConvertHelper();
        DailyPlanBean[] dailyPlan = convert.getDailyPlan(filters);

        // 2、分离出被合并bean 和主 bean
        // 校验条件：已排计划的任务不允许合并
        String validate = validateCombineData(dailyPlan);
        // Any plan that already has plan entries blocks the whole combine, and nothing is changed.
        if (!validate.isEmpty()) {
            platView.showTipNotification(validate);
            return;
        }

        DailyPlanBeanOperateHelper opHelper = new DailyPlanBeanOperateHelper();

        // Needs at least one loaded plan, since the first element is read directly.
        DailyPlanBean combineToBean = dailyPlan[0];
        Date beginTime = combineToBean.getBeginTime();
        Date endTime = combineToBean.getEndTime();
        // 需要合并的单据 需要删除的单据
        Set<DailyPlanBean> deleteBean = new HashSet<>(8);
        Set<Long> deletePks = new HashSet<>(8);
        // The earliest-starting plan survives and takes the latest end time. With A 08:00–10:00
        // first, B 07:00–09:00 and C 09:00–12:00, B replaces A as survivor, A and C are deleted
        // and B ends at 12:00. On equal begin times the current survivor stays.
        for (int i = 1; i < dailyPlan.length; i++) {
            DailyPlanBean bean = dailyPlan[i];
            // 3、比较时间，获取合并到bean
            Date beanBeginTime = bean.getBeginTime();
            Date beanEndTime = bean.getEndTime();
            if (beanBeginTime.compareTo(beginTime) < 0) {
                deleteBean.add(combineToBean);
                deletePks.add((Long) combineToBean.getPkValue());
                combineToBean = bean;
                beginTime = beanBeginTime;
            } else {
                deletePks.add((Long) bean.getPkValue());
                deleteBean.add(bean);
            }
            // endTime tracks the latest end time seen so far; the survivor gets it after the loop.
            if (beanEndTime.compareTo(endTime) > 0) {
                endTime = beanEndTime;
            }
        }
        combineToBean.setEndTime(endTime);
        // 4、组装数据
        DailyPlanBean combineBean = opHelper.combineBean(deleteBean.toArray(new DailyPlanBean[0]), combineToBean);

        // The merged bean is wrapped in a one-element array for saveDailyPlan, and the merged-away
        // plans are deleted by key before that save.
        DailyPlanBean[] saveBean = new DailyPlanBean[1];
        saveBean[0] = combineBean;

        // 删除待合并的单子后，保存生成的单据
        opHelper.deleteDailyPlan(deletePks);

        // 5、保存合并后的数据
        opHelper.saveDailyPlan(saveBean);
    }

    /**
     * 单据合并前的校验
     * 
     * @param dailyPlan
     */
    private String validateCombineData(DailyPlanBean[] dailyPlan) {
        // Collects the task names of plans that already have plan entries into one message; an
        // empty string means the combine may go ahead.
        StringBuilder sb = new StringBuilder();
        // 规则一有误数据
        Set<String> errorAllocSet = new HashSet<>(8);

        for (DailyPlanBean bean : dailyPlan) {
            DailyPlanEntryOfPlanBean[] planEntry = bean.getPlanEntry();
            if (planEntry != null && planEntry.length > 0) {
                errorAllocSet.add(bean.getTaskName());
            }
        }

        // 根据校验结果拼接提示文件
        // 规则一
        if (errorAllocSet.size() > 0) {
            // The set is formatted with its toString, so names appear as a bracketed list such as
            // [T1, T2] in front of the message text.
            sb.append(String.format(ResManager.loadKDString("%1$s任务已排计划，不允许组合操作", "DailyPlanHelper_5", "mmc-sfc-business"),
                    errorAllocSet));

        }
        return sb.toString();
    }

    /**
     * 描述: 日计划拆分<br>
     *
     * 参数: @param oprEntryIDs
     *            要拆分的工序分录主键集合
     *            执行条件：已排计划的任务，不能进行拆分操作
     */
    public void splitDailyPlan(Set<Long> oprEntryIDs) {

        Set<QFilter> filters = new HashSet<>(8);
        // Loads every plan that owns at least one of the chosen operation entries.
        filters.add(new QFilter("oprentryentity.id", "in", oprEntryIDs));
        DailyPlanBeanConvertHelper convert = new DailyPlanBeanConvertHelper();
        DailyPlanBean[] dailyPlan = convert.getDailyPlan(filters);

        // 进行校验：校验生产任务是否已排计划，如果是提示
        String validate = validateSplitData(dailyPlan);
        if (!validate.isEmpty()) {
            platView.showTipNotification(validate);
            return;
        }

        // 2、要拆分的日计划：根据分录数量判断应克隆还是拆分
        // dailyPlan 转换bean存到map中，key：单据主键，value：分录主键集合
        Map<Long, Set<Long>> mapForClone = new HashMap<>(8);
        Map<Long, Set<Long>> mapForSplit = new HashMap<>(8);
        // For each plan, counts selected entries against all its entries: all selected means the
        // plan is cloned whole, fewer means the selected ones move to a new plan. For a plan with
        // entries {1, 2, 3}, selecting {2, 3} splits it and selecting all three clones it.
        for (DailyPlanBean bean : dailyPlan) {
            DailyPlanEntryOfOprBean[] oprEntry = bean.getOprEntry();
            Set<Long> oprEntryIDsFromFilter = new HashSet<>(8);
            Set<Long> oprEntryIDsFromDB = new HashSet<>(8);
            for (DailyPlanEntryOfOprBean oprRow : oprEntry) {
                Long pkValue = (Long) oprRow.getPkValue();
                if (oprEntryIDs.contains(pkValue)) {
                    oprEntryIDsFromFilter.add(pkValue);
                }
                oprEntryIDsFromDB.add(pkValue);
            }
            Long headPk = (Long) bean.getPkValue();
            // 过滤条件下拆分的分录数量等于数据库中的分录数量，克隆
            if (oprEntryIDsFromFilter.size() == oprEntryIDsFromDB.size()) {
                mapForClone.put(headPk, oprEntryIDsFromFilter);
            }

            // 过滤条件下拆分的分录数量小于数据库中的分录数量，拆分，把拆分出来的分录放在新单据中
            if (oprEntryIDsFromFilter.size() < oprEntryIDsFromDB.size()) {
                mapForSplit.put(headPk, oprEntryIDsFromFilter);
            }
        }

        // Cloning and splitting are independent, so one call can do both for different plans.
        if (!mapForClone.isEmpty()) {
            // 执行克隆
            splitDailyPlanForClone(dailyPlan, mapForClone);
        }

        if (!mapForSplit.isEmpty()) {
            splitDailyPlanForSplit(dailyPlan, mapForSplit);
        }

    }

    /**
     * 描述: 单据拆分前的校验<br>
     *
     * 参数: @param dailyPlan
     * 参数: @return
     */
    private String validateSplitData(DailyPlanBean[] dailyPlan) {
        // Same rule as validateCombineData: plans with plan entries block the split, and their
        // task names are listed in the message.
        StringBuilder sb = new StringBuilder();
        // 规则一有误数据
        Set<String> errorAllocSet = new HashSet<>(8);

        for (DailyPlanBean bean : dailyPlan) {
            DailyPlanEntryOfPlanBean[] planEntry = bean.getPlanEntry();
            if (planEntry != null && planEntry.length > 0) {
                errorAllocSet.add(bean.getTaskName());
            }
        }
        // 根据校验结果拼接提示文件
        // 规则一
        if (errorAllocSet.size() > 0) {
            sb.append(String.format(ResManager.loadKDString("%1$s任务已排计划，不允许拆分操作", "DailyPlanHelper_6", "mmc-sfc-business"),
                    errorAllocSet));

        }
        return sb.toString();
    }

    /**
     * 描述: 日计划进行克隆操作，克隆单据后，保存数据<br>
     *
     * 参数: @param dailyPlan
     * 参数: @param mapForClone
     */
    private void splitDailyPlanForClone(DailyPlanBean[] dailyPlan, Map<Long, Set<Long>> mapForClone) {
        List<DailyPlanBean> newBeans = new ArrayList<>(8);
        DailyPlanBeanConvertHelper convert = new DailyPlanBeanConvertHelper();
        DailyPlanBeanOperateHelper opHelper = new DailyPlanBeanOperateHelper();
        // Each plan in the clone map gets a copy from copyNewBean; this method neither changes nor
        // deletes the original, so after saving both exist.
        for (DailyPlanBean bean : dailyPlan) {
            Long pkValue = (Long) bean.getPkValue();
            if (mapForClone.containsKey(pkValue)) {
                DailyPlanBean copyNewBean = convert.copyNewBean(bean);
                newBeans.add(copyNewBean);
            }
        }

        // 保存数据
        if (!newBeans.isEmpty()) {
            opHelper.saveDailyPlan(newBeans.toArray(new DailyPlanBean[0]));
        }
    }

    /**
     * 描述: 日计划进行拆分操作，拆分后保存单据<br>
     *
     * 参数: @param dailyPlan
     * 参数: @param mapForSplit
     *            key：日计划主键，value：工序分录主键
     */
    private void splitDailyPlanForSplit(DailyPlanBean[] dailyPlan, Map<Long, Set<Long>> mapForSplit) {
        List<DailyPlanBean> newBeans = new ArrayList<>(8);
        DailyPlanBeanConvertHelper convert = new DailyPlanBeanConvertHelper();
        DailyPlanBeanOperateHelper opHelper = new DailyPlanBeanOperateHelper();
        for (DailyPlanBean bean : dailyPlan) {
            Long pkValue = (Long) bean.getPkValue();
            if (mapForSplit.containsKey(pkValue)) {
                // splitDailyPlanBean returns a collection of new beans for the plan's selected
                // entries, gathered into one list for a single save.
                newBeans.addAll(convert.splitDailyPlanBean(bean, mapForSplit.get(pkValue)));
            }
        }

        // splitDailyPlanBean 删除原始单据的分开后的工序 放入新单据
        // 删除完毕后保存数据
        if (!newBeans.isEmpty()) {
            // 删除日计划中工序
            deleteDailyPlanOprEntry(mapForSplit);
            // The moved entries are first removed from the stored originals and then the new plans
            // holding them are saved; nothing is removed when no new bean was built.
            opHelper.saveDailyPlan(newBeans.toArray(new DailyPlanBean[0]));
        }
    }

    /**
     * 描述: 删除日计划中的分录<br>
     *
     * 参数: @param mapForSplit
     *            key:日计划单据主键，value：要删除的分录主键
     */
    private void deleteDailyPlanOprEntry(Map<Long, Set<Long>> mapForSplit) {
        DailyPlanBeanConvertHelper convert = new DailyPlanBeanConvertHelper();
        // Flattens the entry keys to delete across all plans, reloads the owning bills and removes
        // those entries before saving the bills whole.
        Set<Long> queryOprIDs = new HashSet<>(8);
        // 要删除的分录工序
        for (Map.Entry<Long, Set<Long>> delete :mapForSplit.entrySet()) {
            queryOprIDs.addAll(delete.getValue());
        }
        Set<QFilter> filters = new HashSet<>(8);
        filters.add(new QFilter("oprentryentity.id", "in", queryOprIDs));
        DynamicObject[] dataFromDB = convert.getDataFromDB(filters);
        for (DynamicObject dailyplan : dataFromDB) {
            DynamicObjectCollection oprEntry = dailyplan.getDynamicObjectCollection("oprentryentity");
            // Matching is by entry primary key, so entries that were not selected stay on their
            // plan.
            oprEntry.removeIf(e -> (queryOprIDs.contains(e.getPkValue())));
        }
        SaveServiceHelper.save(dataFromDB);

    }

    /**
     * 批次下达
     * 
     * @param dailyPlanIDs
     *            要下达的日计划主键集合
     */
    public void transmitDailyPlan(Set<Long> dailyPlanIDs) {
        OperateOption option = OperateOption.create();
        // Runs the transmit operation on all given plans in one call.
        OperationResult transmitResult = OperationServiceHelper.executeOperate("transmit",
                "sfc_dailyplan", dailyPlanIDs.toArray(), option);

        if (transmitResult.isSuccess()) {
            platView.showSuccessNotification(
                    ResManager.loadKDString("下达成功", "DailyPlanHelper_7", "mmc-sfc-business"));
        } else {
            // Each error or validation info becomes one line made of a label, the bill number, a
            // colon and the message; the bill number is looked up with the pk converted to a
            // string.
            StringBuilder sb = new StringBuilder();
            Map<Object, String> billNos = transmitResult.getBillNos();
            List<IOperateInfo> allErrorOrValidateInfo = transmitResult.getAllErrorOrValidateInfo();
            for (IOperateInfo errorInfo : allErrorOrValidateInfo) {
                String pkValue = errorInfo.getPkValue().toString();
                sb.append(ResManager.loadKDString("日计划单", "DailyPlanHelper_8", "mmc-sfc-business"));
                sb.append(billNos.get(pkValue));
                sb.append(":");
                sb.append(errorInfo.getMessage());
                sb.append("\n");
            }
            platView.showTipNotification(sb.toString());
        }
    }

    /**
     * 验证单据是否符合下达要求
     * 
     * @param dailyPlanID
     *            日计划主键
     * @return 验证结果
     */
    public boolean validateTransmitStatus(Long dailyPlanID) {
        // Stays false when no plan row matches the id.
        boolean result = false;
        QFilter filter = new QFilter("id", "=", dailyPlanID);
        DataSet queryDataSet = QueryServiceHelper.queryDataSet("dpHelper.validateTransmit", "sfc_dailyplan",
                "bizstatus,taskstatus", filter.toArray(), null);
        try {
            for (Row row : queryDataSet) {
                String bizstatus = row.getString("bizstatus");
                String taskstatus = row.getString("taskstatus");
                // Both bizstatus and taskstatus must equal B for the plan to pass.
                if ("B".equals(bizstatus) && "B".equals(taskstatus)) {
                    result = true;
                }
            }
        } finally {
            queryDataSet.close();
        }

        return result;
    }

    /**
     * 作用： 获取任务ID
     * 
     * @param eventArgs
     *            String
     * @return Long
     */
    public Long getTaskId(String eventArgs) {
        // The event argument is JSON text; only its taskId value is read.
        JSONObject req = JSON.parseObject(eventArgs);
        // 传递的信息
        return req.getLong("taskId");
    }

    /**
     * 作用： 生成工作安排
     * 
     * @param taskId
     *            Long
     * @return PushArgs
     */
    public PushArgs workAppointBill(Long taskId) {
        // 生成工作安排
        List<ListSelectedRow> appointRows = new ArrayList<>(16);
        // Only builds push arguments with the daily plan id as the single source bill; running the
        // conversion is left to the caller.
        ListSelectedRow selectedRow = new ListSelectedRow(taskId);
        appointRows.add(selectedRow);
        PushArgs pushAppoint = new PushArgs();
        pushAppoint.setSourceEntityNumber("sfc_dailyplan");
        pushAppoint.setTargetEntityNumber("pmtm_workappointment");
        pushAppoint.setBuildConvReport(true);
        pushAppoint.setSelectedRows(appointRows);
        return pushAppoint;
    }

    /**
     * 作用： 生成其他需求计划
     * 
     * @param taskId
     *            Long
     * @return PushArgs
     */
    public PushArgs otherNeedBill(Long taskId) {
        // 生成其他需求计划
        List<ListSelectedRow> needRows = new ArrayList<>(16);
        // Same shape as workAppointBill, with the other need plan bill as target.
        ListSelectedRow selectedRow = new ListSelectedRow(taskId);
        needRows.add(selectedRow);
        PushArgs pushNeed = new PushArgs();
        pushNeed.setSourceEntityNumber("sfc_dailyplan");
        pushNeed.setTargetEntityNumber("msplan_otherneedplan");
        pushNeed.setBuildConvReport(true);
        pushNeed.setSelectedRows(needRows);
        return pushNeed;
    }

    /**
     * 作用： 生成人力调配需求计划
     * 
     * @param taskId
     *            Long
     * @return PushArgs
     */
    public PushArgs staffBill(Long taskId) {
        // 生成人力调配需求计划
        List<ListSelectedRow> staffRows = new ArrayList<>(16);
        // Same shape as workAppointBill, with the staff needs bill as target.
        ListSelectedRow selectedRow = new ListSelectedRow(taskId);
        staffRows.add(selectedRow);
        PushArgs pushStaff = new PushArgs();
        pushStaff.setSourceEntityNumber("sfc_dailyplan");
        pushStaff.setTargetEntityNumber("sfc_staffneeds");
        pushStaff.setBuildConvReport(true);
        pushStaff.setSelectedRows(staffRows);
        return pushStaff;
    }

    /**
     * 作用： 生成协调
     * 
     * @param taskId
     *            Long
     * @return PushArgs
     */
    public PushArgs coorBillApply(Long taskId) {
        // 生成协调
        List<ListSelectedRow> coorRows = new ArrayList<>(16);
        // 从日计划获取工单编号
        QFilter filwork = new QFilter("id", "=", taskId);
        // Reads the order number of each operation entry of the daily plan, one row per entry.
        DynamicObjectCollection workNo = QueryServiceHelper.query("sfc_dailyplan", "oprentryentity.orderno",
                new QFilter[] {filwork});
        // 去重
        List<String> checkRepeat = new ArrayList<>(16);
        for (DynamicObject wno : workNo) {
            String orderNo = wno.getString("oprentryentity.orderno");
            // Keeps the first occurrence of each order number, so entries X, X, Y yield X and Y.
            if (checkRepeat.size() == 0) {
                checkRepeat.add(orderNo);
            } else if (!checkRepeat.contains(orderNo)) {
                checkRepeat.add(orderNo);
            }
        }
        // 获取相应的工单Id
        for (int i = 0; i < checkRepeat.size(); i++) {
            String orderno = checkRepeat.get(i);
            QFilter qFilter = new QFilter("billno", "=", orderno);
            DynamicObjectCollection mroId = QueryServiceHelper.query("pom_mroorder", "id",
                    new QFilter[] {qFilter});
            // Takes the first maintenance order with that bill number; at least one must exist,
            // since get(0) is read directly.
            Long pkid = (Long) mroId.get(0).get("id");
            ListSelectedRow selectedRow = new ListSelectedRow(pkid);
            coorRows.add(selectedRow);
        }
        PushArgs pushCoor = new PushArgs();
        // The source switches to the maintenance order bill, with one selected row per distinct
        // order.
        pushCoor.setSourceEntityNumber("pom_mroorder");
        pushCoor.setTargetEntityNumber("pom_coordination");
        pushCoor.setBuildConvReport(true);
        pushCoor.setSelectedRows(coorRows);
        return pushCoor;
    }

    /**
     * 作用： 生成请购
     * 
     * @param taskId
     *            Long
     * @return PushArgs
     */
    public PushArgs reqBillApply(Long taskId) {
        // 生成请购
        List<ListSelectedRow> reqRows = new ArrayList<>(16);
        // Same shape as workAppointBill, with the requisition bill as target.
        ListSelectedRow selectedRow = new ListSelectedRow(taskId);
        reqRows.add(selectedRow);
        PushArgs pushReq = new PushArgs();
        pushReq.setSourceEntityNumber("sfc_dailyplan");
        pushReq.setTargetEntityNumber("im_mdc_mftreqbill");
        pushReq.setBuildConvReport(true);
        pushReq.setSelectedRows(reqRows);
        return pushReq;
    }

    /**
     * 作用： 生成安措申请
     * 
     * @param taskId
     *            Long
     * @return PushArgs
     */
    public PushArgs swsBillApply(Long taskId) {
        // 生成安措申请
        List<ListSelectedRow> swsRows = new ArrayList<>(16);
        // 从日计划获取工单编号
        QFilter filwork = new QFilter("id", "=", taskId);
        DynamicObjectCollection workNo = QueryServiceHelper.query("sfc_dailyplan", "oprentryentity.orderno",
                new QFilter[] {filwork});
        // 获取相应的工单Id
        for (int i = 0; i < workNo.size(); i++) {
            // Order numbers are not de-duplicated here, so two entries on the same order select
            // that order twice.
            String orderno = workNo.get(i).getString("oprentryentity.orderno");
            QFilter qFilter = new QFilter("billno", "=", orderno);
            DynamicObjectCollection mroId = QueryServiceHelper.query("pom_mroorder", "id",
                    new QFilter[] {qFilter});
            Long pkid = (Long) mroId.get(0).get("id");
            ListSelectedRow selectedRow = new ListSelectedRow(pkid);
            swsRows.add(selectedRow);
        }
        PushArgs pushSws = new PushArgs();
        pushSws.setSourceEntityNumber("pom_mroorder");
        pushSws.setTargetEntityNumber("pom_mrosws");
        pushSws.setBuildConvReport(true);
        pushSws.setSelectedRows(swsRows);
        return pushSws;
    }

    /**
     * 作用： 生成NRC
     * 
     * @param taskId
     *            Long
     * @return PushArgs
     */
    public PushArgs nrcBillApply(Long taskId) {
        // 生成NRC
        List<ListSelectedRow> nrcRows = new ArrayList<>(16);
        // 从日计划获取工单编号
        QFilter filwork = new QFilter("id", "=", taskId);
        DynamicObjectCollection workNo = QueryServiceHelper.query("sfc_dailyplan", "oprentryentity.orderno",
                new QFilter[] {filwork});
        // 获取相应的工单Id
        for (int i = 0; i < workNo.size(); i++) {
            // Same lookup as swsBillApply, one selected order row per operation entry, feeding the
            // NRC bill.
            String orderno = workNo.get(i).getString("oprentryentity.orderno");
            QFilter qFilter = new QFilter("billno", "=", orderno);
            DynamicObjectCollection mroId = QueryServiceHelper.query("pom_mroorder", "id",
                    new QFilter[] {qFilter});
            Long pkid = (Long) mroId.get(0).get("id");
            ListSelectedRow selectedRow = new ListSelectedRow(pkid);
            nrcRows.add(selectedRow);
        }
        PushArgs pushNrc = new PushArgs();
        pushNrc.setSourceEntityNumber("pom_mroorder");
        pushNrc.setTargetEntityNumber("pom_mronrc");
        pushNrc.setBuildConvReport(true);
        pushNrc.setSelectedRows(nrcRows);
        return pushNrc;
    }

    /**
     * 作用： 异常恢复
     * 
     * @param operationKey
     *            String
     * @param entity
     *            DynamicObjectCollection
     * @param selectRows
     *            int[]
     */
    public void normalCheck(String operationKey, DynamicObjectCollection entity, int[] selectRows) {
        // 保存日计划异常状态
        if (entity == null || entity.size() < 1) {
            // Nothing happens for a null or empty entity collection.
            return;
        }
        // abnormal reads dailyplanid from the selected rows and sets the flag to 1; normal reads
        // dailyplanidab and sets it to 0; any other key changes nothing.
        if (operationKey.equals("abnormal")) {
            // 设置选中行异常状态
            List<Long> ids = new ArrayList<>(16);
            for (int s : selectRows) {
                // Indexes outside the collection are skipped, so row 5 selected in a 3-row list is
                // ignored.
                if (s >= 0 && entity.size() > s) {
                    Long dailyId = entity.get(s).getLong("dailyplanid");
                    ids.add(dailyId);
                }
            }
            String exp = "1";
            // 更新日计划异常状态
            updateTaskExp(ids, exp);
        }
        if (operationKey.equals("normal")) {
            // 设置选中行异常状态
            List<Long> ids = new ArrayList<>(16);
            for (int s : selectRows) {
                if (s >= 0 && entity.size() > s) {
                    // 异常关联表的id
                    Long dailyId = entity.get(s).getLong("dailyplanidab");
                    ids.add(dailyId);
                }
            }
            String exp = "0";
            // 更新日计划异常状态
            updateTaskExp(ids, exp);
        }
    }

    /**
     * 异常补录时，需要使用sql将日计划的是否异常改变
     * 
     * @param dailyplanid
     *            List<Long>
     * @param exception
     *            String
     */
    private void updateTaskExp(List<Long> dailyplanid, String exception) {
        // An empty id list returns before any SQL is built.
        if (dailyplanid == null || dailyplanid.size() < 1) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        // Writes the flag straight to the table on the scm route, so no entity operation runs;
        // every listed id gets the same value.
        sql.append("update t_sfc_dailyplan_new set fisexception= ? where ", new Object[] {exception});
        sql.appendIn("fid", dailyplanid.toArray());
        DB.execute(new DBRoute("scm"), sql);
    }

    /**
     * 作用： 编辑任务
     * 
     * @param dailyplanid
     *            Long
     * @param taskName
     *            String
     */
    public void updateTaskName(Long dailyplanid, String taskName) {
        // A null or 0 id is ignored.
        if (dailyplanid == null) {
            return;
        } else if (dailyplanid.equals(0L)) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        // Parameters are bound in order: the task name first, then the plan id.
        sql.append("update t_sfc_dailyplan_new set ftaskname= ? where fid= ?",
                new Object[] {taskName, dailyplanid});
        DB.execute(new DBRoute("scm"), sql);
    }

    /**
     * 作用： 增加/编辑备注
     * 
     * @param oprEntryid
     *            Long
     * @param note
     *            String
     */
    public void updateTaskNote(Long oprEntryid, String note) {
        if (oprEntryid == null) {
            return;
        } else if (oprEntryid.equals(0L)) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        // Targets one operation entry row by fentryid rather than the plan head.
        sql.append("update t_sfc_dpentry_opr set fnote= ? where fentryid = ? ",
                new Object[] {note, oprEntryid});
        DB.execute(new DBRoute("scm"), sql);
    }

    /**
     * 作用： 调用弹窗form
     * 
     * @param edit
     *            IFormPlugin
     * @param text
     *            String
     */
    public void openDpForm(IFormPlugin edit, String text) {
        FormShowParameter dpForm = new FormShowParameter();
        // The current user id and the text are passed to the dialog as the custom parameters user
        // and infotext.
        Long userId = RequestContext.get().getCurrUserId();
        Map<String, Object> cusParam = new HashMap<>(8);
        cusParam.put("infotext", text);
        cusParam.put("user", userId);
        dpForm.setFormId("sfc_dailyplaninform");
        dpForm.getOpenStyle().setShowType(ShowType.Modal);
        dpForm.setCustomParams(cusParam);
        // The dialog opens modally and, when closed, calls back to the given plugin with the
        // action id infotext_information.
        dpForm.setCloseCallBack(new CloseCallBack(edit, "infotext_information"));
        getPlatView().showForm(dpForm);
    }

    /**
     * 作用： 传递参数到日计划勾选的数据
     * 
     * @param returnData
     *            Object
     * @param dailyId
     *            String
     */
    public void tranParameter(Object returnData, String dailyId) {
        // Expects the dialog's returned map with the keys txt, informer, user and baseData.
        Map<String, Object> listData = (Map<String, Object>) returnData;
        Object infoText = listData.get("txt");
        Object informUser = listData.get("informer");
        Object user = listData.get("user");
        // 根据id找到单据
        DynamicObject dailyBill = BusinessDataServiceHelper.loadSingle(dailyId, "sfc_dailyplan");
        // 根据id找到相应分录
        DynamicObjectCollection dailyEntry = dailyBill.getDynamicObjectCollection("oprentryentity");
        // 从弹窗form传过来的
        DynamicObjectCollection mulDatas = (DynamicObjectCollection) listData.get("baseData");
        // 判断是否为空，然后清除;需要清空后重新赋值
        for (int i = 0; i < dailyEntry.size(); i++) {
            // Every entry's multiprofession list is emptied first, so the new selection replaces
            // the old one instead of adding to it.
            DynamicObjectCollection dailyMul =
                    dailyEntry.get(i).getDynamicObjectCollection("multiprofession");
            if (dailyMul.size() != 0) {
                dailyMul.clear();
            }
        }
        // 赋值到日计划选中行
        for (int i = 0; i < dailyEntry.size(); i++) {
            DynamicObjectCollection dailyMulti =
                    dailyEntry.get(i).getDynamicObjectCollection("multiprofession");
            // The dialog's informer value goes to the notifier field and its user value to the
            // informer field.
            dailyEntry.get(i).set("notifier", informUser);
            dailyEntry.get(i).set("informer", user);
            // Texts over 20 characters are cut to their first 15 for informcontext, while
            // informcontext_tag keeps the full text; a 25-character text stores 15 characters, a
            // 20-character one is stored whole.
            if (infoText.toString().length() > 20) {
                Object subText = listData.get("txt").toString().substring(0, 15);
                dailyEntry.get(i).set("informcontext", subText);
            } else {
                dailyEntry.get(i).set("informcontext", infoText);
            }
            dailyEntry.get(i).set("informcontext_tag", infoText);
            for (DynamicObject mulData : mulDatas) {
                // 任务类型
                DynamicObject baseDataId = mulData.getDynamicObject("fbasedataid");
                // Every entry receives one multiprofession row per selected base data item.
                DynamicObject setMul = dailyMulti.addNew();
                setMul.set("fbasedataid_id", baseDataId.getPkValue());
            }
        }

        // All entries of the bill are changed, then the bill is saved once.
        SaveServiceHelper.save(new DynamicObject[] {dailyBill});
    }

    /**
     * 作用： 为查询刻度准备过滤项 剔除已执行的下发信息
     * 
     * @return 返回查询结果
     */
    public List<Map<String, Object>> infoQuery() {

        // 获取过滤条件信息
        DailyPlanFilterBean filterBean = buildInfoFilterBean();
        // 如果没有过滤项，则提示
        if (filterBean == null) {
            // Returns null, not an empty list, when the user has no saved filter record.
            platView.showTipNotification(
                    ResManager.loadKDString("通知其他行业未找到查询条件", "DailyPlanHelper_10", "mmc-sfc-business"));
            return null;
        }
        // 接收下发信息bean
        DynamicObject infoProfession = filterBean.getInfoProfession();
        // 首先判断单选作业专业是否存在
        Object professionId = null;
        if (infoProfession != null) {
            professionId = infoProfession.getPkValue();
        }
        // 获取多选作业专业信息
        DynamicObjectCollection multiPro = filterBean.getMultiPro();

        List<Long> infoPro = new ArrayList<>(16);
        // 判断是否存在
        if (multiPro != null && multiPro.size() != 0) {
            infoPro = MulBaseDataUtils.getPkValuesByMulData(multiPro);
        }
        // 获取作用人和接收人信息
        DynamicObject informer = filterBean.getInformer();
        DynamicObject receiveUser = filterBean.getReceiveUser();
        Object receiverId = null;
        Object informerId = null;
        if (informer != null) {
            informerId = informer.getPkValue();
        }
        if (receiveUser != null) {
            receiverId = receiveUser.getPkValue();
        }
        // When true, the query uses the profession and the selected professions together and then
        // narrows the rows to entries of the saved informer and receiver; otherwise profession
        // matches and the user's own entries are unioned.
        boolean switchAnd = filterBean.isIsSwitchToAnd();
        // 获取与和或两个选项，为ture时为与，为false时为或

        // sql拼接
        SqlBuilder sql = new SqlBuilder();

        // 当为与时
        if (switchAnd) {
            // A missing profession or a key of 0 counts as no profession; with no selections
            // either, the query has no where clause and returns every joined entry row.
            if (professionId == null || "0".equals(professionId.toString())) {
                // 当作业专业不存在时
                if (infoPro.size() != 0) {
                    sql.append(
                            "select tsdn.fid,tsdo.fid,tsdo.fprofessionid,tsdo.fprojectid,"+
                    "tsdo.fmaterialmtcid,tsdo.finformcontext_tag,tsm.fbasedataid,tsdo.fhandlestatus,tsdo.fentryid,tsdn.ftaskname ",
                            new Object[0]);
                    sql.append("from t_sfc_dailyplan_new tsdn ", new Object[0]);
                    sql.append("inner join t_sfc_dpentry_opr tsdo on tsdn.fid = tsdo.fid ",
                            new Object[0]);
                    sql.append(
                            "inner join t_sfc_multiprofession tsm on tsm.fentryid =tsdo.fentryid where ",
                            new Object[0]);
                    sql.appendIn("tsm.fbasedataid", infoPro.toArray());
                    sql.append(
                            "group by tsdn.fid,tsdo.fid,tsdo.fprofessionid,tsdo.fprojectid,tsdo.fmaterialmtcid,"+
                    "tsdo.finformcontext_tag,tsdo.fentryid,tsm.fbasedataid,tsdo.fhandlestatus,tsdn.ftaskname ",
                            new Object[0]);
                    sql.append("order by fentryid desc", new Object[0]);
                } else {
                    // 当作业专业和多选作业专业都不存在时
                    sql.append(
                            "select tsdn.fid,tsdo.fid,tsdo.fprofessionid,tsdo.fprojectid,"+
                    "tsdo.fmaterialmtcid,tsdo.finformcontext_tag,tsm.fbasedataid,tsdo.fhandlestatus,tsdo.fentryid,tsdn.ftaskname ",
                            new Object[0]);
                    sql.append("from t_sfc_dailyplan_new tsdn ", new Object[0]);
                    sql.append("inner join t_sfc_dpentry_opr tsdo on tsdn.fid = tsdo.fid ",
                            new Object[0]);
                    sql.append("inner join t_sfc_multiprofession tsm on tsm.fentryid =tsdo.fentryid ",
                            new Object[0]);
                    sql.append(
                            "group by tsdn.fid,tsdo.fid,tsdo.fprofessionid,tsdo.fprojectid,tsdo.fmaterialmtcid,"+
                    "tsdo.finformcontext_tag,tsdo.fentryid,tsm.fbasedataid,tsdo.fhandlestatus,tsdn.ftaskname ",
                            new Object[0]);
                    sql.append("order by fentryid desc", new Object[0]);
                }
            } else {
                // With both set, a row needs the single profession on its entry and one of the
                // selected professions in the multiprofession table.
                if (infoPro.size() != 0) {
                    // 两个都存在时,获得交集
                    sql.append(
                            "select tsdn.fid,tsdo.fid,tsdo.fprofessionid,tsdo.fprojectid,"+
                    "tsdo.fmaterialmtcid,tsdo.finformcontext_tag,tsm.fbasedataid,tsdo.fhandlestatus,tsdo.fentryid,tsdn.ftaskname ",
                            new Object[0]);
                    sql.append("from t_sfc_dailyplan_new tsdn ", new Object[0]);
                    sql.append("inner join t_sfc_dpentry_opr tsdo on tsdn.fid = tsdo.fid ",
                            new Object[0]);
                    sql.append(
                            "inner join t_sfc_multiprofession tsm on tsm.fentryid =tsdo.fentryid ",
                            new Object[0]);
                    sql.append("where tsdo.fprofessionid = ? ", new Object[] {professionId});
                    sql.append("and ", new Object[0]);
                    sql.appendIn("tsm.fbasedataid", infoPro.toArray());
                    sql.append(
                            "group by tsdn.fid,tsdo.fid,tsdo.fprofessionid,tsdo.fprojectid,tsdo.fmaterialmtcid,"+
                    "tsdo.finformcontext_tag,tsdo.fentryid,tsm.fbasedataid,tsdo.fhandlestatus,tsdn.ftaskname ",
                            new Object[0]);
                    sql.append("order by fentryid desc", new Object[0]);

                } else {
                    // 当只有作业专业时
                    sql.append(
                            "select tsdn.fid,tsdo.fid,tsdo.fprofessionid,tsdo.fprojectid,"+
                    "tsdo.fmaterialmtcid,tsdo.finformcontext_tag,tsm.fbasedataid,tsdo.fhandlestatus,tsdo.fentryid,tsdn.ftaskname ",
                            new Object[0]);
                    sql.append("from t_sfc_dailyplan_new tsdn ", new Object[0]);
                    sql.append("inner join t_sfc_dpentry_opr tsdo on tsdn.fid = tsdo.fid ",
                            new Object[0]);
                    sql.append(
                            "inner join t_sfc_multiprofession tsm on tsm.fentryid =tsdo.fentryid ",
                            new Object[0]);
                    sql.append("where tsdo.fprofessionid = ? ", new Object[] {professionId});
                    sql.append(
                            "group by tsdn.fid,tsdo.fid,tsdo.fprofessionid,tsdo.fprojectid,tsdo.fmaterialmtcid,"+
                    "tsdo.finformcontext_tag,tsdo.fentryid,tsm.fbasedataid,tsdo.fhandlestatus,tsdn.ftaskname ",
                            new Object[0]);
                    sql.append("order by fentryid desc", new Object[0]);
                }
            }

            // 查询数据
            DataSet dailyPlanData = DB.queryDataSet("info_dailyplan_find", new DBRoute("scm"), sql);
            try {
                // Each result row becomes a map of the nine listed columns; the join yields one
                // row per entry and multiprofession item.
                List<Map<String, Object>> rows = new ArrayList<>(16);
                for (Row row : dailyPlanData) {
                    Map<String, Object> oneRow = new HashMap<>(16);
                    oneRow.put("fid", row.get("fid"));
                    oneRow.put("fprofessionid", row.get("fprofessionid"));
                    oneRow.put("fprojectid", row.get("fprojectid"));
                    oneRow.put("fmaterialmtcid", row.get("fmaterialmtcid"));
                    oneRow.put("finformcontext_tag", row.get("finformcontext_tag"));
                    oneRow.put("fhandlestatus", row.get("fhandlestatus"));
                    oneRow.put("fbasedataid", row.get("fbasedataid"));
                    oneRow.put("fentryid", row.get("fentryid"));
                    oneRow.put("ftaskname", row.get("ftaskname"));
                    rows.add(oneRow);
                }
                // 去重,将一个分录id有多个fbasediad的情况集合
                if (rows.size() > 1) {
                    // Merges rows of the same entry: k marks the row being merged into, i + 1 the
                    // next row, and j equals k until that row's fbasedataid is a list. Rows are
                    // ordered by fentryid, so equal entries sit together. Rows (E2, b1), (E2, b2),
                    // (E2, b3), (E1, b4) become (E2, [b1, b2, b3]) and (E1, b4).
                    int i = 0;
                    int k = 0;
                    int j = 0;
                    while (i + 1 < rows.size()) {
                        if (rows.get(k).get("fentryid").equals(rows.get(i + 1).get("fentryid"))) {
                            if (j == k) {
                                List<Object> ids = new ArrayList<>(16);
                                ids.add(rows.get(k).get("fbasedataid"));
                                ids.add(rows.get(i + 1).get("fbasedataid"));
                                rows.get(k).put("fbasedataid", ids);
                                // Removing the merged row instead of advancing i keeps i + 1
                                // pointing at the next unvisited row.
                                rows.remove(i + 1);
                                j++;
                            } else {
                                List<Object> ids = (List<Object>) rows.get(k).get("fbasedataid");
                                ids.add(rows.get(i + 1).get("fbasedataid"));
                                rows.get(k).put("fbasedataid", ids);
                                rows.remove(i + 1);
                                j++;
                            }
                        } else {
                            k++;
                            i++;
                            j = k;
                        }
                    }
                } else if (rows.size() == 1) {
                    // A single row still gets its fbasedataid wrapped in a list.
                    List<Object> ids = new ArrayList<>(16);
                    ids.add(rows.get(0).get("fbasedataid"));
                    rows.get(0).put("fbasedataid", ids);
                } else {
                    // No matching row at all returns null.
                    return null;
                }
                // 将单个的fbasediad放入集合中
                for (int ins = 0; ins < rows.size(); ins++) {
                    // Rows that never merged still hold a single value; wrapping them makes
                    // fbasedataid a list on every returned row.
                    if (!(rows.get(ins).get("fbasedataid") instanceof List)) {
                        List<Object> ids = new ArrayList<>(16);
                        ids.add(rows.get(ins).get("fbasedataid"));
                        rows.get(ins).put("fbasedataid", ids);
                    }
                }

                List<Map<String, Object>> newRows = new ArrayList<>(16);
                // 判断是否有特殊情况的人查看
                String properties = "oprentryentity.id AS fentryid";
                List<QFilter> qfList = new ArrayList<>(8);
                QFilter filInf = new QFilter("oprentryentity.informer", "=", informerId);
                QFilter filRecu = new QFilter("oprentryentity.notifier", "=", receiverId);
                // Informer and receiver conditions are added only when set and then both apply;
                // with neither set, no condition is passed and the entry lookup is not narrowed by
                // user.
                if (informerId != null) {
                    qfList.add(filInf);
                }
                if (receiverId != null) {
                    qfList.add(filRecu);
                }
                // 只保留属于此人的分录
                QFilter[] fils = qfList.toArray(new QFilter[0]);
                DataSet userDataSet = QueryServiceHelper.queryDataSet("query_daily_user",
                        "sfc_dailyplan", properties, fils, null);
                List<Long> oprIds = new ArrayList<>(16);
                userDataSet.copy().forEach(row -> {
                    oprIds.add(row.getLong("fentryid"));
                });
                userDataSet.close();
                // Keeps only merged rows whose entry key appears in the user lookup, so this
                // branch can return an empty list rather than null.
                for (int k = 0; k < rows.size(); k++) {
                    Object enId = rows.get(k).get("fentryid");
                    if (oprIds.contains(enId)) {
                        newRows.add(rows.get(k));
                    }
                }

                return newRows;
            } finally {
                dailyPlanData.close();
            }
        } else {
            // OR mode: the profession query and the query for the user's own entries run
            // separately and are unioned.
            Object professionParam = -1L;
            if (infoProfession != null) {
                professionParam = infoProfession.getPkValue();
            }
            // 未设置时使用-1
            Object receiverParam = -1L;
            Object informerParam = -1L;
            if (informer != null) {
                informerParam = informer.getPkValue();
            }
            if (receiveUser != null) {
                receiverParam = receiveUser.getPkValue();
            }
            // 按作业专业查询
            sql.append("select * from ", new Object[0]);
            sql.append(
                    "(select tsdn.fid,tsdo.fid enfid,tsdo.fprofessionid,tsdo.fprojectid,"+
            "tsdo.fmaterialmtcid,tsdo.finformcontext_tag,tsm.fbasedataid,tsdo.fhandlestatus,tsdo.fentryid,tsdn.ftaskname ",
                    new Object[0]);
            sql.append("from t_sfc_dailyplan_new tsdn ", new Object[0]);
            sql.append("inner join t_sfc_dpentry_opr tsdo on tsdn.fid = tsdo.fid ", new Object[0]);
            sql.append("inner join t_sfc_multiprofession tsm on tsm.fentryid =tsdo.fentryid ",
                    new Object[0]);
            sql.append("where tsdo.fprofessionid = ? ", new Object[] {professionParam});
            sql.append(
                    "group by tsdn.fid,tsdo.fid,tsdo.fprofessionid,tsdo.fprojectid,tsdo.fmaterialmtcid,"
                            + "tsdo.finformcontext_tag,tsdo.fentryid,tsm.fbasedataid,tsdo.fhandlestatus,tsdn.ftaskname ",
                    new Object[0]);
            // Selected professions add a second branch joined by union, so rows matching either
            // the single profession or any selected profession are returned.
            if (infoPro.size() != 0) {
                sql.append("union ", new Object[0]);
                // 当多选作业专业存在时
                sql.append(
                        "select tsdn.fid,tsdo.fid enfid,tsdo.fprofessionid,tsdo.fprojectid,"+
                "tsdo.fmaterialmtcid,tsdo.finformcontext_tag,tsm.fbasedataid,tsdo.fhandlestatus,tsdo.fentryid,tsdn.ftaskname ",
                        new Object[0]);
                sql.append("from t_sfc_dailyplan_new tsdn ", new Object[0]);
                sql.append("inner join t_sfc_dpentry_opr tsdo on tsdn.fid = tsdo.fid ",
                        new Object[0]);
                sql.append(
                        "inner join t_sfc_multiprofession tsm on tsm.fentryid =tsdo.fentryid ",
                        new Object[0]);
                sql.append("where ", new Object[0]);
                sql.appendIn("tsm.fbasedataid", infoPro.toArray());
                sql.append(
                        "group by tsdn.fid,tsdo.fid,tsdo.fprofessionid,tsdo.fprojectid,tsdo.fmaterialmtcid,"+
                "tsdo.finformcontext_tag,tsdo.fentryid,tsm.fbasedataid,tsdo.fhandlestatus,tsdn.ftaskname ",
                        new Object[0]);

            }
            sql.append(") as a order by fentryid desc", new Object[0]);
            String properties = "oprentryentity.id AS fentryid";
            QFilter filInf = new QFilter("oprentryentity.informer", "=", informerParam);
            QFilter filRecu = new QFilter("oprentryentity.notifier", "=", receiverParam);
            // An entry belongs to the user when the saved informer or the saved receiver matches
            // it.
            QFilter fil = filInf.or(filRecu);
            DataSet userDataSet = QueryServiceHelper.queryDataSet("query_daily_user",
                    "sfc_dailyplan", properties, new QFilter[] {fil}, null);
            List<Long> oprIds = new ArrayList<>(16);
            userDataSet.copy().forEach(row -> {
                oprIds.add(row.getLong("fentryid"));
            });
            userDataSet.close();
            // An empty key list gets -1 so appendIn never receives an empty list.
            if (oprIds.size() == 0) {
                oprIds.add(-1L);
            }
            // 获取特殊人
            SqlBuilder sqlUser = new SqlBuilder();
            // 特殊情况处理
            sqlUser.append(
                    "select tsdn.fid,tsdo.fid enfid,tsdo.fprofessionid,tsdo.fprojectid,"+
            "tsdo.fmaterialmtcid,tsdo.finformcontext_tag,tsm.fbasedataid,tsdo.fhandlestatus,tsdo.fentryid,tsdn.ftaskname ",
                    new Object[0]);
            sqlUser.append("from t_sfc_dailyplan_new tsdn ", new Object[0]);
            sqlUser.append("inner join t_sfc_dpentry_opr tsdo on tsdn.fid = tsdo.fid ",
                    new Object[0]);
            sqlUser.append(
                    "inner join t_sfc_multiprofession tsm on tsm.fentryid = tsdo.fentryid ",
                    new Object[0]);
            sqlUser.append("where ", new Object[0]);
            sqlUser.appendIn("tsdo.fentryid", oprIds.toArray());
            sqlUser.append(
                    "group by tsdn.fid,tsdo.fid,tsdo.fprofessionid,tsdo.fprojectid,tsdo.fmaterialmtcid,"+
                    "tsdo.finformcontext_tag,tsdo.fentryid,tsm.fbasedataid,tsdo.fhandlestatus,tsdn.ftaskname",
                    new Object[0]);
            DataSet userData = DB.queryDataSet("info_dailyuser_find", new DBRoute("scm"), sqlUser);
            // 查询数据
            DataSet planData =
                    DB.queryDataSet("info_dailyplan_find", new DBRoute("scm"), sql);
            // Rows matched by profession and rows of the user's own entries are combined and
            // ordered by entry, so the merge below finds the rows of one entry together.
            DataSet allData = planData.union(userData).orderBy(new String[] {"fentryid desc"});
            List<Map<String, Object>> rows = new ArrayList<>(16);
            for (Row row : allData) {
                Map<String, Object> oneRow = new HashMap<>(16);
                oneRow.put("fid", row.get("fid"));
                oneRow.put("fprofessionid", row.get("fprofessionid"));
                oneRow.put("fprojectid", row.get("fprojectid"));
                oneRow.put("fmaterialmtcid", row.get("fmaterialmtcid"));
                oneRow.put("finformcontext_tag", row.get("finformcontext_tag"));
                oneRow.put("fhandlestatus", row.get("fhandlestatus"));
                oneRow.put("fbasedataid", row.get("fbasedataid"));
                oneRow.put("fentryid", row.get("fentryid"));
                oneRow.put("ftaskname", row.get("ftaskname"));
                rows.add(oneRow);
            }
            // All three data sets are closed once their rows are copied into maps.
            allData.close();
            planData.close();
            userData.close();

            // Same merge as the AND branch, over the union sorted by fentryid.
            if (rows.size() > 1) {
                int i = 0;
                int k = 0;
                int j = 0;
                while (i + 1 < rows.size()) {
                    if (rows.get(k).get("fentryid").equals(rows.get(i + 1).get("fentryid"))) {
                        if (j == k) {
                            List<Object> ids = new ArrayList<>(16);
                            ids.add(rows.get(k).get("fbasedataid"));
                            ids.add(rows.get(i + 1).get("fbasedataid"));
                            rows.get(k).put("fbasedataid", ids);
                            rows.remove(i + 1);
                            j++;
                        } else {
                            List<Object> ids = (List<Object>) rows.get(k).get("fbasedataid");
                            ids.add(rows.get(i + 1).get("fbasedataid"));
                            rows.get(k).put("fbasedataid", ids);
                            rows.remove(i + 1);
                            j++;
                        }
                    } else {
                        k++;
                        i++;
                        j = k;
                    }
                }
            } else if (rows.size() == 1) {
                List<Object> ids = new ArrayList<>(16);
                ids.add(rows.get(0).get("fbasedataid"));
                rows.get(0).put("fbasedataid", ids);
            } else {
                return null;
            }


            // Wraps rows that never merged so fbasedataid is a list on every returned row.
            for (int ins = 0; ins < rows.size(); ins++) {
                if (!(rows.get(ins).get("fbasedataid") instanceof List)) {
                    List<Object> ids = new ArrayList<>(16);
                    ids.add(rows.get(ins).get("fbasedataid"));
                    rows.get(ins).put("fbasedataid", ids);
                }
            }

            return rows;
        }

    }

    /**
     * 作用： 为查询刻度准备过滤项 剔除已执行的下发信息
     * 
     * @return 返回查询结果
     */
    public List<Map<String, Object>> infoQueryForTab() {


        // 获取特殊人
        Long receiverId = RequestContext.get().getCurrUserId();
        // Uses the current user as both informer and receiver, so an entry is included when the
        // user is either one; no profession condition applies.
        Long informerId = RequestContext.get().getCurrUserId();
        String properties = "oprentryentity.id AS fentryid";
        QFilter filInf = new QFilter("oprentryentity.informer", "=", informerId);
        QFilter filRecu = new QFilter("oprentryentity.notifier", "=", receiverId);
        QFilter fil = filInf.or(filRecu);
        DataSet userDataSet = QueryServiceHelper.queryDataSet("query_daily_user",
                "sfc_dailyplan", properties, new QFilter[] {fil}, null);
        List<Long> oprIds = new ArrayList<>(16);
        userDataSet.copy().forEach(row -> {
            oprIds.add(row.getLong("fentryid"));
        });
        userDataSet.close();
        // -1 keeps the in-list non-empty when the user has no entries.
        if (oprIds.size() == 0) {
            oprIds.add(-1L);
        }
        SqlBuilder sqlUser = new SqlBuilder();
        // 特殊情况处理
        sqlUser.append(
                "select tsdn.fid,tsdo.fid enfid,tsdo.fprofessionid,tsdo.fprojectid,"+
        "tsdo.fmaterialmtcid,tsdo.finformcontext_tag,tsm.fbasedataid,tsdo.fhandlestatus,tsdo.fentryid,tsdn.ftaskname ",
                new Object[0]);
        sqlUser.append("from t_sfc_dailyplan_new tsdn ", new Object[0]);
        sqlUser.append("inner join t_sfc_dpentry_opr tsdo on tsdn.fid = tsdo.fid ", new Object[0]);
        sqlUser.append("inner join t_sfc_multiprofession tsm on tsm.fentryid = tsdo.fentryid where ",
                new Object[0]);
        sqlUser.appendIn("tsdo.fentryid", oprIds.toArray());
        sqlUser.append(
                "group by tsdn.fid,tsdo.fid,tsdo.fprofessionid,tsdo.fprojectid,tsdo.fmaterialmtcid,"+
                "tsdo.finformcontext_tag,tsdo.fentryid,tsm.fbasedataid,tsdo.fhandlestatus,tsdn.ftaskname",
                new Object[0]);
        DataSet userData = DB.queryDataSet("info_dailyuser_find", new DBRoute("scm"), sqlUser);
        // 查询数据
        List<Map<String, Object>> rows = new ArrayList<>(16);
        for (Row row : userData) {
            Map<String, Object> oneRow = new HashMap<>(16);
            oneRow.put("fid", row.get("fid"));
            oneRow.put("fprofessionid", row.get("fprofessionid"));
            oneRow.put("fprojectid", row.get("fprojectid"));
            oneRow.put("fmaterialmtcid", row.get("fmaterialmtcid"));
            oneRow.put("finformcontext_tag", row.get("finformcontext_tag"));
            oneRow.put("fhandlestatus", row.get("fhandlestatus"));
            oneRow.put("fbasedataid", row.get("fbasedataid"));
            oneRow.put("fentryid", row.get("fentryid"));
            oneRow.put("ftaskname", row.get("ftaskname"));
            rows.add(oneRow);
        }
        userData.close();

        // Same merge as infoQuery; consecutive rows with equal fentryid are joined into one row
        // with a list of fbasedataid values.
        if (rows.size() > 1) {
            int i = 0;
            int k = 0;
            int j = 0;
            while (i + 1 < rows.size()) {
                if (rows.get(k).get("fentryid").equals(rows.get(i + 1).get("fentryid"))) {
                    if (j == k) {
                        List<Object> ids = new ArrayList<>(16);
                        ids.add(rows.get(k).get("fbasedataid"));
                        ids.add(rows.get(i + 1).get("fbasedataid"));
                        rows.get(k).put("fbasedataid", ids);
                        rows.remove(i + 1);
                        j++;
                    } else {
                        List<Object> ids = (List<Object>) rows.get(k).get("fbasedataid");
                        ids.add(rows.get(i + 1).get("fbasedataid"));
                        rows.get(k).put("fbasedataid", ids);
                        rows.remove(i + 1);
                        j++;
                    }
                } else {
                    k++;
                    i++;
                    j = k;
                }
            }
        } else if (rows.size() == 1) {
            List<Object> ids = new ArrayList<>(16);
            ids.add(rows.get(0).get("fbasedataid"));
            rows.get(0).put("fbasedataid", ids);
        } else {
            // Returns null when the user has no rows.
            return null;
        }
        // 将单个的fbasediad放入集合中
        for (int ins = 0; ins < rows.size(); ins++) {
            if (!(rows.get(ins).get("fbasedataid") instanceof List)) {
                List<Object> ids = new ArrayList<>(16);
                ids.add(rows.get(ins).get("fbasedataid"));
                rows.get(ins).put("fbasedataid", ids);
            }
        }

        return rows;

    }

    /**
     * 作用：下发信息查询
     * 
     * @return 返回结果
     */
    public DailyPlanFilterBean buildInfoFilterBean() {
        // 查询刻度的相关设置
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // Reads the notification fields from the same sfc_dailyplan_filter record, keyed by user,
        // that buildFilterBean reads.
        QFilter filter = new QFilter("user", "=", currentUserId);
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("sfc_dailyplan_filter",
                "infoprofession,multipro,informer,receiveuser,isswitchtoand", filter.toArray());
        if (loadSingle != null) {
            DailyPlanFilterBean bean = new DailyPlanFilterBean();
            // 单选作业信息
            DynamicObject infoProfession = loadSingle.getDynamicObject("infoprofession");
            bean.setInfoProfession(infoProfession);
            // 多选作业
            DynamicObjectCollection multiPro = loadSingle.getDynamicObjectCollection("multipro");
            bean.setMultiPro(multiPro);
            // 发起人
            DynamicObject informer = loadSingle.getDynamicObject("informer");
            bean.setInformer(informer);
            // 接收人
            DynamicObject receiveUser = loadSingle.getDynamicObject("receiveuser");
            bean.setReceiveUser(receiveUser);
            // 是否为和选项
            boolean isSwitchToAnd = loadSingle.getBoolean("isswitchtoand");
            bean.setSwitchToAnd(isSwitchToAnd);
            return bean;

        }
        // Null means no saved record; infoQuery then shows a notice and returns null.
        return null;
    }

    /**
     * 获取分录任务类型
     * 
     * @param taskID
     * @param dataIndex
     * @return
     */
    public static String getTaskType(String taskID, Long dataIndex) {
        // taskID is parsed with Long.valueOf, so it must be a decimal number string; it is used as
        // a daily plan primary key.
        String type = null;
        // 查询是否为重要任务
        QFilter filter = new QFilter("id", "=", Long.valueOf(taskID));
        Date beginTime = null;
        Date endTime = null;
        // dataIndex is a time in milliseconds, turned into a Date to compare with the plan's begin
        // and end.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dataIndex);
        Date indexTime = c.getTime();
        Boolean isImportant = false;

        DataSet queryDataSet = QueryServiceHelper.queryDataSet("DailyPlanHelper_QueryTaskStatus",
                "sfc_dailyplan", "isimportant,begintime,endtime", filter.toArray(), null);
        try {
            for (Row row : queryDataSet) {
                isImportant = row.getBoolean("isimportant");
                beginTime = row.getDate("begintime");
                endTime = row.getDate("endtime");
            }
        } finally {
            queryDataSet.close();
        }

        // The index counts as out of range only when both dates are set and it falls before begin
        // or after end; a missing date never marks it out of range.
        Boolean isOutRange = false;
        // 处理时间范围
        if (beginTime != null && endTime != null) {
            if (indexTime.compareTo(beginTime) < 0 || indexTime.compareTo(endTime) > 0) {
                isOutRange = true;
            }
        }

        // Important and out of range gives both, only one of them gives important or error,
        // neither gives null. With a plan from day 1 to day 3, an index on day 5 and isimportant
        // set, the result is both.
        if (isImportant && isOutRange) {
            type = "both";
        } else if (isImportant) {
            type = "important";
        } else if (isOutRange) {
            type = "error";
        }
        return type;
    }
}
