/*
 * Builds process report bills (sfc_processreportbill) by pushing a process plan (sfc_manftech)
 * through a conversion rule, and reverses summary entries of an existing report bill.
 * createReportBill checks the order number and quantities, resolves exactly one plan operation
 * entry and pushes it. It then gives any bill missing a number an id and an autoapi- number,
 * writes the summary quantities, person rows and activity rows into the first summary row, saves,
 * and returns the bill numbers. reportChargeAgainst finds one report bill through
 * getReportEntryIdSet, checks the reversal and booking dates, and reverses each matched summary
 * entry through ChargeAgainstUtil. Errors found before the push come back as a failure map with an
 * sfc error code; failures after the push throw KDBizException.
 */
package kd.mmc.sfc.business.manuftech;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.SystemCallParamHelper;
import kd.bd.mpdm.business.mftcommon.impl.MftCommonBusinessImpl;
import kd.bd.mpdm.common.manuftech.ChargeAgainstUtil;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/** 
 * 创建报工单业务类
 */

public class SfcCreateProcessReportBusiness extends MftCommonBusinessImpl {

    /**
     * Shared logger; it records each push request and its failure text, and the parse failures
     * caught in getFormatDate.
     */
    private static final Log logger = LogFactory.getLog(SfcCreateProcessReportBusiness.class);

