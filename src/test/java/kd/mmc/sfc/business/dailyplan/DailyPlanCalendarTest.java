/*
 * Drives the calendar helpers. It builds an empty grid of days, places plans in the cell of their
 * time slot and day, saves a grid sent back by the front end as plan entries, and clears or
 * deletes those entries. Times are local midnights plus hour offsets. A slot scheme for the
 * profession in the saved filter supplies the slot rows. In each row, row_0 holds the slot text
 * and row_1, row_2, and so on hold successive days from the start date, each with a rowTime and a
 * task list.
 */
package kd.mmc.sfc.business.dailyplan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.business.StoreTestSupport;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanBean;

class DailyPlanCalendarTest extends StoreTestSupport {

	private static final long HOUR = 3600_000L;
	/**
	 * DAY = 24 × 3600000 = 86400000 ms.
	 */
	private static final long DAY = 24 * HOUR;

	/**
	 * Returns today's local midnight moved by offsetDays calendar days, as epoch milliseconds.
	 */
	private static long midnight(int offsetDays) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, offsetDays);
		return c.getTimeInMillis();
	}

	/** A plan of the welder profession with a plan entry (and person) at each start. */
	private DynamicObject plan(String name, boolean important, DynamicObject person, long... starts) {
		DynamicObject plan = set(BusinessDataServiceHelper.newDynamicObject("sfc_dailyplan"), "billno", name, "taskname", name,
				"org_id", ORG, "isimportant", important, "begintime", new Date(midnight(0)), "endtime", new Date(midnight(1)));
		// Every plan gets one operation entry sourced from pom_mroorder, and one test later
		// switches one to sfc_mromanuftech.
		plan.getDynamicObjectCollection("oprentryentity").addNew().set("srctype", "pom_mroorder");
		for (long start : starts) {
			DynamicObject row = set(plan.getDynamicObjectCollection("planentryentity").addNew(), "planstarttime", new Date(start));
			if (person != null) {
				row.getDynamicObjectCollection("allocsubentryentity").addNew().set("userincharge", person);
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { plan });
		return plan;
	}

	/** The welder's time-slot scheme "白班" with the slot 08:00~12:00; returns its scheme entry id. */
	private long scheme(DynamicObject profession) {
		// Slot bounds are seconds since midnight: 8 × 3600 = 28800 and 12 × 3600 = 43200, which
		// the grid shows as 08:00:00~12:00:00.
		DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("fmm_industrytimerel");
		set(rel, "professiona", profession, "status", "C", "enable", "1");
		DynamicObject entry = set(rel.getDynamicObjectCollection("schemeentry").addNew(), "schemename", "白班");
		set(entry.getDynamicObjectCollection("subentry").addNew(), "workstarttime", 8 * 3600, "workendtime", 12 * 3600);
		SaveServiceHelper.save(new DynamicObject[] { rel });
		// The scheme entry's id, not the relation's, is what the conversion returns as the slot
		// id.
		return id(entry);
	}

	private JSONObject calendar(DailyPlanCustomControlHelper helper, long start) {
		// Three days give the day cells row_1 to row_3, next to row_0 for the slot.
		helper.setMaxDays(3);
		JSONObject param = new JSONObject();
		param.put("startDate", new Date(start));
		return helper.initCalendar(param);
	}

	private DailyPlanBean[] plans() {
		return new DailyPlanHelper().query(new HashSet<>(Collections.singleton(new QFilter("org", "=", ORG))));
	}

	@Test
	void initCalendarBuildsTopColumnsAndEmptyDays() {
		DailyPlanCustomControlHelper helper = new DailyPlanCustomControlHelper();
		// The deprecated constructor counts years from 1900 and months from zero, so month 2 is
		// shown as 03月01日.
		long start = new Date(126, 2, 1).getTime();

		JSONObject data = calendar(helper, start);
		JSONObject his = helper.initHisCalendar((JSONObject) new JSONObject().fluentPut("startDate", new Date(start)), 5);

		assertEquals("03月01日", data.getJSONObject("top").getString("startDate"));
		// With three days, the end is start + 2 days, which shows as 03月03日.
		assertEquals("03月03日", data.getJSONObject("top").getString("endDate"));
		assertEquals("时间段", data.getJSONArray("columns").getJSONObject(0).getString("title"));
		// Column 0 is the slot column and column 1 is the first day, so column 2 is the second day
		// with dataIndex start + 86400000.
		assertEquals("03月02日", data.getJSONArray("columns").getJSONObject(2).getString("title"));
		assertEquals(start + DAY, data.getJSONArray("columns").getJSONObject(2).getLongValue("dataIndex"));
		assertEquals("day7", his.getJSONArray("columns").getJSONObject(3).getString("title"));
		// row_3 is the third day: rowTime = start + 2 × 86400000, and its task list is still
		// empty.
		JSONObject day3 = data.getJSONArray("tableData").getJSONObject(0).getJSONObject("row_3");
		assertEquals(start + 2 * DAY, day3.getLongValue("rowTime"));
		assertTrue(day3.getJSONArray("tasks").isEmpty());
	}

	@Test
	void plansAreShownInTheCellOfTheirSlot() {
		DynamicObject welder = save("mpdm_professiona", "number", "P1", "name", "焊工");
		save("sfc_dailyplan_filter", "user_id", USER, "profession", welder);
		long schemeId = scheme(welder);
		DynamicObject person = save("mpdm_manuperson", "number", "M1", "name", "李四");
		// Each of the three plans starts at 08:00 on a different day, inside the one slot. Only
		// this one has a person; the next is important and comes from the tech source; the last is
		// plain.
		plan("换轴", false, person, midnight(0) + 8 * HOUR);
		DynamicObject other = plan("补漆", true, null, midnight(2) + 8 * HOUR);
		other.getDynamicObjectCollection("oprentryentity").get(0).set("srctype", "sfc_mromanuftech");
		SaveServiceHelper.save(new DynamicObject[] { other });
		plan("加油", false, null, midnight(1) + 8 * HOUR);
		DailyPlanCustomControlHelper helper = new DailyPlanCustomControlHelper();
		JSONObject data = calendar(helper, midnight(0));

		// Fills data in place (slot name in top, slot text in row_0, tasks in the day cells) and
		// returns the scheme entry id as text.
		String slotId = helper.convertDailyPlanBeanToCustom(plans(), data);

		assertEquals(String.valueOf(schemeId), slotId);
		assertEquals("白班", data.getJSONObject("top").getString("timeSlotName"));
		JSONObject row = data.getJSONArray("tableData").getJSONObject(0);
		assertEquals("08:00:00~12:00:00", row.getJSONObject("row_0").getString("timeSlot"));
		JSONObject task = row.getJSONObject("row_1").getJSONArray("tasks").getJSONObject(0);
		assertEquals("换轴", task.getString("text"));
		assertEquals("李四", task.getJSONArray("persons").getJSONObject(0).getString("name"));
		assertEquals("blue", task.getString("backgroundColor"));
		assertNull(task.getString("type"));
		// The plain plan without a person is typed error, and the important one, also without a
		// person, is typed both.
		assertEquals("error", row.getJSONObject("row_2").getJSONArray("tasks").getJSONObject(0).getString("type"));
		assertEquals("both", row.getJSONObject("row_3").getJSONArray("tasks").getJSONObject(0).getString("type"));
		// The history and repeat conversions reuse the slot id returned above, each on a fresh
		// three-day grid.
		JSONObject his = helper.convertDailyPlanHisBeanToCustom(plans(), calendar(helper, midnight(0)), slotId);
		assertEquals(1, his.getJSONArray("tableData").getJSONObject(0).getJSONObject("row_1").getJSONArray("tasks").size());
		assertEquals(1, helper.convertDailyPlanBeanToCustom(plans(), calendar(helper, midnight(0)), slotId).getJSONArray("tableData").size());
		assertEquals(Arrays.asList("orange", "green", "blue"), Arrays.asList(helper.getColorByShowStatus("B"),
				helper.getColorByShowStatus("C"), helper.getColorByShowStatus("A")));
	}

	@Test
	void withoutASchemeTheCalendarIsLeftAsItWas() {
		DynamicObject welder = save("mpdm_professiona", "number", "P1", "name", "焊工");
		save("sfc_dailyplan_filter", "user_id", USER, "profession", welder);
		DailyPlanCustomControlHelper helper = new DailyPlanCustomControlHelper();
		JSONObject data = calendar(helper, midnight(0));

		// With no slot scheme for the filter's profession, the method returns null and the grid
		// keeps its single empty row.
		assertNull(helper.convertDailyPlanBeanToCustom(plans(), data));
		assertEquals(1, data.getJSONArray("tableData").size());
	}

	/** The calendar as the front end sends it back: one cell per start with its tasks and persons. */
	private String sentBack(long schemeId, long planId, Object[][] cells) {
		JSONObject top = new JSONObject();
		top.put("timeSlotName", "白班");
		// The option's slot id is what the save stores as timeslotproid, which is checked as 99
		// below.
		top.put("timeSlotNameOptions", new JSONArray().fluentAdd(new JSONObject().fluentPut("timeSlotId", String.valueOf(schemeId)).fluentPut("label", "白班")));
		JSONObject row = new JSONObject();
		row.put("row_0", new JSONObject().fluentPut("timeSlot", "08:00:00~12:00:00"));
		for (int i = 0; i < cells.length; i++) {
			// Each cells[i] is {rowTime, personId} and becomes row_(i+1) with one task for planId.
			JSONObject task = new JSONObject().fluentPut("taskId", String.valueOf(planId))
					.fluentPut("persons", new JSONArray().fluentAdd(new JSONObject().fluentPut("personId", String.valueOf(cells[i][1]))));
			// The save takes the end time from the slot text in modalTitle: 08:00~12:00 gives
			// start + 4 h.
			row.put("row_" + (i + 1), new JSONObject().fluentPut("rowTime", cells[i][0]).fluentPut("modalTitle", "x 08:00:00~12:00:00")
					.fluentPut("tasks", new JSONArray().fluentAdd(task)));
		}
		return new JSONObject().fluentPut("top", top).fluentPut("tableData", new JSONArray().fluentAdd(row)).toJSONString();
	}

	@Test
	void savedCalendarAddsAndUpdatesPlanEntries() {
		DynamicObject first = save("mpdm_manuperson", "number", "M1", "name", "李四");
		DynamicObject second = save("mpdm_manuperson", "number", "M2", "name", "王五");
		long day1 = midnight(1) + 8 * HOUR;
		long day2 = midnight(2) + 8 * HOUR;
		DynamicObject plan = plan("换轴", false, first, day1);

		// Day 1 already has a plan entry, so it is updated with the new person; day 2 has none, so
		// a new entry is added. Both changes go to one saved bill.
		Object[] saved = new DailyPlanDataHelper().saveDailyPlanData(sentBack(99L, id(plan), new Object[][] { { day1, id(second) }, { day2, id(first) } }));

		assertEquals(1, saved.length);
		DynamicObject stored = BusinessDataServiceHelper.loadSingle(id(plan), "sfc_dailyplan");
		assertEquals(2, stored.getDynamicObjectCollection("planentryentity").size());
		DynamicObject updated = stored.getDynamicObjectCollection("planentryentity").get(0);
		assertEquals(new Date(day1 + 4 * HOUR), updated.getDate("planendtime"));
		assertEquals(99L, updated.getLong("timeslotproid"));
		assertEquals("A", updated.getString("planbizstatus"));
		assertEquals("王五", updated.getDynamicObjectCollection("allocsubentryentity").get(0).getDynamicObject("userincharge").getString("name"));
		assertEquals(new Date(day2), stored.getDynamicObjectCollection("planentryentity").get(1).getDate("planstarttime"));
		// The user summary joins the persons of the entries, in entry order, separated by commas.
		assertEquals("王五,李四", stored.getString("planuserdym"));
		assertTrue(stored.getString("plantimedym_tag").endsWith("08:00~12:00"));
		long day3 = midnight(3) + 8 * HOUR;
		// There are two rows for the same day and task: the first with the slot 08:00~12:00, the
		// second with 08:00~10:00.
		JSONObject twoSlots = JSONObject.parseObject(sentBack(99L, id(plan), new Object[][] { { day3, id(first) } }));
		JSONObject shortSlot = JSONObject.parseObject(sentBack(99L, id(plan), new Object[][] { { day3, id(first) } })).getJSONArray("tableData").getJSONObject(0);
		shortSlot.getJSONObject("row_1").put("modalTitle", "x 08:00:00~10:00:00");
		twoSlots.getJSONArray("tableData").add(shortSlot);
		new DailyPlanDataHelper().saveDailyPlanData(twoSlots.toJSONString());
		DynamicObjectCollection entries = BusinessDataServiceHelper.loadSingle(id(plan), "sfc_dailyplan").getDynamicObjectCollection("planentryentity");
		// Each row adds an entry, so 2 + 2 = 4, and the last one uses the shorter slot: end = day3
		// + 2 h.
		assertEquals(4, entries.size());
		assertEquals(new Date(day3 + 2 * HOUR), entries.get(3).getDate("planendtime"));
		// A payload whose top is empty returns the one-element array {1}.
		assertArrayEquals(new Object[] { 1 }, new DailyPlanDataHelper().saveDailyPlanData("{\"top\":{}}"));
	}

	@Test
	void clearAndDeleteRemovePlanEntries() {
		// current has one entry yesterday and one tomorrow; past has only yesterday's.
		DynamicObject current = plan("换轴", false, null, midnight(-1) + 8 * HOUR, midnight(1) + 8 * HOUR);
		DynamicObject past = plan("补漆", false, null, midnight(-1) + 8 * HOUR);
		DailyPlanDataHelper helper = new DailyPlanDataHelper();

		// Afterwards current has no entries left, including yesterday's, while past keeps its one
		// entry.
		helper.clearData();
		DynamicObject two = plan("焊接", false, null, midnight(3) + 8 * HOUR, midnight(4) + 8 * HOUR);

		assertEquals(0, BusinessDataServiceHelper.loadSingle(id(current), "sfc_dailyplan").getDynamicObjectCollection("planentryentity").size());
		assertEquals(1, BusinessDataServiceHelper.loadSingle(id(past), "sfc_dailyplan").getDynamicObjectCollection("planentryentity").size());
		// Deleting one of two entries returns false and keeps the bill; deleting the last one
		// returns true and the whole bill is gone.
		assertFalse(helper.deleteDailyPlanData(String.valueOf(id(two)), String.valueOf(midnight(3) + 8 * HOUR), true));
		assertEquals(1, BusinessDataServiceHelper.loadSingle(id(two), "sfc_dailyplan").getDynamicObjectCollection("planentryentity").size());
		assertTrue(helper.deleteDailyPlanData(String.valueOf(id(two)), String.valueOf(midnight(4) + 8 * HOUR), true));
		assertNull(BusinessDataServiceHelper.loadSingle(id(two), "sfc_dailyplan"));
		// The boundary is today's midnight: one millisecond before it counts as history, midnight
		// itself does not.
		assertTrue(helper.isHistoryTime(String.valueOf(midnight(0) - 1)));
		assertFalse(helper.isHistoryTime(String.valueOf(midnight(0))));
	}
}
