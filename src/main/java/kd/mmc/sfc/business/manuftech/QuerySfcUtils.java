/*
 * Finds the operation plan bills in sfc_manftech whose bill number is the given order number and
 * which have an operation entry matching the given sequence and operation number. The ids of the
 * matching bills and of their entries are gathered into two sets, which are returned under fixed
 * keys. An empty map, never null, means that nothing matched.
 */
package kd.mmc.sfc.business.manuftech;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工序计划查询工具
 */
public class QuerySfcUtils {

	/**
	 * 根据生产工单单据号、工序序列、工序号查找工序计划及其工序分录
	 * 
	 * @param orderBillno 生产工单单据号（工序计划的单据编号）
	 * @param oprparent 工序序列，非制式工序为空
	 * @param oprno 工序号
	 * @return sfcIdSet：工序计划主键，sfcEntryIdSet：工序分录主键；没有匹配时为空map
	 */
	public static Map<String, Object> getSfcMap(String orderBillno, String oprparent, String oprno) {
		QFilter filter = new QFilter("billno", "=", orderBillno);
		// A null sequence is compared as the empty string, so operations stored with an empty
		// sequence still match.
		filter.and(new QFilter("oprentryentity.oprparent", "=", oprparent == null ? "" : oprparent));
		filter.and(new QFilter("oprentryentity.oprno", "=", oprno));
		Set<Long> sfcIdSet = new HashSet<>(8);
		Set<Long> sfcEntryIdSet = new HashSet<>(8);
		// try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("QuerySfcUtils.getSfcMap", "sfc_manftech",
				"id,oprentryentity.id", filter.toArray(), null)) {
			for (Row row : dataSet) {
				sfcIdSet.add(row.getLong("id"));
				sfcEntryIdSet.add(row.getLong("oprentryentity.id"));
			}
		}
		Map<String, Object> sfcMap = new HashMap<>(4);
		// The two keys are always put together, so a caller that finds sfcIdSet will also find
		// sfcEntryIdSet.
		if (!sfcIdSet.isEmpty()) {
			sfcMap.put("sfcIdSet", sfcIdSet);
			sfcMap.put("sfcEntryIdSet", sfcEntryIdSet);
		}
		return sfcMap;
	}
}
