/*
 * Adds contract-type-driven variable fields and component tabs to a bill form. When the controls
 * load, loadCustomControlMetas resolves a ContractTypeCfg and stores it in the form's custom
 * params under "contracttype"; every later event reads it back through getCfg. getEntityType
 * registers each configured variable as a property that is not saved to the database. onGetControl
 * and beforeBindData supply the edit controls, afterCreateNewData and afterBindData fill in
 * values, and beforeDoOperation folds all variable values into one JSON string in dynfieldstr_tag.
 * Component tabs open as child bill forms inside the tab control, and the page cache maps each tab
 * key to the child page id so later events can reach the child views.
 */
package kd.conc.conbs.formplugin.tpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.util.TypeUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.events.TabBatchCloseEvent;
import kd.bos.form.control.events.TabBatchCloseListener;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.conc.conbs.business.helper.DynComponentHelper;
import kd.conc.conbs.business.helper.DynFieldHelper;
import kd.conc.conbs.common.enums.VariableFiledTypeEnum;
import kd.conc.conbs.common.pojo.ContractCreateData;
import kd.conc.conbs.common.pojo.VariableFiledTypeInfo;
import kd.conc.conbs.common.pojo.dyn.ContractTypeCfg;
import kd.conc.conbs.common.utils.CommonUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description 表单动态变量插件
 * 1,按合同类型配置动态创建表头变量字段和组件页签，变量值以json字符串保存到dynfieldstr_tag中
 * 2,变量字段作为扩展属性注册到实体类型，这些字段不入库到数据表。
 */
public class EntityTplFormDynVarPlugin extends AbstractFormPlugin implements TabSelectListener, TabBatchCloseListener, TabCloseListener {

    private static final Log log = LogFactory.getLog(EntityTplFormDynVarPlugin.class);
    /**
     * Key of the flex panel that hosts the variable fields; the same id is used when injecting
     * metadata items and when building runtime controls.
     */
    private static final String DYN_FIELD_PANEL = "dynfieldpanel";
    /**
     * Custom-param key under which the resolved ContractTypeCfg is stored for the lifetime of the
     * view.
     */
    private static final String DYN_CFG_KEY="contracttype";
    private static final String COMPONENT_TABAP = "componenttabap";
    private static final String COMPONENT_PANEL = "componentpanel";
    /**
     * Component tab keys are this prefix plus the zero-based index into the component list, so
     * "componenttab2" belongs to component 2; the page cache uses the same keys.
     */
    private static final String TAB_PREFIX = "componenttab";


