/*
 * Form plugin for a component definition. It narrows the componententity picker to non-template
 * entities whose inheritance path contains the id of the mscon_componenttpl entity metadata. When
 * an entity is picked, it copies that entity's number and name into the form, but only into fields
 * that are still blank. registerListener has to attach the picker listener before beforeF7Select
 * can fire, and propertyChanged sends componententity changes on to changeComponentEntity.
 */
package kd.conc.conbs.formplugin.basedata;

import java.util.EventObject;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ComponentDefineEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //添加实体F7的下拉前事件监听
        BasedataEdit componentEntityF7 = this.getControl("componententity");
        componentEntityF7.addBeforeF7SelectListener(this);
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // Only the componententity picker is filtered; any other field that reaches this listener
        // opens its list unchanged.
        if ("componententity".equals(name)){
            String componentTplMetaDataNumber="mscon_componenttpl";
            String metaDataId = MetadataDao.getIdByNumber(componentTplMetaDataNumber, MetaCategory.Entity);
            // If the template metadata id cannot be resolved, the always-false condition 1!=1
            // makes the picker show no rows instead of every entity.
            if (StringUtils.isEmpty(metaDataId)){
                showParameter.getListFilterParameter().getQFilters().add(QFilter.of("1!=1"));
                return;
            }
            //查询继承自metaDataId的实体编码
            QFilter filter =  new QFilter("inheritpath","ftlike",metaDataId).and("istemplate","=",Boolean.FALSE);
            // Only the number column is read, and each number becomes one value of the id filter
            // below.
            DynamicObjectCollection queryData = QueryServiceHelper.query("bos_formmeta", "number",
                    filter.toArray());
            // An empty result also gets the always-false filter, so the list is never left
            // unfiltered.
            if(queryData == null || queryData.isEmpty()){
                showParameter.getListFilterParameter().getQFilters().add(QFilter.of("1!=1"));
                return;
            }else{
                // The picker's id column is matched against the collected numbers. For example,
                // numbers a and b give id in (a, b).
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",queryData.stream().map(o -> o.getString("number")).collect(Collectors.toList())));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        String name = e.getProperty().getName();
        // Every row in the change set is dispatched, so a batch change applies the copy step once
        // per row.
        for(ChangeData changeData:changeSet){
            int rowIndex = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();
            switch (name) {
                case "componententity":
                    changeComponentEntity((DynamicObject)newValue);
                    break;
                default:
                    break;
            }
        }

    }

    private void changeComponentEntity(DynamicObject newValue) {
        IDataModel model = this.getModel();
        //被置空时不允许改动编码和名称
        if (newValue == null){
            return;
        }
        //获取编码
        if (StringUtils.isEmpty((String)model.getValue("number"))){
            model.setValue("number",newValue.getString("number"));
        }
        OrmLocaleValue name = (OrmLocaleValue)model.getValue("name");
        // The name is multilingual, so blankness is judged by its value in the current locale; a
        // null name object also counts as blank.
        if (name==null || StringUtils.isEmpty(name.getLocaleValue())){
            model.setValue("name",newValue.getString("name"));
        }

    }

}
