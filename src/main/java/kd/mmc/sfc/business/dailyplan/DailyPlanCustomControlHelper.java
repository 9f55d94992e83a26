/*
 * Builds the JSON model for a daily-plan calendar control: a header with the first and last
 * visible dates, one column per day from a start date, and rows per shift time slot whose cells
 * hold task cards. initCalendar or initHisCalendar must run first to produce the top, columns and
 * placeholder tableData. A convertDailyPlan method then reads that same JSON object, loads the
 * time-slot schemes configured for the current profession, and groups plan entries into cards
 * keyed by their plan start time in epoch milliseconds. It then replaces tableData with one row
 * per slot of the chosen scheme. The maxDays field, set through setMaxDays, is shared state that
 * fixes how many day columns, header days and placeholder cells the builders emit.
 */
package kd.mmc.sfc.business.dailyplan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanEntryOfOprBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanEntryOfPlanBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanFilterBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanSubEntryOfAllocBean;

/**
 * 每日计划自定义控件业务封装
 *
 */
public class DailyPlanCustomControlHelper {
	/**
	 * Used only to log the message of a time-slot parse failure before it is rethrown as a
	 * business exception.
	 */
	private static final Log logger = LogFactory.getLog(DailyPlanCustomControlHelper.class);

	//最大天数
	private int maxDays;

	/**
	 * Must be called before the build methods; the field defaults to 0, which yields no day
	 * columns, no placeholder day cells and a header end date one day before the start date.
	 */
	public void setMaxDays(int maxDays) {
		this.maxDays = maxDays;
	}

	/**
	 * Expects param to carry "startDate" readable as a date; the top, columns and tableData keys
	 * of the returned object are what the convert methods later read and overwrite.
	 */
	public JSONObject initCalendar(JSONObject param){
		JSONObject data = new JSONObject();
		Date startDate = param.getDate("startDate");
		JSONObject topJson = buildTop(startDate);
		data.put("top", topJson);

		JSONArray columns = buildColumn(startDate,maxDays);
		data.put("columns", columns);

		JSONArray rowData = assembleTableData(startDate);
		data.put("tableData", rowData);
		return data;
	}

	/**
	 * Same steps as initCalendar, except the day columns are titled by a running counter starting
	 * at autoNum instead of by calendar date.
	 */
	public JSONObject initHisCalendar(JSONObject param,int autoNum){
		JSONObject data = new JSONObject();
		Date startDate = param.getDate("startDate");
		JSONObject topJson = buildTop(startDate);
		data.put("top", topJson);

		JSONArray columns = buildOtherHisColumn(startDate,maxDays,autoNum);
		data.put("columns", columns);

		JSONArray rowData = assembleTableData(startDate);
		data.put("tableData", rowData);
		return data;
	}

	/**
	 * Produces a single placeholder row: row_0 holds the full-day slot label and row_1 to
	 * row_maxDays each hold that day's epoch millis and an empty task list, so the control can
	 * render before any plan data is merged in.
	 */
	private JSONArray assembleTableData(Date startDate){
		JSONArray rowData = new JSONArray();
		JSONObject row = new JSONObject();
		JSONObject row0 = new JSONObject();
		row.put("row_0", row0);
		row0.put("timeSlot", "00:00:00~24:00:00");//时间段列
		for (int i = 0; i < maxDays; i++) {
			// A fresh Calendar per day keeps the time of day of startDate, so each rowTime is
			// startDate plus i whole calendar days in the default time zone.
			Calendar c = Calendar.getInstance();
			c.setTime(startDate);
			c.add(Calendar.DATE, i);
			String rowTag = String.format("row_%1$s", i + 1);
			JSONObject rowTagData = new JSONObject();
			rowTagData.put("rowTime", c.getTimeInMillis());
			JSONArray tasks = new JSONArray();
			rowTagData.put("tasks", tasks);
			row.put(rowTag, rowTagData);
		}
		rowData.add(row);
		return rowData;
	}

