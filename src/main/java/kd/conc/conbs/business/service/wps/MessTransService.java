/*
 * Sends command payloads from a bill form to two embedded front-end controls: an iframe and a
 * custom control. pdti builds a string map holding the op, a random unique key, page id, bill id,
 * bill number, a derived file name, app id, bill and form status, and for "getbillid" the
 * attachment list. It logs the key's start through OpMonitorService and posts the map as an
 * IFrameMessage to "iframeap". pdtd sends a smaller map to "customcontrolap" through setData. Both
 * take an optional caller map and fill it in place.
 */
package kd.conc.conbs.business.service.wps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.IFrame;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.RandomStringUtils;

public class MessTransService {
    private IDataModel model;
private IFormView view;

    private MessTransService(IDataModel model, IFormView view) {
        this.model = model;
        this.view = view;
    }

    public static MessTransService get(IDataModel model, IFormView view){
        return new MessTransService(model,view);
    }
    public static MessTransService get(IFormView view){
        return new MessTransService(view);
    }



    /**
     * Leaves model null; pdti, getBillNo and getFileName all read the model, so an instance built
     * here can only use postDataToDefineAp.
     */
    private MessTransService(IFormView view) {
        this.view = view;
    }

    public void postDataToIframe(String op){
        pdti(op,null);
    }

    public void postDataToIframe(String op, Map<String,String> paramToJs ){
        pdti(op,paramToJs);
    }

    private void pdti(String op, Map<String,String> paramToJs) {
        // A caller map is filled in place, so after the call it also holds every key put below.
        if(paramToJs==null){
            paramToJs=new HashMap<>(16);
        }
        paramToJs.put("op", op); // 指令  打开 关闭等等

        String number = (String) model.getValue("number");
        // A null number still concatenates, for example "null:open:" plus 16 random letters; with
        // number "HT001" and op "open" the key reads "HT001:open:" plus 16 letters.
        String opUniqueKey =  number + ":" + op + ':' + RandomStringUtils.randomAlphabetic(16);
        OpMonitorService.get(opUniqueKey).start();
        paramToJs.put("opuniquekey",opUniqueKey);// 指令标识
        paramToJs.put("pageid",view.getPageId()); // pageid
        paramToJs.put("billid",String.valueOf(model.getDataEntity().getPkValue()));// 单据id

        paramToJs.put("billno",getBillNo());// 单据编码
        paramToJs.put("filename",getFileName());
        paramToJs.put("number",number);
        paramToJs.put("appid",view.getFormShowParameter().getAppId());
        String billStatus = (String) model.getValue("status");
        paramToJs.put("billstatus",billStatus);
        // The show parameter must be a BillShowParameter, or this cast throws ClassCastException.
        BillOperationStatus status = ((BillShowParameter) view.getFormShowParameter()).getBillStatus();
        int formStatus = status.getValue();
        paramToJs.put("formstatus", String.valueOf(formStatus));
        AttachmentPanel attachPanel = view.getControl("modelattachment");
        final List<Map<String, Object>> attachmentData = attachPanel.getAttachmentData();
        // The attachment list is read for every op but serialized to JSON only for "getbillid".
        if("getbillid".equals(op)){
            // 只在获取单据信息的时候返回
            paramToJs.put("viewattachmentlist",SerializationUtils.toJsonString(attachmentData));
        }
        IFrameMessage message = new IFrameMessage();
        message.setContent(paramToJs);
        IFrame iframe = this.view.getControl("iframeap");
        iframe.postMessage(message);
    }

    // 获取合同编码
    private String getBillNo() {
        // 获取单据数据
        DynamicObject bill = model.getDataEntity();
        // 获取实体类型
        IDataEntityType entityType = bill.getDataEntityType();
        // Stays null when the entity type is neither a bill nor a basedata type, which ends as "".
        Object billNoValue = null;
        // 根据实体所对应的编号字段获取编号值
        if (entityType instanceof BillEntityType) {
            String billNoSymbol = ((BillEntityType) entityType).getBillNo();
            billNoValue = bill.get(billNoSymbol);
        } else if (entityType instanceof BasedataEntityType) {
            String billNoSymbol = ((BasedataEntityType) entityType).getBillNo();
            billNoValue = bill.get(billNoSymbol);
        }
        return billNoValue != null ? String.valueOf(billNoValue) : "";
    }

    /**
     * 获取合同名字
     */
    private String getFileName() {
        DynamicObject bill = model.getDataEntity();
        IPageCache pageCache = view.getPageCache();
        // A non-empty cached "fileName" is returned unchanged, without an extension being added;
        // the computed name below is not written back to the cache.
        String fileName = pageCache.get("fileName");
        if (StringUtils.isEmpty(fileName)) {
            // 确定附件文件名
            fileName = bill.getLocaleString("name").getLocaleValue();
            if (StringUtils.isNotEmpty(fileName)) {
                // Each listed character is stripped from the name, so "Lease (A)" becomes "Lease
                // A".
                for (String car : FILE_NAME_EXCLUDE) {
                    if (fileName.contains(car)) {
                        fileName = fileName.replace(car, "");
                    }
                }
            }
            // The number field is the fallback when the name is blank or nothing is left after
            // stripping. If the number is also empty, the current millisecond time is used.
            if (StringUtils.isEmpty(fileName)) {
                fileName = bill.getString("number");
                if (StringUtils.isEmpty(fileName)) {
                    fileName = String.valueOf(System.currentTimeMillis());
                }
            }
            String type = "docx";
            String openFileName = view.getPageCache().get("openname");
            if (StringUtils.isNotEmpty(openFileName)) {
                String openFileType = openFileName.substring(openFileName.lastIndexOf(".") + 1);
                // The extension from "openname" is kept in its own case, so "draft.PDF" gives
                // "Lease A.PDF". Any type other than doc, docx or pdf leaves "docx".
                if("doc".equalsIgnoreCase(openFileType) || "docx".equalsIgnoreCase(openFileType) || "pdf".equalsIgnoreCase(openFileType)){
                    type = openFileType;
                }
            }
            fileName = fileName + "." + type;
        }
        return fileName;
    }

    private static final String[] FILE_NAME_EXCLUDE = new String[]{"`", "!", "@", "#", "$", "%",
            "^", "&", "*", "(", ")", "-", "=",
            "_", "+", "~", "·", "！", "￥", "……", "（", "）", "——",
            "", "?", ",", ".", "<", ">", ":", ";",
            "[", "]", "{", "}", "/", "\\", "|", "？", "，", "。", "《", "》", "：", "；", "【", "】", "、"};

    public void postDataToDefineAp(String op){
        pdtd(op,null);
    }

    public void postDataToDefineAp(String op, Map<String,String> para){
        pdtd(op,para);
    }

    private void pdtd(String op, Map<String,String> para){
        if(para==null){
            para=new HashMap<>(16);
        }
        para.put("op", op); // 指令  打开 关闭等等
        // The value sent is whatever the page cache holds under the view's page id as key. It is
        // not the page id itself, and it is null if nothing is cached.
        para.put("pageid",view.getPageCache().get(view.getPageId()));
        para.put("opuuid",String.valueOf(TimeServiceHelper.getTimeStamp()));

        CustomControl customControlAp = view.getControl("customcontrolap");
        customControlAp.setData(para);

    }


}
