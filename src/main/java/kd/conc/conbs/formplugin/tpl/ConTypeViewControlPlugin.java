/*
 * Applies per-contract-type field settings to a form: visibility, required status and captions
 * come from a template tree that ContractTypeHelper builds for the current view. It runs after
 * data binding and whenever conttype changes to a non-null value. Each run loads three maps of
 * earlier overrides from the page cache, walks the tree from the root's children, undoes each
 * recorded override, applies and records the new ones, and writes the maps back. The saved maps
 * let a later type change revert the previous type's changes first. After any operation,
 * mscon_contract and mscon_xcontract forms reload contstatus from the database.
 */
package kd.conc.conbs.formplugin.tpl;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ContractTypeHelper;
import kd.conc.conbs.common.pojo.ControlTreeNode;
import kd.conc.conbs.common.pojo.FormInfo;

/**
 * 说明：合同类型改变时控制表单状态
 *
 */
public class ConTypeViewControlPlugin extends AbstractFormPlugin {
    /**
     * 缓存上次的必录状态
     */
    private Map<String, Boolean> preStepMustInput = new HashMap<>();

    /**
     * 缓存上次的可见状态
     */
    private Map<String, Boolean> preStepVisible = new HashMap<>();

    /**
     * 缓存上次的标题
     */
    private Map<String, String> preStepCaption = new HashMap<>();

    /**
     * 模型绑定成功后，更新控件状态
     */
    @Override
    public void afterBindData(EventObject e) {
        updateControlStatus();
    }


    /**
     * 改变控件状态
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //开关，终止事件执行
        String stopChange = this.getPageCache().get("stopChange");
        // When the page cache holds "true" under stopChange, every property change is ignored
        // here, including conttype changes.
        if ("true".equals(stopChange)) {
            return;
        }

        IDataEntityProperty property = e.getProperty();
        // Only the first changed row is read; for conttype the new value is the chosen basedata
        // object or null.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();

        String name = property.getName();
        if ("conttype".equals(name)) {
            //合同类型变更
            changeConType(newValue);
        }
    }

    /**
     * 变更合同类型
     */
    private void changeConType(Object newValue) {
        // Clearing the type runs nothing, so overrides from the previous type stay on the form
        // until a non-null type is chosen.
        if (newValue != null) {
            updateControlStatus();
        }
    }

    /**
     * 更新控件状态
     */
    private void updateControlStatus() {
        // Must come first: it swaps the instance maps for the page-cache copies that the last run
        // saved at its end.
        beforeDealStepInfo();

        DynamicObject type = (DynamicObject) this.getModel().getValue("conttype");
        if (type != null) {
            FormInfo tplFormInfo = ContractTypeHelper.getEntityTplFormInfo(this.getView());
            ControlTreeNode rootNode = tplFormInfo.getRootNode();
            if (rootNode != null) {
                List<ControlTreeNode> items = rootNode.getItems();
                for (ControlTreeNode item : items) {
                    // Top-level items start visible only when the root is not hidden; otherwise no
                    // node below gets a new hide, though hides recorded earlier are still undone.
                    updateControlStatus(item.getItemKey(), !rootNode.isHidden(), tplFormInfo);
                }
            }
        }

        afterDealStepInfo();
    }