	/**
	 * The end date is startDate plus maxDays - 1 days, so with maxDays 7 and a start on the 1st
	 * the header spans the 1st to the 7th; the date pattern comes from a localized resource
	 * string.
	 */
	public JSONObject buildTop(Date startDate){
		SimpleDateFormat format = new SimpleDateFormat(ResManager.loadKDString("MM月dd日", "DailyPlanCustomControlHelper_0", "mmc-sfc-business", new Object[0]));
		Calendar calEnd = Calendar.getInstance();
		calEnd.setTime(startDate);
		calEnd.add(Calendar.DATE, maxDays - 1);
		Date endDate = calEnd.getTime();
		String topStart = format.format(startDate);
		String topEnd = format.format(endDate);
		JSONObject topJson = new JSONObject();
		topJson.put("startDate", topStart);
		topJson.put("endDate", topEnd);

		return topJson;
	}

	/**
	 * The first column is the fixed time-slot column; each following column's dataIndex is the
	 * epoch millis of its day, which genTableData later combines with a slot offset to look up
	 * tasks. The maxDays parameter shadows the field, so the count used here is whatever the
	 * caller passes.
	 */
	public JSONArray buildColumn(Date startDate, int maxDays) {
		SimpleDateFormat format = new SimpleDateFormat(ResManager.loadKDString("MM月dd日", "DailyPlanCustomControlHelper_0", "mmc-sfc-business", new Object[0]));
		JSONArray columns = new JSONArray();
		JSONObject column1 = new JSONObject();
		column1.put("title", ResManager.loadKDString("时间段", "DailyPlanCustomControlHelper_1", "mmc-sfc-business", new Object[0]));
		column1.put("dataIndex", "timeSlot");
		columns.add(column1);
		for (int i = 0; i < maxDays; i++) {
			Calendar c = Calendar.getInstance();
			c.setTime(startDate);
			c.add(Calendar.DATE, i);
			JSONObject column = new JSONObject();
			column.put("title", format.format(c.getTime()));
			column.put("dataIndex", c.getTimeInMillis());
			columns.add(column);
		}
		return columns;
	}

	/**
	 * Titles count upward from autoNum, e.g. autoNum 3 with maxDays 2 gives "day3" and "day4"; the
	 * increment only changes the local copy of autoNum.
	 */
	public JSONArray buildOtherHisColumn(Date startDate, int maxDays,int autoNum) {
		JSONArray columns = new JSONArray();
		JSONObject column1 = new JSONObject();
		column1.put("title", ResManager.loadKDString("时间段", "DailyPlanCustomControlHelper_1", "mmc-sfc-business", new Object[0]));
		column1.put("dataIndex", "timeSlot");
		columns.add(column1);
		for (int i = 0; i < maxDays; i++) {
			Calendar c = Calendar.getInstance();
			c.setTime(startDate);
			c.add(Calendar.DATE, i);
			JSONObject column = new JSONObject();
			column.put("title", String.format("day%s",autoNum++));
			column.put("dataIndex", c.getTimeInMillis());
			columns.add(column);
		}
		return columns;
	}

	/**
	 * Returns null and leaves data untouched when the profession has no enabled time-slot scheme;
	 * otherwise it fills top with every scheme's id and label, selects the first scheme, rebuilds
	 * tableData from its slots and returns that scheme's id so the caller can pass it back later
	 * as slotId.
	 */
	public String convertDailyPlanBeanToCustom(DailyPlanBean[] dailyplans, JSONObject data) {

		DailyPlanHelper helper = new DailyPlanHelper();
		DailyPlanFilterBean filterBean = helper.buildFilterBean();

		//取需要的任务
		Map<Long, JSONArray> dataMapFromDailyPlan = getDataMapFromDailyPlan(dailyplans);
		//取时间段方案
		List<Map<String, Object>> timeSlotList = getTimeSlotPro(filterBean);
		if (timeSlotList.size() == 0) {
			return null;
		}
		List<Map<String, Object>> timeSlotNameOptionsList = new ArrayList<Map<String, Object>>(16);
		for (Map<String, Object> timeSlot : timeSlotList) {
			Map<String, Object> timeSlotNameOptions = (Map<String, Object>) timeSlot.get("timeSlotNameOptions");
			timeSlotNameOptionsList.add(timeSlotNameOptions);
		}
		// data must already hold a top object, as initCalendar builds; the puts below go into that
		// stored object, so they change data itself.
		Map<String, Object> top = (Map<String, Object>) data.get("top");
		top.put("timeSlotNameOptions", timeSlotNameOptionsList);
		// The first option and the first slot list come from the same list entry, because
		// getTimeSlotPro stores both in one map with the slot list keyed by the option's id.
		Map<String, Object> timeSlotOne = timeSlotNameOptionsList.get(0);
		top.put("timeSlotName", timeSlotOne.get("label"));
		//默认显示第一个时间段方案任务
		String timeSlotId = (String) timeSlotOne.get("timeSlotId");
		Map<String, Object> slotMap = timeSlotList.get(0);
		List<String> timeSlot = (List<String>) slotMap.get(timeSlotId);
		JSONArray columns = data.getJSONArray("columns");
		JSONArray genTableData = genTableData(timeSlot, columns, dataMapFromDailyPlan);
		data.put("tableData", genTableData);
		return timeSlotId;
	}