    @Override
    public void registerListener(EventObject e){
        // Listeners are attached to the component tab control so that selecting a tab can lazily
        // open its child form in tabSelected.
        super.registerListener(e);
        Tab tab = this.getView().getControl(COMPONENT_TABAP);
        tab.addTabSelectListener(this);
        tab.addItemClickListener(this);
        //页签批量删除
        tab.addTabBatchCloseListener(this);
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // Resolves the configuration from the parent page or the database; without a config that
        // has at least one field or component, the form stays unchanged.
        ContractTypeCfg cfg = this.getCurrentContractTypeCfg(e);
        if(cfg==null || !judgeTypeCfg(cfg)){
            return;
        }
        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        /** 将单据模板cfg配置写入弹出界面参数 **/
        customParams.put(DYN_CFG_KEY,cfg);
        // Panel items are injected only when variable fields exist; components alone need no
        // metadata change here.
        if (cfg.getFormDynFieldList().size() > 0) {
            FlexPanelAp dynFieldPanel = createFormFields(cfg);
            Map<String, Object> dynFieldPanelMap = new HashMap<>(16);
            // The map's id matches the existing panel key, so the generated items are merged into
            // that panel's metadata.
            dynFieldPanelMap.put("id", DYN_FIELD_PANEL);
            dynFieldPanelMap.put("items", dynFieldPanel.createControl().get("items"));
            final List<Map<String, Object>> items = e.getItems();
            items.add(dynFieldPanelMap);
        }
    }
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Replaces the entity type only when variable fields exist, so forms that have only
        // components keep their original type.
        ContractTypeCfg cfg = getCfg();
        if(cfg==null || !(cfg.getFormDynFieldList().size() > 0)){
            return;
        }
        MainEntityType oldMainType = e.getOriginalEntityType();
        /* 重新设置实体类型 */
        try {
            // Any failure while building the type is logged and rethrown as KDBizException with
            // the original message, which stops the form from loading.
            MainEntityType newMainType = this.createNewEntityType(oldMainType);
            e.setNewEntityType(newMainType);
        } catch (Exception exp) {
            log.error("重新设置实体类型时出现了如下异常信息",exp);
            throw new KDBizException(exp.getMessage());
        }
    }

    public void tabSelected(TabSelectEvent evt) {
        // Opens a component's child form the first time its tab is selected; the first tab is
        // already opened by initFormComponents.
        ContractTypeCfg cfg = getCfg();
        if(cfg==null || cfg.getFormDynComponentList().size()<=0){
            return;
        }
        String currentTabKey = evt.getTabKey();
        // Tabs outside the component group are ignored.
        if (!currentTabKey.startsWith(TAB_PREFIX)){
            return;
        }
        String tabPageId = this.getPageCache().get(currentTabKey);
        // Skips reopening when the cache holds a page id whose view still exists in the session; a
        // stale id whose view is gone gets reopened.
        if (tabPageId != null && getView().getView(tabPageId) != null){
            return;
        }
        try {
            // Derives the component index from the tab key, e.g. "componenttab3" becomes "3",
            // which becomes index 3 in the component list.
            Integer tabSeqIndex = Integer.valueOf(currentTabKey.replaceFirst(TAB_PREFIX,""));
            List<ContractTypeCfg.DynComponent> componentList = cfg.getFormDynComponentList();
            ContractTypeCfg.DynComponent component = componentList.get(tabSeqIndex);
            String entityNumber = component.getComponentEntityNumber();
            // The contract pk is used to find the component record whose parentid points back to
            // this bill; see getComponentId.
            Long contractId = (Long)getView().getModel().getDataEntity(true).getPkValue();
            Long componentEntryId = component.getComponentEntryId();
            String tabId = openTabPage(entityNumber,currentTabKey,getComponentId(contractId,entityNumber),
                    componentEntryId,cfg.getConTypeId());
            if (tabId != null) {
                // Remembers the child page id so later selects, saves and enable toggles can find
                // the child view.
                this.getPageCache().put(currentTabKey,tabId);
            }
        }catch (Exception exp){
            // Errors such as a non-numeric suffix, an index past the list or a failed open are
            // reported as a tip instead of being thrown.
            log.error("切换页签存有异常",exp);
            this.getView().showTipNotification(ResManager.loadKDString("切换页签存在设置问题，请联系组件开发者排查解决。",
                    "EntityTplFormDynVarPlugin_0", "conc-conbs", new Object[0]));
        }
    }
    private ContractTypeCfg getCfg(){
        // Returns null when no config was stored, and every caller treats null as "no dynamic
        // behaviour".
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object obj = customParams.get(DYN_CFG_KEY);
        if(obj == null){
            return null;
        }
        // castToJavaBean converts the stored value into a ContractTypeCfg.
        return TypeUtils.castToJavaBean(obj, ContractTypeCfg.class);
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }
    @Override
    public void beforeBindData(EventObject e) {
        // Builds the runtime controls for the variable fields and initialises the component tabs
        // before data is bound to them.
        ContractTypeCfg cfg = getCfg();
        if(cfg == null){
            return;
        }
        List<ContractTypeCfg.DynField> fieldList=cfg.getFormDynFieldList();
        if (fieldList!=null && fieldList.size()>0) {
            IFormView view = this.getView();
            Container myFldPanel =
                    (Container)view.getControl(DYN_FIELD_PANEL);
            // Reuses createFormFields so the runtime controls match the metadata injected in
            // loadCustomControlMetas field for field.
            myFldPanel.getItems().addAll(((Container)createFormFields(cfg).buildRuntimeControl()).getItems());

            // Registers the new controls in the view's control index so getControl can resolve
            // them by key.
            view.createControlIndex(myFldPanel.getItems());
        }
        //自定义页签组集
        List<ContractTypeCfg.DynComponent> componentList=cfg.getFormDynComponentList();
        if (componentList.size()>0){
            initFormComponents(componentList,cfg.getConTypeId());
        }
    }

    /**
     * 初始化动态组件页签
     */
    private void initFormComponents(List<ContractTypeCfg.DynComponent> formDynComponentList,Long contractTypeId) {
        // Works on a fixed set of 20 tab slots: with 3 components, slots 0 to 2 get the component
        // names and slots 3 to 19 are hidden. Components past index 19 get no slot.
        IFormView view = this.getView();
        IPageCache pageCache = this.getView().getPageCache();
        // 前20个页签：有组件的设置标题，首个页签直接打开，其余页签隐藏
        for (int i=0;i<20;i++){
            String targetTabMark =TAB_PREFIX + i;
            if (i<formDynComponentList.size()) {
                ContractTypeCfg.DynComponent component = formDynComponentList.get(i);
                String tabName = component.getComponentEntityName();
                // The tab page may be absent, in which case only the title update is skipped.
                TabPage tabpage = (TabPage) view.getControl(targetTabMark);
                if (tabpage!=null){
                    tabpage.setText(new LocaleString(tabName));
                }
                // Only the first component opens eagerly; the other tabs open on selection in
                // tabSelected.
                if (i == 0 ){
                    String alreadyMark = pageCache.get(targetTabMark);
                    // A cached page id means the first tab was already opened for this page, so it
                    // is not opened twice.
                    if (alreadyMark == null) {
                        try {
                            String entityNumber = component.getComponentEntityNumber();
                            Long contractId = (Long)getView().getModel().getDataEntity(true).getPkValue();
                            Long componentEntryId = component.getComponentEntryId();
                            String tabPageId = openTabPage(entityNumber,targetTabMark,getComponentId(contractId,entityNumber),
                                    componentEntryId,contractTypeId);
                            if (tabPageId != null){
                                pageCache.put(targetTabMark,tabPageId);
                            }
                        }catch (Exception exp){
                            // Failures are logged and shown as a tip, so one broken component does
                            // not block the whole form.
                            log.error("切换页签存有异常",exp);
                            this.getView().showTipNotification(ResManager.loadKDString("切换页签存在设置问题，请联系组件开发者排查解决。",
                                    "EntityTplFormDynVarPlugin_0", "conc-conbs", new Object[0]));
                        }
                    }
                }
            }else{
                view.setVisible(false,targetTabMark);
            }
        }
    }
    private String openTabPage(String entityNumber,String curSelTabKey,Object dataId,Long componentEntryId,Long contractTypeId){

        IFormView view = this.getView();
        // Builds a show parameter that embeds the component's bill inside the tab whose key is
        // curSelTabKey.
        BillShowParameter showParameter  = new BillShowParameter();
        // A pk is set only when an existing component record was found; otherwise the child bill
        // opens without a pk.
        if (StringUtils.isNotBlank(dataId)) {
            showParameter.setPkId(dataId);
        }
        showParameter.setFormId(entityNumber);
        showParameter.getOpenStyle().setTargetKey(curSelTabKey);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setParentFormId(view.getFormShowParameter().getFormId());

        String billStatus= (String)this.getModel().getValue("billstatus");

        // When the host bill's billstatus is "B" or "C", the child form opens read-only; every
        // other status opens it for editing.
        if ("B".equals(billStatus)||"C".equals(billStatus)) {
            showParameter.setStatus(OperationStatus.VIEW);
        } else {
            showParameter.setStatus(OperationStatus.EDIT);
        }
        // The component plugin and these two custom params give the child form its component entry
        // and contract type.
        showParameter.addCustPlugin("kd.conc.conbs.formplugin.tpl.EntityTplFormComponentPlugin");
        showParameter.setCustomParam("componentEntryId",componentEntryId);
        showParameter.setCustomParam("conTypeId",contractTypeId);

        view.showForm(showParameter);
        // Caches the updated show parameter after showing the child form so the parent view keeps
        // the new state.
        view.cacheFormShowParameter();
        // The returned page id is what callers put in the page cache under the tab key.
        return showParameter.getPageId();
    }
    private Object getComponentId(Long contractId,String entityNumber){
        // For mscon_xcontract the component record belongs to the bill in sourcebillid, so that id
        // replaces the passed contract id.
        String entityTypeId = this.getView().getEntityId();
        if ("mscon_xcontract".equals(entityTypeId)){
            contractId = (Long) this.getModel().getValue("sourcebillid");
        }
        // Looks up the component record by its parentid; the result is the record's pk, or null
        // when none exists.
        DynamicObject componentEntity = BusinessDataServiceHelper.loadSingle(entityNumber, "id", new QFilter("parentid", "=", contractId).toArray());
        return componentEntity != null ? componentEntity.getPkValue():null;
    }
    @Override
    public void afterBindData(EventObject e) {
        // With no config, both the variable panel and the component panel are hidden.
        ContractTypeCfg cfg = getCfg();
        if(cfg == null){
           //表单控件不可见
            this.getView().setVisible(false, new String[] { DYN_FIELD_PANEL, COMPONENT_PANEL });
            return;
        }
        List<ContractTypeCfg.DynField> fieldList = cfg.getFormDynFieldList();
        // 存在动态配置时，合同类型不可修改
        if(judgeTypeCfg(cfg)){
            this.getView().setEnable(false, new String[] { "conttype" });
        }
        //控制变量字段可编辑状态后赋值控制
        if(fieldList.size()<=0){
            // A config with components but no fields hides only the variable panel.
            this.getView().setVisible(false,DYN_FIELD_PANEL);
        } else {
            String entityTypeId =this.getView().getFormShowParameter().getFormConfig().getEntityTypeId();
            String dynFieldStr="";
            // For mscon_xcontract the variable panel is disabled and values are read from the
            // mscon_contract record given by sourcebillid, so both bills show the same JSON
            // values.
            if("mscon_xcontract".equals(entityTypeId)){
                //关闭可编辑状态
                this.getView().setEnable(Boolean.FALSE,new String[] {DYN_FIELD_PANEL});
                /*对应合同与补充协议同字段共享*/
                Long sourcebillid = (Long)this.getModel().getValue("sourcebillid");
                DynamicObject contract=BusinessDataServiceHelper.loadSingleFromCache("mscon_contract","dynfieldstr_tag",new QFilter("id", "=",sourcebillid).toArray());
                dynFieldStr=contract.getString("dynfieldstr_tag");
            }else{
                dynFieldStr =(String)this.getModel().getValue("dynfieldstr_tag");
            }
            // The stored JSON maps field keys to values, e.g. {"v1":"abc","v2":12}; an empty
            // string means nothing has been saved yet.
            if(!StringUtils.isEmpty(dynFieldStr)) {
                Map<String, Object> dynFieldMap = SerializationUtils.fromJsonString(dynFieldStr, Map.class);
                IDataModel model = this.getModel();
                // Collectors.toMap throws IllegalStateException if two configured fields share a
                // key.
                Map<String, Boolean> keyEnable = cfg.getFormDynFieldList().stream().collect(Collectors.toMap(ContractTypeCfg.DynField::getFieldKey, ContractTypeCfg.DynField::getEnableField));
                for (Map.Entry<String, Object> entry : dynFieldMap.entrySet()) {
                    String fieldKey = entry.getKey();
                    // Only keys whose configured enableField is TRUE are copied into the model;
                    // keys no longer in the config look up null and are skipped.
                    if(keyEnable.get(fieldKey) == Boolean.TRUE) {
                        model.setValue(fieldKey, entry.getValue());
                    }
                }
            }
        }
        List<ContractTypeCfg.DynComponent> componentList=cfg.getFormDynComponentList();
        if (componentList.size()>0){
            String entityTypeId =this.getView().getFormShowParameter().getFormConfig().getEntityTypeId();
            // Component tabs are disabled for mscon_xcontract in the same way as the variable
            // panel.
            if("mscon_xcontract".equals(entityTypeId)){
                //关闭可编辑状态
                this.getView().setEnable(Boolean.FALSE,new String[] {COMPONENT_PANEL,COMPONENT_TABAP});
            }
        }else {
            this.getView().setVisible(false,COMPONENT_PANEL);
        }
        //赋值后重置数据变更状态
        this.getModel().setDataChanged(false);
    }

    /**
     * 执行操作前参数组装
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Packs the variable values into dynfieldstr_tag before save or submit, because the
        // variable properties themselves are not persisted.
        ContractTypeCfg cfg = getCfg();
        // 保存和提交时，根据配置获取到字段标识和值，转换成json字符串，保存到扩展字段dynfieldstr_tag
        if(cfg==null || cfg.getFormDynFieldList().size()<=0){
            return;
        }
        FormOperate formOperate = (FormOperate) e.getSource();
        String key = formOperate.getOperateKey();
        if("save".equals(key) || "submit".equals(key)) {
            OperateOption option = formOperate.getOption();
            // These option variables give the save/submit operation the dynamic flag, the field
            // config and the list of missing required component fields.
            option.setVariableValue("dyn_var", "true");
            if("save".equals(key)) {
                // The field list is passed only for save.
                option.setVariableValue("dynfield_mustinput_list", SerializationUtils.toJsonString(cfg.getFormDynFieldList()));
            }
            List<String> fieldNameTipList = transferComponentTips(cfg);
            option.setVariableValue("dynconp_mustinput_list",
                    SerializationUtils.toJsonString(fieldNameTipList));
            IDataModel model = this.getModel();
            String oldDynFieldStr = (String) model.getValue("dynfieldstr_tag");
            Map<String, Object> parameter= new HashMap<>(16);
            // Starts from the previously saved JSON so keys that are no longer configured survive,
            // e.g. old {"a":1,"b":2} with fields b and c gives {"a":1,"b":newB,"c":newC}.
            if(StringUtils.isNotEmpty(oldDynFieldStr)){
                parameter = (Map<String, Object>) SerializationUtils.fromJsonString(oldDynFieldStr, Map.class);
            }
            for(ContractTypeCfg.DynField field : cfg.getFormDynFieldList()){
                Object value = model.getValue(field.getFieldKey());
                // Basedata values are stored by pk so the JSON holds only plain values;
                // afterBindData later writes this pk back with setValue.
                if(value instanceof DynamicObject) {
                    parameter.put(field.getFieldKey(), (((DynamicObject) value).getPkValue()));
                } else {
                    parameter.put(field.getFieldKey(), value);
                }
            }
            // Writing the model before the operation runs makes the merged JSON part of what is
            // saved.
            model.setValue("dynfieldstr_tag", SerializationUtils.toJsonString(parameter));
        }
    }

    /**
     * 收集已打开组件页签中未录入的必录字段名称
     * @param cfg
     */
    private List<String> transferComponentTips(ContractTypeCfg cfg) {
        // Only tabs with a cached page id and a live view are checked, so required fields in tabs
        // that were never opened are not reported.
        IPageCache cache = this.getPageCache();
        List<ContractTypeCfg.DynComponent> dynComponentList = cfg.getFormDynComponentList();
        List<String> fieldNameTipList = new ArrayList<>(16);
        for (int i=0;i<dynComponentList.size();i++){
            String clickTabPageId = cache.get(TAB_PREFIX+i);
            if(StringUtils.isEmpty(clickTabPageId)) {
                continue;
            }
            // tab页面已经创建，对应IFormView才存在
            IFormView view = SessionManager.getCurrent().getView(clickTabPageId);
            if(view!=null) {
                ContractTypeCfg.DynComponent component = dynComponentList.get(i);
                IDataModel model = view.getModel();
                /* 保存校验-校验必录字段 */
                String entityNumber = component.getComponentEntityNumber();
                Map<String,DynComponentHelper.DynCompTempField> inputFields = DynComponentHelper.getMustInputFields(entityNumber);
                for (Map.Entry<String,DynComponentHelper.DynCompTempField> entry :inputFields.entrySet() ){
                    // A required field counts as missing when CommonUtils.isNull says so, or when
                    // it holds a Long, Integer or BigDecimal equal to zero; compareTo makes 0.00
                    // count as zero.
                    if(entry.getValue().isMustInput()){
                        Object value = model.getValue(entry.getKey());
                        if(CommonUtils.isNull(value)){
                            // Each missing field name is wrapped in quote marks for the message
                            // shown by the operation.
                            fieldNameTipList.add("”"+entry.getValue().getFieldName()+"“");
                        }
                        if((value instanceof Long) && (Long)value == 0){
                            fieldNameTipList.add("”"+entry.getValue().getFieldName()+"“");
                        }
                        if((value instanceof Integer) && (Integer) value == 0){
                            fieldNameTipList.add("”"+entry.getValue().getFieldName()+"“");
                        }
                        if((value instanceof BigDecimal) && ((BigDecimal)value).compareTo(BigDecimal.ZERO) == 0){
                            fieldNameTipList.add("”"+entry.getValue().getFieldName()+"“");
                        }

                    }
                }
            }
        }
        return  fieldNameTipList;
    }

    /**
     * 保存、提交时同步执行组件页签操作；提交、审核后锁定页签，撤销、反审核后放开页签
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        ContractTypeCfg cfg = getCfg();
        // Only forms with components take part; the rest of the method works on child tab views.
        if(cfg==null || cfg.getFormDynComponentList().size()<=0){
            return;
        }
        String key = e.getOperateKey();
        // 保存和提交时，页签组件执行
        if("save".equals(key) || "submit".equals(key)) {
            // Child tabs follow only a successful save or submit of the host bill, so a failed
            // host operation leaves them untouched.
            if (e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
                return;
            }
            List<ContractTypeCfg.DynComponent> dynComponentList = cfg.getFormDynComponentList();
            IPageCache cache = this.getPageCache();
            for (int i=0;i<dynComponentList.size();i++){
                String clickTabPageId = cache.get(TAB_PREFIX+i);
                if(StringUtils.isEmpty(clickTabPageId)) {
                    continue;
                }
                // tab页面已经创建，对应IFormView才存在
                IFormView view = SessionManager.getCurrent().getView(clickTabPageId);
                if(view!=null) {
                    // Runs the same operation key on each opened child form, so an unopened
                    // component is neither saved nor submitted.
                    view.invokeOperation(key,OperateOption.create());
                }
            }
            if("submit".equals(key)) {
                // After submit, and after audit below, the opened tabs are locked; unsubmit and
                // unaudit unlock them.
                setComponentPanelEdit(false);
            }
        } else if("unsubmit".equals(key)||"unaudit".equals(key)){
            setComponentPanelEdit(true);
        }  else if ("audit".equals(key)){
            setComponentPanelEdit(false);
        }
    }

    private void setComponentPanelEdit(Boolean enable) {
        // Scans the same 20 slots as initFormComponents and toggles only tabs whose child form was
        // opened, identified by a cached page id.
        IPageCache cache = this.getPageCache();
        for (int i=0;i<20;i++){
            String targetTabMark =TAB_PREFIX + i;
            String alreadyMark = cache.get(targetTabMark);
            if(StringUtils.isNotEmpty(alreadyMark)) {
                this.getView().setEnable(enable, targetTabMark);
            }
        }
    }

    /**
     * 加载自定义控件
     * @param e
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Supplies a runtime edit control for each variable field key, because these keys have no
        // controls in the form's static metadata.
        ContractTypeCfg cfg = getCfg();
        if(cfg==null || cfg.getFormDynFieldList().size()<=0){
            return;
        }
        List<ContractTypeCfg.DynField> formDynFieldList = cfg.getFormDynFieldList();
        Map<String,String> fieldTypeMap = new HashMap<>(16);
        formDynFieldList.stream().forEach(row-> {
            // If two config entries share a key, the later entry's type wins.
            String s = fieldTypeMap.put(row.getFieldKey(),row.getFieldType());
        });
        String field = e.getKey();
        String fieldType = fieldTypeMap.get(field);
        // Keys that are not variable fields fall through to the default control lookup.
        if(fieldType == null){
            return;
        }
        switch (VariableFiledTypeEnum.valuesOf(fieldType)) {
            case TEXT:
                TextEdit textEdit = new TextEdit();
                textEdit.setKey(field);
                textEdit.setView (this.getView());
                e.setControl(textEdit);
                break;
            case DECIMAL:
                DecimalEdit decimalEdit = new DecimalEdit();
                decimalEdit.setKey(field);
                decimalEdit.setView (this.getView());
                e.setControl(decimalEdit);
                break;
            case DATE:
                DateEdit dateEdit = new DateEdit();
                dateEdit.setKey(field);
                dateEdit.setView (this.getView());
                e.setControl(dateEdit);
                break;
            case COMBO:
                ComboEdit comboEdit = new ComboEdit();
                comboEdit.setKey(field);
                comboEdit.setView (this.getView());
                e.setControl(comboEdit);
                break;
            case MUL_COMBO:
                MulComboEdit mulComboEdit = new MulComboEdit();
                mulComboEdit.setKey(field);
                mulComboEdit.setView (this.getView());
                e.setControl(mulComboEdit);
                break;
            case BASE_DATA:
                BasedataEdit basedataEdit = new BasedataEdit();
                basedataEdit.setKey(field);
                basedataEdit.setView (this.getView());
                e.setControl(basedataEdit);
                break;
            case CHECKBOX:
                // Checkbox variables get a plain FieldEdit.
                FieldEdit fieldEdit = new FieldEdit();
                fieldEdit.setKey(field);
                fieldEdit.setView (this.getView());
                e.setControl(fieldEdit);
                break;
            default:
                break;
        }
    }

    /**
     * 单据数据创建后，设置变量默认值
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Applies configured default values to variable fields on a new bill.
        ContractTypeCfg cfg = getCfg();
        if(cfg==null || cfg.getFormDynFieldList().size()<=0){
            return;
        }
        IDataModel model = this.getModel();
        for (ContractTypeCfg.DynField field : cfg.getFormDynFieldList()) {
            if ( ObjectUtils.isEmpty(field.getDefaultVal()) ) {
                continue;
            }
            String fieldKey = field.getFieldKey();
            IDataEntityProperty property = model.getProperty(fieldKey);
            // Skips fields whose property was not registered on the entity type, for example when
            // getEntityType did not replace the type.
            if(property==null){
                continue;
            }
            if(property instanceof BasedataProp){
                // A basedata default is a map whose "basedataid" entry gives the referenced
                // record's id.
                Map<String,Object> baseData= (Map<String,Object>)field.getDefaultVal();
                model.setItemValueByID(fieldKey, baseData.get("basedataid"));
            } else if(property instanceof ComboProp || property instanceof MulComboProp){
                // A combo default is a JSON array of options; the first option flagged as default
                // is used, e.g. options x(false), y(true), z(true) set y.
                JSONArray comboList= (JSONArray) field.getDefaultVal();
                List<VariableFiledTypeInfo.ComboFieldInfo> bizList = comboList.toJavaList(VariableFiledTypeInfo.ComboFieldInfo.class);
                 Optional<VariableFiledTypeInfo.ComboFieldInfo> uniqueValue = bizList.stream()
                        .filter(row -> row.isDefault())
                        .findFirst();
                 if(uniqueValue.isPresent()){
                     model.setValue(fieldKey, uniqueValue.get().getComboKey());
                 }
            } else if(property instanceof TextProp || property instanceof DecimalProp
                    || property instanceof DateProp || property instanceof BooleanProp){
                // Text, decimal, date and boolean defaults are assigned as stored.
                model.setValue(fieldKey, field.getDefaultVal());
            }
        }
    }

    private FlexPanelAp createFormFields(ContractTypeCfg cfg) {
        // Builds one FieldAp per configured variable inside a panel; both the metadata and the
        // runtime controls are derived from this panel.
        FlexPanelAp headAp = new FlexPanelAp();
        headAp.setKey("headAp");
        FieldAp fieldAp;
        for (ContractTypeCfg.DynField dynField : cfg.getFormDynFieldList()) {
            String fieldKey = dynField.getFieldKey();
            fieldAp = new FieldAp();
            fieldAp.setId(fieldKey);
            fieldAp.setKey(fieldKey);
            // The show name replaces the field name unless it is exactly the empty string.
            String showName = "".equals(dynField.getFieldShowName()) ? dynField.getFieldName() : dynField.getFieldShowName();
            fieldAp.setName(new LocaleString(showName));
            fieldAp.setFireUpdEvt(true);
            // 关闭系统级别的快速新增功能
            fieldAp.setQuickAddNew(false);
            fieldAp.setF7MultipleSelect(false);
            String varLock=dynField.getVarLock();
            if(StringUtils.isNotEmpty(varLock)) {
                // The first character of varLock, and of varVisible below, is removed before the
                // value is passed on.
                fieldAp.setLock(varLock.substring(1));
            }
            String varVisible=dynField.getVarVisible();
            if(StringUtils.isNotEmpty(varVisible)) {
                fieldAp.setVisible(varVisible.substring(1));
            }
            // Fields for which DynFieldHelper returns no Field are left out of the panel entirely.
            Field field = DynFieldHelper.createField(dynField);
            if(field != null) {
                field.setMustInput(dynField.getMustInput());
                field.setId(dynField.getFieldKey());
                field.setKey(dynField.getFieldKey());
                fieldAp.setField(field);
                headAp.getItems().add(fieldAp);
            }
        }
        return headAp;
    }
    // 构建新的EntityType
    private MainEntityType createNewEntityType(MainEntityType oldMainType) throws CloneNotSupportedException {
        // Returns the original type unchanged when there is no config; otherwise the new
        // properties are registered on a clone.
        ContractTypeCfg cfg = getCfg();
        if(cfg == null){
            return oldMainType;
        }
        List<ContractTypeCfg.DynField> fieldList=cfg.getFormDynFieldList();
        MainEntityType newMainType = (MainEntityType)oldMainType.clone();
        for (ContractTypeCfg.DynField dynField : fieldList) {
            String fieldType=dynField.getFieldType();
            String fieldName = dynField.getFieldName();
            String fieldKey = dynField.getFieldKey();
            // Every property is marked dbIgnore, so its value is kept only in the dynfieldstr_tag
            // JSON written by beforeDoOperation.
            switch (VariableFiledTypeEnum.valuesOf(fieldType)) {
                case TEXT:
                    TextProp newProp = new TextProp();
                    newProp.setName(fieldKey);
                    newProp.setDisplayName(new LocaleString(fieldName));
                    newProp.setDbIgnore(true);
                    newProp.setAlias("");
                    newMainType.registerSimpleProperty(newProp);
                    break;
                case DECIMAL:
                    DecimalProp decimalProp = new DecimalProp();
                    decimalProp.setName(fieldKey);
                    decimalProp.setDisplayName(new LocaleString(fieldName));
                    decimalProp.setDbIgnore(true);
                    decimalProp.setAlias("");
                    newMainType.registerSimpleProperty(decimalProp);
                    break;
                case DATE:
                    DateProp dateProp = new DateProp();
                    dateProp.setName(fieldKey);
                    dateProp.setDisplayName(new LocaleString(fieldName));
                    dateProp.setDbIgnore(true);
                    dateProp.setAlias("");
                    newMainType.registerSimpleProperty(dateProp);
                    break;
                case COMBO:
                    ComboProp comboProp = new ComboProp();
                    // Combo, multi-combo and checkbox properties take their default from the
                    // string form of the configured default value.
                    comboProp.setDefValue(String.valueOf(dynField.getDefaultVal()));
                    comboProp.setName(fieldKey);
                    comboProp.setDisplayName(new LocaleString(fieldName));
                    comboProp.setDbIgnore(true);
                    comboProp.setAlias("");
                    newMainType.registerSimpleProperty(comboProp);
                    break;
                case MUL_COMBO:
                    MulComboProp mulComboField = new MulComboProp();
                    mulComboField.setDefValue(String.valueOf(dynField.getDefaultVal()));
                    mulComboField.setName(fieldKey);
                    mulComboField.setDisplayName(new LocaleString(fieldName));
                    mulComboField.setDbIgnore(true);
                    mulComboField.setAlias("");
                    newMainType.registerSimpleProperty(mulComboField);
                    break;
                case BASE_DATA:
                    kd.bos.entity.property.BasedataProp bdPrp = new BasedataProp();
                    bdPrp.setDbIgnore(true);
                    bdPrp.setName(fieldKey);
                    // 设置显示名称
                    bdPrp.setDisplayName(new LocaleString(fieldName));
                    bdPrp.setAlias("");
                    // For basedata, the default value map must carry "basedataentityid", which
                    // names the referenced entity used for the complex type.
                    Map<String,Object> baseData= (Map<String,Object>)dynField.getDefaultVal();
                    String basedataentityid =(String)baseData.get("basedataentityid");
                    bdPrp.setBaseEntityId(basedataentityid);
                    // 设置此基础资料字段复杂类型
                    EntityType dataEntityType = EntityMetadataCache.getDataEntityType(basedataentityid);
                    bdPrp.setComplexType(dataEntityType);

                    // 基础资料引用id属性
                    String keyRef = fieldKey+"_id";
                    DynamicSimpleProperty refIdProp = bdPrp.createRefIDProp();
                    refIdProp.setName(keyRef);
                    // 数据不写到数据库
                    refIdProp.setDbIgnore(true);
                    bdPrp.setRefIdProp(refIdProp);
                    bdPrp.setRefIdPropName(keyRef);
                    newMainType.registerComplexProperty(bdPrp);
                    // The ref id property is also added to the type alongside the complex
                    // property.
                    newMainType.addProperty(refIdProp);
                    break;
                case CHECKBOX:
                    BooleanProp checkBoxField = new BooleanProp();
                    checkBoxField.setDefValue(String.valueOf(dynField.getDefaultVal()));
                    checkBoxField.setName(fieldKey);
                    checkBoxField.setDisplayName(new LocaleString(fieldName));
                    checkBoxField.setDbIgnore(true);
                    checkBoxField.setAlias("");
                    newMainType.registerSimpleProperty(checkBoxField);
                    break;
                default:
                    break;
            }
        }
         return newMainType;
    }

    @Override
    public void tabBatchClose(TabBatchCloseEvent tabBatchCloseEvent) {

    }

    @Override
    public void tabClose(TabCloseEvent tabCloseEvent) {

    }

    /**获取当前单据对应的合同类型配置**/
    private ContractTypeCfg getCurrentContractTypeCfg(LoadCustomControlMetasArgs e) {
        // Resolves the contract type id either from the parent page's creation data or from the
        // saved bill, then builds the config for that type.
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        String pageId = formShowParameter.getParentPageId();
        // Without a parent page there is nothing to resolve, and the form gets no dynamic
        // behaviour.
        if(StringUtils.isEmpty(pageId)) { return null; }
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
        // 合同界面
        String infoStr=view.getPageCache().get("contractcreatedata");
        Long contractTypeId = null;
        if(StringUtils.isNotEmpty(infoStr)) {
            ContractCreateData info=JSON.parseObject(infoStr, ContractCreateData.class);
            String typeFiled = info.getTypeFiled();
            if(StringUtils.isEmpty(typeFiled)) {
                return null;
            }
            contractTypeId = Long.valueOf(typeFiled);
        } else {
            // 变更界面
            final Object pkId = ((BillShowParameter)e.getSource()).getPkId();
            if(pkId != null){
                QFilter filter = new QFilter("id", "=", Long.parseLong(pkId.toString()));
                String entityTypeId = formShowParameter.getFormConfig().getEntityTypeId();
                String contTypeField = "conttype";
                // mscon_xcontract keeps the type in srcconttype instead of conttype.
                if("mscon_xcontract".equals(entityTypeId)) {
                    contTypeField = "srcconttype";
                }
                // try-with-resources closes the DataSet; only the first row is read, since the
                // filter targets a single pk.
                try(DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(),entityTypeId,contTypeField,filter.toArray(), null)){
                    final Iterator<Row> iterator = rows.iterator();
                    if(iterator.hasNext()){
                        contractTypeId = iterator.next().getLong(contTypeField);
                    }
                }
            }
        }
        // A missing type or a type id of 0 means there is no configuration.
        if(contractTypeId==null || contractTypeId==0){
            return null;
        }
        // 按合同类型创建配置
        return ContractTypeCfg.createConTypeCfg(contractTypeId);
    }

    private boolean judgeTypeCfg(ContractTypeCfg cfg){
       // True when the type has at least one component or at least one variable field.
       return cfg.getFormDynComponentList().size() > 0 || cfg.getFormDynFieldList().size() > 0;
    }




}
