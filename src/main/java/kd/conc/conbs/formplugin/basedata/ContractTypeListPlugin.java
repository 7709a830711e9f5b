/*
 * List plugin for a contract type tree. Each node refresh sorts by longnumber. The showvarview
 * operation runs in two stages: beforeDoOperation cancels it unless validateSingleConType accepts
 * the selection, and afterDoOperation then opens the mscon_vardataview form in a new main tab. The
 * selected type id is passed to that form only when exactly one row is selected, and the org ids
 * are always passed. Both stages read the selection from the billlistap control, so the selection
 * must not change between them.
 */
package kd.conc.conbs.formplugin.basedata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 合同类型基础资料列表界面插件
 */   
public class ContractTypeListPlugin extends AbstractTreeListPlugin {
    // 要素视图操作
    private static final String SHOW_VARVIEW_OP = "showvarview";
    // 要素数据视图
    private static final String VARDATAVIEW_BILL_NAME = "mscon_vardataview";

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        TreeListModel treeModel = (TreeListModel) this.getTreeModel();
        Map<String,Object> param = treeModel.getQueryParas();
        // The order is written into the live query-parameter map that the tree model uses, so each
        // refresh sorts nodes by longnumber.
        param.put("order", "longnumber");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        if ("showvarview".equals(key)) {
            // Cancel is the inverse of the check: a false result stops the operation, and
            // afterDoOperation does not open the view.
            args.setCancel(!validateSingleConType());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        if ("showvarview".equals(key)) {
            openShowVarViewForm();
        }
    }

    /**
     * 校验：联查要素视图时，选中多行直接通过；只选中一行时检查其为可用&已审核&合同种类不为“变更单”的合同类型
     *
     * @return 检查通过 true ； 检查不通过 false
     */
    private Boolean validateSingleConType() {
        BillList list = this.getView().getControl("billlistap");
        if (list == null) {
            // A layout without the billlistap control, or an empty selection, cancels the
            // operation without a message.
            return false;
        }
        ListSelectedRowCollection rows = list.getSelectedRows();
        if(ObjectUtils.isEmpty(rows)){
            return false;
        }
        // Two or more selected rows pass with no per-row check; only a single selection is
        // validated.
        if (rows.size() > 1) {
            return true;
        }
        Object[] keyArr = rows.getPrimaryKeyValues();
        if(keyArr.length==0){
            return false;
        }
        // The three filters are combined, so the load finds a row only if the type exists, enable
        // is 1 and status is C. A missing result therefore covers disabled, unaudited and unknown
        // types alike.
        QFilter idFilter = new QFilter("id", "=", keyArr[0]);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        DynamicObject dbContractType = BusinessDataServiceHelper.loadSingleFromCache(
                "mscon_type",
                "id,category,status,enable",
                new QFilter[]{idFilter, enableFilter, statusFilter});

        // The same tip is shown for every rejection below.
        String cancelMessage = ResManager.loadKDString("请选择可用且已审核且合同种类不为“变更单”的合同类型。", "ContractTypeListPlugin_0", "conc-conbs", new Object[0]);
        if(ObjectUtils.isEmpty(dbContractType)) {
            this.getView().showTipNotification(cancelMessage);
            return false;
        }

        // The category is a referenced object. A missing category leaves conEntity empty, which
        // fails the check below.
        DynamicObject category = (DynamicObject)dbContractType.get("category");
        String conEntity = "";
        if(!ObjectUtils.isEmpty(category)) {
            conEntity = category.getString("entity.number");
        }

        // A single type passes only when its category names an entity other than mscon_xcontract.
        // Both an empty entity number and mscon_xcontract get the tip and return false.
        if(!ObjectUtils.isEmpty(conEntity) && !"mscon_xcontract".equals(conEntity)) {
            return true;
        }else {
            this.getView().showTipNotification(cancelMessage);
            return false;
        }
    }

    /**
     * 打开要素视图
     */
    private void openShowVarViewForm() {
        BillList list = this.getView().getControl("billlistap");
        if (list == null) {
            return;
        }
        ListSelectedRowCollection rows = list.getSelectedRows();
        if (ObjectUtils.isEmpty(rows)) {
            return;
        }
        Object[] keyArr = rows.getPrimaryKeyValues();
        FormShowParameter parameterForm = new FormShowParameter();
        parameterForm.setFormId(VARDATAVIEW_BILL_NAME);
        parameterForm.setCaption(ResManager.loadKDString("要素视图", "ContractTypeListPlugin_1", "conc-conbs", new Object[0]));
        parameterForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // With several rows selected no contractTypeId is passed, so the view opens without a
        // single type.
        if (null == keyArr || keyArr.length != 1) {
            // 联查时不带入合同类型
        } else {
            parameterForm.setCustomParam("contractTypeId", keyArr[0]);
        }

        // 获取所属公司过滤条件
        List<Long> selectedMainOrgIds = getSelectedMainOrgIds();
        // The org ids come from getSelectedMainOrgIds, which is inherited from the list plugin
        // base.
        parameterForm.setCustomParam("orgIds", selectedMainOrgIds);
        this.getView().showForm(parameterForm);
    }
    
}
