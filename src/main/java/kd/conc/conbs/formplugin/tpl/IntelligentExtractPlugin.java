/*
 * Shows the progress and result of an intelligent extraction for a source bill, and hands the
 * confirmed result back to the page that opened it. The source entity and bill id come from the
 * custom parameters; the bill id falls back to the parent view's id. Each tick of the progress bar
 * loads the newest extraction record and pushes a JSON payload to the custom control. An app-cache
 * flag keyed "<entity>_<billId>_extract_end" switches the page between two phases. While the flag
 * is unset, polling runs and custom-control events are ignored; once releaseResource sets it,
 * polling stops and "fillForm" and "propertychanged" events are handled.
 */
package kd.conc.conbs.formplugin.tpl;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.conc.conbs.business.helper.IntelligentExtractHelper;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.business.service.extract.ExtractRecordAnalysisService;

/**
 * @description:智能提取插件
 */
public class IntelligentExtractPlugin extends AbstractBillPlugIn implements ProgresssListener {


    private static final Log logger = LogFactory.getLog(IntelligentExtractPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Subscribes to this progress bar so that onProgress gets its ticks; afterBindData starts
        // the bar.
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String event = e.getEventName();
        String eventArgs = e.getEventArgs();
        logger.info("customEvent event : " + event + ", eventArgs : " + eventArgs);
        // Events are dropped until the end flag for this entity and bill is "true", so the control
        // cannot write anything back while the extraction record is still at status "2".
        String appCacheValue = MsconAppCacheHelper.get(getSrcEntityName() + "_" + getSrcBillId() + "_extract_end", String.class);
        if (!"true".equals(appCacheValue)) {
            return;
        }
        if ("fillForm".equalsIgnoreCase(event)) {
            //回返数据
            String clientCallBackKey = "intelligent_extract_call_" + getSrcBillId();
            String cacheDataKey = "intelligent_extract_returndata_" + getSrcBillId();
            // The parent view is fetched without plugins through its page id; sendFormAction then
            // pushes the cache write and the client callback to the parent.
            IFormView parentView = this.getView().getViewNoPlugin(this.getView().getParentView().getPageId());
            // The extraction record is updated with the raw event data before the conversion
            // below, so it is updated even when the status check returns an empty map and the
            // parent receives "{}".
            IntelligentExtractHelper.updateExtractRecord(getSrcBillId(),getSrcEntityName(),eventArgs);
            Map<String, Object> parentDataMap = getReturnParentDataJson(eventArgs);
            String parentDataJson = SerializationUtils.toJsonString(parentDataMap);
            logger.info("parentDataJson ： " + parentDataJson);
            parentView.getPageCache().put(cacheDataKey, parentDataJson);
            parentView.addClientCallBack(clientCallBackKey);
            this.getView().sendFormAction(parentView);
            return;
        }
        if ("propertychanged".equalsIgnoreCase(event)) {
            Map<String, Object> pageDataMap = SerializationUtils.fromJsonString(eventArgs, LinkedHashMap.class);
            // Any "method" key already in the event data is overwritten, so the control always
            // treats the echo as "setdata".
            pageDataMap.put("method","setdata");
            CustomControl customcontrolap = this.getControl("customcontrolap");
            customcontrolap.setData(SerializationUtils.toJsonString(pageDataMap));
            return;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        String entityName = getSrcEntityName();
        long billId = getSrcBillId();
        // The filter matches records of this entity and bill that have status "0" or "2". When no
        // such record exists, releaseResource sets the end flag and the progress ticks do nothing.
        QFilter filter = new QFilter("extractsrcentity.number", "=", entityName);
        filter.and(new QFilter("extractsrcbillid", "=", billId));
        filter.and(new QFilter("executionstatus", "in", Arrays.asList("0", "2")));
        //获取最新的提取记录
        if (QueryServiceHelper.exists("mscon_extractrecord", new QFilter[]{filter})) {
            Map<String, Object> returnDataMap = getUpdatePageData();
            String returnDataJson = SerializationUtils.toJsonString(returnDataMap);
            logger.info("updatePageData returnDataJson:{}", returnDataJson);
            CustomControl customcontrolap = this.getControl("customcontrolap");
            customcontrolap.setData(returnDataJson);
        } else {
            releaseResource();//清除缓存
        }
        ProgressBar progressbarap = this.getControl("progressbarap");
        // The bar is started in both branches; once the end flag is set, onProgress returns early.
        progressbarap.start();
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            // The parent page can look up this page by the id stored under
            // "intelligent_extract_pageid".
            parentView.getPageCache().put("intelligent_extract_pageid", getView().getPageId());
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ProgressBar source = (ProgressBar) progressEvent.getSource();
        String key = source.getKey();
        if (!"progressbarap".equals(key)) {
            return;
        }
        //获取页面数据
        CustomControl customcontrolap = this.getControl("customcontrolap");
        String entityName = getSrcEntityName();
        long billId = getSrcBillId();
        String appCacheValue = MsconAppCacheHelper.get(entityName + "_" + billId + "_extract_end", String.class);
        // Polling stops once releaseResource or another writer has set the end flag.
        if ("true".equals(appCacheValue)) {
            return;
        }
        Map<String, Object> returnDataMap = getUpdatePageData();
        String returnDataJson = SerializationUtils.toJsonString(returnDataMap);
        logger.info("updatePageData returnDataJson:{}", returnDataJson);
        customcontrolap.setData(returnDataJson);
    }

    /**
     * Builds the control payload from the newest record. No record gives an empty map. Status "0"
     * gives method "update" with the full data. Status "2" gives method "init" with a progress
     * value, and it adds the data only on the first call for that task in this page. Any other
     * status gives only "taskid". Every status except "2" releases the resources, so polling ends
     * after a finished record has been shown.
     */
    private Map<String,Object> getUpdatePageData() {
        logger.info("updatePageData begin.");
        DynamicObject extractRecord = getExtractRecord();
        Map<String,Object> returnDataMap = new HashMap<>(4);
        if (extractRecord == null) {
            return returnDataMap;
        }
        logger.info("updatePageData extractRecord not null");
        String executionStatus = extractRecord.getString("executionstatus");
        ExtractRecordAnalysisService analysisService = getAnalysisService();
        switch (executionStatus) {
            case "0":
                returnDataMap.put("method","update");
                returnDataMap.put("data",analysisService.returnExtractData(extractRecord));
                break;
            case "2":
                returnDataMap.put("method","init");
                // Progress is the number of whole seconds since the record was created, capped at
                // 95. A record created 40 s ago gives 40, and one created 200 s ago gives 95.
                long diffInSeconds = (new Date().getTime() - extractRecord.getDate("createtime").getTime()) / 1000;
                returnDataMap.put("progress",(diffInSeconds > 95) ? 95 : (int) diffInSeconds);
                // The key is scoped to the task number, so a new task in the same page sends its
                // initial data again.
                String pageInitKey = "page_has_init_" + extractRecord.getString("billno");
                String initValue = this.getView().getPageCache().get(pageInitKey);
                if (!"true".equals(initValue)) {
                    //初始化页面提交数据
                    returnDataMap.put("data",analysisService.returnExtractData(extractRecord));
                    this.getView().getPageCache().put(pageInitKey, "true");
                }
                break;
            default:
                break;
        }
        if (!"2".equals(executionStatus)) {
            releaseResource();
        }
        returnDataMap.put("taskid",extractRecord.getString("billno"));
        return returnDataMap;
    }

    /**
     * Returns the newest record with status "0" or "2" for the entity, or null when there is none.
     * A task id cached in the app cache selects the record by bill number; without one, the source
     * bill id selects it. Records are sorted by createtime descending and the load is limited to
     * one row.
     */
    private DynamicObject getExtractRecord() {
        String entityName = getSrcEntityName();
        long billId = getSrcBillId();
        String taskId = MsconAppCacheHelper.get(entityName + "_" + billId + "_extract_taskid", String.class);
        QFilter filter = new QFilter("extractsrcentity.number", "=", entityName);
        filter.and(new QFilter("executionstatus", "in", Arrays.asList("0", "2")));
        if (taskId == null) {
            filter.and(new QFilter("extractsrcbillid", "=", billId));
        } else {
            filter.and(new QFilter("billno", "=", taskId));
        }
        String selectors = "extractsrcentity,executionstatus,vardata," +
                "llmextractresult_tag,nlpextractresult_tag,bmextractresult_tag,bfbillresult_tag," +
                "extinfoentry.pid,billno,verifyextractresult,createtime,pickscheme";
        DynamicObject[] extractRecords = BusinessDataServiceHelper.load("mscon_extractrecord", selectors,
                new QFilter[]{filter}, "createtime desc", 1);
        return extractRecords.length == 1 ? extractRecords[0] : null;
    }

    /**
     * 获取返回父页面格式数据
     */
    private Map<String,Object> getReturnParentDataJson(String pageDataJson) {
        Map<String,Object> parentDataMap = new HashMap<>(8);
        Object callBackForA = this.getView().getFormShowParameter().getCustomParam("callbackfora");
        if ("true".equals(callBackForA)) {
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(getSrcBillId(), getSrcEntityName());
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(getSrcEntityName());
            String statusFieldName = null;
            //判断单据状态是否为A
            Set<String> headFields = entityType.getAllEntities().get(getSrcEntityName()).getFields().keySet();
            if (headFields.contains("billstatus")) {
                statusFieldName = "billstatus";
            } else if (headFields.contains("status")) {
                statusFieldName = "status";
            }
            if (statusFieldName == null || !"A".equals(sourceBill.getString(statusFieldName))) {
                return parentDataMap;
            }
        }
        return IntelligentExtractHelper.analyzeExtractPageData(pageDataJson);
    }

    private String getSrcEntityName() {
        Map<String,Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        Object entityName = customParamMap.get("entityname");
        // When the "entityname" parameter is missing, String.valueOf yields the text "null", and
        // that text then goes into the cache keys and queries.
        return String.valueOf(entityName);
    }

    private long getSrcBillId() {
        Map<String,Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        Object billId = customParamMap.get("billid");
        // A missing "billid" or a "billid" of 0 falls back to the id of the parent's data entity.
        // With neither a "billid" nor a parent view, parseLong receives "null" and throws a
        // NumberFormatException.
        if (billId == null || Long.parseLong(String.valueOf(billId)) == 0) {
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                billId = parentView.getModel().getDataEntity().getLong("id");
            }
        }
        return Long.parseLong(String.valueOf(billId));
    }

    private void releaseResource() {
        String entityName = getSrcEntityName();
        long billId = getSrcBillId();
        // Setting the end flag stops the polling and unlocks customEvent. Removing the task id
        // makes getExtractRecord select records by bill id again.
        MsconAppCacheHelper.put(entityName + "_" + billId + "_extract_end", "true");
        MsconAppCacheHelper.remove(entityName + "_" + billId + "_extract_taskid");
    }

    private ExtractRecordAnalysisService getAnalysisService() {
        String entityName = getSrcEntityName();
        long billId = getSrcBillId();
        // A new service is built on every call for the current entity and bill.
        return new ExtractRecordAnalysisService(billId, entityName);
    }
}