	/*组装时间段和人员的数据*/
	public JSONObject convertDailyPlanBeanToCustom(DailyPlanBean[] dailyplans, JSONObject data,String slotId) {

		// Unlike the overload above, the scheme is chosen by slotId and there is no early return:
		// if no scheme matches, the slot list is empty, tableData becomes an empty array and
		// timeSlotName keeps whatever value top already had.
		DailyPlanHelper helper = new DailyPlanHelper();
		DailyPlanFilterBean filterBean = helper.buildFilterBean();

		//取需要的任务
		Map<Long, JSONArray> dataMapFromDailyPlan = getDataMapFromDailyPlan(dailyplans);
		//取时间段方案
		List<Map<String, Object>> timeSlotList = getTimeSlotPro(filterBean);

		List<Map<String, Object>> timeSlotNameOptionsList = new ArrayList<Map<String, Object>>(16);
		for (Map<String, Object> timeSlot : timeSlotList) {
			Map<String, Object> timeSlotNameOptions = (Map<String, Object>) timeSlot.get("timeSlotNameOptions");
			timeSlotNameOptionsList.add(timeSlotNameOptions);
		}

		List<String> resTimeSlot=assembleTopData(data, timeSlotNameOptionsList, timeSlotList,slotId);
		JSONArray columns = data.getJSONArray("columns");
		JSONArray genTableData = genTableData(resTimeSlot, columns, dataMapFromDailyPlan);
		data.put("tableData", genTableData);
		return data;
	}

	/*组装时间段和人员的数据,处理历史数据*/
	public JSONObject convertDailyPlanHisBeanToCustom(DailyPlanBean[] dailyplans, JSONObject data,String slotId) {

		// Performs the same steps as convertDailyPlanBeanToCustom with a slotId; the history
		// rendering differs only through the columns data already carries, such as the
		// counter-titled ones built by initHisCalendar.
		DailyPlanHelper helper = new DailyPlanHelper();
		DailyPlanFilterBean filterBean = helper.buildFilterBean();

		//取需要的任务
		Map<Long, JSONArray> dataMapFromDailyPlan = getDataMapFromDailyPlan(dailyplans);
		//取时间段方案
		List<Map<String, Object>> timeSlotList = getTimeSlotPro(filterBean);

		List<Map<String, Object>> timeSlotNameOptionsList = new ArrayList<Map<String, Object>>(16);
		for (Map<String, Object> timeSlot : timeSlotList) {
			Map<String, Object> timeSlotNameOptions = (Map<String, Object>) timeSlot.get("timeSlotNameOptions");
			timeSlotNameOptionsList.add(timeSlotNameOptions);
		}

		List<String> resTimeSlot=assembleTopData(data, timeSlotNameOptionsList, timeSlotList,slotId);
		JSONArray columns = data.getJSONArray("columns");
		JSONArray genTableData = genTableData(resTimeSlot, columns, dataMapFromDailyPlan);
		data.put("tableData", genTableData);
		return data;
	}

	/**
	 * Writes every scheme's option into top, then scans all schemes for one whose map has slotId
	 * as a key; each match overwrites timeSlotName and the returned list, so the last match wins,
	 * and with no match an empty list is returned.
	 */
	private List<String> assembleTopData(JSONObject data,List<Map<String, Object>> timeSlotNameOptionsList,List<Map<String, Object>> timeSlotList,String slotId){
		Map<String, Object> top = (Map<String, Object>) data.get("top");
		top.put("timeSlotNameOptions", timeSlotNameOptionsList);
		List<String> resTimeSlot=new ArrayList<String>(16);
		for (Map<String, Object> timeSlot : timeSlotList) {
			if(timeSlot.get(slotId)!=null){
				resTimeSlot=(List<String>) timeSlot.get(slotId);
				Map<String, Object> timeSlotNameOptions = (Map<String, Object>) timeSlot.get("timeSlotNameOptions");
				String label = (String) timeSlotNameOptions.get("label");
				top.put("timeSlotName", label);
			}
		}
		return resTimeSlot;
	}

