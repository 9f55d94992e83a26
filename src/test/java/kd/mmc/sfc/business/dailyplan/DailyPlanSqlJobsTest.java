/*
 * Tests helper methods that write plan fields or query plans through joined conditions. These
 * cover marking plans abnormal, renaming tasks and notes, matching operation entries against the
 * notice filter's trades in AND and OR modes, and finding plans through coordination-bill filters.
 * Queries return lists of row maps keyed by column names such as fentryid, fbasedataid and
 * fbillno, which the local summary helpers turn into comparable text.
 */
package kd.mmc.sfc.business.dailyplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.business.StoreTestSupport;

class DailyPlanSqlJobsTest extends StoreTestSupport {

	/**
	 * These three professions are shared by the trade tests and filled by trades().
	 */
	private DynamicObject p1;
	private DynamicObject p2;
	private DynamicObject p3;

	/** A plan whose one operation entry has a trade, further trades and other fields. */
	private DynamicObject plan(String name, DynamicObject trade, DynamicObject[] trades, Object... fields) {
		DynamicObject plan = set(BusinessDataServiceHelper.newDynamicObject("sfc_dailyplan"), "billno", name, "taskname", name, "org_id", ORG);
		// fields go onto the entry, not the plan, and profession is set afterwards, so it
		// overrides any profession given in fields.
		DynamicObject entry = set(plan.getDynamicObjectCollection("oprentryentity").addNew(), fields);
		entry.set("profession", trade);
		for (DynamicObject other : trades) {
			entry.getDynamicObjectCollection("multiprofession").addNew().set("fbasedataid", other);
		}
		SaveServiceHelper.save(new DynamicObject[] { plan });
		return plan;
	}

	private static long entryId(DynamicObject plan) {
		return id(plan.getDynamicObjectCollection("oprentryentity").get(0));
	}

	private void trades() {
		p1 = save("mpdm_professiona", "number", "P1", "name", "焊工");
		p2 = save("mpdm_professiona", "number", "P2", "name", "钳工");
		p3 = save("mpdm_professiona", "number", "P3", "name", "电工");
	}

	/**
	 * Saves the current user's notice filter with one trade, the AND/OR switch, informer and
	 * receiver ids, and further trades in multipro.
	 */
	private void noticeFilter(DynamicObject trade, boolean and, Object informer, Object receiver, DynamicObject... trades) {
		DynamicObject filter = set(BusinessDataServiceHelper.newDynamicObject("sfc_dailyplan_filter"), "user_id", USER,
				"infoprofession", trade, "isswitchtoand", and, "informer_id", informer, "receiveuser_id", receiver);
		for (DynamicObject other : trades) {
			filter.getDynamicObjectCollection("multipro").addNew().set("fbasedataid", other);
		}
		SaveServiceHelper.save(new DynamicObject[] { filter });
	}

