/*
 * For contract types, the update operation refreshes each bill's control-item data from the form
 * metadata of the contract entity the bill refers to. submit only loads the dynamic entry's
 * variable number and owning-entry fields. prepareControlTreeNode loads that metadata once per
 * distinct entity number, and beginOfUpdate hands each bill its node through ContractTypeHelper.
 * ContractTypeValidator is registered for every operation.
 */
package kd.conc.conbs.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.conc.conbs.business.helper.ContractTypeHelper;
import kd.conc.conbs.common.pojo.ControlTreeNode;
import kd.conc.conbs.validator.ContractTypeValidator;

/**
 * 合同类型
 */
public class ContractTypeOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// A null field-key list is replaced by a new one and set back on the event, so the
		// additions below have a list to go into.
		if (fieldKeys == null) {
			fieldKeys = new ArrayList<>(32);
			e.setFieldKeys(fieldKeys);
		}
		// The operation key chooses which extra fields load; keys other than update and submit add
		// none.
		String key = (String) operateMeta.get("key");
		if ("update".equals(key)) {
			fieldKeys.add("category");
			fieldKeys.add("performtype");

			fieldKeys.add("itemid");
			fieldKeys.add("itempid");
			fieldKeys.add("itemkey");
			fieldKeys.add("itemname");
			fieldKeys.add("itemtype");
			fieldKeys.add("displayname");
			fieldKeys.add("mustinput");
			fieldKeys.add("hidden");
			fieldKeys.add("comment");

			fieldKeys.add("treeentryentity.seq");
			fieldKeys.add("treeentryentity.pid");
		} else if ("submit".equals(key)) {
			fieldKeys.add("dynamicentryentity.varnumber");
			fieldKeys.add("dynamicentryentity.belongentry");
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ContractTypeValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		String operationKey = e.getOperationKey();
		if ("update".equals(operationKey)) {
			beginOfUpdate(e.getDataEntities());
		}
	}

	private void beginOfUpdate(DynamicObject[] dataEntities) {
		// The map is filled before the loop, so bills sharing an entity share one node. A bill
		// without an entity number gets null from the map, and that null is passed on as is.
		Map<String, ControlTreeNode> controlTreeNodeMap = prepareControlTreeNode(dataEntities);
		for (DynamicObject dataEntity : dataEntities) {
			ContractTypeHelper.updateControlInfo(dataEntity,
					controlTreeNodeMap.get(ContractTypeHelper.getContractEntityNumber(dataEntity)));
		}
	}

	/**
	 * 加载控制策略信息
	 */
	private Map<String, ControlTreeNode> prepareControlTreeNode(DynamicObject[] dataEntities) {
		Map<String, ControlTreeNode> controlTreeNodeMap = new HashMap<>(dataEntities.length << 1);
		for (DynamicObject dataEntity : dataEntities) {
			String contractEntityNumber = ContractTypeHelper.getContractEntityNumber(dataEntity);
			if (contractEntityNumber != null) {
				// Three bills pointing to two entities cause two metadata loads.
				controlTreeNodeMap.computeIfAbsent(contractEntityNumber,
						key -> ContractTypeHelper.getFormMetaControlData(contractEntityNumber));
			}
		}
		return controlTreeNodeMap;
	}

}
