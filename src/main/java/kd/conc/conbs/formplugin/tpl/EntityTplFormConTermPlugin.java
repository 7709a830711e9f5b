/*
 * Loads the clause data for the bill's contract type once data is bound, keeps it in the page
 * cache as a JSON string, and sends it with status data to a custom control as an "init" command.
 * The same control sends events back that collect or uncollect a clause for the current user, or
 * insert clause text into the web office editor.
 */
package kd.conc.conbs.formplugin.tpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.WebOffice;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.conc.conbs.business.helper.ContractTermHelper;

/**
 * 合同模板表单界面 条款管理插件
 */
public class EntityTplFormConTermPlugin extends AbstractBillPlugIn {

    /**
     * Records the clause and status payloads sent to the front end, which helps when the control
     * shows wrong data.
     */
    private static final Log logger = LogFactory.getLog(EntityTplFormConTermPlugin.class);

    /**
     * Key of the web office editor control that receives inserted clause text.
     */
    private static final String WEBOFFICE = "webofficeap";
    /**
     * Key of the custom control that displays the clause menu and raises the custom events.
     */
    private static final String CONTROL_CONT_TERM_CTRL = "contermctrlap";

    // 条款内容菜单缓存的key
    private static final String TERM_CONTENT_CACHE_KEY = "_term_content_cache_";


    @Override
    public void afterBindData(EventObject e) {
        // After binding, the model holds the loaded bill, so the contract type field can be read.
        super.afterBindData(e);
        //数据加载完成后，将页面中需要动态加载的条款数据放全局里
        initCtlCustomControl();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    // 维护条款与文本的关系
    private void initCtlCustomControl() {

        // The current user id goes to the helper together with the contract type id.
        long userId = RequestContext.get().getCurrUserId();

        // 拿到当前的合同类型
        DynamicObject conttype = getModel().getDataEntity(true).getDynamicObject("conttype");
        // With no contract type chosen, nothing is cached and no init command is sent.
        if(conttype != null) {
            long contTypeId = conttype.getLong("id");

            JSONObject jsonObject = ContractTermHelper.getContractTermJsonData(contTypeId, userId);

            // The page cache stores strings, so the object is serialized before caching.
            getPageCache().put(TERM_CONTENT_CACHE_KEY, JSONObject.toJSONString(jsonObject));
            JSONObject statusData = ContractTermHelper.getConStatusData(this.getModel());
            logger.info("term data:"+jsonObject.toJSONString());
            logger.info("status data:"+statusData.toJSONString());
            // 发送初始化命令去前端，设置初始化条款内容
            this.sendCtrlControlData(jsonObject, statusData, "init");

        }

    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);

        String eventName = e.getEventName();
        long userId = RequestContext.get().getCurrUserId();

        // The event arguments must be a JSON object; for collect and uncollect, a missing or
        // non-numeric contTermId makes Long.parseLong throw NumberFormatException.
        JSONObject jsonObject = JSON.parseObject(e.getEventArgs());
        // Event names match case-insensitively, and names other than the three handled here are
        // ignored.
        if("collect".equalsIgnoreCase(eventName)) {
            String contTermId = jsonObject.getString("contTermId");
            ContractTermHelper.collectContractTerm(userId, Long.parseLong(contTermId));

        } else if("uncollect".equalsIgnoreCase(eventName)) {
            String contTermId = jsonObject.getString("contTermId");
            ContractTermHelper.unCollectContractTerm(userId, Long.parseLong(contTermId));

        }else if("insert".equalsIgnoreCase(eventName)) {
            String termContent = jsonObject.getString("termContent");
            WebOffice webOffice =  (WebOffice)getControl(WEBOFFICE);
            webOffice.insertValue(termContent);
        }
    }

    private void sendCtrlControlData(Object data, Object param, String type ) {
        JSONObject initData = new JSONObject();
        // The current time makes each envelope differ from the last, even when the data and params
        // repeat.
        initData.put("timestamp", System.currentTimeMillis());
        initData.put("data", data);
        initData.put("params", param);
        initData.put("type", type);
        // 控件加载

        CustomControl custom = (CustomControl)this.getView().getControl(CONTROL_CONT_TERM_CTRL);
        custom.setData(initData);
    }

}
