/*
 * Lets the user pick one contract attachment from a list and hands its details back to the form
 * that opened it. After data binding, the attachment array passed in as a show parameter is
 * filtered by size and file type and written into grid rows. For each row with an attachment id,
 * the newest matching review record is looked up and its ids are copied onto the row. Confirm
 * starts disabled and is enabled by a click on a grid row. Confirming reads the first selected
 * row, returns its url, name, attachment id and review record id to the parent, and closes the
 * form; cancel only closes it.
 */
package kd.conc.conbs.formplugin.dynamic.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.conc.conbs.business.helper.agent.SCAttachmentHelper;

/**
 * 合同审查附件选择列表：选择附件后返回给父页面提交审查。
 */
public class SCReviewContAttachListPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final Log logger = LogFactory.getLog(SCReviewContAttachListPlugin.class);

    /**
     * 附件列表的参数
     */
    public static final String PARAM_ATTACH_LIST = "attachList";

    /**
     * 页面分录
     */
    private static final String KEY_ENTRY = "entryentity";

    private static final String KEY_BTN_CONFIRM = "barconfirm";
	private static final String KEY_BTN_CANCEL = "barcancel";
    private static final String KEY_TOOLBAR = "toolbarap";

    /**
     * 审查记录实体
     */
    private static final String ENTITY_REVIEW_RECORD = "mscon_review_record";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Toolbar clicks reach itemClick and grid row clicks reach entryRowClick. The row click is
        // what enables the confirm button that afterBindData disables.
        this.addItemClickListeners(KEY_TOOLBAR);

        EntryGrid entryGrid = getControl(KEY_ENTRY);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        if (KEY_BTN_CANCEL.equalsIgnoreCase(itemKey)) {
            this.getView().close();
            return;
        }

        if (!KEY_BTN_CONFIRM.equalsIgnoreCase(itemKey)) {
            return;
        }

        // 获取选中的附件分录行
        EntryGrid entryGrid = this.getControl(KEY_ENTRY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要提交审查的附件。", "SCReviewContAttachListPlugin_0", "conc-conbs", new Object[0]));
            return;
        }

        // 获取第一个选中行的附件信息
        int rowIndex = selectRows[0];
        DynamicObject attachmentEntry = this.getModel().getEntryRowEntity(KEY_ENTRY, rowIndex);

        DynamicObject attachment = attachmentEntry.getDynamicObject("attachment");
        if (attachment == null) {
            this.getView().showTipNotification(ResManager.loadKDString("所选附件缺少附件信息，无法提交审查。", "SCReviewContAttachListPlugin_1", "conc-conbs", new Object[0]));
            return;
        }

        String fileUrl = attachment.getString("url");
        // The url comes from the linked attachment object, which was checked for null above, while
        // the name comes from the row's attachname field.
        String fileName = (String) this.getModel().getValue("attachname", rowIndex);

        Map<String, Object> returnData = new HashMap<String, Object>();
        returnData.put("fileUrl", fileUrl);
        returnData.put("fileName", fileName);
        returnData.put("attachmentId", attachment.getLong("id"));

        // This is null or empty when no earlier review record was found, because afterBindData
        // sets the field only when a record exists.
        returnData.put("scReviewRecordId", attachmentEntry.getString("screviewrecordid"));

        logger.info("SCReviewContAttachListPlugin: 用户确认选择附件 fileName={}", fileName);

        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        // The key check limits the enable to this grid, even though the listener is registered
        // only here.
        if (StringUtils.equals(KEY_ENTRY, entryGrid.getKey())) {
            this.getView().setEnable(true, KEY_BTN_CONFIRM);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Confirm stays disabled until a row is clicked, so it cannot be pressed while the list
        // has no rows.
        this.getView().setEnable(false, KEY_BTN_CONFIRM);

        // 从参数中获取附件列表
        JSONArray attachList = (JSONArray) this.getView().getFormShowParameter().getCustomParam(PARAM_ATTACH_LIST);

        String bizBillId = (String) this.getView().getFormShowParameter().getCustomParam("bizBillId");
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");

        // This returns before the entry is cleared, so an absent or empty list leaves any rows the
        // model already holds.
        if (attachList == null || attachList.isEmpty()) {
            logger.info("SCReviewContAttachListPlugin: 未接收到附件列表，跳过填充");
            return;
        }

        logger.info("SCReviewContAttachListPlugin: 开始填充附件列表，count={}", attachList.size());

        // 先清空分录
        this.getModel().deleteEntryData(KEY_ENTRY);

        // 遍历附件列表填充分录
        for (int i = 0; i < attachList.size(); i++) {
            JSONObject attach = attachList.getJSONObject(i);

            // getLong returns a Long that is unboxed here, so an item with no size throws a
            // NullPointerException instead of being skipped. The value is later stored in
            // kilobytes: 2048 bytes becomes 2.0.
            long fileSizeBytes = attach.getLong("size");

            if (SCAttachmentHelper.exceedsMaxSize(fileSizeBytes)) {
                logger.info("SCReviewContAttachListPlugin: 附件超过上限，跳过展示 attachname={}, size={}KB",
                        attach.getString("attachname"),
                        fileSizeBytes / 1024.0);
                continue;
            }

            String type = attach.getString("type");

            // Only the types doc, pdf and docx pass. An item with no type is skipped as well.
            if (!StringUtils.equals(type, "doc") &&
                    !StringUtils.equals(type, "pdf") &&
                    !StringUtils.equals(type, "docx")) {
                logger.info("SCReviewContAttachListPlugin: 附件类型不符合要求，跳过展示 attachname={}, type={}", attach.getString("attachname"), type);
                continue;
            }

            int rowIndex = this.getModel().createNewEntryRow(KEY_ENTRY);
            this.getModel().setValue("size", fileSizeBytes / 1024.0, rowIndex);
            this.getModel().setValue("attachname", attach.getString("attachname"), rowIndex);

            // This stays null when the item has no attachment object, and in that case the
            // review-record lookup below is skipped.
            Long attachmentId = null;
            JSONObject attachment = attach.getJSONObject("attachment");
            if (attachment != null) {
                attachmentId = attachment.getLong("id");
                this.getModel().setValue("attachment", attachmentId, rowIndex);
            }

            String uploader = attach.getString("uploader");
            this.getModel().setValue("uploader", uploader, rowIndex);

            this.getModel().setValue("uploadtime", attach.getDate("uploadtime"), rowIndex);

            // 根据 attachmentid 与 bizBillId+entityId 查询审查记录表，
            // 若存在数据，表明该附件已有审查记录，打开 reviewrecord 开关，并携带 fileId、fileVersionId、审查记录 ID
            if (attachmentId != null) {
                // bizBillId is parsed as a long on every lookup, so a missing or non-numeric id
                // throws here as soon as a row has an attachment. Attachment and entity ids are
                // compared as strings. Ordering by createtime descending makes index 0 the newest
                // record.
                DynamicObjectCollection reviewRecordList = QueryServiceHelper.query(
                        ENTITY_REVIEW_RECORD,
                        "id,fileid,fileversionid,screviewrecordid",
                        new QFilter[]{
                                new QFilter("attachmentid", "=", String.valueOf(attachmentId)),
                                new QFilter("bizbillid", "=",
                                        Long.parseLong(bizBillId)),
                                new QFilter("entityid", "=", String.valueOf(entityId))
                        },
                        "createtime desc"
                );
                if (reviewRecordList != null && !reviewRecordList.isEmpty()) {
                    // 取最新一条审查记录
                    DynamicObject latestRecord = reviewRecordList.get(0);
                    this.getModel().setValue("reviewrecord", true, rowIndex);
                    this.getModel().setValue("scfileid", latestRecord.getString("fileid"), rowIndex);
                    this.getModel().setValue("scfileversionid", latestRecord.getString("fileversionid"), rowIndex);
                    this.getModel().setValue("screviewrecordid", latestRecord.getString("screviewrecordid"), rowIndex);
                    logger.info("SCReviewContAttachListPlugin: 附件已有审查记录，开启开关 attachmentId={}, 最近记录ID={}",
                            attachmentId, latestRecord.getLong("screviewrecordid"));
                }
            }
        }

        // The grid is refreshed once, after all rows are set. The logged count is the input size,
        // which includes items that were skipped.
        this.getView().updateView(KEY_ENTRY);
        logger.info("SCReviewContAttachListPlugin: 附件列表填充完成，共 {} 行", attachList.size());
    }

}
