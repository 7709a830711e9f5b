/*
 * Blocks the save of a category group node whose parent group already has contract types
 * (mscon_type) attached, because such a parent counts as a leaf. Other operation keys pass without
 * checks.
 */
package kd.conc.conbs.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 合同类别组 新增子节点
 */
public class ContCategoryGrpSaveValidator extends AbstractValidator{

    @Override
    public void validate() {
        final String operateKey = this.getOperateKey();
        switch (operateKey) {
            case "save":
                for (final ExtendedDataEntity data : this.dataEntities) {
                    final DynamicObject bill = data.getDataEntity();
                    DynamicObject parent = bill.getDynamicObject("parent");
                    // A bill with no parent is a root node and is not checked. Bills after it
                    // in the batch are still checked.
                    if(parent == null){
                        continue;
                    }
                    Object pkValue = parent.getPkValue();
                    // A single cached lookup of any mscon_type row that points at the parent is
                    // enough, so only the id is loaded.
                    QFilter qFilter = new QFilter("group", "=", pkValue);
                    DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("mscon_type",
                            "id", new QFilter[] { qFilter });
                    // A match means the parent already holds contract types, so the save gets an
                    // error-level message.
                    if(obj != null){
                        this.addMessage(data, ResManager.loadKDString("请选择非叶子节点再创建节点。", "ContCategoryGrpSaveValidator_0", "conc-conbs", new Object[0]), ErrorLevel.Error);
                    }
                }
                break;
        }
    }
}
