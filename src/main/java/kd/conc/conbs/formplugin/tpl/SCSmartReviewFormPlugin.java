/*
 * Intercepts the aireview operation on a contract, a review-task item page or a review-task form,
 * checks the AI review license, works out a bill id and entity id for the page, starts a
 * background record sync for that pair and opens the review window as a modal dialog carrying the
 * page's attachments. The pair is put in the page cache so that, when the dialog closes,
 * closedCallBack can find the same bill and cancel its sync. The two builder methods turn
 * attachment entry rows into one JSON object per attached file; they differ only in where the rows
 * come from and in two field names.
 */
package kd.conc.conbs.formplugin.tpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.conc.conbs.business.service.agent.SCReviewRecordSyncService;

/**
 * 合同智能审查入口插件
 * 监听操作按钮点击，将附件列表传递给审查窗口
 */
public class SCSmartReviewFormPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(SCSmartReviewFormPlugin.class);
    /**
     * Operation key that is handled; any other key makes beforeDoOperation return right after the
     * base call.
     */
    private static final String KEY_SC_REVIEW = "aireview";
    private static final String FORM_ID_FILE_UPLOAD = "mscon_sc_review_win";
    /**
     * Action id that ties the dialog's close back to closedCallBack, which ignores every other
     * action id.
     */
    private static final String CALLBACK_FILE_UPLOAD = "sc_file_upload";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();
        if (!KEY_SC_REVIEW.equals(key)) {
            return;
        }

        // 授权检查：确保AI智能审查已授权，否则提示并终止操作
        LicenseCheckResult checkResult = LicenseServiceHelper.checkByAppAndBizObj("4B5/AQ5Y/RMX", "mscon_examinerecord", UserServiceHelper.getCurrentUserId());
        // A null result counts as licensed, so the operation goes on; only a result that reports
        // no license cancels it and shows its message.
        if (checkResult != null && !checkResult.getHasLicense()) {
            args.setCancel(true);
            args.setCancelMessage(checkResult.getMsg());
            this.getView().showTipNotification(checkResult.getMsg());
            return;
        }

        // 构建附件列表
        JSONArray attachList = new JSONArray();
        // Both stay empty if the page entity matches none of the three branches below, and the
        // empty values are still cached, synced and passed to the dialog.
        String billNo = "";
        String entityId = "";

        String originEntityId = this.getView().getEntityId();

        if ("mscon_contract".equals(originEntityId)) {
            // 合同单：使用 mscon_contract
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            Long pkValue = (Long) dataEntity.getPkValue();
            // An unsaved contract has no key, or a key of 0, so the operation is cancelled and the
            // user is asked to save first.
            if (pkValue == null || pkValue == 0) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先保存单据。", "SCSmartReviewFormPlugin_0", "conc-conbs", new Object[0]));
                return;
            }
            // Cancels the contract operation itself, so the review dialog opened below is what the
            // click produces; billNo here is the primary key read as text.
            args.setCancel(true);
            attachList = buildAttachList(dataEntity);
            billNo = dataEntity.getString("id");
            entityId = dataEntity.getDataEntityType().getName();
        } else if ("mscon_reviewtask_dynamic".equals(originEntityId)) {
            // 审查任务事项单：使用 mscon_reviewtask 实体
            // billNo 从页面自定义参数 reviewtaskid 获取
            Object taskId = this.getView().getFormShowParameter().getCustomParam("reviewtaskid");
            // For this page the bill id comes from the page's reviewtaskid parameter, not from the
            // data model, and the entity is reported as mscon_reviewtask.
            billNo = taskId.toString();
            entityId = "mscon_reviewtask";
            attachList = buildReviewTaskList();
        } else if ("mscon_reviewtask".equals(originEntityId)) {
            // 审查任务表单：直接使用当前实体
            billNo = String.valueOf(this.getModel().getDataEntity().getPkValue());
            entityId = "mscon_reviewtask";
        }

        // 保存到 PageCache，供 closedCallBack 使用
        this.getView().getPageCache().put("BILL_ENTITY_ID", entityId);
        this.getView().getPageCache().put("BILL_ENTITY_NO", billNo);

        // 捕获当前用户 ID，传入异步任务，避免在线程池中丢失用户上下文
        long userId = RequestContext.get().getCurrUserId();

        // 启动后台异步同步，不阻塞用户操作
        SCReviewRecordSyncService.asyncSyncReviewRecordOnce(billNo, entityId, userId);

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORM_ID_FILE_UPLOAD);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_FILE_UPLOAD));
        // The dialog gets the same bill and entity pair that was cached and handed to the sync
        // service, plus the attachment JSON.
        fsp.setCustomParam("billno", billNo);
        fsp.setCustomParam("entityId", entityId);
        fsp.setCustomParam("attachList", attachList);

        logger.info("SCSmartReviewFormPlugin: 打开文件上传弹框 entityId={}, billNo={}, attachCount={}",
                entityId, billNo, attachList.size());

        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (!CALLBACK_FILE_UPLOAD.equals(e.getActionId())) {
            return;
        }

        // 从 PageCache 中获取实体类型，并判断当前页面是否为任务事项单
        String billEntityId = this.getView().getPageCache().get("BILL_ENTITY_ID");
        // The page entity is checked, not the cached one, because the item page caches
        // mscon_reviewtask and the cached value alone can't tell it from the review-task form.
        boolean isReviewTaskDynamic = "mscon_reviewtask_dynamic".equals(this.getView().getEntityId());

        if (isReviewTaskDynamic) {
            // 任务事项单：直接使用缓存的 billNo
            String billNo = this.getView().getPageCache().get("BILL_ENTITY_NO");
            if (billNo != null && !billNo.isEmpty()) {
                SCReviewRecordSyncService.cancelSync(billNo);
            }
        } else if ("mscon_contract".equals(billEntityId)
                || "mscon_reviewtask".equals(billEntityId)) {
            // 合同单或任务表单：从当前数据实体获取 id
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // For contracts and review-task forms the id is read again from the current model
            // rather than from the cache; a null or empty id skips the cancel.
            String billNo = dataEntity.getString("id");
            if (billNo != null && !billNo.isEmpty()) {
                SCReviewRecordSyncService.cancelSync(billNo);
            }
        }
    }

    /**
     * 从数据实体构建附件列表
     */
    private JSONArray buildAttachList(DynamicObject dataEntity) {
        // Each file inside an entry becomes one item, and the entry's uploader, upload time, main
        // flag and name are copied onto every item from that entry; an entry with two files gives
        // two items with the same attachname. Entries with no attachment collection and files with
        // no fbasedataid add nothing.
        JSONArray attachList = new JSONArray();
        DynamicObjectCollection attentry = dataEntity.getDynamicObjectCollection("attentry");
        for (DynamicObject entry : attentry) {
            boolean ismain = entry.getBoolean("ismain");
            DynamicObjectCollection attachmentList = entry.getDynamicObjectCollection("attachment");
            if (attachmentList == null) continue;
            for (DynamicObject attach : attachmentList) {
                DynamicObject fbasedataid = attach.getDynamicObject("fbasedataid");
                if (fbasedataid == null) continue;
                JSONObject item = new JSONObject();
                DynamicObject uploader = entry.getDynamicObject("uploader");
                // The uploader key is left out of the item when no uploader is set.
                if (uploader != null) item.put("uploader", uploader.getString("name"));
                item.put("uploadtime", entry.getDate("uploadtime"));
                item.put("ismain", ismain);
                item.put("attachname", entry.getString("attachname"));
                // The whole file record goes in, and its size and type are also copied to
                // top-level keys.
                item.put("attachment", fbasedataid);
                item.put("size", fbasedataid.getLong("size"));
                item.put("type", fbasedataid.getString("type"));
                attachList.add(item);
            }
        }
        return attachList;
    }

    /**
     * 从审查任务事项单构建附件列表
     */
    private JSONArray buildReviewTaskList() {
        // Reads rows from the page model instead of a passed-in entity; the main flag comes from
        // ismaincon and the name from attachmentname, and items have the same shape as in
        // buildAttachList.
        DynamicObjectCollection attentry = this.getModel().getEntryEntity("attentry");
        JSONArray attachList = new JSONArray();
        for (DynamicObject entry : attentry) {
            boolean ismain = entry.getBoolean("ismaincon");
            DynamicObjectCollection attachmentList = entry.getDynamicObjectCollection("attachment");
            if (attachmentList == null) continue;
            for (DynamicObject attach : attachmentList) {
                DynamicObject fbasedataid = attach.getDynamicObject("fbasedataid");
                if (fbasedataid == null) continue;
                JSONObject item = new JSONObject();
                DynamicObject uploader = entry.getDynamicObject("uploader");
                if (uploader != null) item.put("uploader", uploader.getString("name"));
                item.put("uploadtime", entry.getDate("uploadtime"));
                item.put("ismain", ismain);
                item.put("attachname", entry.getString("attachmentname"));
                item.put("attachment", fbasedataid);
                item.put("size", fbasedataid.getLong("size"));
                item.put("type", fbasedataid.getString("type"));
                attachList.add(item);
            }
        }
        return attachList;
    }
}
