/*
 * Shows a confirmation dialog for closing or voiding contracts, chosen by the "opkey" custom
 * parameter: "bizclose" means close, and any other value means void. On new data, the reason
 * fields of the other operation are hidden. One prompt line per contract number from "contnoinfo"
 * is written into "content", and "btnmore" is shown only when there are several. "btnok" requires
 * a non-blank reason in the matching description field and returns it with the opkey to the
 * parent. "btnmore" opens "mscon_showmsginfo" modally with the same contract numbers.
 */
package kd.conc.conbs.formplugin.dynamic;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class OperateConfirmFormPlugin extends AbstractFormPlugin implements ClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button button = getControl("btnok");
        button.addClickListener(this);

        // "btnmore" goes through the same click handler as "btnok", which dispatches on the
        // control key.
        this.addClickListeners(new String[]{"btnmore"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String type = (String) this.getView().getFormShowParameter().getCustomParam("opkey");
        Object contNoList = getView().getFormShowParameter().getCustomParam("contnoinfo");
        String tips = null;
        // Besides the hidden fields, this choice sets the prompt text appended to every contract
        // line below.
        if("bizclose".equals(type)){ //合同关闭
            this.getView().setVisible(false,"cancelflex");
            this.getView().setVisible(false,"labelap_cancle");
            this.getView().setVisible(false,"description_cancle");
            tips = ResManager.loadKDString("确认关闭？","OperateConfirmFormPlugin_0","conc-conbs");
        }else{
            this.getView().setVisible(false,"closeflex");
            this.getView().setVisible(false,"labelap_close");
            this.getView().setVisible(false,"description_close");
            tips = ResManager.loadKDString("合同作废不可逆，确认作废？","OperateConfirmFormPlugin_1","conc-conbs");
        }
        // Starts true, so a "contnoinfo" that is neither a List nor a String leaves "content"
        // empty but still shows "btnmore".
        boolean hasMore = true;
        StringBuilder val = new StringBuilder();
        // When "contnoinfo" is null, neither "content" nor the visibility of "btnmore" is changed.
        if(contNoList != null){
            if(contNoList instanceof List){
                List<String> list = (List<String>) contNoList;
                // E.g. three numbers give three lines and a visible "btnmore"; one number, or a
                // single String, hides it.
                if(list.size() <= 1){
                    hasMore = false;
                }
                for (String extractText: list){
                    // Each line reads as the number, a colon and space, the prompt, then the
                    // platform line separator.
                    val.append(extractText).append(": ").append(tips).append(System.lineSeparator());
                }
            }else if(contNoList instanceof String){
                hasMore = false;
                String extractText = (String)contNoList;
                val.append(extractText).append(": ").append(tips).append(System.lineSeparator());
            }
            getModel().setValue("content",val.toString());
            if(hasMore){
                getView().setVisible(true, "btnmore");
            }else{
                getView().setVisible(false, "btnmore");
            }
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control control = (Control) e.getSource();
        switch (control.getKey()) {
            case "btnok":
                HashMap<String, Object> returnMap = new HashMap<>();
                String description = null;
                String type = (String) this.getView().getFormShowParameter().getCustomParam("opkey");
                // The same "opkey" test as in afterCreateNewData picks the description field that
                // was left visible.
                if ("bizclose".equals(type)) {//合同关闭
                    description = (String) this.getModel().getValue("description_close");
                } else {
                    description = (String) this.getModel().getValue("description_cancle");
                }
                // A null, empty or whitespace-only reason shows a tip and returns, keeping the
                // dialog open.
                if (description == null || StringUtils.isEmpty(description.trim())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请录入原因。","OperateConfirmFormPlugin_2","conc-conbs"));
                    return;
                }
                returnMap.put("data", description);
                // The opkey is returned as passed in, so the parent can tell which operation the
                // reason belongs to.
                returnMap.put("opkey", type);
                this.getView().returnDataToParent(returnMap);
                this.getView().close();
                break;
            case "btnmore":
                IFormView view = this.getView();
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("mscon_showmsginfo");
                // The numbers are forwarded exactly as received, not the formatted text in
                // "content".
                parameter.setCustomParam("contnoinfo", this.getView().getFormShowParameter().getCustomParam("contnoinfo"));
                view.showForm(parameter);
                break;
            default:
        }
    }
}
