/*
 * Writes extracted text into a form. Header values go into single fields, which also get a
 * highlight background. Entry values fill an entry column row by row, adding rows when needed.
 * Every write is wrapped by beginExtract and endExtract. These put "extractChange" into the page
 * cache, plus "stopChange" unless the "propertychange" extract parameter is true, and remove them
 * afterwards.
 */
package kd.conc.conbs.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/***
 * 页面赋值
 */
public class FormValueSetHelper {
    private static Log log= LogFactory.getLog(FormValueSetHelper.class);

    /***
     * 表头赋值
     * @param headFieldTextValues 表头字段和要替换的文本值
     */
    public static void fillBillHead( Map<String,String> headFieldTextValues, IFormView view){
        Map<String, String> bizFieldValueMap = new HashMap<>();

        // Entries with empty keys are dropped. Null or empty input still reaches
        // ordinaryTextInsert, which then returns early.
        if (headFieldTextValues != null){
            for (Map.Entry<String, String> entry : headFieldTextValues.entrySet()){
                String key = entry.getKey();
                String value = entry.getValue();
                if (StringUtils.isNotEmpty(key)){
                    bizFieldValueMap.put(key, value);
                }
            }
        }
        //普通字段替换
        ordinaryTextInsert(bizFieldValueMap, view);

    }

    /***
     * 替换模板表格里的信息
     * @param entryFieldTextValues 表格字段和要替换的文本值
     */
    public static void fillBillEntry(Map<String, List<String>> entryFieldTextValues, IFormView view) {
        if (entryFieldTextValues != null) {
            for (Map.Entry<String, List<String>> tableFieldInfo : entryFieldTextValues.entrySet()) {
                String key = tableFieldInfo.getKey();
                List<String> value = tableFieldInfo.getValue();
                if (StringUtils.isNotEmpty(key)) {
                    tableTextInsert(key, value, view);
                }
            }
        }
    }

    /**
     * 普通文本替换
     * @param view 单据视图
     */
    private static void ordinaryTextInsert(Map<String, String> headFieldTextValues, IFormView view) {
        log.info("单头替换：" + SerializationUtils.toJsonString(headFieldTextValues));
        if (headFieldTextValues.isEmpty()) { // 没有要替换的文本
            return;
        }

        beginExtract(view);
        try{
            HashMap<String, Object> fieldMap = new HashMap<>();
            // The same map is applied to every field and sets control metadata "bc" to a light
            // blue colour.
            fieldMap.put("bc", "#eff7ff");
            //普通控件替换
            for (Map.Entry<String, String> obj : headFieldTextValues.entrySet()) {
                String key = obj.getKey();
                //设置值
                TextValueHelper.setValue(view.getModel(), key, obj.getValue());
                //设置背景色
                // 提取出实际的字段键，去掉“.”及其后的部分
                String actualKey = key.contains(".") ? key.split("\\.")[0] : key;
                view.updateControlMetadata(actualKey, fieldMap);
            }
        }finally {
            // The finally block clears the cache flags even if setValue or updateControlMetadata
            // throws.
            endExtract(view);
        }

    }

    /***
     * 表格文本替换
     * @param bizField 业务字段
     * @param values 值
     * @param view 单据视图
     */
    private static void tableTextInsert(String bizField, List<String> values, IFormView view){
        log.info("分录替换：{bizField:" + bizField + ",values:"+ SerializationUtils.toJsonString(values) + "}");
        if (StringUtils.isEmpty(bizField) || values == null || values.isEmpty()) {
            return;
        }

        IDataModel model = view.getModel();
        beginExtract(view);
        try{
            // 根据实体对象获取属性字段元数据对象
            MainEntityType mainEntityType = (MainEntityType) model.getDataEntity().getDynamicObjectType();

            // The property is looked up by the part before the first dot. Fields that are not
            // found, or whose parent is not an entry type, are skipped without writing anything.
            String[] propsStr = bizField.split("\\.");
            String bizFieldRoot = propsStr[0];
            IDataEntityProperty property = mainEntityType.findProperty(bizFieldRoot);
            if (property != null) {
                IDataEntityType parent = property.getParent();

                if (parent instanceof EntryType) {
                    int count = model.getEntryRowCount(parent.getName());
                    for (int i=0; i < values.size(); i++) {
                        int rowIndex = i;
                        // Values map to rows by index. With 2 existing rows and 3 values, rows 0
                        // and 1 are overwritten and a new row is created for the third, using the
                        // index that createNewEntryRow returns. Existing rows beyond the number of
                        // values stay untouched.
                        if (i + 1 > count) {
                            rowIndex = model.createNewEntryRow(parent.getName());
                        }
                        // 设置表格中某一行的数据
                        TextValueHelper.setValue(model, bizField, values.get(i), rowIndex);
                    }
                }
            }
        }finally {
            endExtract(view);
        }
    }

    private static void beginExtract(IFormView view){
        // Does nothing for a null view, so no flags are set.
        if(view != null){
            Map<String, Object> extractParams = ParamSettingsInfoHelper.getExtractParams();
            boolean isPropertyChange = false;

            if(extractParams != null){
                isPropertyChange = (boolean)extractParams.getOrDefault("propertychange", false);//是否文本赋值判断字段变更事件
            }

            view.getPageCache().put("extractChange", "true");

            if(! isPropertyChange){
                view.getPageCache().put("stopChange", "true");
            }
        }
    }

    private static void endExtract(IFormView view){
        // The parameter is read again here, so "stopChange" is removed only when the current
        // setting implies it was added. "extractChange" is always removed.
        Map<String, Object> extractParams = ParamSettingsInfoHelper.getExtractParams();
        boolean isPropertyChange = false;
        if(extractParams != null){
            isPropertyChange = (boolean)extractParams.getOrDefault("propertychange", false);//是否文本赋值判断字段变更事件
        }

        if(! isPropertyChange){
            view.getPageCache().remove("stopChange");
        }
        view.getPageCache().remove("extractChange");
    }

}
