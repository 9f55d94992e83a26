package kd.mmc.sfc.business.dailyplan;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanCoorFilterBean;

/**
 * Helper that pushes coordination bills to daily plans and queries the daily plans
 * created from coordination bills, using the current user's saved filter.
 */
public class DailyPlanToCoorHelper {

    /**
     * Creates a new instance of log.
     */
    private static final Log logger = LogFactory.getLog(DailyPlanToCoorHelper.class);

    private IFormView platView;

    private int maxDays;

    private Date startDate;

    private Set<Object> coorPKs;

    /**
     * Gets the value of platView.
     * 
     * @return the platView
     */
    public IFormView getPlatView() {
        return platView;
    }

    /**
     * Sets the platView.
     * 
     * @param platView the platView to set
     */
    public void setPlatView(IFormView platView) {
        this.platView = platView;
    }

    /**
     * Gets the value of maxDays.
     * 
     * @return the maxDays
     */
    public int getMaxDays() {
        return maxDays;
    }

    /**
     * Sets the maxDays.
     * 
     * @param maxDays the maxDays to set
     */
    public void setMaxDays(int maxDays) {
        this.maxDays = maxDays;
    }

    /**
     * Gets the value of startDate.
     * 
     * @return the startDate
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Sets the startDate.
     * 
     * @param startDate the startDate to set
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Gets the value of coorPKs.
     * 
     * @return the coorPKs
     */
    public Set<Object> getCoorPKs() {
        return coorPKs;
    }

    /**
     * Sets the coorPKs.
     * 
     * @param coorPKs the coorPKs to set
     */
    public void setCoorPKs(Set<Object> coorPKs) {
        this.coorPKs = coorPKs;
    }

    /**
     * If has createCoorDailyPlan to daily plan 
     */
    public void createCoorDailyPlan() {

        // if: get filterBean for check whether exists coor
        DailyPlanCoorFilterBean filterBean = this.buildCoorFilterBean();
        // Without a saved filter nothing is queried or pushed. The user only gets a tip asking for
        // query conditions.
        if (filterBean == null) {
            // notify: no filter data
            this.getPlatView().showTipNotification(ResManager.loadKDString("未找到查询条件，请录入查询条件",
                    "DailyPlanToCoorHelper_0", "mmc-sfc-business", new Object[0]));
            return;
        }

        // check
        this.createDailyPlanFromCoor(filterBean);
    }

