/*
 * Rebuilds two summary fields on a daily plan bill from its plan entry rows. One field lists each
 * row's time window, and the other lists the names of the users in charge found in the allocation
 * sub-entry rows. Each text goes into a plain field cut to DYM_LENGTH characters and into a _tag
 * field holding the full text. The bill is changed in place and is not saved here.
 */
package kd.mmc.sfc.common.mydailyplan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 日计划编制工具
 */
public class MydailyPlanUtils {

	/** 维度字段的长度，完整内容写入对应的_tag字段 */
	private static final int DYM_LENGTH = 255;

	/**
	 * 根据编制计划分录，重写日计划的计划时间维度（plantimedym）和计划人员维度（planuserdym）
	 * 
	 * @param bill 日计划单据
	 */
	public static void updatePlanTimeAndUser(DynamicObject bill) {
		// The formatters are created on each call, so concurrent calls never share a
		// SimpleDateFormat, which is not thread-safe.
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		// LinkedHashSet drops repeats while keeping the order in which values were first seen.
		Set<String> times = new LinkedHashSet<>(16);
		Set<String> users = new LinkedHashSet<>(16);
		DynamicObjectCollection planEntry = bill.getDynamicObjectCollection("planentryentity");
		for (DynamicObject planRow : planEntry) {
			Date start = planRow.getDate("planstarttime");
			Date end = planRow.getDate("planendtime");
			if (start != null) {
				// A row running from 08:00 to 17:30 yields the day and 08:00 followed by ~17:30.
				// Without an end time the ~ part is left off, and the end shows only its time,
				// never its date.
				times.add(dayFormat.format(start) + (end == null ? "" : "~" + timeFormat.format(end)));
			}
			// Allocation rows are read even when the plan row has no start time.
			for (DynamicObject alloc : planRow.getDynamicObjectCollection("allocsubentryentity")) {
				DynamicObject user = alloc.getDynamicObject("userincharge");
				if (user != null) {
					// Users are collected by name, so two different users with the same name
					// appear only once.
					users.add(user.getString("name"));
				}
			}
		}
		// With no rows, or no usable values, both fields become the empty string.
		setDym(bill, "plantimedym", String.join(";", times));
		setDym(bill, "planuserdym", String.join(",", users));
	}

	private static void setDym(DynamicObject bill, String field, String text) {
		// For example, a 300-character text puts its first 255 characters here and all 300 in the
		// _tag field. The length is counted in UTF-16 units.
		bill.set(field, text.length() > DYM_LENGTH ? text.substring(0, DYM_LENGTH) : text);
		bill.set(field + "_tag", text);
	}
}
