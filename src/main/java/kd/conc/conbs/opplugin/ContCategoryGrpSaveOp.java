/*
 * Save operation plugin for contract category groups that loads the parent field and registers
 * ContCategoryGrpSaveValidator on each save.
 */
package kd.conc.conbs.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.conc.conbs.validator.ContCategoryGrpSaveValidator;

/**
 * 合同类别分组 保存插件
 */
public class ContCategoryGrpSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        // Adds parent to the event's existing key list so that it is loaded on the entities being
        // saved.
        keys.add("parent");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ContCategoryGrpSaveValidator());
    }
}
