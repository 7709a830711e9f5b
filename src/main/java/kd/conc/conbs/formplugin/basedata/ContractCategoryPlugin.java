/*
 * Form plugin for contract categories. It narrows the entity picker to non-template entities that
 * inherit from the mscon_entitytpl metadata, minus four fixed entity numbers. When the data is
 * shown, a saved category that is already referenced elsewhere has its entity field disabled. The
 * overrides of afterDoOperation and registerListener delegate to the base class; registerListener
 * also attaches the picker listener when the entity control exists.
 */
package kd.conc.conbs.formplugin.basedata;

import java.util.EventObject;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.conc.conbs.common.utils.CommonUtils;

/**
 * @Description 合同分类表单插件
 */   
public class ContractCategoryPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    /** 排除实体 */
    private static final String[] EXCLUDE_ENTITY_NUMBERS = {"mscon_entitytpl_office", "mscon_contractbill", "mscon_xcontract", "mscon_xcontractbill"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit invoiceBizTypeEdit = this.getView().getControl("entity");
        // The null check lets this plugin run on a layout that has no entity control.
        if (invoiceBizTypeEdit != null) {
            invoiceBizTypeEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A primary key of 0 marks a record that is not yet saved, so the reference lookup is
        // skipped.
        long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        if (0L != pkValue) {
            // The lookup is keyed by this form's entity type name and the key. Once another record
            // points at the category, the entity field is disabled so the category cannot be moved
            // to another entity.
            boolean isRef = BaseDataRefrenceHelper.isRefrenced(getModel().getDataEntityType().getName(), pkValue);
            if (isRef) {
                this.getView().setEnable(Boolean.FALSE, "entity");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        switch (fieldKey) {
            case "entity":
                String tplEntity = "mscon_entitytpl";
                // The template's metadata id is both the inheritance filter and the fallback
                // choice below.
                String entityId = MetadataDao.getIdByNumber(tplEntity, MetaCategory.Entity);
                //模板的实体及其子类
                QFilter logEntityFilter1 = new QFilter("inheritpath", "ftlike", entityId);
                QFilter logEntityFilter2 = new QFilter("istemplate", "=", Boolean.FALSE);
                // The excluded numbers are dropped even when they inherit from the template.
                QFilter logEntityFilter3 = new QFilter("number", "not in", EXCLUDE_ENTITY_NUMBERS);
                // The three conditions are joined with and into a single filter element, so a row
                // must satisfy all of them.
                DynamicObjectCollection formMetaEntities = QueryServiceHelper.query("bos_formmeta", "number",
                        new QFilter[] {logEntityFilter1.and(logEntityFilter2).and(logEntityFilter3)});
                // When CommonUtils.isNull does not flag the result, the picker shows the ids
                // matching the returned numbers.
                if (!CommonUtils.isNull(formMetaEntities)) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", formMetaEntities.stream().map(formMeta -> formMeta.getString("number")).collect(Collectors.toList())));
                } else {
                    // Otherwise the picker falls back to the template entity's own id, so it shows
                    // that single entry.
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "=", entityId));
                }
                break;
            default:
                break;
        }
    }

}
