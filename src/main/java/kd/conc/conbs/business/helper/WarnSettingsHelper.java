/*
 * Builds drop-down options that list the date and date-time fields of a form. getEntityContorlAp
 * reads the runtime form and entity metadata for a form number, binds them, and walks every
 * control. Header date fields go into one map, and date fields of the "performentry" entry go into
 * another; both maps are keyed by caption and hold the field key. fillDateComboEdit turns each map
 * into ComboItems, returned under "head" and "entry". getPerformSettinsEntryInfo can supply
 * replacement captions, but it returns an empty map.
 */
package kd.conc.conbs.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.FlatFieldAp;

public class WarnSettingsHelper {

    /**
     * 获取单据界面中日期字段
     *
     * @param type 动态实体对象
     * @param entityKey 单据标识
     * @return 单据界面中日期字段
     */
    public static Map<String, List<ComboItem>> getEntityContorlAp(DynamicObject type, String entityKey) {
        Map<String, List<ComboItem>> resMap = new HashMap<>();
            String id = MetadataDao.getIdByNumber(entityKey, MetaCategory.Form);
            // An unknown form number gives an empty map with neither a "head" nor an "entry" key.
            if (null == id) return resMap;
            FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
            EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
            formMeta.bindEntityMetadata(metadata);
            List<ControlAp<?>> items = formMeta.getItems();
            //头部日期控件key-key
            Map<String,String> head_map=new HashMap<>();
            //表体日期控件key-key
            Map<String, String> entry_map = new HashMap<>();
            //获取执行预警-执行设置-表体配置字段的描述
            Map<String, String> performSettinsEntryInfo = getPerformSettinsEntryInfo(type);
            String itemKey = null;
            // 获取执行设置分录ID
            String performentryid = filterCurrEntryByName(items, "performentry");
            // The maps are keyed by caption, so two date fields with the same caption collapse
            // into one option, and the later control wins.
            for (ControlAp<?> item : items) {
                // 属性控件过滤
                if ((item instanceof FieldAp) && !(item instanceof FlatFieldAp)) {
                    // 头部针对属性字段处理
                    if (!(item instanceof EntryFieldAp)) {
                        if (((FieldAp) item).getField() instanceof DateField || ((FieldAp) item).getField() instanceof DateTimeField) {
                            // A non-blank configured description replaces the caption. With the
                            // empty map returned by getPerformSettinsEntryInfo, the control's own
                            // caption is always used.
                            itemKey = performSettinsEntryInfo.get(item.getKey());
                            if (itemKey != null && !itemKey.trim().equals("")) {
                                head_map.put(itemKey, item.getKey());
                            } else {
                                head_map.put(item.getName().getLocaleValue(), item.getKey());
                            }
                        }
                    } else {
                        // 针对表体的处理 key为entrywarndate的取消显示
                        if (((EntryFieldAp) item).getField() instanceof DateField || ((EntryFieldAp) item).getField() instanceof DateTimeField) {
                            String key = item.getKey();
                            // "entrywarndate" is left out, and only fields whose parent is the
                            // "performentry" grid are kept, so date columns of other entries are
                            // ignored.
                            if (!"entrywarndate".equals(key) && performentryid != null && performentryid.equals(item.getParentId())) {
                                itemKey = performSettinsEntryInfo.get(item.getKey());
                                if (itemKey != null && !itemKey.trim().equals("")) {
                                    entry_map.put(itemKey, item.getKey());
                                } else {
                                    entry_map.put(item.getName().getLocaleValue(), item.getKey());
                                }
                            }
                        }
                    }
                }
            }
            // Options follow HashMap iteration order, so their order in the list is not fixed.
            List<ComboItem> head_comboItems = fillDateComboEdit(head_map);
            List<ComboItem> entry_comboItems = fillDateComboEdit(entry_map);
            resMap.put("head", head_comboItems);
            resMap.put("entry", entry_comboItems);
        return resMap;
    }
    /**
     * 根据分录标识查找分录控件ID
     *
     * @param items      界面控件列表
     * @param entityName 分录标识
     * @return 分录控件ID
     */
    private static String filterCurrEntryByName(List<ControlAp<?>> items, String entityName) {
        String entryApId = null;
        for (ControlAp<?> item : items) {
            // If several entry controls share the key, the id of the last one is returned.
            if (item instanceof EntryAp && entityName.equals(item.getKey())) {
                entryApId = item.getId();
            }
        }
        return entryApId;
    }
    /**
     * 填充下拉列表数据
     *
     * @param map 显示名称-字段标识
     * @return 下拉列表项
     */
    private static List<ComboItem> fillDateComboEdit(Map<String, String> map) {
        List<ComboItem> comboItems = new ArrayList<>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            ComboItem comboItem = new ComboItem();
            // The caption shows the display name; the value holds the field key that gets stored.
            comboItem.setCaption(new LocaleString(entry.getKey()));
            comboItem.setValue(entry.getValue());
            comboItems.add(comboItem);
        }
        return comboItems;
    }
    /**
     * 获取执行预警-执行设置-表体配置字段的描述
     */
    private static Map<String, String> getPerformSettinsEntryInfo(DynamicObject type) {
        // Returns an empty map for any input, so no caption overrides apply.
        return Collections.emptyMap();
    }
}
