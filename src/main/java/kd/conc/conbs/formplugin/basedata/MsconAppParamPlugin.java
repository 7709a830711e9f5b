/*
 * Fills the "index" combo box on the application parameter form just before data binding, using
 * the knowledge index list returned by the dispatched "ai"/"gai" GaiRagService call
 * "queryIndexMethod". Each map in the result's "data" list becomes one combo item, with its
 * caption from "name" and its value from "number". Any failure is logged, and the combo is left
 * without new items.
 */
package kd.conc.conbs.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * desc: 应用参数表单插件
 */
public class MsconAppParamPlugin extends AbstractFormPlugin {

    private static Log log = LogFactory.getLog(MsconAppParamPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ComboEdit index = (ComboEdit) this.getView().getControl("index");
        try {
            // 调用gai的方法读取知识库索引列表数据
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "queryIndexMethod", new Object[]{});
            log.info("知识库索引列表：" + SerializationUtils.toJsonString(result));

            // If the result has no "data" key, the list is null and the combo is set to an empty
            // item list. A null result throws here, and the catch below handles it.
            List<Map<String, String>> indexList = (List<Map<String, String>>) result.get("data");

            // 数组对ComboItem进行转换
            List<ComboItem> list = new ArrayList<>();
            if (indexList != null) {
                for (Map<String, String> map : indexList) {
                    ComboItem comboItem = new ComboItem();
                    String name = map.get("name");
                    // A blank name or number leaves only that part of the item unset, and the item
                    // is still added.
                    if (StringUtils.isNotEmpty(name)) {
                        comboItem.setCaption(new LocaleString(name));
                    }
                    String number = map.get("number");
                    if (StringUtils.isNotEmpty(number)) {
                        comboItem.setValue(number);
                    }
                    list.add(comboItem);
                }
            }
            index.setComboItems(list);
        } catch (Exception ex) {
            // Any exception skips setComboItems, so the combo keeps whatever items it already had,
            // and binding goes on.
            log.info("获取知识库索引失败", ex);
        }

    }
}