	/**
	 * Turns plan entries into task cards keyed by each entry's plan start time in epoch millis;
	 * all cards sharing one start instant end up in a single array.
	 */
	private Map<Long, JSONArray> getDataMapFromDailyPlan(DailyPlanBean[] dailyplans) {
		Map<Long, JSONArray> dataMap = new HashMap<Long, JSONArray>(8);
		List<DailyPlanBean> dailyPlanFromMro = new ArrayList<DailyPlanBean>(16);
		List<DailyPlanBean> dailyPlanList = new ArrayList<DailyPlanBean>(16);
		//整理行数据
		for (DailyPlanBean dailyplan : dailyplans) {
			// Each plan is classified by the source type of its first operation entry only, since
			// the break ends the inner loop after one pass; a plan with an empty operation array
			// joins neither list and yields no cards.
			DailyPlanEntryOfOprBean[] oprEntry = dailyplan.getOprEntry();
			//只按第一行工序分录的来源类型分组
			for (DailyPlanEntryOfOprBean dailyPlanEntryOfOprBean : oprEntry) {
				if ("pom_mroorder".equals(dailyPlanEntryOfOprBean.getSrcType())) {
					dailyPlanFromMro.add(dailyplan);
				} else {
					dailyPlanList.add(dailyplan);
				}
				break;
			}
		}

		// Plans whose first operation has source type pom_mroorder are processed before the rest,
		// so within a shared start time their cards come first in the array.
		for (DailyPlanBean dailyPlanBean : dailyPlanFromMro) {
			DailyPlanEntryOfPlanBean[] planEntry = dailyPlanBean.getPlanEntry();
			for (DailyPlanEntryOfPlanBean planEntryBean : planEntry) {
				//组装框里的数据
				JSONObject dailyJson = new JSONObject(true);
				dailyJson.put("text", dailyPlanBean.getTaskName());
				dailyJson.put("taskId", dailyPlanBean.getPkValue().toString());

				// This fresh array is stored only when no card exists yet for the start time;
				// otherwise the card is appended to the stored array and this array is dropped.
				JSONArray tasks = new JSONArray();

				Date planStartTime = planEntryBean.getPlanStartTime();
				DailyPlanSubEntryOfAllocBean[] subEntryAllocation = planEntryBean.getSubEntryAllocation();
				if(subEntryAllocation!=null){
					JSONArray personJSON = getPersonJSON(subEntryAllocation);
					dailyJson.put("persons", personJSON);
				}
				Date headBeginTime = dailyPlanBean.getBeginTime();
				Date headEndTime = dailyPlanBean.getEndTime();
				// A card is out of range when its entry starts before the plan's begin time or
				// after its end time; if either bound is null the check is skipped and the card
				// counts as in range.
				boolean isOutRange = false;
				if (headBeginTime != null && headEndTime != null) {
					if (planStartTime.compareTo(headBeginTime) < 0
							|| planStartTime.compareTo(headEndTime) > 0) {
						isOutRange = true;
					}
				}
				putType(dailyJson, isOutRange, dailyPlanBean.isImportant());
				String showStatus = dailyPlanBean.getShowStatus();
				String color = getColorByShowStatus(showStatus);
				dailyJson.put("backgroundColor", color);
				tasks.add(dailyJson);
				Calendar c = Calendar.getInstance();
				c.setTime(planStartTime);
				// Two entries starting at the same instant produce the same key and so land in the
				// same cell list.
				long timeInMillis = c.getTimeInMillis();
				dailyJson.put("taskTime", timeInMillis);

				JSONArray jsonArray = dataMap.get(timeInMillis);
				if (jsonArray == null) {
					dataMap.put(timeInMillis, tasks);
				} else {
					jsonArray.add(dailyJson);
				}

			}

		}

		// Same card building as the loop above for all remaining plans; their cards are appended
		// after any cards already stored for the same start time.
		for (DailyPlanBean dailyPlanBean : dailyPlanList) {

			DailyPlanEntryOfPlanBean[] planEntry = dailyPlanBean.getPlanEntry();
			for (DailyPlanEntryOfPlanBean planEntryBean : planEntry) {
				//组装框里的数据
				JSONObject dailyJson = new JSONObject(true);
				dailyJson.put("text", dailyPlanBean.getTaskName());
				dailyJson.put("taskId", dailyPlanBean.getPkValue().toString());

				JSONArray tasks = new JSONArray();

				Date planStartTime = planEntryBean.getPlanStartTime();
				DailyPlanSubEntryOfAllocBean[] subEntryAllocation = planEntryBean.getSubEntryAllocation();
				if(subEntryAllocation!=null){
					JSONArray personJSON = getPersonJSON(subEntryAllocation);
					dailyJson.put("persons", personJSON);
				}
				Date headBeginTime = dailyPlanBean.getBeginTime();
				Date headEndTime = dailyPlanBean.getEndTime();
				boolean isOutRange = false;
				if (headBeginTime != null && headEndTime != null) {
					if (planStartTime.compareTo(headBeginTime) < 0
							|| planStartTime.compareTo(headEndTime) > 0) {
						isOutRange = true;
					}
				}
				putType(dailyJson, isOutRange, dailyPlanBean.isImportant());
				String showStatus = dailyPlanBean.getShowStatus();
				String color = getColorByShowStatus(showStatus);
				dailyJson.put("backgroundColor", color);
				tasks.add(dailyJson);
				Calendar c = Calendar.getInstance();
				c.setTime(planStartTime);
				long timeInMillis = c.getTimeInMillis();
				dailyJson.put("taskTime",timeInMillis);

				JSONArray jsonArray = dataMap.get(timeInMillis);
				if (jsonArray == null) {
					dataMap.put(timeInMillis, tasks);
				} else {
					jsonArray.add(dailyJson);
				}

			}

		}
		return dataMap;
	}

