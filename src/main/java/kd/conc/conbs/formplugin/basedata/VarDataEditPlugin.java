/*
 * Edits a variable record whose default value is stored as one JSON string in
 * "defaultfieldvalue_tag". When the form binds, initData parses that JSON into a
 * VariableFiledTypeInfo and copies it into the editing fields for the current field type: text,
 * decimal, date, checkbox, base data or combo entry rows. checkBaseDataUsed then locks the fields
 * that define the variable if the record is referenced by "mscon_type" or "mscon_bizmapping".
 * Before save, submit or audit, syncDefaultValue reverses initData, reading those fields back into
 * JSON. propertyChanged keeps dependent fields in step, and the data-changed flag is reset after
 * loading and after a successful save.
 */
package kd.conc.conbs.formplugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.conc.conbs.common.enums.VariableFiledTypeEnum;
import kd.conc.conbs.common.pojo.VariableFiledTypeInfo;

/**
 * @description: 变量编辑插件
 */
public class VarDataEditPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        // The order below matters: initData creates the combo rows from the stored JSON before
        // checkBaseDataUsed counts and locks the rows, so swapping the calls would leave the
        // loaded rows editable.
        super.afterBindData(e);
        // 初始化数据,用于赋值默认值
        initData();
        // 校验变量是否被使用,如果被使用,则锁定不能编辑
        checkBaseDataUsed();
    }

    /**
     * 校验变量是否被使用
     */
    private void checkBaseDataUsed() {
        // 校验变量是否被类型设置或者业务对象映射使用,如果使用了,则锁定基础属性不能修改,下拉框行锁定
        long billId = (long) this.getModel().getValue("id");
        // A zero id means the record has no saved key yet, so nothing can reference it and both
        // existence queries are skipped.
        if (billId == 0){
            return;
        }
        // 校验类型设置中是否被使用
        boolean isVarTypeUsed = QueryServiceHelper
                .exists("mscon_type", new QFilter[]{new QFilter("dynamicentryentity.varnumber", "=", billId)});
        // 校验业务对象映射中是否被使用
        boolean isBizMappingUsed = QueryServiceHelper
                .exists("mscon_bizmapping", new QFilter[]{new QFilter("entryentity.vardata", "=", billId)});
        // A reference from either source is enough to lock the form.
        if (isVarTypeUsed || isBizMappingUsed) {
            // Besides the fields that define the variable's shape, this disables the entry's
            // delete and move buttons so combo rows cannot be removed or reordered.
            this.getView().setEnable(Boolean.FALSE, new String[]{"number", "vartype", "fieldkind", "basedataentity",
                    "fieldtype", "deleteentry", "moveentryup", "moveentrydown", "decimalscale"
                    , "decimaldatascope"});
            EntryGrid entryGrid = getControl("entryentity");
            int rowCount = this.getModel().getEntryRowCount("entryentity");
            // Builds the index list of every combo row, for example 3 rows gives {0, 1, 2}; an
            // empty entry gives an empty array and nothing is locked.
            int[] rowIndexes = new int[rowCount];
            for (int i = 0; i < rowCount; i++) {
                rowIndexes[i] = i;
            }
            entryGrid.setRowLock(true, rowIndexes);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyKey = e.getProperty().getName();
        switch (propertyKey){
            case "fieldtype":
                // 变量字段类型
                String fieldType = (String) this.getModel().getValue("fieldtype");
                // 如果字段类型不是下拉框,则清空下拉框的值
                if (!Arrays.asList(VariableFiledTypeEnum.COMBO.getValue(), VariableFiledTypeEnum.MUL_COMBO.getValue()).contains(fieldType)){
                    // For any type other than COMBO or MUL_COMBO, all combo rows are deleted and a
                    // single blank row is recreated in their place.
                    this.getModel().deleteEntryData("entryentity");
                    this.getModel().createNewEntryRow("entryentity");
                }
                break;
            case "basedataentity":
                // 如果辅助资料实体为空,则清空基础资料类型和默认值
                DynamicObject entity = (DynamicObject) this.getModel().getValue("basedataentity");
                // With no entity chosen, both dependent fields are cleared and the early break
                // keeps addBaseDataType from receiving null.
                if (ObjectUtils.isEmpty(entity)){
                    this.getModel().setValue("basedatatype", null);
                    this.getModel().setValue("defaultbasedata", null);
                    break;
                }
                // 动态将辅助资料实体设置为基础资料类型的可选项
                addBaseDataType(entity);
                // Set after addBaseDataType so the value matches the only option that method has
                // just registered.
                this.getModel().setValue("basedatatype", entity.getString("number"));
                break;
            case "isdefault":
                // The ticked row is taken to be the entry's current row.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                closeOtherRowDefault(rowIndex);
                break;
            case "defaultbasedata":
                // 默认值-基础资料
                DynamicObject baseData = (DynamicObject) this.getModel().getValue("defaultbasedata");
                // The view is refreshed only when a default record is actually chosen.
                if (!ObjectUtils.isEmpty(baseData)){
                    this.getView().updateView("defaultbasedata");
                }
                break;
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The JSON must be rebuilt before the operation runs so the saved tag reflects the current
        // editing fields.
        if (Arrays.asList("save", "submit", "audit").contains(operateKey)){
            syncDefaultValue();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The flag is cleared only on success; a failed save leaves the form marked as changed.
        if (Arrays.asList("save", "submit", "audit").contains(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 同步默认值
     * 将要存储的默认值同步存储到默认值字段中.
     */
    private void syncDefaultValue() {
        String fieldKind = (String) this.getModel().getValue("fieldkind");
        // 如果字段类型不是默认字段,则清空默认值
        if (!"DEF_F".equals(fieldKind)){
            // For any kind other than DEF_F, "defaultfieldvalue" is cleared and no JSON is built.
            this.getModel().setValue("defaultfieldvalue", null);
            return;
        }
        String fieldType = (String) this.getModel().getValue("fieldtype");
        VariableFiledTypeInfo typeInfo = new VariableFiledTypeInfo();
        // Only the branch for the current type fills typeInfo; the properties of every other type
        // stay unset in the JSON.
        switch (VariableFiledTypeEnum.valuesOf(fieldType)) {
            case TEXT:
                // 如果字段类型为文本
                typeInfo.setText((String) this.getModel().getValue("defaulttext"));
                typeInfo.setTextMaxLength((Integer) this.getModel().getValue("maxlength"));
                typeInfo.setTextMinLength((Integer) this.getModel().getValue("minlength"));
                break;
            case DECIMAL:
                // 如果字段类型为小数
                typeInfo.setDecimal((BigDecimal) this.getModel().getValue("defaultdecimal"));
                typeInfo.setDecimalScale((Integer) this.getModel().getValue("decimalscale"));
                typeInfo.setDecimalDataScope((String) this.getModel().getValue("decimaldatascope"));
                break;
            case DATE:
                // 如果字段类型为日期
                typeInfo.setDate((Date) this.getModel().getValue("defaultdate"));
                break;
            case CHECKBOX:
                // 如果字段类型为复选框
                typeInfo.setCheck((Boolean) this.getModel().getValue("defaultcheckbox"));
                break;
            case BASE_DATA:
                // 如果字段类型为辅助资料
                DynamicObject baseData = (DynamicObject) this.getModel().getValue("defaultbasedata");
                // With no default record chosen, the three base-data properties stay unset, and
                // initData later skips restoring them because the entity id is empty.
                if (!ObjectUtils.isEmpty(baseData)) {
                    DynamicObject entity = (DynamicObject) this.getModel().getValue("basedataentity");
                    typeInfo.setBaseDataEntityId((String) entity.getPkValue());
                    // The stored "number" is the entity type name of the default record, and
                    // initData writes it back into basedatatype.
                    typeInfo.setBaseDataNumber(baseData.getDataEntityType().getName());
                    typeInfo.setBaseDataId(baseData.getLong("id"));
                }
                break;
            case COMBO:
            // Both combo kinds store the full row list; being the last case, this needs no break.
            case MUL_COMBO:
                // 如果字段类型为下拉框
                typeInfo.setComboList(generateComboFieldInfo());
        }
        // 将typeinfo转换为字符串,存储到默认值字段中
        String typeInfoStr = JSON.toJSONString(typeInfo);
        // initData reads this tag back when the form next binds.
        this.getModel().setValue("defaultfieldvalue_tag", typeInfoStr);
    }


    /**
     * 根据下拉框行生成对应的下拉框数据
     */
    private List<VariableFiledTypeInfo.ComboFieldInfo> generateComboFieldInfo() {
        // One item per entry row, in row order, blank rows included.
        List<VariableFiledTypeInfo.ComboFieldInfo> result = new ArrayList<>(16);
        for (int i = 0; i < this.getModel().getEntryRowCount("entryentity"); i++) {
            DynamicObject entryRow = this.getModel().getEntryRowEntity("entryentity", i);
            VariableFiledTypeInfo.ComboFieldInfo fieldInfo = new VariableFiledTypeInfo.ComboFieldInfo();
            fieldInfo.setComboKey(entryRow.getString("combokey"));
            fieldInfo.setComboName(entryRow.getString("comboname"));
            fieldInfo.setDefault(entryRow.getBoolean("isdefault"));
            result.add(fieldInfo);
        }
        return result;
    }

    /**
     * 根据下拉框列表生成对应的下拉框行
     */
    private void fillEntry(List<VariableFiledTypeInfo.ComboFieldInfo> comboFieldInfoList) {
        // A null or empty list adds no rows.
        if (ObjectUtils.isEmpty(comboFieldInfoList)) {
            return;
        }
        for (VariableFiledTypeInfo.ComboFieldInfo comboFieldInfo : comboFieldInfoList) {
            // Rows are appended, so any rows already in the entry are kept.
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("combokey", comboFieldInfo.getComboKey(), rowIndex);
            this.getModel().setValue("comboname", comboFieldInfo.getComboName(), rowIndex);
            this.getModel().setValue("isdefault", comboFieldInfo.isDefault(), rowIndex);
        }
    }

    /**
     * 初始化数据,用于赋值默认值
     *
     */
    private void initData() {
        // 1. 首先判断变量字段类型是否是默认字段,如果不是,则数据不需要处理
        String fieldKind = (String) this.getModel().getValue("fieldkind");
        // 如果字段类型不是默认字段,则数据不需要处理
        if (!"DEF_F".equals(fieldKind)){
            // Only the DEF_F kind stores a default, matching the early return in syncDefaultValue.
            return;
        }

        // 2. 获取默认值,将默认值转换为VariableFiledTypeInfo对象,然后根据字段类型,将默认值赋值给对应的字段
        String defaultValue = (String) this.getModel().getValue("defaultfieldvalue_tag");
        // 将默认值转换为VariableFiledTypeInfo对象
        VariableFiledTypeInfo filedTypeInfo = JSON.parseObject(defaultValue, new TypeReference<VariableFiledTypeInfo>() {});
        // 如果默认值为空,则不需要处理
        if (ObjectUtils.isEmpty(filedTypeInfo)){
            return;
        }
        // 根据字段类型,将默认值赋值给对应的字段
        String fieldType = (String) this.getModel().getValue("fieldtype");

        IDataModel model = this.getModel();
        // Mirrors the switch in syncDefaultValue, with each case writing back exactly what that
        // case stored.
        switch (VariableFiledTypeEnum.valuesOf(fieldType)) {
            case TEXT:
                // 文本及其最大、最小长度
                this.getModel().setValue("defaulttext", filedTypeInfo.getText());
                model.setValue("maxlength", filedTypeInfo.getTextMaxLength());
                model.setValue("minlength", filedTypeInfo.getTextMinLength());
                break;
            case DECIMAL:
                // 小数
                this.getModel().setValue("defaultdecimal", filedTypeInfo.getDecimal());
                model.setValue("decimalscale", filedTypeInfo.getDecimalScale());
                model.setValue("decimaldatascope", filedTypeInfo.getDecimalDataScope());
                break;
            case DATE:
                // 日期
                this.getModel().setValue("defaultdate", filedTypeInfo.getDate());
                break;
            case CHECKBOX:
                // 复选框
                this.getModel().setValue("defaultcheckbox", filedTypeInfo.isCheck());
                break;
            case BASE_DATA:
                //判断baseDataEntityId是否为空
                if (!StringUtils.isEmpty(filedTypeInfo.getBaseDataEntityId())){
                    // 辅助资料
                    this.getModel().setValue("basedataentity", filedTypeInfo.getBaseDataEntityId());
                    // 辅助资料类型
                    this.getModel().setValue("basedatatype", filedTypeInfo.getBaseDataNumber());
                    // 默认值
                    this.getModel().setValue("defaultbasedata", filedTypeInfo.getBaseDataId());
                }
                break;
            case COMBO:
            case MUL_COMBO:
                // 下拉框,根据下拉框列表生成对应的下拉框行
                fillEntry(filedTypeInfo.getComboList());
        }
        // The setValue calls above mark the model as changed; resetting the flag stops a freshly
        // opened record from looking edited.
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置其他行的默认值为false
     */
    private void closeOtherRowDefault(int rowIndex) {
        // 获取当前行是否是默认值
        boolean isDefault = (boolean) this.getModel().getValue("isdefault", rowIndex);
        // 如果当前行不是默认值,则不需要处理
        if (!isDefault) {
            // Unticking a row leaves the other rows untouched.
            return;
        }
        // 设置其他行的默认值为false
        for (int i = 0; i < this.getModel().getEntryRowCount("entryentity"); i++) {
            // 获取当前行是否是默认值
            boolean rowIsDefault = (boolean) this.getModel().getValue("isdefault", i);
            // 如果当前行不是默认值,则不需要处理,如果和当前行相同,也不需要处理
            if (!rowIsDefault || rowIndex == i) {
                // Skips the ticked row itself and rows already false. For example, if row 0 is the
                // default and row 2 is ticked, only row 0 is set to false.
                continue;
            }
            this.getModel().setValue("isdefault", Boolean.FALSE, i);
        }
    }

    /**
     * 将辅助资料实体设置为基础资料类型的可选项并选中
     */
    private void addBaseDataType(DynamicObject baseDataEntity) {
        // 将baseDataEntity的值放入到basedatatype中
        String entityId = baseDataEntity.getString("number");
        //增加枚举
        ItemClassTypeEdit typeEdit = this.getControl("basedatatype");
        // The control and its property are both updated: the control for what is displayed, the
        // property for the item types it resolves against.
        ItemClassTypeProp prop = (ItemClassTypeProp) typeEdit.getProperty();
        List<ComboItem> items = new ArrayList<>(16);
        ComboItem item = new ComboItem();
        item.setId(entityId);
        item.setCaption(new LocaleString(baseDataEntity.getString("name")));
        item.setValue(entityId);
        items.add(item);
        // Replaces the control's options with a single option for the chosen entity.
        typeEdit.setComboItems(items);

        // Clears earlier item types so only the entity chosen now remains.
        prop.getItemTypes().clear();
        // The entity number string is used as the metadata key to load this entity's type.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        prop.setItemType(dataEntityType);
        List<ValueMapItem> comboItems = new ArrayList<>(16);
        ValueMapItem comboItem = new ValueMapItem();
        comboItem.setItemVisible(true);
        comboItem.setValue(entityId);
        comboItem.setName(new LocaleString(baseDataEntity.getString("name")));
        comboItems.add(comboItem);
        // The property's combo list is likewise reduced to that one entry.
        prop.setComboItems(comboItems);

        List<String> baseEntityIds = new ArrayList<>(16);
        baseEntityIds.add(entityId);
        prop.setBaseEntityIds(baseEntityIds);

        // Selects the single option so the control shows it straight away.
        typeEdit.selectedStore(item);
    }

}
