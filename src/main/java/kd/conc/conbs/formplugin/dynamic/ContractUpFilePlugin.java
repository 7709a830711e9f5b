/*
 * Drives a dialog where the user attaches contract files and may tick the "inteldraw" flag, then
 * hands the attachments back to the opening form. The "inteldraw" field starts disabled once data
 * is bound. An upload into "attachmentpanelap" enables it, and a removal disables and clears it,
 * so the flag can only be set while an upload has happened. Clicking "btnok" wraps the panel's
 * attachment list in a ContractCreateData, serialises it to JSON under key "data", returns it to
 * the parent and closes the dialog.
 */
package kd.conc.conbs.formplugin.dynamic;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.conc.conbs.common.pojo.ContractCreateData;

/**
 * 合同附件上传
 */
public class ContractUpFilePlugin extends AbstractFormPlugin implements ClickListener,UploadListener {

    /**
     * Registration here is what routes "btnok" clicks to click and panel uploads or removals to
     * afterUpload and afterRemove.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button button = getControl("btnok");
        button.addClickListener(this);
        AttachmentPanel panel  = getControl("attachmentpanelap");
        panel.addUploadListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // No file exists yet when the form binds, so the flag cannot be ticked before an upload.
        getView().setEnable(false, "inteldraw");
    }


    @Override
    public void afterUpload(UploadEvent evt) {
        String callbackKey = evt.getCallbackKey();
        if("attachmentpanelap".equalsIgnoreCase(callbackKey)){
            getView().setEnable(true, "inteldraw");
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        String callbackKey = evt.getCallbackKey();
        if("attachmentpanelap".equalsIgnoreCase(callbackKey)){
            getView().setEnable(false, "inteldraw");
            // Any removal clears the tick, even when other attachments remain in the panel.
            getModel().setValue("inteldraw",false);
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control control = (Control) e.getSource();
        if("btnok".equalsIgnoreCase(control.getKey())){
            HashMap<String,Object> returnMap = new HashMap<>();
            AttachmentPanel attachmentPanel = (AttachmentPanel)this.getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            ContractCreateData data = null;
            // A null or empty list shows a tip and returns without closing, so the user stays in
            // the dialog.
            if (attachmentData != null && attachmentData.size() > 0) {
                //获取附件，判断是否智能拟稿
                Object inteldraw = getModel().getValue("inteldraw");
                if (Boolean.TRUE.equals(inteldraw)) {
                    // Organisation and contract type are passed as null; only the attachments and
                    // the flag carry information from this dialog.
                    data = new ContractCreateData(null,null, true, attachmentData);
                    Map<String, Object> map = new HashMap<>();
                    map.put("inteldraw", true);
                    data.setData(map);
                }
                else {
                    data = new ContractCreateData(null,null, attachmentData);
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("请上传文件。", "ContractUpFilePlugin_0", "conc-conbs"));
                return;
            }

            String attaStr = JSON.toJSONString(data);
            returnMap.put("data",attaStr);
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }
}
