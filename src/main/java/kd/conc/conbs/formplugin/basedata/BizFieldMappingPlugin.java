/*
 * Form plugin that keeps a mapping between a chosen bill entity and entry rows, each linking a
 * vardata record to a field of that entity and holding per-row settings. Clicking bizfieldname
 * opens a modal property-tree picker built from the entity's metadata, and closedCallBack writes
 * the picked field path and caption into the focused row. Clicking or changing a row reloads the
 * embedded mscon_bizsetting form in the "settingflex" container. Its page id is kept in the page
 * cache so the previous instance can be closed first. That form sends settings back either through
 * the "bizsetting" close callback or by writing "retureData" to this page's cache and invoking
 * "updatesettings". Both the save check and the vardata F7 classify the entity by the metadata it
 * inherits from and match vardata fieldkind (CON_C or CON_E) to it.
 */
package kd.conc.conbs.formplugin.basedata;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.conc.conbs.business.helper.MetaDataHelper;
import kd.conc.conbs.common.pojo.TreeNodeParams;
import kd.conc.conbs.common.utils.CommonUtils;

/**
 * 业务字段映射
 * 
 */
public class BizFieldMappingPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("advcontoolbarap");
        // Routes clicks on the bizfieldname text field to click(), which opens the field picker.
        this.addClickListeners("bizfieldname");

        // Both F7 fields report to beforeF7Select, which only filters "vardata"; for "entity" it
        // falls to the default branch and adds no filter. The null checks let the plugin run on a
        // layout without these controls.
        BasedataEdit vardata = (BasedataEdit)this.getControl("vardata");
        if (vardata != null) {
            vardata.addBeforeF7SelectListener(this);
        }
        BasedataEdit invoiceBizTypeEdit = (BasedataEdit)this.getView().getControl("entity");
        if (invoiceBizTypeEdit != null) {
            invoiceBizTypeEdit.addBeforeF7SelectListener(this);
        }

        // 给分录绑定行点击事件监听器
        EntryGrid entryGrid = this.getControl("entryentity");
        // Row clicks go to entryRowClick, which reloads the settings form with the row's stored
        // settings.
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is examined, and nothing happens unless
        // CommonUtils.isRealChanged accepts it.
        if (!CommonUtils.isRealChanged(e.getChangeSet()[0])) {
            return;
        }
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        String propName = e.getProperty().getName();
        if ("entity".equals(propName)) {
            // A new entity invalidates every stored field path, so all rows are dropped and one
            // blank row is added so the grid is not left empty.
            this.getModel().deleteEntryData("entryentity");
            this.getModel().createNewEntryRow("entryentity");
        } else if ("bizfieldname".equals(propName)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // Clearing the caption also clears the stored field path so a row never keeps a path
            // without its caption.
            if (newValue == null || newValue.equals("")) {
                this.getModel().setValue("bizfieldnumber", null, rowIndex);
            }
        }

        if ("bizfieldname".equals(propName) || "bizfieldnumber".equals(propName)) {
            // A new field for the row reopens the settings form without the row's stored settings
            // (isFill false), so it starts from the new field's type alone.
            this.showFieldSettings(rowIndex, false);

            this.getView().updateView("bizfieldname", rowIndex);
            this.getView().updateView("bizfieldnumber", rowIndex);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // 拿到操作的key值，用于匹配
        String key = operate.getOperateKey();
        // Only save is checked; a false result cancels it, and validateVarData has already shown
        // which rows are wrong.
        if ("save".equals(key)) {
            args.setCancel(!this.validateVarData());
        }
    }

    /**
     * Returns false with a tip when any row's vardata has a fieldkind that does not fit the
     * entity; with no entity, no rows or no mismatch it returns true. Example: the entity inherits
     * from mscon_componenttpl, so rows must use CON_C; if rows 2 and 4 reference CON_E vardata,
     * the query finds them and the message lists "2、4".
     */
    private boolean validateVarData() {
        DynamicObject entity = (DynamicObject)this.getModel().getValue("entity");
        if (null != entity) {
            // The key is compared with form metadata numbers from getEntityTypeIds, so it is read
            // as a string.
            String entityNumber = (String)entity.getPkValue();

            // 合同组件元数据Id集合
            Set<String> entityTypeIds = this.getEntityTypeIds(Collections.singletonList("mscon_componenttpl"));

            QFilter filter = null;
            boolean flag = true;
            // Component entities reject any kind other than CON_C; every other entity rejects any
            // kind other than CON_E. flag picks the matching message later.
            if (entityTypeIds.contains(entityNumber)) {
                filter = new QFilter("fieldkind", "!=", "CON_C");
                flag = true;
            } else {
                flag = false;
                filter = new QFilter("fieldkind", "!=", "CON_E");
            }
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
            if (entryEntity.size() > 0) {
                // 业务字段Id集合
                Set<Long> varDataIdSet = entryEntity.stream().map(it -> {
                    DynamicObject rowVarData = it.getDynamicObject("vardata");
                    if (rowVarData == null) {
                        return null;
                    }
                    return (Long)rowVarData.getPkValue();
                }).collect(Collectors.toSet());

                QFilter qFilter = new QFilter("id", "in", varDataIdSet);
                qFilter.and(filter);
                // 获取业务字段信息
                Map<Object, DynamicObject> varDatas =
                    BusinessDataServiceHelper.loadFromCache("mscon_vardata", "id,fieldkind", new QFilter[] {
                        // 根据合同要素 不等于 过滤
                        qFilter});
                // The query returns only vardata of a wrong kind, so an empty result means every
                // row fits and save may go on.
                if (ObjectUtils.isEmpty(varDatas)) {
                    return true;
                }
                // 判断业务字段的字段类型 跟合同要素 的字段类型是否一致
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject entryRow = entryEntity.get(i);
                    DynamicObject varData = entryRow.getDynamicObject("vardata");
                    // Positions are shown 1-based, joined with the enumeration comma used in the
                    // message.
                    if (null != varData && varDatas.containsKey(varData.getPkValue())) {
                        if (builder.length() > 0) {
                            builder.append("、");
                        }
                        builder.append((i + 1));
                    }
                }
                if (builder.length() > 0) {
                    if (flag) {// 合同组件
                        String cancelMsg = String.format(
                            ResManager.loadKDString("第%s行，必须满足合同要素的字段类型为“合同组件字段”，请修改后重试。",
                                "BizFieldMappingPlugin_0", "conc-conbs", new Object[0]),
                            builder);
                        this.getView().showTipNotification(cancelMsg);
                        return false;
                    } else if (!flag) {// 合同实体
                        String cancelMsg = String.format(
                            ResManager.loadKDString("第%s行，必须满足合同要素的字段类型为“合同实体字段”，请修改后重试。",
                                "BizFieldMappingPlugin_1", "conc-conbs", new Object[0]),
                            builder);
                        this.getView().showTipNotification(cancelMsg);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // The embedded settings form invokes "updatesettings" after putting its JSON into this
        // page's "retureData" cache; the settings string is stored in settings_tag of the row
        // whose index (entrySeq) was passed when the form was opened.
        if ("updatesettings".equals(operateKey)) {
            IPageCache pageCache = this.getView().getPageCache();
            String retureData = pageCache.get("retureData");
            if (StringUtils.isNotEmpty(retureData)) {
                Map<String, Object> retureMap = SerializationUtils.fromJsonString(retureData, Map.class);
                String settings = (String)retureMap.get("settings");
                Integer entrySeq = (Integer)retureMap.get("entrySeq");
                if (entrySeq != null) {
                    this.getModel().setValue("settings_tag", settings, entrySeq.intValue());
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Only text field clicks are handled, and the picker needs an entity because its tree is
        // built from that entity's metadata.
        if (source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit)source;
            String key = textEdit.getKey();
            DynamicObject entity = (DynamicObject)this.getModel().getValue("entity");
            if (entity != null) {
                if ("bizfieldname".equals(key)) {
                    // The "selectBizField" action id routes the picker's result to closedCallBack
                    // of this plugin.
                    CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), "selectBizField");
                    this.showSelectBizFieldForm(this.getView(), entity.getString("number"), new TreeNodeParams(),
                        closeCallBack, null);
                }
            } else {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("请先选择“单据实体”。", "BizFieldMappingPlugin_2", "conc-conbs", new Object[0]));
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        if (null != entryGrid) {
            // A row of -1 means no row was hit; only the "entryentity" grid opens settings.
            if (row != -1) {
                String entryKey = entryGrid.getEntryKey();
                if ("entryentity".equals(entryKey)) {
                    this.showFieldSettings(row, true);
                }
            }
        }
    }

    /**
     * Closes the settings form cached under "bizSettingPageId", then opens mscon_bizsetting in the
     * "settingflex" container for the given row and caches its new page id for the next call. It
     * passes the field path, entry id, row index (entrySeq) and entity number, plus the row's
     * settings_tag JSON when isFill is true. Nothing opens when there is no entity or no row at
     * that index.
     */
    private void showFieldSettings(int row, boolean isFill) {
        // 动态表单的pageid
        String bizSettingPageId = this.getView().getPageCache().get("bizSettingPageId");
        if (StringUtils.isNotEmpty(bizSettingPageId)) {
            IFormView settingView = this.getView().getViewNoPlugin(bizSettingPageId);
            // The cached view may already be gone, so a null view is skipped.
            if (settingView != null) {
                settingView.close();
            }
        }
        DynamicObject entity = (DynamicObject)this.getModel().getValue("entity");
        if (entity != null) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", row);
            if (null != entryRowEntity) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.getOpenStyle().setTargetKey("settingflex");
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.setFormId("mscon_bizsetting");// 字段设置
                showParameter.setHasRight(true);
                showParameter.setCaption(
                    ResManager.loadKDString("字段设置", "BizFieldMappingPlugin_3", "conc-conbs", new Object[0]));
                showParameter.setStatus(OperationStatus.EDIT);
                // The page id is cached before showForm so the next call can find and close this
                // instance.
                String pageId = showParameter.getPageId();
                this.getView().getPageCache().put("bizSettingPageId", pageId);
                showParameter.setCustomParam("field", entryRowEntity.getString("bizfieldnumber"));
                showParameter.setCustomParam("entryId", entryRowEntity.getPkValue());
                if (isFill) {
                    showParameter.setCustomParam("settings", entryRowEntity.getString("settings_tag"));
                }
                showParameter.setCustomParam("entrySeq", row);
                showParameter.setCustomParam("entity", entity.getString("number"));
                // The "bizsetting" action id makes the form's return data reach closedCallBack.
                showParameter.setCloseCallBack(new CloseCallBack(this, "bizsetting"));
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // The picker returns a JSON array and only its first element is used; its "id" is the
        // field path, turned into a full caption from the entity's metadata. Both are written to
        // the focused row, and the row's settings are cleared because they belonged to the
        // previous field.
        if ("selectBizField".equals(actionId)) {
            String returnData = (String)closedCallBackEvent.getReturnData();
            if (StringUtils.isNotEmpty(returnData)) {
                List<Map<String, Object>> list = JSON.parseObject(returnData, List.class);
                if (list != null && !list.isEmpty()) {
                    Map<String, Object> field = list.get(0);
                    Object id = field.get("id");
                    DynamicObject entity = (DynamicObject)this.getModel().getValue("entity");
                    if (entity != null) {
                        String entityNumber = entity.getString("number");
                        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
                        if (mainEntityType != null) {
                            String text = MetaDataHelper.buildFullCaption(mainEntityType, (String)id);
                            EntryGrid grid = this.getView().getControl("entryentity");
                            int focusRow = grid.getEntryState().getFocusRow();
                            if (focusRow != -1) {
                                this.getModel().setValue("bizfieldname", text, focusRow);
                                this.getModel().setValue("bizfieldnumber", id, focusRow);
                                this.getModel().setValue("settings", null, focusRow);
                                this.getModel().setValue("settings_tag", null, focusRow);
                            }
                        }
                    }
                }
            }
        }
        // Same handling as the "updatesettings" branch of afterDoOperation, fed here by the
        // payload the settings form returns when it closes.
        if ("bizsetting".equals(actionId)) {
            String retureData = (String)closedCallBackEvent.getReturnData();
            if (StringUtils.isNotEmpty(retureData)) {
                Map<String, Object> retureMap = SerializationUtils.fromJsonString(retureData, Map.class);
                String settings = (String)retureMap.get("settings");
                Integer entrySeq = (Integer)retureMap.get("entrySeq");
                if (entrySeq != null) {
                    this.getModel().setValue("settings_tag", settings, entrySeq.intValue());
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        switch (key) {
            case "vardata":
                // The picker hides every vardata already used in any row, including the current
                // row's own value.
                Set<Object> varIds = new HashSet<>();
                DynamicObjectCollection entrys =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entrys) {
                    DynamicObject vardata = entry.getDynamicObject("vardata");
                    if (vardata != null) {
                        varIds.add(vardata.getPkValue());
                    }
                }
                if (varIds.size() > 0) {
                    evt.addCustomQFilter(new QFilter("id", "not in", varIds));
                }

                DynamicObject entity = (DynamicObject)this.getModel().getValue("entity");
                if (null != entity) {
                    String entityNumber = (String)entity.getPkValue();
                    // 履约实体
                    List<String> cpentityNumber = new ArrayList<>(16);
                    cpentityNumber.add("mscon_entitytpl");
                    cpentityNumber.add("mscon_conperformtpl");
                    // 合同实体元数据Id集合
                    Set<String> cpentityTypeIds = this.getEntityTypeIds(cpentityNumber);
                    if (cpentityTypeIds.contains(entityNumber)) {
                        evt.addCustomQFilter(new QFilter("fieldkind", "=", "CON_E"));
                        break;
                    }
                    List<String> centityNumber = new ArrayList<>(16);
                    centityNumber.add("mscon_componenttpl");
                    // 合同组件元数据Id集合
                    Set<String> centityTypeIds = this.getEntityTypeIds(centityNumber);
                    if (centityTypeIds.contains(entityNumber)) {
                        evt.addCustomQFilter(new QFilter("fieldkind", "=", "CON_C"));// 合同组件
                        break;
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取合同元数据Id集合
     * 
     * @param entityNumbers
     *            合同元数据Name集合
     * @return 继承自这些元数据的表单元数据标识集合
     */
    private Set<String> getEntityTypeIds(List<String> entityNumbers) {
        // 合同元数据标识
        List<String> idsByNumbers = MetadataDao.getIdsByNumbers(entityNumbers, MetaCategory.Entity);
        // Resolves the given metadata numbers to ids and matches them by full text in inheritpath
        // of bos_formmeta. It keeps non-template forms other than mscon_entitytpl_office and
        // returns the numbers of those forms, not their ids. try-with-resources closes the DataSet
        // even if reading fails.
        QFilter logEntityQFilter1 =
            QFilter.ftlike(idsByNumbers.toArray(new String[idsByNumbers.size()]), new String[] {"inheritpath"});
        // 非模板数据
        QFilter logEntityQFilter2 = new QFilter("istemplate", "=", Boolean.FALSE);
        // 排除 mscon_entitytpl_office 的元数据
        QFilter logEntityQFilter3 = new QFilter("number", "!=", "mscon_entitytpl_office");
        // 使用表单元数据
        try (
            DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_formmeta", "number",
                new QFilter[] {logEntityQFilter1.and(logEntityQFilter2).and(logEntityQFilter3)}, null)) {
            Set<String> ids = new HashSet<>();
            for (Row row : rows) {
                ids.add(row.getString("number"));
            }
            return ids;
        }
    }

    /**
     * 弹出业务字段选择界面
     */
    private void showSelectBizFieldForm(IFormView view, String entityNumber, TreeNodeParams params,
        CloseCallBack closeBack, String caption) {
        // A null params is replaced with an empty instance so it can still be serialized for the
        // picker.
        if (params == null) {
            params = new TreeNodeParams();
        }
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        PropTreeBuildOption option = new PropTreeBuildOption();
        // 当前实体
        option.setCurrentEntity(entityNumber);
        // 不包含主键
        option.setIncludePKField(false);
        // 只显示物理字段
        option.setOnlyPhysicsField(true);
        // 过滤掉不支持的控件类型
        option.addInvalidClassTypes(AttachmentProp.class);
        option.addInvalidClassTypes(PictureProp.class);
        option.addInvalidClassTypes(SubEntryType.class);
        // 业务字段
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject vardata = (DynamicObject)this.getModel().getValue("vardata", index);
        if (vardata != null) {
            mainEntityType.getAllEntities();
            if ("A".equals(vardata.getString("vartype"))) {
                option.addInvalidClassTypes(EntryType.class);
            } else {
                option.addInvalidClassTypes(BillEntityType.class);
            }
        }
        // The property tree is serialized into the picker's custom params and opened modally by
        // readyColsTreePage.
        TreeNode tree = FormTreeBuilder.buildDynamicPropertyTree(mainEntityType, option);
        FormShowParameter fp = this.readyColsTreePage(tree, params, closeBack);
        if (StringUtils.isNotEmpty(caption)) {
            fp.setCaption(caption);
        }
        view.showForm(fp);
    }

    /**
     * 构建字段树选择界面的显示参数
     */
    private FormShowParameter readyColsTreePage(TreeNode tree, TreeNodeParams params, CloseCallBack callBack) {
        // Packs the selection params and tree as JSON strings under "selectParams" and "treeNodes"
        // and attaches the callback that will receive the picked field.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mscon_selectbizfield");
        Map<String, Object> customParams = showParameter.getCustomParams();
        customParams.put("selectParams", SerializationUtils.toJsonString(params));
        customParams.put("treeNodes", SerializationUtils.toJsonString(tree));
        showParameter.setCloseCallBack(callBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }
}
