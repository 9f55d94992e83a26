/*
 * Turns a JSON payload from a daily plan grid into per-cell models and writes them into
 * sfc_dailyplan records. saveDailyPlanData reads the time slot id from the top section and the
 * cells from tableData, then passes them to save. save loads the plans named by the cells' task
 * ids, updates entries whose start time matches a cell, and adds entries for new start times
 * through addPlanDetail; both paths fill a row with setPlanEntryPro. Other methods clear entries
 * from today onward or delete one entry by start time, and getTodayTime supplies the midnight they
 * compare against. Dates travel between steps as "yyyy-MM-dd HH:mm:ss" strings, so every format
 * and parse must use that pattern.
 */
package kd.mmc.sfc.business.dailyplan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.mydailyplan.MydailyPlanUtils;
import kd.mmc.sfc.common.utils.SFCUtils;

public class DailyPlanDataHelper {
    /**
     * Builds one list per table row, each holding one object per cell with rowKey, modalTitle,
     * startTime, endTime and, for each task in the cell, the task id mapped to its person ids. It
     * returns {1} when top is present but has no timeSlotNameOptions; otherwise it returns save's
     * result, which is null when no cell carries tasks.
     */
    public Object[] saveDailyPlanData(String json) {
        List<List<JSONObject>> tableDataModels = new ArrayList<>(16);
        JSONObject data = JSONObject.parseObject(json);
        // Stays null when top is absent or no option label equals timeSlotName, and is then
        // written as null into each touched entry's timeslotproid.
        Long timeSlotId = null;
        List<String> tasksIds = new ArrayList<>(16);
        // tasksIds gathers task ids from every cell; duplicates are removed only within one cell,
        // so an id can repeat across cells before it reaches the in-filter.
        if (data.containsKey("top") && data.get("top") != null) {
            String topData = String.valueOf(data.get("top"));
            JSONObject topDataJson = JSON.parseObject(topData);
            JSONArray timeSlotNameOptions = (JSONArray)topDataJson.get("timeSlotNameOptions");
            if (timeSlotNameOptions == null) {
                return new Object[]{1};
            }
            String timeSlotName = (String)topDataJson.get("timeSlotName");
            // The first option whose label equals timeSlotName supplies the id; it is read as a
            // string and converted with Long.valueOf, so a non-numeric id throws
            // NumberFormatException.
            for (Object timeSlotOption : timeSlotNameOptions) {
                JSONObject timeSlotJson = JSONObject.parseObject(String.valueOf(timeSlotOption));
                String label = (String)timeSlotJson.get("label");
                if (label.equals(timeSlotName)) {
                    timeSlotId = Long.valueOf((String)timeSlotJson.get("timeSlotId"));
                    break;
                }
            }
        }
        if (data.containsKey("tableData") && data.get("tableData") != null) {
            String tableData = String.valueOf(data.get("tableData"));
            JSONArray tableDataArray = JSON.parseArray(tableData);
            // 表格每行的循环
            for (Object tableDataObj : tableDataArray) {
                List<JSONObject> rowModels = new ArrayList<>(16);
                JSONObject tableDataObjJson = JSONObject.parseObject(String.valueOf(tableDataObj));
                Set<String> tableDataKeySet = tableDataObjJson.keySet();
                // 每行的数据
                for (String rowKey : tableDataKeySet) {// rowKey如1731902400000 时间戳
                    // One model per cell; cells without rowTime get no startTime and are ignored
                    // by save.
                    JSONObject rowObject = new JSONObject();
                    String rowData = tableDataObjJson.get(rowKey).toString();
                    JSONObject rowDataJson = JSONObject.parseObject(rowData);
                    rowObject.put("rowKey", rowKey);
                    String modalTitle = "";
                    if (rowDataJson.containsKey("modalTitle")) {
                        // 获取弹窗(从弹窗里获取)时间结束时间
                        modalTitle = String.valueOf(rowDataJson.get("modalTitle"));
                        rowObject.put("modalTitle", modalTitle);
                    }
                    if (rowDataJson.containsKey("rowTime")) {
                        // 获取行时间时间
                        long rowTime = Long.parseLong(String.valueOf(rowDataJson.get("rowTime")));
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        rowObject.put("startTime", sdf.format(rowTime));
                        assembleEndTime(rowObject, modalTitle, rowTime);
                    }
                    if (rowDataJson.containsKey("tasks")) {
                        String tasksStr = String.valueOf(rowDataJson.get("tasks"));
                        JSONArray tasksDataArray = JSON.parseArray(tasksStr);
                        // Each task element must be a JSON object; its taskId is the id of the
                        // sfc_dailyplan record that owns the cell.
                        List<String> taskIds = tasksDataArray.stream().map(taskId -> ((JSONObject)taskId).getString("taskId")).collect(Collectors.toList());
                        tasksIds.addAll(taskIds.stream().distinct().collect(Collectors.toList()));
                        // 循环任务，每次循环任务
                        for (Object tasksDataObj : tasksDataArray) {
                            // String -> JsonObject
                            JSONObject tasksJson = JSONObject.parseObject(String.valueOf(tasksDataObj));
                            Set<String> tasksKeySet = tasksJson.keySet();
                            // 一个任务对象里的所有的keys
                            for (String tasksDataKey : tasksKeySet) {
                                // A task without a persons key adds nothing to the cell under its
                                // id, so save later skips that task for this cell.
                                if ("persons".equals(tasksDataKey)) {
                                    String personsData = String.valueOf(tasksJson.get(tasksDataKey));
                                    JSONArray personsDataArray = JSONArray.parseArray(personsData);
                                    List<String> personsDataArrayIds = personsDataArray
                                            .stream().map(personId -> ((JSONObject)personId).getString("personId"))
                                            .collect(Collectors.toList());
                                    // Stored under the task id string, which is the key that save,
                                    // addPlanDetail and setPerson look up for this plan.
                                    rowObject.put(tasksJson.getString("taskId"), personsDataArrayIds);
                                }
                            }
                        }
                    }
                    rowModels.add(rowObject);
                }
                tableDataModels.add(rowModels);
            }
        }
        // 入参转换完毕
        return save(tableDataModels, tasksIds, timeSlotId);
    }
    