	/** Each row as entry id → its trades, in result order. */
	private static List<Object> summary(List<Map<String, Object>> rows) {
		List<Object> result = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			Object trades = row.get("fbasedataid");
			// A row that matches several trades carries them as a list, which is turned into a set
			// so the text does not depend on their order.
			result.add(row.get("fentryid") + "=" + (trades instanceof List ? new HashSet<>((List<?>) trades) : trades));
		}
		return result;
	}

	@Test
	void marksTaskNameAndNoteAreWrittenBySql() {
		DynamicObject a = plan("A", null, new DynamicObject[0]);
		DynamicObject b = plan("B", null, new DynamicObject[0]);
		Set<Long> both = new HashSet<>(Arrays.asList(id(a), id(b)));
		DailyPlanHelper helper = new DailyPlanHelper();

		// With the int array {1, 5}, B becomes abnormal and A stays normal.
		helper.normalCheck("abnormal", QueryServiceHelper.query("sfc_dailyplan", "id dailyplanid", new QFilter("id", "in", both).toArray()), new int[] { 1, 5 });
		assertFalse(BusinessDataServiceHelper.loadSingle(id(a), "sfc_dailyplan").getBoolean("isexception"));
		assertTrue(BusinessDataServiceHelper.loadSingle(id(b), "sfc_dailyplan").getBoolean("isexception"));
		// In normal mode, with the id column named dailyplanidab, B's abnormal mark is cleared.
		helper.normalCheck("normal", QueryServiceHelper.query("sfc_dailyplan", "id dailyplanidab", new QFilter("id", "in", both).toArray()), new int[] { 1 });
		assertFalse(BusinessDataServiceHelper.loadSingle(id(b), "sfc_dailyplan").getBoolean("isexception"));

		helper.updateTaskName(id(a), "换轴");
		// Calls with id 0 or a null entry id touch no bill, as B's unchanged name shows.
		helper.updateTaskName(0L, "无");
		helper.updateTaskNote(entryId(a), "带扳手");
		helper.updateTaskNote(null, "无");
		DynamicObject stored = BusinessDataServiceHelper.loadSingle(id(a), "sfc_dailyplan");
		assertEquals("换轴", stored.getString("taskname"));
		assertEquals("带扳手", stored.getDynamicObjectCollection("oprentryentity").get(0).getString("note"));
		assertEquals("B", BusinessDataServiceHelper.loadSingle(id(b), "sfc_dailyplan").getString("taskname"));
	}

	@Test
	void infoQueryMatchesTradesInAndMode() {
		trades();
		DynamicObject e1 = plan("A", p1, new DynamicObject[] { p2, p3 }, "informer_id", USER);
		DynamicObject e2 = plan("B", p2, new DynamicObject[] { p3 });
		DailyPlanHelper helper = new DailyPlanHelper();
		helper.setPlatView(view);

		// AND mode with trade p1 and further trade p2 matches only A, and its row lists only the
		// matching trade p2.
		noticeFilter(p1, true, null, null, p2);
		assertEquals(Collections.singletonList(entryId(e1) + "=[" + id(p2) + "]"), summary(helper.infoQuery()));

		clearFilters();
		// With no further trades in the filter, A's row lists all of its further trades, p2 and
		// p3.
		noticeFilter(p1, true, null, null);
		assertEquals(Collections.singletonList(entryId(e1) + "=" + new HashSet<>(Arrays.asList(id(p2), id(p3)))), summary(helper.infoQuery()));

		clearFilters();
		// With no main trade and further trade p3, both entries match, and B's comes first.
		noticeFilter(null, true, null, null, p3);
		assertEquals(Arrays.asList(entryId(e2) + "=[" + id(p3) + "]", entryId(e1) + "=[" + id(p3) + "]"), summary(helper.infoQuery()));

		clearFilters();
		// Naming USER as informer narrows the result to A, whose entry has informer_id USER.
		noticeFilter(null, true, USER, null, p3);
		assertEquals(Collections.singletonList(entryId(e1) + "=[" + id(p3) + "]"), summary(helper.infoQuery()));
	}

	private static void clearFilters() {
		kd.bos.servicehelper.operation.DeleteServiceHelper.delete("sfc_dailyplan_filter", null);
	}

	@Test
	void infoQueryJoinsTradesAndTheUsersEntriesInOrMode() {
		trades();
		DynamicObject other = save("bos_user", "number", "U2", "name", "赵六");
		DynamicObject e1 = plan("A", p1, new DynamicObject[] { p2 });
		DynamicObject e2 = plan("B", p2, new DynamicObject[] { p3 });
		DynamicObject e3 = plan("C", p2, new DynamicObject[] { p2, p3 }, "notifier", other);
		plan("D", p2, new DynamicObject[] { p2 });
		DailyPlanHelper helper = new DailyPlanHelper();
		helper.setPlatView(view);
		// OR mode gives the order C, B, A. C is matched through its notifier and lists both p2 and
		// p3. B is matched on p3. A is matched on main trade p1 and lists p2. D matches nothing.
		noticeFilter(p1, false, null, id(other), p3);

		List<Object> rows = summary(helper.infoQuery());

		assertEquals(Arrays.asList(entryId(e3) + "=" + new HashSet<>(Arrays.asList(id(p2), id(p3))), entryId(e2) + "=[" + id(p3) + "]",
				entryId(e1) + "=[" + id(p2) + "]"), rows);
	}

	@Test
	void infoQueryForTabAndTheTipWithoutFilter() {
		trades();
		DynamicObject mine = plan("A", p1, new DynamicObject[] { p2, p3 }, "notifier_id", USER);
		plan("B", p2, new DynamicObject[] { p3 });
		DailyPlanHelper helper = new DailyPlanHelper();
		helper.setPlatView(view);

		// infoQueryForTab finds the entries whose notifier is the current user, without any saved
		// filter; infoQuery without a filter returns null and shows its own tip.
		assertEquals(Collections.singletonList(entryId(mine) + "=" + new HashSet<>(Arrays.asList(id(p2), id(p3)))), summary(helper.infoQueryForTab()));
		assertNull(helper.infoQuery());
		assertEquals(Collections.singletonList("通知其他行业未找到查询条件"), tips);
	}

	@Test
	void coorQueryFindsThePlansOfMatchingCoordinationBills() {
		trades();
		DynamicObject project = save("pmpd_project", "number", "J1", "name", "C919");
		// The provide day is the 5th and the expected end the 9th, both in month index 2.
		DynamicObject withProject = save("pom_coordination", "billno", "XT1", "projectno", project, "recipitrade", p1,
				"providdate", new Date(126, 2, 5), "expenddate", new Date(126, 2, 9));
		DynamicObject noProject = save("pom_coordination", "billno", "XT2", "recipitrade", p2);
		plan("A", null, new DynamicObject[0], "srcbillid", id(withProject));
		plan("B", null, new DynamicObject[0], "srcbillid", id(noProject));
		DailyPlanToCoorHelper helper = new DailyPlanToCoorHelper();
		helper.setPlatView(view);
		assertNull(helper.coorQuery());
		assertEquals(Collections.singletonList("跨行业协调未找到查询条件"), tips);

		// Plane project, trade p1 and a provide time on the 1st match only XT1.
		DynamicObject filter = save("sfc_dailycoor_filter", "couser_id", USER, "isplaneproject", true, "coprofession", p1,
				"providetime", new Date(126, 2, 1));
		assertEquals(Collections.singletonList("XT1"), billNos(helper.coorQuery()));
		// A hope time of the 10th, against XT1's expected end on the 9th, leaves no match.
		SaveServiceHelper.save(new DynamicObject[] { set(filter, "hopetime", new Date(126, 2, 10)) });
		assertEquals(Collections.emptyList(), billNos(helper.coorQuery()));

		set(filter, "isplaneproject", false, "hopetime", null, "coprofession", null);
		filter.getDynamicObjectCollection("coproject").addNew().set("fbasedataid", project);
		SaveServiceHelper.save(new DynamicObject[] { filter });
		// Without trade or hope time and with project J1 in the list, both bills match, including
		// XT2, which has no project.
		assertEquals(new HashSet<>(Arrays.asList("XT1", "XT2")), new HashSet<>(billNos(helper.coorQuery())));
	}

	/**
	 * Collects fbillno from each row, in result order.
	 */
	private static List<Object> billNos(List<Map<String, Object>> rows) {
		List<Object> billNos = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			billNos.add(row.get("fbillno"));
		}
		return billNos;
	}
}