    /**
     * get coor data from customize selected parameter
     * 
     * @param filterBean
     */
    private void createDailyPlanFromCoor(DailyPlanCoorFilterBean filterBean) {

        // if : build coor query filter
        Set<QFilter> createCoorFilter = this.createCoorFilter(filterBean);

        List<Long> listCoor = new ArrayList<>(8);
        int i = 0;
        try (DataSet coorDS = QueryServiceHelper.queryDataSet("DailyPlanHelper_queryCoordination_co",
                "pom_coordination", "id", createCoorFilter.toArray(new QFilter[0]), null);) {
            for (Row row : coorDS) {
                Object id = row.get("id");
                // The id column is cast straight to Long, so the coordination bill primary key
                // must be a long.
                listCoor.add(i, (Long)id);
                i++;
            }
        }

        // if: to daily Plan
        List<Long> dailyPlanCoorData = this.getDailyPlanCoorData();
        List<Long> newListCoor = new ArrayList<>(16);
        int nlc = 0;
        for (int k = 0; k < listCoor.size(); k++) {
            // skip coor already pushed to daily plan
            if (!dailyPlanCoorData.contains(listCoor.get(k))) {
                newListCoor.add(nlc, listCoor.get(k));
                nlc++;
            }
        }
        // Every bill that matches the filter has already been pushed, so there is nothing to do.
        if (newListCoor.isEmpty()) {
            // 已推送过了，无新增需处理
            return;
        }

        // deal: 符合条件的数据
        List<Long> ridList = new ArrayList<>(16);

        // get oldBill datas
        QFilter coFil = new QFilter("id", "in", newListCoor);
        DynamicObjectCollection coorBills = QueryServiceHelper.query("pom_coordination",
             "id,billtype,isairproject,businessstatus", new QFilter[] {coFil});
        for (DynamicObject data : coorBills) {
            // if : 看是否跨行业任务关联了表，实现按需获取
            boolean hasTask = false;
            DynamicObjectCollection task = null;
            Long coorId = data.getLong("id");
            Object srcBillType = data.get("billtype");
            Object srcIsAir = data.get("isairproject");
            // Business status is compared as a string code, and only "B" qualifies further down.
            String srcStatus = data.get("businessstatus").toString();

            // 查看于跨行业协调单据类型，是否存在下推的对应关系
            QFilter qFilter = new QFilter("crossindustrycoordtype", "=", srcBillType);
            // The isairproject flag decides which task field of fmm_croindustrycotype counts:
            // prodailytasks for these bills, campadailytasks for the others.
            if (Boolean.parseBoolean(srcIsAir.toString())) {
                // 一保任务：查看是否存在对应的跨行业协调单
                // prodailytasks
                task = QueryServiceHelper.query("fmm_croindustrycotype", "prodailytasks", new QFilter[] {qFilter});
                if (task != null && task.size() != 0) {
                    // if : 有一行有对应数据即可
                    for (DynamicObject checkTask : task) {
                        // A zero id means no task is set on that row. One matching row is enough,
                        // so the loop stops at the first non-zero value.
                        if (checkTask.getLong("prodailytasks") != 0L) {
                            hasTask = true;
                            break;
                        }
                    }
                }
            } else {
                // 非一保任务: 查看是否存在对应的跨行业协调单
                // campadailytasks
                task = QueryServiceHelper.query("fmm_croindustrycotype", "campadailytasks", new QFilter[] {qFilter});
                if (task != null && task.size() != 0) {
                    // if : 有一行有对应数据即可
                    for (DynamicObject checkTask : task) {
                        if (checkTask.getLong("campadailytasks") != 0L) {
                            hasTask = true;
                            break;
                        }
                    }
                }
            }
            // 待协调、且存在任务，加入下推列表
            if (srcStatus != null && srcStatus.equals("B") && (task != null && task.size() != 0) && hasTask) {
                ridList.add(coorId);
            }
        }
        // No remaining bill is in status "B" with a configured daily task, so no push is made.
        if (ridList.isEmpty()) {
            // no more data need push from coor
            return;
        }
        // push
        // set push parameter
        PushArgs pushArgs = new PushArgs();
        // The push converts from pom_coordination to sfc_dailyplan, and pushAndSave saves the
        // generated daily plans in the same call.
        pushArgs.setSourceEntityNumber("pom_coordination");
        pushArgs.setTargetEntityNumber("sfc_dailyplan");
        // A conversion report is built so the result can be checked for success below.
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> needPushRows = new ArrayList<>(10);
        for (int k = 0; k < ridList.size(); k++) {
            // Each selected row carries only the coordination bill id, and the conversion rule
            // loads the rest of the bill.
            ListSelectedRow srcBill = new ListSelectedRow(ridList.get(k));
            needPushRows.add(srcBill);
        }
        if (needPushRows.isEmpty()) {
            // no more data
            logger.info("对应的工序计划没有需要下推的数据。");
        }
        // import data
        pushArgs.setSelectedRows(needPushRows);

        // if: push and save
        ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
        // On failure only a general tip is shown, and the reason has to be looked up in the
        // monitoring log. Nothing is retried.
        if (!pushResult.isSuccess()) {
            this.getPlatView()
                    .showTipNotification(ResManager.loadKDString("跨行业协调单下推日计划失败,原因请查看监控日志",
                            "DailyPlanToCoorHelper_1", "mmc-sfc-business", new Object[0]));
        }

    }

    /**
     * get exists from daily plan
     * 
     * @return 已设置数据集
     */
    public List<Long> getDailyPlanCoorData() {

        // Returns the source bill ids already used by daily plans. This is the list
        // createDailyPlanFromCoor checks against.
        return this.getDailyPlanCoorExists();
    }

    /**
     * get exists to daily plan
     * 
     * @return
     */
    private List<Long> getDailyPlanCoorExists() {

        List<Long> planData = new ArrayList<>(8);
        int j = 0;
        // get exits by origin bill data
        QFilter filter = new QFilter("oprentryentity.srcbillid", ">", 0);
        try (DataSet dsDaily = QueryServiceHelper.queryDataSet("CoorToDailyPlan_alldaily_co", "sfc_dailyplan",
                "oprentryentity.srcbillid", filter.toArray(), null);) {
            for (Row row : dsDaily) {
                // set data from origin bill
                Long srcbillid = row.getLong("oprentryentity.srcbillid");
                planData.add(j, srcbillid);
                j++;
            }
        }

        return planData;
    }