    /**
     * 创建报工单业务方法
     * @param orderBillno 生产工单编号
     * @param oprparent 工序序列（非制式工序工序序列为空，参数传空）
     * @param oprno 工序序号
     * @param staffreport 人员汇报依据
     * @param sumParamList 汇报汇总参数
     * @param personParamList 汇报人员参数
     * @param activeParamList 汇报活动参数
     * @param botpID 转换规则标识
     * @return 返回结果信息
     */
    public Map<String, Object> createReportBill(String orderBillno, String oprparent, String oprno, String staffreport,
                                                List<Map<String, Object>> sumParamList, List<Map<String, Object>> personParamList,
                                                List<Map<String, Object>> activeParamList, String botpID){

        // 生产工单单据号非空控制
        if(StringUtils.isEmpty(orderBillno)){
            // An empty order number ends the call before any query, returning a failure map with
            // code sfc.100001.
            String errorString = ResManager.loadKDString("传入的生产工单单据号不允许为空!", "SfcCreateProcessReportBusiness_01", "mmc-sfc-business");
            String errorCode = "sfc.100001";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }

        /*
         * 根据生产工单单据号及工序序列、工序号如果无法关联到工序计划单，则提示对应的信息
         */

        Map<String, Object> sfcMap = QuerySfcUtils.getSfcMap(orderBillno, oprparent, oprno);
        // The lookup result carries plan bill ids under sfcIdSet and operation entry ids under
        // sfcEntryIdSet; an empty map and an empty or absent bill id set both give the same
        // message and code sfc.100002.
        if(sfcMap.isEmpty()){
            String errorString = String.format(
                    ResManager.loadKDString(
                            "传入的生产工单单据号[%1$s]及工序序列[%2$s]、工序号[%3$s]无法在系统找到对应的工序计划单据信息!", "SfcCreateProcessReportBusiness_02", "mmc-sfc-business")
                    ,orderBillno, oprparent, oprno);
            String errorCode = "sfc.100002";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }

        Set<Long> sfcIDSet = (Set<Long>)sfcMap.get("sfcIdSet");
        Set<Long> sfcEntryIdSet = (Set<Long>)sfcMap.get("sfcEntryIdSet");
        if(null == sfcIDSet || sfcIDSet.isEmpty()){
            String errorString = String.format(
                    ResManager.loadKDString(
                            "传入的生产工单单据号[%1$s]及工序序列[%2$s]、工序号[%3$s]无法在系统找到对应的工序计划单据信息!", "SfcCreateProcessReportBusiness_02", "mmc-sfc-business")
                    ,orderBillno, oprparent, oprno);
            String errorCode = "sfc.100002";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }
        //如果查找多个工序计划单，则提示"传入的生产工单单据号[%1$s]及工序序列[%2$s]、工序号[%3$s]在系统中存在多张工序计划工序信息!"
        if(sfcEntryIdSet.size() > 1){
            // Only the entry id set decides uniqueness: more than one matching operation entry is
            // rejected so that a single plan entry is pushed, while the bill id set only has to be
            // non-empty.
            String errorString = String.format(
                    ResManager.loadKDString(
                            "传入的生产工单单据号[%1$s]及工序序列[%2$s]、工序号[%3$s]在系统中存在多张工序计划工序信息!", "SfcCreateProcessReportBusiness_03", "mmc-sfc-business")
                    ,orderBillno, oprparent, oprno);
            String errorCode = "sfc.100003";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }

        // Logs the order number, operation sequence, operation number and rule id of each push
        // request.
        logger.info("工序计划生成工序汇报单:" +orderBillno +"-"+ oprparent +"-"+ oprno +"-"+ botpID);

        /*
         * 开始下推
         */
        List<ListSelectedRow> needPushRows = new ArrayList<ListSelectedRow>(16);
        // With the checks above passed, the first element of each set names the plan bill and its
        // operation entry to push.
        Long sfcId = sfcIDSet.iterator().next();
        Long sfcEntryId = sfcEntryIdSet.iterator().next();

        if(!isEmptyList(sumParamList)){
            // 循环处理sumParamList的记录说明本次的汇报记录里存在汇报汇总的信息
            for(int i = 0; i < sumParamList.size(); i++){
                // This first pass only validates every summary map before anything is pushed, so a
                // bad map returns a failure map and leaves no generated bill behind. Completed
                // quantity must be strictly positive; the other five quantities may be zero but
                // not negative.
                Map<String, Object> listMap = sumParamList.get(i);
                //完工数量检查
                BigDecimal compQty = getCompletQty(listMap);
                if(compQty.compareTo(BigDecimal.ZERO) <= 0){
                    String errorString = String.format(
                            ResManager.loadKDString(
                                    "传入的汇报数量[%1$s]小于等于0." , "SfcCreateProcessReportBusiness_04", "mmc-sfc-business")
                            ,compQty);
                    String errorCode = "sfc.100004";
                    return genReturnMap(errorString, Boolean.FALSE, errorCode);
                }
                //合格\让步数量
                BigDecimal qualifyQty = getQualifyQty(listMap);
                //工废数量
                BigDecimal workWasteqty = getWorkWasteqty(listMap);
                //料废数量
                BigDecimal scrapQty = getScrapQty(listMap);
                //待检数量
                BigDecimal receiveqty = getReceiveQty(listMap);
                //返工数量
                BigDecimal reworkQty = getReworkQty(listMap);

                //所有数量存在小于0的，则不允许
                if(qualifyQty.compareTo(BigDecimal.ZERO) < 0 || workWasteqty.compareTo(BigDecimal.ZERO) < 0
                        || scrapQty.compareTo(BigDecimal.ZERO) < 0 ||receiveqty.compareTo(BigDecimal.ZERO) < 0
                        || reworkQty.compareTo(BigDecimal.ZERO) < 0){
                    // Negative values are rejected as a group with one message and code sfc.100005
                    // that does not say which quantity failed.
                    String errorString = ResManager.loadKDString(
                            "传入的(合格、工废、料废、让步、返工)数量存在小于0的数据，请查证.", "SfcCreateProcessReportBusiness_05", "mmc-sfc-business");
                    String errorCode = "sfc.100005";
                    return genReturnMap(errorString, Boolean.FALSE, errorCode);
                }

            }
            // 汇报汇总信息的合格后，一次性根据汇总信息的数量下推
            ListSelectedRow srcBil = new ListSelectedRow(sfcId);
            // The push selects one row of the plan's oprentryentity entry; both branches build the
            // same selection, so the summary list only decides whether the validation pass runs.
            srcBil.setEntryEntityKey("oprentryentity");
            srcBil.setEntryPrimaryKeyValue(sfcEntryId);
            needPushRows.add(srcBil);
        }
        else{
            // 本次的汇报记录里不存在汇报汇总的信息
            ListSelectedRow srcBil = new ListSelectedRow(sfcId);
            srcBil.setEntryEntityKey("oprentryentity");
            srcBil.setEntryPrimaryKeyValue(sfcEntryId);
            needPushRows.add(srcBil);
        }

        if(needPushRows.isEmpty()){
            return genReturnMap("no push datas", Boolean.TRUE, "0");
        }

        // 执行下推操作
        PushArgs pushArgs = genPushArgs("sfc_manftech", "sfc_processreportbill", botpID);
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("sfc_processreportbill");
        // From here on, failures throw rather than return a map; a failed push carries the
        // conversion error text in the ErrorCode message.
        if(!pushResult.isSuccess()){
            logger.info("工序计划生成工序汇报单失败:" + getErrByRes(pushResult));
            throw new KDBizException(new ErrorCode("createReportBill",
                    getErrByRes(pushResult)),
                new Object[0]);
        }
        // Target bills are loaded with their referenced data against the report bill metadata so
        // the later set calls work on full objects; an empty result means the rule produced no
        // bill and is reported with the order number.
        List<DynamicObject> targetBillObjs =
            pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        if(targetBillObjs.isEmpty()){
            String errorString = String.format(
                    ResManager.loadKDString(
                            "工序汇报单未生成，请检查工序计划-工序汇报单的转换规则！[%1$s]", "SfcCreateProcessReportBusiness_06", "mmc-sfc-business")
                    ,orderBillno);
            throw new KDBizException(new ErrorCode("createReportBill",
                    errorString),
                new Object[0]);
        }

        // 根据汇报标准判断人员汇报依据的实际来源
        String staffreportNew = "";

        ORM orm = ORM.create();
        // One id is reserved per generated bill up front, and k walks the same order as the loop,
        // so bill n uses genLongIds[n] only if it has no billno and its id is null or 0. For
        // example a bill with id 0 and reserved id 123 gets id 123 and bill number autoapi-123.
        long[] genLongIds = orm.genLongIds("sfc_processreportbill", targetBillObjs.size());
        int k = 0;
        for(DynamicObject targetBill : targetBillObjs){
            // 根据传入的“人员汇报依据”不为空，则用传入的最优先
            if(!StringUtils.isEmpty(staffreport)){
                // A non-empty caller value overrides whatever the conversion rule put in
                // staffreport.
                targetBill.set("staffreport", staffreport);
            }

            // After the loop this holds the staffreport of the last bill, which then chooses
            // between quantity and proportion for every person row.
            staffreportNew = targetBill.getString("staffreport");

            if(StringUtils.isEmpty(targetBill.getString("billno"))){
                Long targetBillId = targetBill.getLong("id");
                if(targetBillId == null || targetBillId.equals(0L)){
                    targetBillId = genLongIds[k];
                    targetBill.set("id", targetBillId);
                }
                String newBillno = "autoapi-" + targetBillId;
                targetBill.set("billno", newBillno);
            }
            k++;
        }

        // 循环sumParamList中的数据写入到报工单的汇总单据体行
        if(!isEmptyList(sumParamList)){
            for(int i = 0; i < sumParamList.size(); i++){
                Map<String, Object> listMap = sumParamList.get(i);
                // getReportSumEntry returns the same first summary row on each call, so each
                // summary map overwrites the values set by the previous one rather than adding to
                // them.
                DynamicObject reportSumEntryDy = getReportSumEntry(targetBillObjs);
                if(reportSumEntryDy == null){
                    String errorString = ResManager.loadKDString(
                            "生成的工序汇报单不存在分录数据!", "SfcCreateProcessReportBusiness_07", "mmc-sfc-business");
                    throw new KDBizException(new ErrorCode("createReportBill",
                            errorString),
                        new Object[0]);
                }

                //完工数量检查
                BigDecimal completqtyNew = getCompletQty(listMap);
                // completqty on the generated row is the reportable quantity the conversion filled
                // in; a request above it throws, and a request below it lowers the row to the
                // request. For example reportable 100 with a request of 60 leaves 60 on the row.
                BigDecimal completqty = reportSumEntryDy.getBigDecimal("completqty");
                //从来源单据分录中取可汇报数量存入
                // TODO 这里要注意多制式的情况需要根据工序号去匹配到来源单Entry
                if(completqty.compareTo(completqtyNew) < 0){
                    String errorString = String.format(
                            ResManager.loadKDString(
                                    "生成的工序汇报单的可汇报数量[%1$s]小于本次待汇报数量[%2$s]"
                                    , "SfcCreateProcessReportBusiness_08", "mmc-sfc-business")
                            , completqty, completqtyNew);
                    throw new KDBizException(new ErrorCode("createReportBill",
                            errorString),
                        new Object[0]);
                }
                //若生成的工序汇报单的可汇报数量大于本次待汇报数量，则自动修改生成的工序汇报单的可汇报数量等于本次待汇报数量
                if(completqty.compareTo(completqtyNew) > 0){
                    reportSumEntryDy.set("completqty", completqtyNew);
                }

                //合格数量检查
                BigDecimal qualifyQty = getQualifyQty(listMap);
                //工废数量
                BigDecimal workWasteqty = getWorkWasteqty(listMap);
                //料废数量
                BigDecimal scrapQty = getScrapQty(listMap);
                //待检数量
                BigDecimal receiveqty = getReceiveQty(listMap);
                //返工数量
                BigDecimal reworkQty = getReworkQty(listMap);

                // Each quantity is written as given and then capped at the requested completed
                // quantity; with a request of 60, a qualified quantity of 70 is stored as 60 while
                // 40 stays 40.
                reportSumEntryDy.set("qualifyqty", qualifyQty);
                if(qualifyQty.compareTo(completqtyNew) > 0){
                    reportSumEntryDy.set("qualifyqty", completqtyNew);
                }

                reportSumEntryDy.set("receiveqty", receiveqty);
                if(receiveqty.compareTo(completqtyNew) > 0){
                    reportSumEntryDy.set("receiveqty", completqtyNew);
                }

                reportSumEntryDy.set("workwasteqty", workWasteqty);
                if(workWasteqty.compareTo(completqtyNew) > 0){
                    reportSumEntryDy.set("workwasteqty", completqtyNew);
                }

                reportSumEntryDy.set("scrapqty", scrapQty);
                if(scrapQty.compareTo(completqtyNew) > 0){
                    reportSumEntryDy.set("scrapqty", completqtyNew);
                }

                reportSumEntryDy.set("reworkqty", reworkQty);
                if(reworkQty.compareTo(completqtyNew) > 0){
                    reportSumEntryDy.set("reworkqty", completqtyNew);
                }

                // junkqty is scrap plus work waste, capped the same way: scrap 5 and work waste 3
                // store 8, and with a request of 6 they store 6. Each component is capped on its
                // own, not against the others.
                reportSumEntryDy.set("junkqty", scrapQty.add(workWasteqty));
                if((scrapQty.add(workWasteqty)).compareTo(completqtyNew) > 0){
                    reportSumEntryDy.set("junkqty", completqtyNew);
                }
            }
        }
        // 循环personParamList中的数据写入到报工单的汇总单据体行中的制造人员分录之中
        if(!isEmptyList(personParamList)){
            for(int i = 0; i < personParamList.size(); i++){
                Map<String, Object> listMap = personParamList.get(i);
                // Person rows, and later activity rows, are appended to child collections of that
                // same first summary row.
                DynamicObject reportSumEntryDy = getReportSumEntry(targetBillObjs);
                if(reportSumEntryDy == null){
                    String errorString = ResManager.loadKDString(
                            "生成的工序汇报单不存在分录数据!", "SfcCreateProcessReportBusiness_07", "mmc-sfc-business");
                    throw new KDBizException(new ErrorCode("createReportBill",
                            errorString),
                        new Object[0]);
                }
                // A person code that does not resolve to a manufacturing person throws, showing
                // the raw userno value from the map.
                DynamicObject manuPerson = getManuPerson(listMap);
                if(manuPerson == null){
                    String errorString = String.format(
                            ResManager.loadKDString(
                                    "汇报人员分录中传入的人员编码[%1$s]在制造人员信息中不存在!"
                                    , "SfcCreateProcessReportBusiness_14", "mmc-sfc-business")
                            , listMap.get("userno"));
                    throw new KDBizException(new ErrorCode("createReportBill",
                            errorString),
                        new Object[0]);
                }
                // Both values are read for every map but only one is stored: qtyfield when the
                // bill's staffreport is qty, proportion for any other value including empty.
                BigDecimal qtyfield = getPersonQtyField(listMap);
                BigDecimal proportion = getPersonProption(listMap);

                DynamicObject personReportDy =
                    reportSumEntryDy.getDynamicObjectCollection("childreportentity").addNew();
                personReportDy.set("userno", manuPerson);
                // 判断人员汇报的依据是按数量还是按比例
                if("qty".equals(staffreportNew)){
                    personReportDy.set("qtyfield", qtyfield);
                }
                else{
                    personReportDy.set("proportion", proportion);
                }
            }
        }

        // 循环activeParamList中的数据写入到报工单的汇总单据体行中的活动分录之中
        if(!isEmptyList(activeParamList)){
            for(int i = 0; i < activeParamList.size(); i++){
                Map<String, Object> listMap = activeParamList.get(i);
                DynamicObject reportSumEntryDy = getReportSumEntry(targetBillObjs);
                if(reportSumEntryDy == null){
                    String errorString = ResManager.loadKDString(
                            "生成的工序汇报单不存在分录数据!", "SfcCreateProcessReportBusiness_07", "mmc-sfc-business");
                    throw new KDBizException(new ErrorCode("createReportBill",
                            errorString),
                        new Object[0]);
                }
                // 活动
                DynamicObject repactivity = getRepactivity(listMap);
                // The activity is mandatory: a null lookup throws whether the code was absent or
                // unknown.
                if(repactivity == null){
                    String errorString = String.format(
                            ResManager.loadKDString(
                                    "活动分录中传入的活动编码[%1$s]在工序活动定义中不存在!"
                                    , "SfcCreateProcessReportBusiness_15", "mmc-sfc-business")
                            , listMap.get("repactivity"));
                    throw new KDBizException(new ErrorCode("createReportBill",
                            errorString),
                        new Object[0]);
                }
                // 资源
                DynamicObject represources = getRepresources(listMap);
                // Resource and formula are optional: a null lookup fails only when a non-empty
                // code was supplied, and an absent or empty code leaves the field unset on the new
                // row.
                if(represources == null && listMap.get("represources") != null
                        && !"".equals(listMap.get("represources"))){
                    String errorString = String.format(
                            ResManager.loadKDString(
                                    "活动分录中传入的资源编码[%1$s]在资源维护中不存在!"
                                    , "SfcCreateProcessReportBusiness_16", "mmc-sfc-business")
                            , listMap.get("represources"));
                    throw new KDBizException(new ErrorCode("createReportBill",
                            errorString),
                        new Object[0]);
                }
                // 活动公式
                DynamicObject actstandardformula = getActstandardformula(listMap);
                if(actstandardformula == null && listMap.get("actstandardformula") != null
                        && !"".equals(listMap.get("actstandardformula"))){
                    String errorString = String.format(
                            ResManager.loadKDString(
                                    "活动分录中传入的活动公式编码[%1$s]在工序活动公式中不存在!"
                                    , "SfcCreateProcessReportBusiness_17", "mmc-sfc-business")
                            , listMap.get("actstandardformula"));
                    throw new KDBizException(new ErrorCode("createReportBill",
                            errorString),
                        new Object[0]);
                }
                // 标准数量
                BigDecimal repbaseqty = getRepbaseqty(listMap);
                // 活动数量
                BigDecimal repactualqty = getRepactualqty(listMap);
                // 实际开工时间
                Date repActualBegintime = getActualBeginTime(listMap);
                // 实际完工时间
                Date repActualEndtime = getActualEndTime(listMap);

                // Both quantities are set unconditionally from their getters; formula, resource
                // and actual times are set only when they resolved to a value.
                DynamicObject activeReportDy =
                    reportSumEntryDy.getDynamicObjectCollection("repsubentryentity").addNew();
                activeReportDy.set("repbaseqty", repbaseqty);
                activeReportDy.set("repactualqty", repactualqty);
                if(actstandardformula != null){
                    activeReportDy.set("actstandardformula", actstandardformula);
                }
                if(represources != null){
                    activeReportDy.set("represources", represources);
                }
                activeReportDy.set("repactivity", repactivity);
                // 有传入的话就写入
                if(repActualBegintime != null){
                    activeReportDy.set("repactualbegintime", repActualBegintime);
                }
                if(repActualEndtime != null){
                    activeReportDy.set("repactualfinishtime", repActualEndtime);
                }
            }
        }

        // 执行保存操作
        OperateOption option = OperateOption.create();
        // 忽略警告提示
        option.setVariableValue("ignorewarn", "true");
        // 忽略交互提示
        option.setVariableValue("ignoreinteraction", "true");
        // The two option variables switch off warnings and interactive confirmations so the save
        // cannot stop to ask a user; all generated bills are saved in one call, and any failure
        // throws with the detail text from OrderOpUtils.
        OperationResult saveOperate = SaveServiceHelper.saveOperate("sfc_processreportbill",
            targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]), option);

        // 保存不成功则抛出错误
        if(!saveOperate.isSuccess()){
            throw new KDBizException(new ErrorCode("createReportBill",
                    String.format(
                            ResManager.loadKDString(
                                    "操作失败,保存工序汇报单出现异常：%1$s", "SfcCreateProcessReportBusiness_12", "mmc-sfc-business")
                            ,OrderOpUtils.getErrDetail(saveOperate))),
                new Object[0]);
        }

        // 返回工序汇报单编号
        String targetBillNoStr = getTargetBillNoString(targetBillObjs);
        // On success the message slot of the result map carries the generated bill numbers, with
        // code 0.
        return genReturnMap(targetBillNoStr, Boolean.TRUE, "0");
    }

    /**
     * 获取下推生成的工序汇报单的汇总分录
     * 
     * @param targetBillObjs 下推生成的工序汇报单
     * @return 最后一张单据的汇总分录首行
     */
    private DynamicObject getReportSumEntry(List<DynamicObject> targetBillObjs){
        // Every bill is visited but only the last assignment survives, so the result is the first
        // sumentry row of the last bill, or null when the list is empty.
        DynamicObject dy = null;
        for(DynamicObject targetBillObj : targetBillObjs){
            DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("sumentry");
            // 取汇总分录首行
            dy = coll.get(0);
        }
        return dy;
    }

    /**
     * 工序汇报单填报数据冲销接口函数
     * 
     * 一次只能冲销一张工序汇报单（工序汇报单参数是必输）
     * 如果是传入工序汇报单的编号“单据号”+生产工单单据号+工序号，则是冲销当前汇报单据号、工单编号与工序号一致的数据
     * 
     * 传入工序汇报单单据号+生产工单单据号，则是冲销当前汇报单据号与工单编号一致的数据
     * 传入工序汇报单单据号，则是冲销当前汇报单据号的数据
     * 
     * @param reportbillno 工序汇报单单据编号
     * @param orderbillno 生产工单编号
     * @param oprno 工序序号
     * @param careason 冲销原因
     * @param cadate 冲销日期
     * @param cabookdate 记账日期
     */
    public Map<String, Object> reportChargeAgainst(String reportbillno, String orderbillno, String oprno,
            String careason, String cadate, String cabookdate){
        // 根据传入的工序汇报单编号，生产工单单据号，以及工序单号，取出当前这些单据的汇总分录集合
        Map<Long, Set<Long>> reportMap = getReportEntryIdSet(reportbillno, orderbillno, oprno);
        // reportMap maps each matching bill id to its matching summary entry ids; no match returns
        // sfc.100001 and more than one bill returns sfc.100002, so exactly one bill goes on.
        if(reportMap == null || reportMap.isEmpty()){
            String errorString = String.format(ResManager.loadKDString(
                    "依据工序汇报单号[%1$s]及生产工单号[%2$s]、工序号[%3$s]无法检索到对应的工序汇报单信息!",
                    "SfcCreateProcessReportBusiness_21", "mmc-sfc-business"), reportbillno, orderbillno, oprno);
            String errorCode = "sfc.100001";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }
        // 若检索到不唯一的报工单
        if(reportMap.size() > 1){
            String errorString = String.format(ResManager.loadKDString(
                    "依据工序汇报单号[%1$s]及生产工单号[%2$s]、工序号[%3$s]检索到了多张工序汇报单，不允许!",
                    "SfcCreateProcessReportBusiness_22", "mmc-sfc-business"), reportbillno, orderbillno, oprno);
            String errorCode = "sfc.100002";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }

        // The single key is taken by iterating the one-entry map.
        Long reportID = 0L;
        for(Map.Entry<Long, Set<Long>> eMap : reportMap.entrySet()){
            reportID = eMap.getKey();
        }

        // 如果传入的工序如果存在多个，则逐一进行
        Set<Long> reportEntryIDSet = reportMap.get(reportID);
        // 先做检查
        Date cxDate = getFormatDate(cadate);
        // cadate must parse as yyyy-MM-dd; a null and an unparsable value both come back null here
        // and get the same must-not-be-empty message.
        if(cxDate == null){

            String errorString = ResManager.loadKDString("传入的冲销日期不允许为空!", "SfcCreateProcessReportBusiness_23", "mmc-sfc-business");
            String errorCode = "sfc.100003";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }
        Date bookDate = getFormatDate(cabookdate);
        // When the application parameter INV0004 is enabled, the book date is forced to the
        // reversal date and the caller's cabookdate is ignored, even if it would not parse.
        if(SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0004")){
            bookDate = cxDate;
        }
        // 传入的记账日期无法解析
        if(bookDate == null && !StringUtils.isEmpty(cabookdate)){
            // Reached only when the parameter is off and a cabookdate was given but did not parse.
            String errorString = String.format(ResManager.loadKDString("传入的记账日期[%1$s]格式不正确!", "SfcCreateProcessReportBusiness_27", "mmc-sfc-business"), cabookdate);
            String errorCode = "sfc.100003";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }
        // 记账日期为空，则=冲销日期
        if(bookDate == null){
            // An absent book date defaults to the reversal date, which then passes the following
            // before-check.
            bookDate = cxDate;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The book date may equal the reversal date but not precede it; both come from yyyy-MM-dd
        // parses at midnight, so the comparison is by day.
        if(bookDate.before(cxDate)){
            String errorString = String.format(
                    ResManager.loadKDString("当前记账日期[%1$s]小于冲销日期[%2$s]，冲销失败，请修改记账日期。", "SfcCreateProcessReportBusiness_24", "mmc-sfc-business"),
                    sdf.format(bookDate), sdf.format(cxDate));
            String errorCode = "sfc.100004";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }

        // The report bill is loaded in full to read its report date and its summary rows with
        // their seq values.
        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(reportID, "sfc_processreportbill");
        Date billReportdate = srcBill.getDate("reportdate");
        // Rejects with sfc.100005 a book date earlier than the source bill's report date; a bill
        // without a report date skips this check.
        if(null != billReportdate && bookDate.before(DateUtils.getShortDate(billReportdate))){
            String errorString = String.format(ResManager.loadKDString("记账日期[%1$s]不能在源单日期[%2$s]之前!", "SfcCreateProcessReportBusiness_25", "mmc-sfc-business"),
                sdf.format(bookDate), sdf.format(DateUtils.getShortDate(billReportdate)));
            String errorCode = "sfc.100005";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }
        // bookDate comes from a yyyy-MM-dd parse and so falls at midnight; the report date is
        // compared by day too, as the message shows it, so a reversal booked on the report's own
        // day passes.
        if(null != billReportdate && bookDate.before(DateUtils.getShortDate(billReportdate))){
            String errorString = String.format(
                    ResManager.loadKDString("当前记账日期[%1$s]小于源单记账日期[%2$s]，冲销失败，请修改记账日期。", "SfcCreateProcessReportBusiness_26", "mmc-sfc-business"),
                    sdf.format(bookDate), sdf.format(DateUtils.getShortDate(billReportdate)));
            String errorCode = "sfc.100006";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }

        // For each matched entry id the summary row with that primary key is found, and its seq
        // goes to ChargeAgainstUtil.startCaService with the reason and both dates. Each returned
        // number is followed by a space, so results A and B give "A B ".
        DynamicObjectCollection objCols = srcBill.getDynamicObjectCollection("sumentry");
        StringBuilder billStr = new StringBuilder();
        for(Long entryID : reportEntryIDSet){
            for(DynamicObject sumentry : objCols){
                if(sumentry.getPkValue().equals(entryID)){
                    String entrySeq = sumentry.getString("seq");
                    String cxBillNo = ChargeAgainstUtil.startCaService(srcBill, entrySeq, careason, cxDate, bookDate);
                    // 生成的冲销单号段落
                    billStr.append(cxBillNo).append(' ');
                }
            }
        }
        return genReturnMap(billStr.toString(), Boolean.TRUE, "0");
    }

    // 日期格式化方法
    private Date getFormatDate(String dates){
        // A null input returns null without parsing. A new formatter is built per call and is
        // lenient by default, so an out-of-range day rolls into the next month, and text after a
        // valid yyyy-MM-dd prefix is ignored.
        if(dates == null){
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try{
            return sdf.parse(dates);
        }
        catch(ParseException e){
            // A parse failure is logged and returns null. The caller then treats the reversal date
            // as missing and rejects a book date that was given but did not parse.
            logger.info("ParseException", e);
        }
        return null;
    }

    /**
     * 根据传入的工序汇报单编号，生产工单单据号，以及工序单号，取出当前这些单据的汇总分录集合
     * 
     * @param reportbillno 传入的工序汇报单编号
     * @param orderbillno 生产工单单据号
     * @param oprno 工序单号
     * @return 汇报单ID与其汇总分录ID集合
     */
    private Map<Long, Set<Long>> getReportEntryIdSet(String reportbillno, String orderbillno, String oprno){

        // Keyed by bill id, each value holding the ids of that bill's summary rows that met the
        // filter.
        Map<Long, Set<Long>> reportMap = new HashMap<Long, Set<Long>>(16);
        String selectFields = "sumentry.id entryid,id ";

        // billno always filters; the order number and operation number narrow the summary rows
        // only when non-empty.
        QFilter qFilter = new QFilter("billno", "=", reportbillno);
        if(!StringUtils.isEmpty(orderbillno)){
            qFilter.and(new QFilter("sumentry.manufacturenun", "=", orderbillno));
        }
        if(!StringUtils.isEmpty(oprno)){
            qFilter.and(new QFilter("sumentry.oprno", "=", oprno));
        }

        // Each row is one summary entry with its bill id, and rows of the same bill merge into one
        // set: rows of bill 7 with entries 11 and 12 give {7=[11, 12]}. The DataSet is closed by
        // try-with-resources.
        try(DataSet ds = QueryServiceHelper.queryDataSet("mmc-SfcCreateProcessReportBusiness-getReportEntryData",
            "sfc_processreportbill", selectFields, new QFilter[] {qFilter}, "");){
            Long entryid;
            Long id;
            Set<Long> entryIDSet;
            for(Row row : ds){
                entryid = row.getLong("entryid");
                id = row.getLong("id");
                entryIDSet = reportMap.get(id);
                if(entryIDSet == null){
                    entryIDSet = new HashSet<Long>(16);
                }
                entryIDSet.add(entryid);
                reportMap.put(id, entryIDSet);
            }
        }
        return reportMap;
    }
}
