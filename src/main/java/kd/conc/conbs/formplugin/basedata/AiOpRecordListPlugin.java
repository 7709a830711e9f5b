/*
 * List plugin for the intelligent operation record lists that fills the source-form filter with
 * the forms that can be extracted or reviewed. The list's bill form id picks the type: extract for
 * the extraction record list, otherwise examine. getExtendFormByTpl queries form metadata for
 * non-template forms that inherit from the contract template entities. It then drops fixed core
 * forms, _ext forms and forms of metadata type 2. The remaining form number to name pairs become
 * the combo items of the source-entity filter columns.
 */
package kd.conc.conbs.formplugin.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.conc.conbs.common.utils.CommonUtils;

/**
 *@Descriptoin 合同智能运营列表插件
 */
public class AiOpRecordListPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> list = args.getCommonFilterColumns();
        // Any other bill form id keeps the default examine type.
        String billFormId = ((IListView)this.getView()).getBillFormId();
        String type = "examine";
        if("mscon_examinerecord".equals(billFormId)){
            type = "examine";
        }else if("mscon_extractrecord".equals(billFormId)){
            type = "extract";
        }
        Map<String, String> extendFormByTpl = getExtendFormByTpl(type);
        // Each form number becomes the item value and its name the label; the map is a HashMap, so
        // the item order is not fixed.
        List<ComboItem> items = new ArrayList<>(extendFormByTpl.size());
        for(Map.Entry<String, String> entry : extendFormByTpl.entrySet()){
            items.add(new ComboItem(new LocaleString(entry.getValue()),entry.getKey()));
        }
        for (FilterColumn filterColumn : list) {
            if(filterColumn instanceof CommonBaseDataFilterColumn){
                String fieldName = filterColumn.getFieldName();
                // Both source-entity columns get the same item list, whichever type was chosen.
                if("extractsrcentity.name".equals(fieldName) || "examsrcentity.name".equals(fieldName)){
                    ((CommonBaseDataFilterColumn)filterColumn).setComboItems(items);
                }
            }
        }
    }

    /**
     * 获取可以进行抽取或审核的单据类型
     */
    public static Map<String,String> getExtendFormByTpl(String type) {
        Map<String, String> map = new HashMap<>();
        List<String> entityIds = new ArrayList<>();
        entityIds.add("mscon_entitytpl");

        if("extract".equals(type)){
            entityIds.add("mscon_conperformtpl");
        }
        //最基类实体
        List<String> idsByNumbers = MetadataDao.getIdsByNumbers(entityIds, MetaCategory.Entity);
        // A full-text match on inheritpath finds forms derived from any of the listed base
        // entities, and the second filter leaves out the template forms themselves.
        QFilter logEntityQFilter1 = QFilter.ftlike(idsByNumbers.toArray(new String[0]), new String[]{"inheritpath"});
        QFilter logEntityQFilter2 = new QFilter("istemplate", "=", Boolean.FALSE);
        DynamicObjectCollection xbillLogEntityDyos = QueryServiceHelper.query("bos_formmeta",
                "id,number,name,type", new QFilter[]{logEntityQFilter1.and(logEntityQFilter2)});
        //核心业务单据类型 中间表 不需要从实体模板获取
        entityIds.add("mscon_entitytpl_office");
        entityIds.add("mscon_contractbill");
        entityIds.add("mscon_xcontractbill");
        entityIds.add("mscon_performin_casf7");
        if("extract".equals(type)){
            entityIds.add("mscon_xperformplanout");
        }
        // A null or empty query result leaves the map empty, apart from the review task entry
        // added for examine.
        if (!CommonUtils.isNull(xbillLogEntityDyos)) {
            for (DynamicObject xbillLogDyo : xbillLogEntityDyos) {
                String number = xbillLogDyo.getString("number");
                String name = xbillLogDyo.getString("name");
                String formType = xbillLogDyo.getString("type");
                // 后缀为_ext的不显示 entityIds中的不显示，元数据类型为2的不显示
                if ((entityIds.contains(number)) || (number != null && number.endsWith("_ext"))
                        || "2".equals(formType)) {
                    continue;
                }
                // A number that occurs more than once keeps the name of the last row.
                map.put(number, name);
            }
        }
        if("examine".equals(type)) {
            // The review task is not found by the template query, so examine adds it by hand with
            // a localized name.
            map.put("mscon_reviewtask", ResManager.loadKDString("预审任务","AiOpRecordListPlugin_0",
                    "conc-conbs",new Object[0]));
        }
        return map;
    }
}
