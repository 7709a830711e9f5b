/*
 * Save operation plugin that registers BizMappingSaveValidator for the operation and adds four
 * field keys to the properties loaded for the bills being saved.
 */
package kd.conc.conbs.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.conc.conbs.validator.BizMappingSaveValidator;

/**
 * 业务映射保存操作插件，添加保存校验器
 *
 */
public class BizMappingSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new BizMappingSaveValidator());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Adding these keys has the platform load vardata, bizfieldnumber, entity and each
		// entryentity row's seq into the bills the operation handles.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("vardata");
		fieldKeys.add("bizfieldnumber");
		fieldKeys.add("entity");
		fieldKeys.add("entryentity.seq");
	}
}
