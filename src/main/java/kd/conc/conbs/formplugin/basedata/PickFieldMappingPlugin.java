/*
 * Keeps the pick-field rows of entryentity on a basedata form in step with the pick source.
 * Changing picksource clears the rows. When picksource is "A", the showpickfieldlist toolbar item
 * loads the available fields through VarDataMappingHelper.queryAiPickFields. It then opens the
 * mscon_selectpickfield form modally with those fields and the field numbers already in the rows.
 * The "selectPickFields" close callback appends the returned fields that are not yet present,
 * filling trailing blank rows before it creates new ones.
 */
package kd.conc.conbs.formplugin.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.conc.conbs.business.helper.VarDataMappingHelper;
import kd.conc.conbs.common.utils.CommonUtils;

/**
 * AI提取字段
 */
public class PickFieldMappingPlugin extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        // Only this toolbar is registered, so itemClick receives its item keys, such as
        // showpickfieldlist.
        String[] itemKeys = {"advcontoolbarap"};
        this.addItemClickListeners(itemKeys);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        // Returns early when CommonUtils.isRealChanged rejects the change, so the rows are left
        // untouched.
        if (!CommonUtils.isRealChanged(changeData)) {
            return;
        }
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        if ("picksource".equals(propName)) {
            // 提取来源变更时，清除提取字段分录
            model.deleteEntryData("entryentity");
            // One blank row is recreated after the delete, and getAddIndex later treats trailing
            // blank rows like it as free slots.
            model.createNewEntryRow("entryentity");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The field list is offered only for pick source "A"; for any other value the click does
        // nothing.
        if ("showpickfieldlist".equals(key) && "A".equals(getModel().getValue("picksource"))) {
            // 更新提取字段列表
            Set<String> entryFields = this.getPickFields();
            List<Map<String, Object>> queryData = VarDataMappingHelper.queryAiPickFields();
            if (queryData.isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("获取“提取字段”为空，请联系管理员处理。", "PickFieldMappingPlugin_0",
                        "conc-conbs", new Object[0]));
                return;
            }
            // 弹窗展示提取字段
            this.showPickFiledListPage(queryData, entryFields);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("selectPickFields".equals(actionId)) {
            this.addEntryRow(closedCallBackEvent.getReturnData());
        }
    }

    /**
     * 添加分录
     */
    private void addEntryRow(Object data) {
        // The returned maps' keys are used directly as entry field names when rows are filled
        // below.
        List<Map<String, Object>> returnData = (List<Map<String, Object>>)data;
        if (returnData == null) {
            return;
        }
        int size = returnData.size();
        if (size == 0) {
            return;
        }
        // 计算插入偏移量
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        int startIndex = getAddIndex(rowCount);
        Set<String> entryFields = this.getPickFields();
        List<Map<String, Object>> addRowData = new ArrayList<>();
        for (Map<String, Object> map : returnData) {
            String fieldNumber = (String)map.get("pickfieldnumber");
            // Fields whose number is already in the entry are dropped, so reselecting a field adds
            // no duplicate row; unchecking a field in the dialog does not remove its row either.
            if (!entryFields.contains(fieldNumber)) {
                addRowData.add(map);
            }
        }
        // Counts the rows needed beyond the trailing blanks: with 5 rows whose last 2 are blank,
        // startIndex is 3, and 4 new fields give 4 - 5 + 3 = 2 rows to create, filling rows 3 to
        // 6; zero or less means the blanks are enough.
        int addRow = addRowData.size() - rowCount + startIndex;
        if (addRow > 0) {
            this.getModel().batchCreateNewEntryRow("entryentity", addRow);
        }
        for (int i = 0; i < addRowData.size(); i++) {
            for (Map.Entry<String, Object> entry : addRowData.get(i).entrySet()) {
                this.getModel().setValue(entry.getKey(), entry.getValue(), startIndex + i);
            }
        }
    }

    /**
     * 获取插入起点
     */
    private int getAddIndex(int rowCount) {
        IDataModel model = this.getModel();
        // Walks back over trailing rows with an empty pickfieldnumber and returns the index just
        // after the last filled row, or 0 when every row is blank.
        while (rowCount > 0 && StringUtils.isEmpty((String)model.getValue("pickfieldnumber", rowCount - 1))) {
            rowCount--;
        }
        return rowCount;
    }

    /**
     * 显示提取字段
     */
    private void showPickFiledListPage(List<Map<String, Object>> allFields, Set<String> selectedFields) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mscon_selectpickfield");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("allFields", allFields);
        // The current field numbers let the dialog pre-check the fields already mapped.
        showParameter.setCustomParam("selectedFields", selectedFields);
        showParameter.setCloseCallBack(new CloseCallBack(PickFieldMappingPlugin.this, "selectPickFields"));
        this.getView().showForm(showParameter);
    }

    /**
     * 获取所有的提取字段
     */
    private Set<String> getPickFields() {
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        if (entry == null) {
            return Collections.emptySet();
        }
        return entry.stream().map(row -> row.getString("pickfieldnumber")).collect(Collectors.toSet());
    }
}