    /**
     * 判断传进来的时间是不是历史时间
     */
    public Boolean isHistoryTime(String tableData) {
        // tableData is epoch milliseconds as text; a non-numeric value throws
        // NumberFormatException. The result is true only for instants strictly before local
        // midnight today.
        long olderTime = Long.parseLong(tableData);
        // 今天零点的时间
        Date todayTime = getTodayTime();
        long newTime = todayTime.getTime();
        return olderTime < newTime;
    }
    
    /**
     * 日计划：清空计划开始时间不早于今天零点的日计划的所有计划分录。
     */
    public Object[] clearData() {
        // The filter selects plans with at least one entry starting at or after midnight, and the
        // loop then empties every entry of those plans, including any earlier ones. The save
        // result is returned.
        Date date = getTodayTime();
        QFilter qFilter =
            new QFilter("planentryentity.planstarttime", ">=", date);
        String selectProperties =
            "planentryentity,planentryentity.planstarttime";
        DynamicObject[] dayPlanObjects =
            BusinessDataServiceHelper.load("sfc_dailyplan", selectProperties, new QFilter[]{qFilter});
        for (DynamicObject dayPlanObject : dayPlanObjects) {
            DynamicObjectCollection planEntryEntity =
                dayPlanObject.getDynamicObjectCollection("planentryentity");
            planEntryEntity.clear();
        }
        return SaveServiceHelper.save(dayPlanObjects);
    }
    
    /**
     * 获取今天00:00的时间
     */
    public Date getTodayTime() {
        // Uses the JVM's default time zone and locale, matching the formatting used elsewhere in
        // this class.
        Calendar todayStart = Calendar.getInstance();
        todayStart.set(Calendar.HOUR_OF_DAY, 0);
        todayStart.set(Calendar.MINUTE, 0);
        todayStart.set(Calendar.SECOND, 0);
        todayStart.set(Calendar.MILLISECOND, 0);
        return todayStart.getTime();
    }
    
    /**
     * taskId is the sfc_dailyplan id and time is the entry start in epoch milliseconds. When the
     * plan is deleted, true is returned.
     */
    public boolean deleteDailyPlanData(String taskId, String time, boolean deleteEmptyPlan) {
        Long task = Long.valueOf(taskId);
        long rowTime = Long.parseLong(time);
        boolean deleted = false;
        // Formatting to seconds and parsing back drops milliseconds, so for example 1731902400123
        // matches an entry stored at 1731902400000.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formatTime = sdf.format(rowTime);
        Date startTime = null;
        try {
            startTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(formatTime);
        } catch (ParseException e) {
            throw new KDBizException(new ErrorCode("DailyPlanDataHelper",
                String.format("Date format conversion exception：%1$s", formatTime)),
                new Object[0]);
        }
        List<DynamicObject> resData = new ArrayList<>(16);
        QFilter taskQfilter = new QFilter("id", "=", task);
        String selectFields =
            "id,planentryentity.planstarttime,planentryentity.planendtime,allocsubentryentity.userincharge";
        DynamicObject[] dayPlanObjects = BusinessDataServiceHelper.load("sfc_dailyplan", selectFields, new QFilter[]{taskQfilter});
        for (DynamicObject dayPlanObject : dayPlanObjects) {
            DynamicObjectCollection planEntryEntity =
                dayPlanObject.getDynamicObjectCollection("planentryentity");
            for (int i = 0; i < planEntryEntity.size(); i++) {
                DynamicObject planRow = planEntryEntity.get(i);
                Date planStartTime = (Date)planRow.get("planstarttime");
                // Only the first entry with an equal start is removed; later entries with the same
                // start stay.
                if (startTime.equals(planStartTime)) {
                    planEntryEntity.remove(planRow);
                    break;
                }
            }
            resData.add(dayPlanObject);
        }
        DynamicObject[] res = resData.stream().toArray(i -> new DynamicObject[i]);
        // When no plan has the given id, res is empty and this access throws
        // ArrayIndexOutOfBoundsException.
        DynamicObjectCollection resPlanEntity =
            res[0].getDynamicObjectCollection("planentryentity");
        // The whole plan is deleted, and true returned, only when deleteEmptyPlan is set and no
        // entries remain. Otherwise the edited plan is saved and false is returned.
        if (deleteEmptyPlan && resPlanEntity.size() == 0) {
            // 删除单据
            Long id = res[0].getLong("id");
            QFilter qFilter = new QFilter("id", "=", id);
            DeleteServiceHelper.delete("sfc_dailyplan", new QFilter[]{qFilter});
            deleted = true;
        } else {
            SaveServiceHelper.save(res);
        }
        return deleted;
    }
    