    /**
     * create to coor filter
     * 
     * @param filterBean
     * @return
     */
    private Set<QFilter> createCoorFilter(DailyPlanCoorFilterBean filterBean) {

        // query if not exists
        Set<QFilter> filters = new HashSet<>(8);
        // 是否按飞机项目查询
        boolean isPlaneProject = filterBean.getIsPlaneProject();
        // Plane-project mode keeps only bills that carry a project (projectno above zero). A
        // project list chosen later narrows this further.
        if (isPlaneProject) {
            // 下达时有飞机项目、且有工程任务
            filters.add(new QFilter("projectno", ">", 0));
        }
        // if: get query conditions
        DynamicObject coprofession = filterBean.getCoprofession();
        // Profession is matched on recipitrade by the primary key of the chosen base data.
        if (coprofession != null) {
            Object pkValue = coprofession.getPkValue();
            // if:按专业字段查询
            filters.add(new QFilter("recipitrade", "=", pkValue));
        }
        // 协调项目
        DynamicObjectCollection coproject = filterBean.getCoproject();
        if (coproject != null && !coproject.isEmpty()) {
            List<Long> projects = MulBaseDataUtils.getPkValuesByMulData(coproject);
            // When the plane-project flag is off, the chosen projects widen the match. A bill
            // passes if it belongs to one of them or has no project at all.
            if (!isPlaneProject) {
                // if: at leat data 有0即可
                QFilter fil = new QFilter("projectno", "in", projects);
                QFilter fo = new QFilter("projectno", "=", 0);
                filters.add(fil.or(fo)) ;
            } else {
                // must had
                filters.add(new QFilter("projectno", "in", projects));
            }
        }
        // 单据类型
        DynamicObject cotype = filterBean.getCotype();
        if (cotype != null) {
            filters.add(new QFilter("billtype", "=", cotype.getPkValue()));
        }
        // 下达日期
        Date provideTime = filterBean.getProvideTime();
        // The release date and required completion date below are lower bounds and include the
        // given day.
        if (provideTime != null) {
            // if: after query date
            filters.add(new QFilter("providdate", ">=", provideTime));
        }
        // 要求完成日期
        Date hopeTime = filterBean.getHopeTime();
        if (hopeTime != null) {
            // if: after query date
            filters.add(new QFilter("expenddate", ">=", hopeTime));
        }

        // With no condition set in the saved filter, the query falls back to bills without a
        // project (projectno 0) instead of reading every coordination bill.
        if (filters.size() == 0) {
            // 兜底查询数据，追加工程任务为0的
            filters.add(new QFilter("projectno", "=", 0));
        }

        return filters;
    }

    // 跨行业协调条件查询BEGIN
    /**
     * now, has exists filterBean not empty
     * 
     * @return 查询条件对象
     */
    public DailyPlanCoorFilterBean buildCoorFilterBean() {
        // current user for filter parameter storage
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // query filter
        QFilter filter = new QFilter("couser", "=", currentUserId);
        // The saved query conditions are kept per user in sfc_dailycoor_filter, keyed by couser.
        // Only the fields listed here are loaded.
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("sfc_dailycoor_filter",
                "isplaneproject,coproject,coprofession,cotype,providetime,hopetime", filter.toArray());
        if (loadSingle != null) {
            DailyPlanCoorFilterBean bean = new DailyPlanCoorFilterBean();
            // 是否查询飞机项目
            boolean isPlaneProject = loadSingle.getBoolean("isplaneproject");
            bean.setIsPlaneProject(isPlaneProject);
            // 协调项目
            bean.setCoproject(loadSingle.getDynamicObjectCollection("coproject"));
            // 协调专业
            DynamicObject coprofession = loadSingle.getDynamicObject("coprofession");
            bean.setCoprofession(coprofession);
            // 协调类型
            DynamicObject cotype = loadSingle.getDynamicObject("cotype");
            bean.setCotype(cotype);
            // 下达日期
            Date provideTime = loadSingle.getDate("providetime");
            bean.setProvideTime(provideTime);
            // 要求完成日期
            Date hopeTime = loadSingle.getDate("hopetime");
            bean.setHopeTime(hopeTime);

            return bean;
        } else {
            // Null means the current user has saved no filter. Both public entry points show a tip
            // and stop in that case.
            return null;
        }
    }

