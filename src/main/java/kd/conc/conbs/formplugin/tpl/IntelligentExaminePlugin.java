/*
 * Bill form plugin that shows an intelligent examination of a source bill in a custom control and
 * polls for results on progress-bar ticks. afterBindData fetches the task metadata, renders it,
 * and records the task id, an init flag and an end flag in the app cache under
 * "<entityname>_<billid>_examine_*", then starts the bar. onProgress reads those entries on each
 * tick, queries the task result, groups items by group id and pushes an "update" payload. On a
 * finishing status, releaseResource drops the task id and init flag and sets the end flag, so
 * later ticks return at once. customEvent handles "partLink" clicks by opening the matching
 * business-info record.
 */
package kd.conc.conbs.formplugin.tpl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.conc.conbs.business.helper.InspectFormHelper;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.common.pojo.inspect.vo.Group;
import kd.conc.conbs.common.pojo.inspect.vo.InspectItemVo;
import kd.conc.conbs.common.pojo.inspect.vo.TaskResult;

public class IntelligentExaminePlugin extends AbstractBillPlugIn implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(IntelligentExaminePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Subscribes this plugin to ticks of "progressbarap"; onProgress depends on this
        // registration.
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String event = e.getEventName();
        String eventArgs = e.getEventArgs();
        logger.info("customEvent event : " + event + ", eventArgs : " + eventArgs);
        // Only "partLink" events with arguments are handled; the JSON must carry linkData with a
        // company name.
        if ("partLink".equals(event) && StringUtils.isNotEmpty(eventArgs)) {
            Map<String, Object> eventParams = SerializationUtils.fromJsonString(eventArgs, Map.class);
            if (eventParams == null || eventParams.get("linkData") == null) {
                return;
            }
            Map<String, Object> linkData = (Map<String, Object>) eventParams.get("linkData");
            String companyName = (String) linkData.get("name");
            if (StringUtils.isNotEmpty(companyName)) {
                // Looks up business info whose supplier name equals the clicked name exactly and
                // opens it read-only in a modal; no match opens nothing.
                DynamicObject company = BusinessDataServiceHelper.loadSingle("pbd_business_info", new QFilter[]{new QFilter("suppliername", "=", companyName)});
                if (company != null) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("pbd_business_info");
                    showParameter.setPkId(company.getPkValue());
                    showParameter.setStatus(OperationStatus.VIEW);
                    OpenStyle openStyle = new OpenStyle();
                    openStyle.setShowType(ShowType.Modal);
                    showParameter.setOpenStyle(openStyle);
                    this.getView().showForm(showParameter);
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        Object enityName = customParamMap.get("entityname");
        long billId = getSrcBillId();
        if (ObjectUtils.isEmpty(enityName) || ObjectUtils.isEmpty(billId)) {
            return;
        }
        TaskResult inspectMetaInfo = InspectFormHelper.getInspectMetaInfo(String.valueOf(enityName), Long.parseLong(String.valueOf(billId)));
        // Without metadata the end flag is set at once, so the bar still starts but every tick
        // returns early.
        if (inspectMetaInfo == null) {
            this.releaseResource();
        }else{
            CustomControl customcontrolap = this.getControl("customcontrolap");
            String inspectMeta = SerializationUtils.toJsonString(inspectMetaInfo);
            customcontrolap.setData(inspectMeta);
            // Cache keys combine entity name and bill id, for example entity "x" and bill 100 give
            // "x_100_examine_taskId", so concurrent examinations of different bills do not
            // collide.
            MsconAppCacheHelper.put(enityName + "_" + billId + "_examine_taskId",inspectMetaInfo.getTaskId());
            MsconAppCacheHelper.put(enityName + "_" + billId + "_examine_isInit", "true");
            MsconAppCacheHelper.put(enityName + "_" + billId + "_examine_end", "false");
        }
        ProgressBar progressbarap = this.getControl("progressbarap");
        progressbarap.start();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        Object enityName = customParamMap.get("entityname");
        long billId = getSrcBillId();
        // A finished examination stops all further querying.
        if ("true".equals(MsconAppCacheHelper.get(enityName + "_" + billId + "_examine_end", String.class))) {
            return;
        }

        String taskIdKey = enityName + "_" + billId + "_examine_taskId";
        String initKey = enityName + "_" + billId + "_examine_isInit";
        String taskId = MsconAppCacheHelper.get(taskIdKey,String.class);
        ProgressBar source = (ProgressBar) progressEvent.getSource();
        String key = source.getKey();
        // Ticks from other bars, or with no cached task id, are ignored.
        if (!"progressbarap".equals(key) || ObjectUtils.isEmpty(taskId)) {
            return;
        }

        // If the initial render has not happened yet, this tick retries the metadata load. On
        // success it renders and returns without querying results; a still-null load falls through
        // to the result query.
        if (!"true".equals(MsconAppCacheHelper.get(initKey,String.class))) {
            TaskResult inspectMetaInfo = InspectFormHelper.getInspectMetaInfo(String.valueOf(enityName), Long.parseLong(String.valueOf(billId)));
            if (inspectMetaInfo != null) {
                CustomControl customcontrolap = this.getControl("customcontrolap");
                String inspectMeta = SerializationUtils.toJsonString(inspectMetaInfo);
                customcontrolap.setData(inspectMeta);
                MsconAppCacheHelper.put(initKey, "true");
                return;
            }
        }

        Map<String, Object> inspectResult = InspectFormHelper.queryInspectResult(taskId);
        logger.info("查询审查结果：" + inspectResult.get("status"));
        String status = (String)inspectResult.get("status");
        // "success", "running" and "terminal" render returned data; "error" renders nothing.
        if ("success".equals(status) || "running".equals(status) || "terminal".equals(status)) {
            Map<String,Object> data = (Map<String, Object>) inspectResult.get("data");
            logger.info("inspectResult:" + data);
            if (data != null) {
                Set<String> displayItemIds = new HashSet<>(8);
                Map<String,Group> groupMap = new HashMap<>(8);
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    String itemId = entry.getKey();
                    if (!displayItemIds.add(itemId)) {
                        continue;
                    }
                    Map<String,Object> itemResult = (Map<String, Object>)entry.getValue();
                    if (itemResult == null) {
                        continue;
                    }
                    List<InspectItemVo> itemResults = (List<InspectItemVo>)itemResult.get("result");
                    if (itemResults == null) {
                        continue;
                    }
                    String groupId = (String)itemResult.get("groupId");
                    // Items are merged per group id into one Group each, so a tick with several
                    // items of one group sends a single group entry.
                    Group group = groupMap.computeIfAbsent(groupId, groupId0 -> new Group());
                    group.setId(groupId);
                    group.addItems(itemResults);
                }

                // An update is pushed only when at least one item had a result list.
                if (!groupMap.isEmpty()) {
                    TaskResult taskResult = new TaskResult();//封装审查任务结果
                    taskResult.setTaskId(taskId);
                    taskResult.setMethod("update");
                    List<Group> groups = new ArrayList<>(groupMap.values());
                    taskResult.setData(groups);
                    logger.info("setData:" + SerializationUtils.toJsonString(taskResult));
                    CustomControl customcontrolap = this.getControl("customcontrolap");
                    customcontrolap.setData(SerializationUtils.toJsonString(taskResult));
                }
            }
        }

        // "error", "success" and "terminal" end polling; "running" or any other status keeps the
        // bar polling.
        if ("error".equals(status) || "success".equals(status) || "terminal".equals(status)) {
            this.releaseResource();
        }
    }

    /**
     * Rebuilds the same key prefix as afterBindData, falling back to the parent bill's id in the
     * same way as getSrcBillId. The end flag is set rather than removed, so it outlives the task
     * id.
     */
    private void releaseResource() {
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        Object enityName = customParamMap.get("entityname");
        Object billId = customParamMap.get("billid");
        if (billId == null || Long.parseLong(String.valueOf(billId)) == 0L) {// 未传入billid时，取父页面单据id
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                billId = parentView.getModel().getDataEntity().getLong("id");
            }
        }
        String billKey = enityName + "_" + billId;
        MsconAppCacheHelper.remove(billKey + "_examine_taskId");
        MsconAppCacheHelper.remove(billKey + "_examine_isInit");
        MsconAppCacheHelper.put(billKey + "_examine_end", "true");
    }

    /**
     * Uses the "billid" parameter unless it is absent or 0, in which case the parent view's bill
     * "id" is used; without a parent view the parameter value is parsed as it is.
     */
    private long getSrcBillId() {
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        Object billId = customParamMap.get("billid");
        if (billId == null || Long.parseLong(String.valueOf(billId)) == 0L) {// 未传入billid时，取父页面单据id
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                billId = parentView.getModel().getDataEntity().getLong("id");
            }
        }

        return Long.parseLong(String.valueOf(billId));
    }
}