	/**
	 * Out of range and important gives "both", only one of them gives "error" or "important", and
	 * neither leaves the card without a type key.
	 */
	private void putType(JSONObject dailyJson, boolean isOutRange, boolean isImportant) {
		// 同时为重要缺料 改变框的颜色
		if (isOutRange && isImportant) {
			dailyJson.put("type", "both");
		} else if (isOutRange) {
			dailyJson.put("type", "error");
		} else if (isImportant) {
			dailyJson.put("type", "important");
		}
	}

	/**
	 * Allocation rows with no user in charge are skipped, so the array can be shorter than the
	 * input or empty; each listed person gets the fixed personType "test".
	 */
	private JSONArray getPersonJSON(DailyPlanSubEntryOfAllocBean[] subEntryAllocation) {
		JSONArray data = new JSONArray();
		for (DailyPlanSubEntryOfAllocBean allocation : subEntryAllocation) {
			JSONObject row = new JSONObject(true);
			DynamicObject userIncharge = allocation.getUserIncharge();
			if (userIncharge != null) {
				row.put("personId", userIncharge.getPkValue().toString());
				row.put("name", userIncharge.getString("name"));
				row.put("personType", "test");
				data.add(row);
			}
		}
		return data;
	}

	/**
	 * 获取时间段<br>
	 * key timeSlotId 时间段id 方案+id<br>
	 * value timeSlotPro 时间段数据<br>
	 * 如：细纱  早晚班 早班 中班 7:00-15:00 班次1 7-15 班次2 16-24 班次3<br>
	 *
	 * @param filterBean 每日计划过滤bean
	 * @return List<Map < String, Object>> 时间段
	 */
	private List<Map<String, Object>> getTimeSlotPro(DailyPlanFilterBean filterBean) {

		// Only the scheme relation for the filter bean's profession with status C and enabled is
		// loaded; the single-record load yields at most one record, and without one the returned
		// list stays empty.
		QFilter filter = new QFilter("professiona", "=", filterBean.getProfession().getPkValue());
		filter.and(new QFilter("status", "=", "C"));
		filter.and(new QFilter("enable", "=", "1"));

		List<Map<String, Object>> resList = new ArrayList<Map<String, Object>>(16);

		String selectProperties = "schemeentry.id,schemeentry.subentry,schemeentry.schemename,subentry.workstarttime,subentry.workendtime";
		DynamicObject timeProRows = BusinessDataServiceHelper.loadSingleFromCache("fmm_industrytimerel", selectProperties, filter.toArray());
		if (timeProRows != null) {
			DynamicObjectCollection timeProRange = timeProRows.getDynamicObjectCollection("schemeentry");
			//返回多个entry
			for (DynamicObject timeProRow : timeProRange) {
				Map<String, Object> timeDataProMap = new HashMap<String, Object>(8);
				List<String> timeList = new ArrayList<>(8);
				Map<String, Object> timeSlotNameOptionsMap = new HashMap<String, Object>(16);

				// Each scheme entry becomes a map holding its option under "timeSlotNameOptions"
				// and its slot strings under its own id, which is why callers look the slot list
				// up by the option's timeSlotId.
				String id = timeProRow.get("id").toString();
				String schemeName = timeProRow.get("schemename").toString();
				timeSlotNameOptionsMap.put("timeSlotId", id);
				timeSlotNameOptionsMap.put("label", schemeName);
				timeDataProMap.put("timeSlotNameOptions", timeSlotNameOptionsMap);
				DynamicObjectCollection subentry = timeProRow.getDynamicObjectCollection("subentry");
				for (DynamicObject timeData : subentry) {
					// Start and end are stored as integers and rendered through
					// DailyPlanHelper.secToTime, then joined by "~"; genTableData later parses the
					// part before "~" as HH:mm:ss.
					int start = timeData.getInt("workstarttime");
					int end = timeData.getInt("workendtime");
					String strStart = DailyPlanHelper.secToTime(start);
					String strEnd = DailyPlanHelper.secToTime(end);
					String format = String.format("%1$s~%2$s", strStart, strEnd);
					timeList.add(format);
				}
				timeDataProMap.put(id, timeList);
				resList.add(timeDataProMap);

			}
		}
		return resList;
	}