    /**
     * 查询跨行业自定义数据，且返回结果集
     * 
     * @return
     */
    public List<Map<String, Object>> coorQuery() {
        // check
        DailyPlanCoorFilterBean filterBean = this.buildCoorFilterBean();
        if (filterBean == null) {
            this.getPlatView().showTipNotification(ResManager.loadKDString("跨行业协调未找到查询条件",
                    "DailyPlanToCoorHelper_2", "mmc-sfc-business", new Object[0]));

            // Returns null rather than an empty list when the current user has no saved filter, so
            // callers must check for null.
            return null;
        }
        // get filterBean
        // query coor for filter bill
        // 是否查询飞机项目
        boolean isPlaneProject = filterBean.getIsPlaneProject();
        // 查询专业
        DynamicObject coprofession = filterBean.getCoprofession();
        // 协调项目
        DynamicObjectCollection coproject = filterBean.getCoproject();
        // 协调类型
        DynamicObject cotype = filterBean.getCotype();
        // 下达时间
        Date provideTime = filterBean.getProvideTime();
        // 要求完成时间
        Date hopeTime = filterBean.getHopeTime();
        // if : query
        // if: set query condition
        SqlBuilder sql = new SqlBuilder();
        sql.append("select tsdn.ftasktype,tsdn.ftaskname,tsdn.fallocationstatus,tsdn.fid,tpc.fbillno ");
        sql.append("from t_sfc_dailyplan_new tsdn ");
        sql.append("inner join t_sfc_dpentry_opr tsdo on tsdo.fid = tsdn.fid ");
        sql.append("inner join t_pom_coordination tpc on tsdo.fsrcbillid = tpc.fid ");
        sql.append("where ");
        // Here the WHERE clause always opens with "tpc.fprojectno > 0", so every optional
        // condition below can begin with "and".
        if (isPlaneProject) {
            // if:查询工程任务数据
            sql.append("tpc.fprojectno > 0 ");
            if (coprofession != null) {
                // The primary key is parsed as a long and written into the SQL with %d. A key that
                // is not numeric throws NumberFormatException here.
                Long cofid = Long.parseLong(coprofession.getPkValue().toString());
                sql.append("and ");
                sql.append(String.format("tpc.frecipitrade = %1$d ", cofid));
            }
            if (coproject != null && !coproject.isEmpty()) {
                List<Long> coPro = MulBaseDataUtils.getPkValuesByMulData(coproject);
                // if : check what editor set data
                sql.append("and ");
                sql.appendIn("tpc.fprojectno", coPro.toArray());
            }
            if (cotype != null) {
                Long typeid = Long.parseLong(cotype.getPkValue().toString());
                sql.append(" and ");
                sql.append(String.format("tpc.fbilltype = %1$d ", typeid));
            }
            // 下达时间
            if (provideTime != null) {
                // The date is passed as a parameter and compared with a strict "greater than". The
                // push filter in createCoorFilter uses ">=" on the same fields.
                sql.append("and ");
                sql.append("tpc.fproviddate > ? ", provideTime);
            }
            // 要求完成时间
            if (hopeTime != null) {
                sql.append("and ");
                sql.append("tpc.fenddate > ? ", hopeTime);
            }
        } else {
            // 非工程任务取数据，可选有关联工程任务、无工程任务的两种类型数据
            if (coproject != null && !coproject.isEmpty()) {
                // if: 有工程任务
                List<Long> coPro = MulBaseDataUtils.getPkValuesByMulData(coproject);
                sql.appendIn("tpc.fprojectno", coPro.toArray());
            } else {
                // if: 所有类型数据
                sql.append("tpc.fid > 0 ");
            }
            if (coprofession != null) {
                Long cofid = Long.parseLong(coprofession.getPkValue().toString());
                sql.append("and ");
                sql.append(String.format("tpc.frecipitrade = %1$d ", cofid));
            }
            if (cotype != null) {
                Long typeid = Long.parseLong(cotype.getPkValue().toString());
                sql.append("and ");
                sql.append(String.format("tpc.fbilltype = %1$d ", typeid));
            }
            // 下达时间
            if (provideTime != null) {
                sql.append("and ");
                sql.append("tpc.fproviddate > ? ", provideTime);
            }
            // 要求完成时间
            if (hopeTime != null) {
                sql.append("and ");
                sql.append("tpc.fenddate > ? ", hopeTime);
            }
            // The union adds daily plans whose source bill has no project (fprojectno 0), and none
            // of the profession, type or date conditions apply to them. The union also drops
            // duplicate rows.
            sql.append("union ");
            sql.append("select tsdn.ftasktype,tsdn.ftaskname,tsdn.fallocationstatus,tsdn.fid,tpc.fbillno ");
            sql.append("from t_sfc_dailyplan_new tsdn ");
            sql.append("inner join t_sfc_dpentry_opr tsdo on tsdo.fid = tsdn.fid ");
            sql.append("inner join t_pom_coordination tpc on tsdo.fsrcbillid = tpc.fid ");
            sql.append("where ");
            // 无工程任务
            sql.append("tpc.fprojectno = 0 ");
        }
        // 自定义对象赋值
        try (DataSet dataSet = DB.queryDataSet("coor_dailyplan_find", new DBRoute("scm"), sql);) {
            List<Map<String, Object>> rows = new ArrayList<>(16);
            for (Row row : dataSet) {
                // Keys are the raw column names with their "f" prefix. Callers read the values
                // under these keys.
                Map<String, Object> oneRow = new HashMap<>(16);
                oneRow.put("fid", row.get("fid"));
                oneRow.put("fbillno", row.get("fbillno"));
                oneRow.put("ftasktype", row.get("ftasktype"));
                oneRow.put("ftaskname", row.get("ftaskname"));
                // 分配状态
                oneRow.put("fallocationstatus", row.get("fallocationstatus"));
                rows.add(oneRow);
            }
            return rows;
        }
    }

    // 跨行业协调条件END

}
