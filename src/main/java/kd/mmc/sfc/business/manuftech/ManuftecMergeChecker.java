/*
 * Checks that a group of process plans agree closely enough to be merged, and throws a
 * KDBizException with a localized message at the first difference it finds. Each plan is a head
 * with process-sequence rows and operation rows. checkManuftech walks the plans in array order,
 * removes each plan's manufacture order id from the caller's map, and compares head fields through
 * checkManuftechHead using sets that persist across plans. It also checks each plan's row counts
 * and row keys against the first plan and buckets rows by key. After every plan passes, leftover
 * map entries raise an error, and then each bucket of sequence rows and each bucket of operation
 * rows is compared field by field.
 */
package kd.mmc.sfc.business.manuftech;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mmc.sfc.common.enums.MachiningTypeEnum;

/**
 * Keeps no fields: all comparison state lives in locals created per call or in the map the caller
 * passes in, and passing means simply returning without an exception.
 */
public class ManuftecMergeChecker {

    /**
     * Entry point; idNoMapping must be non-null whenever the array has elements, and it is changed
     * in place, because each plan's manufactureorderid key is removed from it. For example, with
     * ids {1, 2, 3} and plans for orders 1 and 2, the entry for 3 is left and reported as an order
     * with no plan.
     */
    public static void checkManuftech(DynamicObject[] manuftechs, Map<Object, String> idNoMapping) {

        // A null or empty array returns at once, so idNoMapping keeps all its entries and no
        // missing-plan error is raised for them.
        if (manuftechs == null || manuftechs.length < 1) {
            return;
        }

        // Each head set gathers one value per plan across the whole loop; once a set holds two
        // values, some plan differs from an earlier one. checkManuftechHead fills these sets on
        // every pass.
        Set<Object> orgSet = new HashSet<>(manuftechs.length);
        Set<Object> billTypeSet = new HashSet<>(manuftechs.length);
        Set<String> planTypeSet = new HashSet<>(manuftechs.length);
        Set<String> billStatusSet = new HashSet<>(manuftechs.length);
        Set<Object> transactionSet = new HashSet<>(manuftechs.length);
        Set<Object> productSet = new HashSet<>(manuftechs.length);
        Set<Object> configCodeSet = new HashSet<>(manuftechs.length);
        Set<Object> trackNumberCodeSet = new HashSet<>(manuftechs.length);
        Set<Object> baseUnitSet = new HashSet<>(manuftechs.length);
        Set<Object> bomSet = new HashSet<>(manuftechs.length);
        Set<Object> processRouteSet = new HashSet<>(manuftechs.length);


        // The first plan's row counts are the reference every later plan must match; this reads
        // manuftechs[0] before the loop, so that element must be non-null.
        int proentrySize = manuftechs[0].getDynamicObjectCollection("proentryentity").size();
        // Filled only from the first plan's sequence rows; later plans are tested against it
        // rather than adding to it.
        Set<String> processseqClassify = new HashSet<>(16);
        // Buckets process-sequence rows from all plans by their processseq value, with rows
        // appended in array order, so the first plan's row heads each list.
        Map<String, List<DynamicObject>> proentryMap = new HashMap<>(16);

        // Holds the first plan's operation numbers, used the same way as processseqClassify.
        Set<String> oprnoClassify = new HashSet<>(16);
        // Buckets operation rows by the string oprparent + oprno, so rows are grouped by parent
        // and number together.
        Map<String, List<DynamicObject>> entryMap = new HashMap<>(16);

        int oprentrySize = manuftechs[0].getDynamicObjectCollection("oprentryentity").size();

        for (int i = 0; i < manuftechs.length; i++) {
            DynamicObject manuftech = manuftechs[i];
            // A missing bill number becomes "", which is only ever used to name the plan in error
            // messages.
            String billNo = manuftech.get("billno") == null ? "" : manuftech.getString("billno");
            // 取出合并的id集合中，是否为空，并移除掉该值。
            idNoMapping.remove(manuftech.get("manufactureorderid"));
            // Head fields are compared before this plan's rows are read, so a head mismatch on,
            // say, the second plan throws before that plan's rows reach the buckets.
            checkManuftechHead(orgSet, billTypeSet, planTypeSet,
                    billStatusSet, transactionSet, productSet,
                    configCodeSet, trackNumberCodeSet, baseUnitSet,
                    bomSet, processRouteSet, manuftech, billNo);

            // 工序序列分录
            DynamicObjectCollection proentrys = manuftech.getDynamicObjectCollection("proentryentity");
            // The first plan is skipped because it defines proentrySize; if the first plan has 3
            // sequence rows and the second has 4, this throws with the second plan's bill number.
            if (i != 0 && proentrys.size() != proentrySize) {
                throw new KDBizException(String.format(ResManager.
                        loadKDString("工序计划[%1$s]合并单失败:工序序列分录行数不一致。", "ManuftecMergeChecker_0", "mmc-sfc-business", new Object[0]), billNo));
            }
            for (DynamicObject proentry : proentrys) {
                String processseq = proentry.getString("processseq");

                // Every row is bucketed, the first plan's included, so each list later compared
                // starts from the first plan's value.
                proentryMap.computeIfAbsent(processseq, k -> new ArrayList<>(10)).add(proentry);
                // 放入分类的值
                if (i == 0) {
                    processseqClassify.add(processseq);
                } else {
                    // A later plan's row must use a sequence number that appeared in the first
                    // plan; together with the equal row count, this ties each later plan's
                    // sequences to the first plan's.
                    if (!processseqClassify.contains(processseq)) {
                        throw new KDBizException(String.format(ResManager.
                                loadKDString("工序计划[%1$s]合并单失败:工序序列分录不包含序列号[%2$s]的分录行。", "ManuftecMergeChecker_1", "mmc-sfc-business", new Object[0]), billNo, processseq));
                    }
                }
            }

            // 工序分录
            DynamicObjectCollection oprEntrys = manuftech.getDynamicObjectCollection("oprentryentity");
            // Same reference rule as for sequence rows: every plan after the first must have
            // exactly oprentrySize operation rows.
            if (i != 0 && oprEntrys.size() != oprentrySize) {
                throw new KDBizException(String.format(ResManager.
                        loadKDString("工序计划[%1$s]合并单失败:工序分录行数不一致。", "ManuftecMergeChecker_2", "mmc-sfc-business", new Object[0]), billNo));
            }
            for (DynamicObject oprEntry : oprEntrys) {
                String oprno = oprEntry.getString("oprno");
                String oprparent = oprEntry.getString("oprparent");

                // Example key: oprparent "A" and oprno "10" give "A10". The two strings are
                // concatenated as returned, with no separator between them.
                List<DynamicObject> entryObjects = entryMap.computeIfAbsent(oprparent + oprno, k -> new ArrayList<>(10));
                entryObjects.add(oprEntry);

                if (i == 0) {
                    oprnoClassify.add(oprno);
                } else {
                    // The membership test uses oprno alone, not the combined bucket key; rows
                    // whose parents differ still land in separate buckets and are compared there.
                    if (!oprnoClassify.contains(oprno)) {
                        throw new KDBizException(String.format(ResManager.
                                loadKDString("工序计划[%1$s]合并单失败:工序分录不包含工序号[%2$s]的分录行。", "ManuftecMergeChecker_3", "mmc-sfc-business", new Object[0]), billNo, oprno));
                    }
                }
            }
        }

        // 判断idNoMapping是否还有值，有则报错。
        if (idNoMapping.size() > 0) {
            // Entries still left are orders that matched no plan in the array. The values
            // collection prints in list form, for example "[WO1, WO2]". This check runs after all
            // structure checks, and before any row field values are compared.
            throw new KDBizException(String.format(ResManager.
                    loadKDString("生产工单%1$s不存在工序计划，请检查", "ManuftecMergeChecker_4", "mmc-sfc-business", new Object[0]), idNoMapping.values()));
        }

        // 按序列进行校验工序序列分录
        checkProcessSeqEntry(proentryMap);

        // 按分类进行校验 工序分录
        checkManutechEntry(entryMap);
    }