	/**
	 * Reads one flattened query row, appends its formatted "start~end" range to timeList and binds
	 * timeList under schemeName in timeProMap; the id argument is not read.
	 */
	private void getTimeProData(Row timeProRow, List<String> timeList, Map<String, Object> timeProMap, Long id, String schemeName) {
		int start = timeProRow.getInteger("schemeentry.subentry.workstarttime");
		int end = timeProRow.getInteger("schemeentry.subentry.workendtime");
		String strStart = DailyPlanHelper.secToTime(start);
		String strEnd = DailyPlanHelper.secToTime(end);
		String format = String.format("%1$s~%2$s", strStart, strEnd);

		timeList.add(format);
		timeProMap.put(schemeName, timeList);
	}

	/**
	 * Emits one row per slot string with one cell per column; cell keys follow column positions,
	 * so row_0 carries the slot text and row_1 onward carry the day cells.
	 */
	private JSONArray genTableData(List<String> timeSlot, JSONArray columns, Map<Long, JSONArray> dataMapFromDailyPlan) {
		JSONArray tableData = new JSONArray(timeSlot.size());
		for (int i = 0; i < timeSlot.size(); i++) {
			JSONObject rowData = new JSONObject(true);

			String strTime = timeSlot.get(i);
			String[] split = strTime.split("~");
			String startTime = split[0];
			// Parsing and then reading the fields back through Calendar in the same default time
			// zone recovers the clock time; a start part that is not HH:mm:ss aborts the whole
			// build with a KDBizException naming that text.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			Date startDate = null;
			try {
				startDate = sdf.parse(startTime);
			} catch (ParseException e) {
				logger.info(e.getMessage());
				throw new KDBizException(String.format(ResManager.loadKDString("%1$s时间转换错误", "DailyPlanCustomControlHelper_2", "mmc-sfc-business", new Object[0]), startTime));
			}

			Calendar c = Calendar.getInstance();
			c.setTime(startDate);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			int second = c.get(Calendar.SECOND);
			//默认0-23
			int slotStartMillis = DailyPlanHelper.timeToSeconds(hour, minute, second);

			// The offset from DailyPlanHelper.timeToSeconds is added to each column's day millis
			// to form the lookup key, so a cell shows cards only when this sum equals a card's
			// start-time key exactly; a missing key yields an empty task list.
			for (int j = 0; j < columns.size(); j++) {
				String rowTag = String.format("row_%1$s", j);
				// Column 0 is the time-slot column, so its cell carries the slot label instead of
				// tasks.
				if (j == 0) {
					JSONObject row0 = new JSONObject();
					row0.put("timeSlot", strTime);
					rowData.put(rowTag, row0);
				} else {
					JSONObject colInfo = columns.getJSONObject(j);
					Long dataIndex = colInfo.getLong("dataIndex");
					// For example, a column titled with the day and the slot "08:00:00~16:00:00"
					// give a modal title of that day title, a space, then "08:00:00~16:00:00".
					String modalTitle = String.format("%1$s %2$s", colInfo.get("title"), strTime);
					Long index = dataIndex + slotStartMillis;
					JSONArray taskItems = dataMapFromDailyPlan.get(index) == null ? new JSONArray() : dataMapFromDailyPlan.get(index);
					JSONObject rowj = new JSONObject();
					rowj.put("rowTime", index);
					rowj.put("modalTitle", modalTitle);
					rowj.put("tasks", taskItems);
					rowData.put(rowTag, rowj);
				}
			}
			tableData.add(rowData);


		}
		return tableData;
	}