    /**
     * Returns null without saving when tasksIds is empty, and otherwise returns the result of
     * saving all loaded plans in one batch.
     */
    private Object[] save(List<List<JSONObject>> dataModel, List<String> tasksIds, Long slotId) {
        Object[] saveObject = null;
        DailyPlanBeanConvertHelper helper = new DailyPlanBeanConvertHelper();
        if (!SFCUtils.isEmptyList(tasksIds)) {
            // Every task id must be numeric; one bad id throws NumberFormatException before any
            // record is loaded.
            List<Long> taskIds = tasksIds.stream().map(taskId -> Long.parseLong(taskId)).collect(Collectors.toList());
            List<DynamicObject> resData = new ArrayList<>(16);
            Set<QFilter> filters = new HashSet<>(16);
            QFilter qFilter = new QFilter("id", "in", taskIds);
            filters.add(qFilter);
            DynamicObject[] dayPlanObjects = helper.getDataFromDB(filters);
            for (DynamicObject dayPlanObject : dayPlanObjects) {
                // Existing entries are keyed by their start in epoch milliseconds; if two entries
                // share a start, only the last one is kept and updated.
                HashMap<String, DynamicObject> planMap = new HashMap<>();
                DynamicObjectCollection planEntryEntity = dayPlanObject.getDynamicObjectCollection("planentryentity");
                // 取出所有的行数据，然后遍历
                for (DynamicObject planRow : planEntryEntity) {
                    Date planStartTime = (Date)planRow.get("planstarttime");
                    long time = planStartTime.getTime();
                    String startTimeKey = String.valueOf(time);
                    planMap.put(startTimeKey, planRow);
                }
                Set<String> startTimeKeySet = planMap.keySet();
                // 已新增的开始时间：addPlanDetail 一次即为该时间的所有单元格新增分录
                Set<String> addedStartTimes = new HashSet<>(16);
                // 当前拿到的前端数据列表启动时间开始程序遍历
                // 遍历table里的每一行
                for (List<JSONObject> taskList : dataModel) {
                    // 遍历每一行里的每一个任务
                    // 单据与时间相对应
                    for (JSONObject task : taskList) {
                        String startTime = "";
                        if (task.get("startTime") != null) {
                            String date = String.valueOf(task.get("startTime"));
                            try {
                                // The cell's formatted start is parsed back to milliseconds so it
                                // can be compared with planMap keys; both are whole seconds, so a
                                // cell at 1731902400000 matches an entry with the same instant.
                                long time = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(date).getTime();
                                startTime = String.valueOf(time);
                            } catch (ParseException e) {
                                throw new KDBizException(new ErrorCode("DailyPlanDataHelper",
                                    String.format("Date format conversion exception：%1$s", date)),
                                    new Object[0]);
                            }
                            // A start time with no existing entry adds new entries, one per cell
                            // of that start and only once, while a matching start time updates
                            // that entry in place.
                            if (!startTimeKeySet.contains(startTime)) {
                                Object taskId = dayPlanObject.get("id");
                                // The short-circuit records the start as added only when this cell
                                // belongs to the current plan, so an unrelated cell with the same
                                // start cannot block the add.
                                if (task.get(taskId) != null && addedStartTimes.add(startTime)) {
                                    // 单据前端有，db没有的新增，且add应该放在save前
                                    addPlanDetail(dataModel, dayPlanObject, planEntryEntity, slotId, date);
                                }
                            } else {
                                Object taskId = dayPlanObject.get("id");
                                if (task.get(taskId) != null) {
                                    // 单据两端都有的修改
                                    DynamicObject dayPlanData = planMap.get(startTime);
                                    // Updates the existing entry's times, slot, status and persons
                                    // from this cell.
                                    setPlanEntryPro(dayPlanData, task, slotId, taskId);
                                }
                            }
                        }
                    }
                }
                resData.add(dayPlanObject);
                // Runs for each plan after its entries have changed and before the batch save.
                MydailyPlanUtils.updatePlanTimeAndUser(dayPlanObject);
            }
            DynamicObject[] res = resData.stream().toArray(i -> new DynamicObject[i]);
            saveObject = SaveServiceHelper.save(res);
        }
        return saveObject;
    }
    