    /**
     * For each sequence bucket, compares every field across its rows. Missing text becomes "" and
     * missing dates become the current time, which is then formatted. The first row whose value
     * differs is reported with its own plan's bill number and its row seq.
     */
    private static void checkProcessSeqEntry(Map<String, List<DynamicObject>> proentryMap) {

        // The sets are rebuilt for each bucket, so values need only agree among rows with the same
        // sequence number, not across sequences.
        for (List<DynamicObject> proentrys : proentryMap.values()) {
            // One timestamp per bucket, so every null date in this bucket defaults to the same
            // instant and formats identically.
            Date date = TimeServiceHelper.now();
            Set<String> processseqnameSet = new HashSet<>(2);
            Set<String> processseqtypeSet = new HashSet<>(2);
            Set<String> processreferenceSet = new HashSet<>(2);
            Set<String> processrelationSet = new HashSet<>(2);
            Set<String> processplanbegintimeSet = new HashSet<>(2);
            Set<String> planendtimeSet = new HashSet<>(2);
            Set<String> processoutputSet = new HashSet<>(2);
            Set<String> processoutputdescSet = new HashSet<>(2);
            Set<String> processinputSet = new HashSet<>(2);
            Set<String> processinputdescSet = new HashSet<>(2);
            Set<String> processplanouttimeSet = new HashSet<>(2);
            Set<String> processplanintimeSet = new HashSet<>(2);
            for (DynamicObject proentry : proentrys) {
                // The parent of a sequence row is the plan head that owns it; its billno names the
                // failing plan in the message.
                DynamicObject parent = (DynamicObject) proentry.getParent();
                // 获取合并的单号
                String billNo = parent.get("billno") == null ? "" : parent.getString("billno");
                // seq is the row's position inside its own plan, which can differ from the
                // processseq key the bucket was built on.
                int seq = proentry.getInt("seq");
                // The first row seeds each set at size 1, and a later row with another value grows
                // it to 2. For names "Main", "Main", "Alt", this throws on the third row and names
                // that row's plan.
                String processseqname = proentry.get("processseqname") == null ? "" : proentry.getString("processseqname");
                processseqnameSet.add(processseqname);
                if (processseqnameSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序序列分录第[%2$s]行序列名称不一致。", "ManuftecMergeChecker_5", "mmc-sfc-business", new Object[0]), billNo, seq));
                }
                String processseqtype = proentry.get("processseqtype") == null ? "" : proentry.getString("processseqtype");
                processseqtypeSet.add(processseqtype);
                if (processseqtypeSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序序列分录第[%2$s]行序列类型不一致。", "ManuftecMergeChecker_6", "mmc-sfc-business", new Object[0]), billNo, seq));
                }
                // 参照可能为空
                String processreference = proentry.get("processreference") == null ? "" : proentry.getString("processreference");
                processreferenceSet.add(processreference);
                if (processreferenceSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序序列分录第[%2$s]行参照序列不一致。", "ManuftecMergeChecker_7", "mmc-sfc-business", new Object[0]), billNo, seq));
                }
                String processrelation = proentry.get("processrelation") == null ? "" : proentry.getString("processrelation");
                processrelationSet.add(processrelation);
                if (processrelationSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序序列分录第[%2$s]行并行关系不一致。", "ManuftecMergeChecker_8", "mmc-sfc-business", new Object[0]), billNo, seq));
                }
                // A null begin time stands in as the current time, so it matches another plan's
                // stored time only if the two format to the same string.
                Date processplanbegintime = proentry.get("processplanbegintime") == null ? date : proentry.getDate("processplanbegintime");
                // Times are compared by their formatted strings, so two instants that format the
                // same count as equal.
                String dateStr = TimeServiceHelper.formatDate(processplanbegintime);
                processplanbegintimeSet.add(dateStr);
                if (processplanbegintimeSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("组件清单[%1$s]合并单失败:工序序列分录第[%2$s]行计划开始时间不一致。", "ManuftecMergeChecker_9", "mmc-sfc-business", new Object[0]), billNo, seq));
                }
                // The end time follows the same null-to-now and compare-by-formatted-string rule
                // as the begin time.
                Date processplanendtime = proentry.get("processplanendtime") == null ? date : proentry.getDate("processplanendtime");
                String processplanendtimeStr = TimeServiceHelper.formatDate(processplanendtime);
                planendtimeSet.add(processplanendtimeStr);
                if (planendtimeSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("组件清单[%1$s]合并单失败:工序序列分录第[%2$s]行计划结束时间不一致。", "ManuftecMergeChecker_10", "mmc-sfc-business", new Object[0]), billNo, seq));
                }
                // 转出工序可能为空
                String processoutput = proentry.get("processoutput") == null ? "" : proentry.getString("processoutput");
                processoutputSet.add(processoutput);
                if (processoutputSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序序列分录第[%2$s]行转出工序不一致。", "ManuftecMergeChecker_11", "mmc-sfc-business", new Object[0]), billNo, seq));
                }
                // 转出工序说明可能为空
                String processoutputdesc = proentry.get("processoutputdesc") == null ? "" : proentry.getString("processoutputdesc");
                processoutputdescSet.add(processoutputdesc);
                if (processoutputdescSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序序列分录第[%2$s]行转出工序说明不一致。", "ManuftecMergeChecker_12", "mmc-sfc-business", new Object[0]), billNo, seq));
                }
                // 转入工序可能为空
                String processinput = proentry.get("processinput") == null ? "" : proentry.getString("processinput");
                processinputSet.add(processinput);
                if (processinputSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序序列分录第[%2$s]行转入工序不一致。", "ManuftecMergeChecker_13", "mmc-sfc-business", new Object[0]), billNo, seq));
                }
                // 转入工序说明可能为空
                String processinputdesc = proentry.get("processinputdesc") == null ? "" : proentry.getString("processinputdesc");
                processinputdescSet.add(processinputdesc);
                if (processinputdescSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序序列分录第[%2$s]行转入工序说明不一致。", "ManuftecMergeChecker_14", "mmc-sfc-business", new Object[0]), billNo, seq));
                }
                // Planned out and in times use the same default and formatted comparison as the
                // begin and end times.
                Date processplanouttime = proentry.get("processplanouttime") == null ? date : proentry.getDate("processplanouttime");
                String processplanouttimeStr = TimeServiceHelper.formatDate(processplanouttime);
                processplanouttimeSet.add(processplanouttimeStr);
                if (processplanouttimeSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("组件清单[%1$s]合并单失败:工序序列分录第[%2$s]行计划转出时间不一致。", "ManuftecMergeChecker_15", "mmc-sfc-business", new Object[0]), billNo, seq));
                }
                Date processplanintime = proentry.get("processplanintime") == null ? date : proentry.getDate("processplanintime");
                String processplanintimeStr = TimeServiceHelper.formatDate(processplanintime);
                processplanintimeSet.add(processplanintimeStr);
                if (processplanintimeSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("组件清单[%1$s]合并单失败:工序序列分录第[%2$s]行计划转入时间不一致。", "ManuftecMergeChecker_16", "mmc-sfc-business", new Object[0]), billNo, seq));
                }
            }
        }
    }


    /**
     * For each operation bucket, compares row fields across plans. Reference fields are compared
     * by primary key, with a null recorded as 0L; missing text becomes "", missing flags become
     * false and missing ratios become zero. Purchase fields are checked only for outsourcing rows,
     * and activity sub-entries are checked by count only.
     */
    private static void checkManutechEntry(Map<String, List<DynamicObject>> entryMap) {
        // The sets are fresh for each bucket, so agreement is required only among rows sharing one
        // oprparent + oprno key.
        for (List<DynamicObject> entrys : entryMap.values()) {
            Set<String> oprnoSet = new HashSet<>(2);
            Set<Object> oporgSet = new HashSet<>(2);
            Set<Object> oprworkcenterSet = new HashSet<>(2);
            Set<Object> oprworkshopSet = new HashSet<>(2);
            Set<Object> oproperationSet = new HashSet<>(2);
            Set<String> oprdescriptionSet = new HashSet<>(2);
            Set<Object> oprctrlstrategySet = new HashSet<>(2);
            Set<String> machiningtypeSet = new HashSet<>(2);
            Set<Object> workstationSet = new HashSet<>(2);
            Set<String> inspectiontypeSet = new HashSet<>(2);
            Set<Object> opunitSet = new HashSet<>(2);
            Set<String> oprstatusSet = new HashSet<>(2);
            Set<String> oprsourcetypeSet = new HashSet<>(2);
            Set<Boolean> collaborativeSet = new HashSet<>(2);

            Set<Boolean> oprinvalidSet = new HashSet<>(2);
            Set<Boolean> firstinspectionSet = new HashSet<>(2);
            Set<Boolean> storagepointSet = new HashSet<>(2);
            Set<BigDecimal> upperratioSet = new TreeSet<>();
            Set<BigDecimal> floorratioSet = new TreeSet<>();

            // The purchase sets receive values only inside the outsourcing branch below, so
            // buckets of other machining types leave them empty.
            Set<Object> purchaseorgSet = new HashSet<>(2);
            Set<Object> purchasegroupSet = new HashSet<>(2);
            Set<Object> purchaserSet = new HashSet<>(2);
            Set<Object> supplierSet = new HashSet<>(2);

            // An empty bucket is skipped before its first row is read; the sets just built for it
            // are dropped.
            if (entrys == null || entrys.size() < 1) {
                continue;
            }
            // The first row's activity sub-entry count is the reference for the rest of the
            // bucket.
            int actsubentrySize = entrys.get(0).getDynamicObjectCollection("actsubentryentity").size();
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                // The parent is the plan head owning this operation row; its bill number is used
                // only in messages.
                DynamicObject parent = (DynamicObject)entry.getParent();

                // 获取合并的单号
                String billNo = parent.get("billno") == null ? "" : parent.getString("billno");

                int seq = entry.getInt("seq");

                // Rows in a bucket share oprparent + oprno, and this also requires their oprno
                // strings themselves to be equal.
                String oprno = entry.get("oprno") == null ? "" : entry.getString("oprno");
                oprnoSet.add(oprno);
                if (oprnoSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序分录第[%2$s]行工序号不一致。", "ManuftecMergeChecker_17", "mmc-sfc-business", new Object[0]), billNo, seq));
                }

                // 加工组织可能为空，需要转ID来进行判断！
                DynamicObject oporg = entry.get("oprorg") == null ? null : entry.getDynamicObject("oprorg");
                // References are compared by primary key, not by object identity. Row pk 1001
                // against 1002 gives a set of size 2 and throws. A null reference is recorded as
                // 0L, so two rows that both leave the field empty agree.
                if (oporg != null) {
                    oporgSet.add(oporg.getPkValue());
                } else {
                    oporgSet.add(0L);
                }
                if (oporgSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序分录第[%2$s]行加工组织不一致。", "ManuftecMergeChecker_18", "mmc-sfc-business", new Object[0]), billNo, seq));
                }

                // 工作中心可能为空，需要转ID来进行判断！
                DynamicObject oprworkcenter = entry.get("oprworkcenter") == null ? null : entry.getDynamicObject("oprworkcenter");
                // The work center, workshop, operation, strategy, workstation and unit follow the
                // same pk-or-0L rule as the processing org.
                if (oprworkcenter != null) {
                    oprworkcenterSet.add(oprworkcenter.getPkValue());
                } else {
                    oprworkcenterSet.add(0L);
                }
                if (oprworkcenterSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序分录第[%2$s]行工作中心不一致。", "ManuftecMergeChecker_19", "mmc-sfc-business", new Object[0]), billNo, seq));
                }
                // 生产车间可能为空，需要转ID来进行判断！
                DynamicObject oprworkshop = entry.get("oprworkshop") == null ? null : entry.getDynamicObject("oprworkshop");
                if (oprworkshop != null) {
                    oprworkshopSet.add(oprworkshop.getPkValue());
                } else {
                    oprworkshopSet.add(0L);
                }
                if (oprworkshopSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序分录第[%2$s]行生产车间不一致。", "ManuftecMergeChecker_20", "mmc-sfc-business", new Object[0]), billNo, seq));
                }

                // 工序编码可能为空，需要转ID来进行判断！
                DynamicObject oproperation = entry.get("oproperation") == null ? null : entry.getDynamicObject("oproperation");
                if (oproperation != null) {
                    oproperationSet.add(oproperation.getPkValue());
                } else {
                    oproperationSet.add(0L);
                }
                if (oproperationSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序分录第[%2$s]行工序编码不一致。", "ManuftecMergeChecker_21", "mmc-sfc-business", new Object[0]), billNo, seq));
                }

                // 工序说明可能为空
                String oprdescription = entry.get("oprdescription") == null ? "" : entry.getString("oprdescription");
                oprdescriptionSet.add(oprdescription);
                if (oprdescriptionSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序分录第[%2$s]行工序说明不一致。", "ManuftecMergeChecker_22", "mmc-sfc-business", new Object[0]), billNo, seq));
                }

                // 工序控制策略
                DynamicObject oprctrlstrategy = entry.get("oprctrlstrategy") == null ? null : entry.getDynamicObject("oprctrlstrategy");
                if (oprctrlstrategy != null) {
                    oprctrlstrategySet.add(oprctrlstrategy.getPkValue());
                } else {
                    oprctrlstrategySet.add(0L);
                }
                if (oprctrlstrategySet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序分录第[%2$s]行工序控制策略不一致。", "ManuftecMergeChecker_23", "mmc-sfc-business", new Object[0]), billNo, seq));
                }

                // 加工类型
                String machiningtype = entry.get("machiningtype") == null ? "" : entry.getString("machiningtype");
                // Machining type must agree before the outsourcing branch runs, so within a bucket
                // either every row enters that branch or none does.
                machiningtypeSet.add(machiningtype);
                if (machiningtypeSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序分录第[%2$s]行加工类型不一致。", "ManuftecMergeChecker_24", "mmc-sfc-business", new Object[0]), billNo, seq));
                }

                // 工位可能为空
                DynamicObject workstation = entry.get("workstation") == null ? null : entry.getDynamicObject("workstation");
                if (workstation != null) {
                    workstationSet.add(workstation.getPkValue());
                } else {
                    workstationSet.add(0L);
                }
                if (workstationSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序分录第[%2$s]行工位不一致。", "ManuftecMergeChecker_25", "mmc-sfc-business", new Object[0]), billNo, seq));
                }
                // 检验方式可能为空
                String inspectiontype = entry.get("inspectiontype") == null ? "" : entry.getString("inspectiontype");
                // The inspection type is compared as text, with null becoming "".
                inspectiontypeSet.add(inspectiontype);
                if (inspectiontypeSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序分录第[%2$s]行检验方式不一致。", "ManuftecMergeChecker_26", "mmc-sfc-business", new Object[0]), billNo, seq));
                }

                // 工序单位可能为空
                DynamicObject oprunit = entry.get("oprunit") == null ? null : entry.getDynamicObject("oprunit");
                if (oprunit != null) {
                    opunitSet.add(oprunit.getPkValue());
                } else {
                    opunitSet.add(0L);
                }
                if (opunitSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序分录第[%2$s]行工序单位不一致。", "ManuftecMergeChecker_27", "mmc-sfc-business", new Object[0]), billNo, seq));
                }

                // 状态
                String oprstatus  = entry.get("oprstatus") == null ? "" : entry.getString("oprstatus");
                // Status and source type are compared as plain strings.
                oprstatusSet.add(oprstatus);
                if (oprstatusSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序分录第[%2$s]行状态不一致。", "ManuftecMergeChecker_28", "mmc-sfc-business", new Object[0]), billNo, seq));
                }

                // 工序来源类型
                String oprsourcetype  = entry.get("oprsourcetype") == null ? "" : entry.getString("oprsourcetype");
                oprsourcetypeSet.add(oprsourcetype);
                if (oprsourcetypeSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序分录第[%2$s]行工序来源类型不一致。", "ManuftecMergeChecker_29", "mmc-sfc-business", new Object[0]), billNo, seq));
                }

                // 协作工序
                boolean collaborative  = entry.get("collaborative") == null ? false : entry.getBoolean("collaborative");
                // A null flag counts as false, so a null and a stored false agree, while any
                // stored true against either one throws.
                collaborativeSet.add(collaborative);
                if (collaborativeSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序分录第[%2$s]行协作工序不一致。", "ManuftecMergeChecker_30", "mmc-sfc-business", new Object[0]), billNo, seq));
                }

                // 作废
                boolean oprinvalid  = entry.get("oprinvalid") == null ? false : entry.getBoolean("oprinvalid");
                oprinvalidSet.add(oprinvalid);
                if (oprinvalidSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序分录第[%2$s]行作废不一致。", "ManuftecMergeChecker_31", "mmc-sfc-business", new Object[0]), billNo, seq));
                }

                // 首检
                boolean firstinspection = entry.get("firstinspection") == null ? false : entry.getBoolean("firstinspection");
                firstinspectionSet.add(firstinspection);
                if (firstinspectionSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序分录第[%2$s]行首检不一致。", "ManuftecMergeChecker_32", "mmc-sfc-business", new Object[0]), billNo, seq));
                }

                // 入库点
                boolean storagepoint = entry.get("storagepoint") == null ? false : entry.getBoolean("storagepoint");
                storagepointSet.add(storagepoint);
                if (storagepointSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序分录第[%2$s]行入库点不一致。", "ManuftecMergeChecker_33", "mmc-sfc-business", new Object[0]), billNo, seq));
                }

                // 汇报上限比例(%)，默认0
                BigDecimal upperratio = entry.get("upperratio") == null ? BigDecimal.ZERO : entry.getBigDecimal("upperratio");
                // The ratio sets compare by value, not scale, so 5.0 and 5.00 are one value. A null
                // ratio is taken as BigDecimal.ZERO and so equals a stored 0.00.
                upperratioSet.add(upperratio);
                if (upperratioSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序分录第[%2$s]行汇报上限比例(%%)不一致。", "ManuftecMergeChecker_34", "mmc-sfc-business", new Object[0]), billNo, seq));
                }

                // 汇报下限比例(%)，默认0
                BigDecimal floorratio = entry.get("floorratio") == null ? BigDecimal.ZERO : entry.getBigDecimal("floorratio");
                // The floor ratio is held in a TreeSet like the upper ratio, with null becoming
                // BigDecimal.ZERO before it is added.
                floorratioSet.add(floorratio);
                if (floorratioSet.size() > 1) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序分录第[%2$s]行汇报下限比例(%%)不一致。", "ManuftecMergeChecker_35", "mmc-sfc-business", new Object[0]), billNo, seq));
                }

                // 加工类型是委外加工
                if (StringUtils.equals(MachiningTypeEnum.OUTSOURCING.getValue(), machiningtype)) {
                    // 采购组织可能为空
                    DynamicObject purchaseorg = entry.get("purchaseorg") == null ? null : entry.getDynamicObject("purchaseorg");
                    // Runs only when machiningtype equals the outsourcing value; purchase org,
                    // group, purchaser and supplier are then each compared by pk, with null as 0L.
                    if (purchaseorg != null) {
                        purchaseorgSet.add(purchaseorg.getPkValue());
                    } else {
                        purchaseorgSet.add(0L);
                    }
                    if (purchaseorgSet.size() > 1) {
                        throw new KDBizException(String.format(ResManager.
                                loadKDString("工序计划[%1$s]合并单失败:工序分录第[%2$s]行加工类型为委外加工，采购组织不一致。", "ManuftecMergeChecker_36", "mmc-sfc-business", new Object[0]), billNo, seq));
                    }

                    // 采购组可能为空
                    DynamicObject purchasegroup = entry.get("purchasegroup") == null ? null : entry.getDynamicObject("purchasegroup");
                    if (purchasegroup != null) {
                        purchasegroupSet.add(purchasegroup.getPkValue());
                    } else {
                        purchasegroupSet.add(0L);
                    }
                    if (purchasegroupSet.size() > 1) {
                        throw new KDBizException(String.format(ResManager.
                                loadKDString("工序计划[%1$s]合并单失败:工序分录第[%2$s]行加工类型为委外加工，采购组不一致。", "ManuftecMergeChecker_37", "mmc-sfc-business", new Object[0]), billNo, seq));
                    }

                    // 采购员可能为空
                    DynamicObject purchaser = entry.get("purchaser") == null ? null : entry.getDynamicObject("purchaser");
                    if (purchaser != null) {
                        purchaserSet.add(purchaser.getPkValue());
                    } else {
                        purchaserSet.add(0L);
                    }
                    if (purchaserSet.size() > 1) {
                        throw new KDBizException(String.format(ResManager.
                                loadKDString("工序计划[%1$s]合并单失败:工序分录第[%2$s]行加工类型为委外加工，采购员不一致。", "ManuftecMergeChecker_38", "mmc-sfc-business", new Object[0]), billNo, seq));
                    }

                    // 供应商可能为空
                    DynamicObject supplier = entry.get("supplier") == null ? null : entry.getDynamicObject("supplier");
                    if (supplier != null) {
                        supplierSet.add(supplier.getPkValue());
                    } else {
                        supplierSet.add(0L);
                    }
                    if (supplierSet.size() > 1) {
                        throw new KDBizException(String.format(ResManager.
                                loadKDString("工序计划[%1$s]合并单失败:工序分录第[%2$s]行加工类型为委外加工，建议供应商不一致。", "ManuftecMergeChecker_39", "mmc-sfc-business", new Object[0]), billNo, seq));
                    }
                }

                // 工序活动分录
                DynamicObjectCollection actsubentrys = entry.getDynamicObjectCollection("actsubentryentity");
                // Activity sub-entries are compared only by row count against the bucket's first
                // row. For example, 2 activity rows against 3 throws, naming the later row's plan
                // and seq.
                if (i != 0 && actsubentrySize != (actsubentrys.size())) {
                    throw new KDBizException(String.format(ResManager.
                            loadKDString("工序计划[%1$s]合并单失败:工序分录行[%2$s]的工序活动分录行数不一致。", "ManuftecMergeChecker_40", "mmc-sfc-business", new Object[0]), billNo, seq));
                }
            }
        }
    }

    /**
     * Compares one plan's head with the plans before it by adding its values to caller-owned sets
     * that accumulate across calls. The check order decides which message wins when several fields
     * differ: org, bill type, material, configured code, track number, plan type, bill status,
     * process route, transaction type, BOM version, then base unit.
     */
    private static void checkManuftechHead(Set<Object> orgSet, Set<Object> billTypeSet, Set<String> planTypeSet, Set<String> billStatusSet, Set<Object> transactionSet,
        Set<Object> productSet, Set<Object> configCodeSet, Set<Object> trackNumberCodeSet, Set<Object> baseUnitSet, Set<Object> bomSet, Set<Object> processRouteSet, DynamicObject manuftech, String billNo) {
        // 生产组织可能为空，需要转ID来进行判断！
        DynamicObject orgObject = manuftech.get("org") == null ? null : manuftech.getDynamicObject("org");
        // Reference fields are compared by primary key; a missing org is recorded as 0L, so two
        // plans without an org agree.
        if (orgObject != null) {
            orgSet.add(orgObject.getPkValue());
        } else {
            orgSet.add(0L);
        }
        // Reports the plan whose value first breaks agreement. Plan A with org 100 and plan B with
        // org 200 leave the set holding two keys when B is checked, so B's bill number is shown.
        if (orgSet.size() > 1) {
            throw new KDBizException(String.format(ResManager.
                    loadKDString("工序计划[%1$s]合并单失败:生产组织不一致。", "ManuftecMergeChecker_41", "mmc-sfc-business", new Object[0]), billNo));
        }
        // 单据类型可能为空，需要转ID来进行判断！
        DynamicObject billType = manuftech.get("billtype") == null ? null : manuftech.getDynamicObject("billtype");
        // Bill type, material, configured code and track number use the same pk-or-0L pattern as
        // the org.
        if (billType != null) {
            billTypeSet.add(billType.getPkValue());
        } else {
            billTypeSet.add(0L);
        }
        if (billTypeSet.size() > 1) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("工序计划[%1$s]合并单失败:单据类型不一致。", "ManuftecMergeChecker_42", "mmc-sfc-business", new Object[0]), billNo));
        }
        // 产品代码可能为空，需要转ID来进行判断！
        DynamicObject material = manuftech.get("material") == null ? null : manuftech.getDynamicObject("material");
        if (material != null) {
            productSet.add(material.getPkValue());
        } else {
            productSet.add(0L);
        }
        if (productSet.size() > 1) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("工序计划[%1$s]合并单失败:产品编码不一致。", "ManuftecMergeChecker_43", "mmc-sfc-business", new Object[0]), billNo));
        }

        // 配置号可能为空
        DynamicObject configuredcode = manuftech.get("configuredcode") == null ? null : manuftech.getDynamicObject("configuredcode");
        if (configuredcode != null) {
            configCodeSet.add(configuredcode.getPkValue());
        } else {
            configCodeSet.add(0L);
        }
        if (configCodeSet.size() > 1) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("工序计划[%1$s]合并单失败:配置号不一致。", "ManuftecMergeChecker_44", "mmc-sfc-business", new Object[0]), billNo));
        }

        // 跟踪号可能为空
        DynamicObject tracknumber = manuftech.get("tracknumber") == null ? null : manuftech.getDynamicObject("tracknumber");
        if (tracknumber != null) {
            trackNumberCodeSet.add(tracknumber.getPkValue());
        } else {
            trackNumberCodeSet.add(0L);
        }
        if (trackNumberCodeSet.size() > 1) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("工序计划[%1$s]合并单失败:跟踪号不一致。", "ManuftecMergeChecker_45", "mmc-sfc-business", new Object[0]), billNo));
        }

        // 计划类型
        String plantype = manuftech.get("plantype") == null ? "" : manuftech.getString("plantype");
        // The plan type is compared as a string, with null becoming "".
        planTypeSet.add(plantype);
        if (planTypeSet.size() > 1) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("工序计划[%1$s]合并单失败:计划类型不一致。", "ManuftecMergeChecker_46", "mmc-sfc-business", new Object[0]), billNo));
        }

        // 单据状态
        String billStatus = manuftech.get("billstatus") == null ? "" : manuftech.getString("billstatus");
        // The bill status is compared the same way, as a string with null becoming "".
        billStatusSet.add(billStatus);
        if (billStatusSet.size() > 1) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("工序计划[%1$s]合并单失败:单据状态不一致。", "ManuftecMergeChecker_47", "mmc-sfc-business", new Object[0]), billNo));
        }

        // 工艺路线可能为空，需要转ID来判断
        DynamicObject processroute = manuftech.get("processroute") == null ? null : manuftech.getDynamicObject("processroute");
        // The process route and transaction type are compared by pk, with null recorded as 0L.
        if (processroute != null) {
            processRouteSet.add(processroute.getPkValue());
        } else {
            processRouteSet.add(0L);
        }
        if (processRouteSet.size() > 1) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("工序计划[%1$s]合并单失败:工艺路线不一致。", "ManuftecMergeChecker_48", "mmc-sfc-business", new Object[0]), billNo));
        }

        // 生产事务类型可能为空，需要转ID来判断
        DynamicObject transaction = manuftech.get("transactiontype") == null ? null : manuftech.getDynamicObject("transactiontype");
        if (transaction != null) {
            transactionSet.add(transaction.getPkValue());
        } else {
            transactionSet.add(0L);
        }
        if (transactionSet.size() > 1) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("工序计划[%1$s]合并单失败:生产事务类型不一致。", "ManuftecMergeChecker_49", "mmc-sfc-business", new Object[0]), billNo));
        }

        // BOM版本
        String bomversion = manuftech.get("bomversion") == null ? "" : manuftech.getString("bomversion");
        // The BOM version is read as a string, not a referenced object, so bomSet compares text
        // and a null version becomes "".
        bomSet.add(bomversion);
        if (bomSet.size() > 1) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("工序计划[%1$s]合并单失败:BOM版本不一致。", "ManuftecMergeChecker_50", "mmc-sfc-business", new Object[0]), billNo));
        }

        // 基本单位可能为空
        DynamicObject baseunit = manuftech.get("baseunit") == null ? null : manuftech.getDynamicObject("baseunit");
        if (baseunit != null) {
            baseUnitSet.add(baseunit.getPkValue());
        } else {
            baseUnitSet.add(0L);
        }
        // This is the last head check; returning normally means this plan matches every earlier
        // plan on all eleven head fields.
        if (baseUnitSet.size() > 1) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("工序计划[%1$s]合并单失败:基本单位不一致。", "ManuftecMergeChecker_51", "mmc-sfc-business", new Object[0]), billNo));
        }
    }

}