	/**
	 * Uses the same cell layout as genTableData, but rows are produced for every slot of every
	 * scheme in list order instead of one chosen scheme, so the row count is the total number of
	 * slots across all schemes.
	 */
	private JSONArray genTableProData(List<Map<String, Object>> timeSlotProList, JSONArray columns, Map<Long, JSONArray> dataMapFromDailyPlan) {
		JSONArray tableData = new JSONArray(timeSlotProList.size());
		for (int i = 0; i < timeSlotProList.size(); i++) {
			Map<String, Object> timeSlotPros = timeSlotProList.get(i);
			Map<String, Object> timeSlotNameOptions = (Map<String, Object>) timeSlotPros.get("timeSlotNameOptions");
			String label = (String) timeSlotNameOptions.get("label");

			List<String> timeSlotPro=(List<String>) timeSlotPros.get(timeSlotNameOptions.get("timeSlotId"));

			for (int j = 0; j < timeSlotPro.size(); j++) {
				JSONObject rowData = new JSONObject(true);

				String strTime = timeSlotPro.get(j);
				String[] split = strTime.split("~");
				String startTime = split[0];
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
				Date startDate = null;
				try {
					startDate = sdf.parse(startTime);
				} catch (ParseException e) {
					logger.info(e.getMessage());
					throw new KDBizException(String.format(ResManager.loadKDString("%1$s时间转换错误", "DailyPlanCustomControlHelper_2", "mmc-sfc-business", new Object[0]), startTime));
				}

				Calendar c = Calendar.getInstance();
				c.setTime(startDate);
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int minute = c.get(Calendar.MINUTE);
				int second = c.get(Calendar.SECOND);
				//默认0-23
				int slotStartMillis = DailyPlanHelper.timeToSeconds(hour, minute, second);

				for (int k = 0; k < columns.size(); k++) {
					String rowTag = String.format("row_%1$s", k);
					if (k == 0) {
						JSONObject row0 = new JSONObject();
						row0.put("timeSlot", strTime);
						rowData.put(rowTag, row0);
					} else {
						JSONObject colInfo = columns.getJSONObject(k);
						Long dataIndex = colInfo.getLong("dataIndex");
						String modalTitle = String.format("%1$s %2$s", colInfo.get("title"), strTime);
						Long index = dataIndex + slotStartMillis;
						JSONArray taskItems = dataMapFromDailyPlan.get(index) == null ? new JSONArray() : dataMapFromDailyPlan.get(index);
						JSONObject rowj = new JSONObject();
						rowj.put("rowTime", index);
						rowj.put("modalTitle", modalTitle);
						rowj.put("tasks", taskItems);
						rowData.put(rowTag, rowj);
					}
				}
				tableData.add(rowData);
			}

		}
		return tableData;
	}

	/**
	 * Status B maps to orange, C to green and anything else, including an empty string, to blue; a
	 * null status makes the string switch throw NullPointerException.
	 */
	public String getColorByShowStatus(String showStatus) {
		String colorValue = "";
		switch (showStatus) {
			case "B":
				colorValue = "orange";
				break;
			case "C":
				colorValue = "green";
				break;
			default:
				colorValue = "blue";
		}
		return colorValue;
	}

}