    /**
     * 递归处理控件状态，隐藏一个控件时，递推隐藏该控件下的所有子控件。可见的设置则按各自的设置控制。
     *
     * @param curItemKey    当前项的key
     * @param isParentVisible 当前父节点是否可见
     * @param tplFormInfo  表单配置的数据
     */
    private void updateControlStatus(String curItemKey, boolean isParentVisible, FormInfo tplFormInfo) {
        Map<String, ControlTreeNode> keyNodeMap = tplFormInfo.getKeyNodeMap();
        ControlTreeNode curNode = keyNodeMap.get(curItemKey);
        if (curNode == null) {
            return;
        }

        boolean hidden = curNode.isHidden();
        String itemKey = curNode.getItemKey();

        Control control = this.getControl(curItemKey);
        // A node with no matching control on this form is skipped along with its whole subtree.
        if (control == null) {
            return;
        }

        Boolean preVisible = preStepVisible.get(curItemKey);
        // A recorded entry means the last run hid this control, so its stored value (true) is
        // applied to show it again before re-evaluating.
        if (preVisible != null) {
            this.getView().setVisible(preVisible, curItemKey);
            preStepVisible.remove(curItemKey);
        }

        boolean visible = isParentVisible;
        if (isParentVisible) {
            Map<String, Boolean> visibleInfoMap = tplFormInfo.getVisibleInfoMap();
            // Hiding needs both the template flag and a true entry in visibleInfoMap; a missing
            // key counts as false. Example: hidden=true and {key: true} hides the control and
            // records true so the next run restores it.
            if (hidden && visibleInfoMap.getOrDefault(itemKey, false)) {
                visible = false;

                preStepVisible.put(curItemKey, true);
                this.getView().setVisible(false, curItemKey);
            }
        }

        //控件必录处理
        Map<String, Boolean> mustInputInfoMap = tplFormInfo.getMustInputInfoMap();
        boolean tMustInput = curNode.isMustInput();
        if (control instanceof FieldEdit) {
            FieldEdit fieldEdit = (FieldEdit) control;
            Boolean preMustInput = preStepMustInput.get(curItemKey);
            // A recorded entry means the last run made the field required, so it is reset to
            // optional; an entry-grid column is changed through its parent grid by column key.
            if (preMustInput != null) {
                if ("ENTRYFIELDAP".equalsIgnoreCase(curNode.getItemType())) {
                    ControlTreeNode pItem = keyNodeMap.get(curNode.getParentKey());
                    if (pItem != null) {
                        EntryGrid entry = (EntryGrid) this.getControl(pItem.getItemKey());
                        if (entry != null) {
                            entry.setMustInput(curItemKey, false);
                        }
                    }
                } else {
                    fieldEdit.setMustInput(false);
                }

                preStepMustInput.remove(curItemKey);
            }

            Boolean rMustInput = mustInputInfoMap.get(itemKey);
            // Required is forced only when the map holds an explicit false and the template node
            // is required; a null or true entry changes nothing. Example: {key: false} with
            // isMustInput() true turns required on and records the key.
            if (rMustInput != null && !rMustInput && tMustInput) {
                if ("ENTRYFIELDAP".equalsIgnoreCase(curNode.getItemType())) {
                    ControlTreeNode pItem = keyNodeMap.get(curNode.getParentKey());
                    if (pItem != null) {
                        EntryGrid entry = (EntryGrid) this.getControl(pItem.getItemKey());
                        if (entry != null) {
                            entry.setMustInput(curItemKey, true);
                            // Recorded only once the grid is found, so no undo is attempted later
                            // for a column whose grid is missing.
                            preStepMustInput.put(curItemKey, false);
                        }
                    }
                } else {
                    fieldEdit.setMustInput(true);
                    preStepMustInput.put(curItemKey, false);
                }
            }

            // 处理控件标题
            String preCaption = preStepCaption.get(curItemKey);
            // The caption saved by the last run is restored before a new display name is
            // considered.
            if (preCaption != null) {
                fieldEdit.setCaption(new LocaleString(preCaption));
                preStepCaption.remove(curItemKey);
            }
            ILocaleString displayName = curNode.getDisplayName();
            if (displayName != null && StringUtils.isNotEmpty(displayName.getLocaleValue())) {
                fieldEdit.setCaption(new LocaleString(displayName.getLocaleValue()));
                // The property's own display name is stored, not the caption shown just before, so
                // the next run restores the field's defined caption.
                preStepCaption.put(curItemKey, fieldEdit.getProperty().getDisplayName().getLocaleValue());
            }
        }

        //递归处理所有子控件
        List<ControlTreeNode> items = curNode.getItems();
        if (items != null && items.size() > 0) {
            for (ControlTreeNode item : items) {
                // Children get this node's computed visibility, so nothing below a hidden node is
                // hidden again by its own settings.
                updateControlStatus(item.getItemKey(), visible, tplFormInfo);
            }
        }
    }


    /**
     * 更新页面缓存中缓存的处理过的步骤信息
     */
    private void afterDealStepInfo() {
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("preStepMustInput", JSON.toJSONString(preStepMustInput));
        pageCache.put("preStepVisible", JSON.toJSONString(preStepVisible));
        pageCache.put("preStepCaption", JSON.toJSONString(preStepCaption));
    }

    /**
     * 从页面缓存中获取缓存的已处理过的步骤信息
     */
    private void beforeDealStepInfo() {
        IPageCache pageCache = this.getView().getPageCache();


        // With no cached entry the parse can give null, so an empty map is used; this happens on
        // the first run for a view.
        preStepMustInput = JSON.parseObject(pageCache.get("preStepMustInput"), Map.class);
        if (preStepMustInput == null) {
            preStepMustInput = new HashMap<>();
        }

        preStepVisible = JSON.parseObject(pageCache.get("preStepVisible"), Map.class);
        if (preStepVisible == null) {
            preStepVisible = new HashMap<>();
        }

        preStepCaption = JSON.parseObject(pageCache.get("preStepCaption"), Map.class);
        if (preStepCaption == null) {
            preStepCaption = new HashMap<>();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Runs after every operation, whatever its outcome, so the shown status follows the stored
        // record.
        syncContStatus();
    }

    private void syncContStatus(){
        Object id=this.getModel().getValue("id");
        // A record without an id has not been saved, so there is nothing to reload.
        if(ObjectUtils.isEmpty(id)){
            return;
        }
        if(!Arrays.asList("mscon_contract","mscon_xcontract").contains(this.getModel().getDataEntityType().getName())){
            return;
        }
        DynamicObject bill=  QueryServiceHelper.queryOne(this.getModel().getDataEntityType().getName(),"contstatus",new QFilter[]{ new QFilter("id","=",id)});
        if(ObjectUtils.isEmpty(bill)){
            return;
        }
        // Overwrites the model's contstatus with the stored value, read as a long.
        this.getModel().setValue("contstatus",bill.getLong("contstatus"));
    }
}