    /**
     * Each write sets planbizstatus to "A", overwrites the slot even when slotId is null, and
     * replaces the person list.
     */
    private void setPlanEntryPro(DynamicObject dayPlanData, JSONObject task, Long slotId, Object taskId) {
        setDate(dayPlanData, task, "startTime", "planstarttime");
        setDate(dayPlanData, task, "endTime", "planendtime");
        dayPlanData.set("planbizstatus", "A");
        dayPlanData.set("timeslotproid", slotId);
        setPerson(dayPlanData, taskId, task);
    }
    
    private void addPlanDetail(List<List<JSONObject>> dataModel, DynamicObject dayPlanObject, DynamicObjectCollection planEntryEntity, Long slotId, String addStartTime) {
        // Adds one new entry for every cell, in any row, that carries this plan and whose
        // startTime string equals addStartTime. Both strings come from the same formatter, so
        // equal text means an equal start.
        Object taskId = dayPlanObject.get("id");
        // 遍历table里的每一行
        for (List<JSONObject> taskList : dataModel) {
            // 遍历每一行里的每一个任务
            // 单据与时间相对应
            for (JSONObject task : taskList) {
                if (task.get(taskId) != null && addStartTime.equals(task.get("startTime"))) {
                    // 新增单据行
                    DynamicObject planDetailRow = planEntryEntity.addNew();
                    setPlanEntryPro(planDetailRow, task, slotId, taskId);
                }
            }
        }
    }
    
    /**
     * Existing allocation rows are cleared first, so the cell's persons replace the previous ones
     * instead of merging. When the cell has no key for the task id, the entry ends up with no
     * persons.
     */
    private void setPerson(DynamicObject planDetailRow, Object taskId, JSONObject task) {
        DynamicObjectCollection allocSubEntryEntity =
            planDetailRow.getDynamicObjectCollection("allocsubentryentity");
        allocSubEntryEntity.clear();
        JSONArray personJsonIds = null;
        List<Long> personIds = null;
        if (task.containsKey(String.valueOf(taskId))) {
            personJsonIds = task.getJSONArray(String.valueOf(taskId));
            // Person ids must convert to Long; each one is loaded from the mpdm_manuperson cache
            // with only the id and professiona fields.
            personIds = JSON.parseArray(personJsonIds.toJSONString(), Long.class);
        }
        if (personIds != null && personIds.size() > 0) {
            for (int i = 0; i < personIds.size(); i++) {
                DynamicObject row = allocSubEntryEntity.addNew();
                DynamicObject persondy = BusinessDataServiceHelper.loadSingleFromCache(personIds
                    .get(i), "mpdm_manuperson", "id,professiona");
                row.set("userincharge", persondy);
            }
        }
    }
    
    /**
     * A missing key leaves the field unchanged. Text that does not match "yyyy-MM-dd HH:mm:ss"
     * raises KDBizException carrying that text.
     */
    private void setDate(DynamicObject planDetailRow, JSONObject task, String key, String field) {
        if (task.containsKey(key)) {
            try {
                Date date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(String.valueOf(task.get(key)));
                planDetailRow.set(field, date);
            } catch (ParseException e) {
                throw new KDBizException(new ErrorCode("DailyPlanDataHelper",
                    String.format("Date format conversion exception：%1$s", String.valueOf(task.get(key)))),
                    new Object[0]);
            }
        }
    }
    
    /**
     * The text after the last '~' in modalTitle is used as the time part of a SimpleDateFormat
     * pattern. Digits and colons are literal in a pattern, so "08:00:00~10:00:00" gives "<date of
     * rowTime> 10:00:00". The end part needs seconds, or setDate later fails to parse endTime. A
     * blank title leaves endTime unset.
     */
    private void assembleEndTime(JSONObject rowObject, String modalTitle, long rowTime) {
        if (StringUtils.isNotBlank(modalTitle)) {
            String substring = modalTitle.substring(modalTitle.lastIndexOf('~') + 1);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd " + substring);
            String rowEndTime = simpleDateFormat.format(rowTime);
            rowObject.put("endTime", rowEndTime);
        }
    }
}
