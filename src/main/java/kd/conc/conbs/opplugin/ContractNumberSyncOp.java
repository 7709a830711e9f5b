/*
 * Keeps bd_contract master records in step with contract bills after the operation's own
 * transaction ends. signfinish creates or re-enables records, and unaudit, unsubmit or delete
 * disable them. syncBdContract loads existing records matched to the bills by source bill id or by
 * number, and getNewContractList builds records only for bills with no match. It then saves the
 * new records and updates the matched ones in a separate transaction. onPreparePropertys adds the
 * bill fields these steps read, and ContractNumberSyncValidator is registered for the operation.
 */
package kd.conc.conbs.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.conc.conbs.validator.ContractNumberSyncValidator;

/**
 * @description 同步bd_contract,合同签约完成时新增数据，反审核、反提交、删除时停用数据
 */
public class ContractNumberSyncOp extends AbstractOperationServicePlugIn {

	private static final Log log = LogFactory.getLog(ContractNumberSyncOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// billno, billname and org are read later to match existing records and to fill new ones.
		fieldKeys.add("billno");
		fieldKeys.add("billname");
		fieldKeys.add("org");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new ContractNumberSyncValidator());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// Any operation key other than the four handled here leaves bd_contract untouched.
		String operateKey = e.getOperationKey();
		DynamicObject[] bills = e.getDataEntities();
		if ("signfinish".equals(operateKey)) {
			syncBdContract(bills, true);
		} else if ("unaudit".equals(operateKey) || "unsubmit".equals(operateKey) || "delete".equals(operateKey)) {
			syncBdContract(bills, false);
		}
	}

	private void syncBdContract(DynamicObject[] bills, boolean enable) {
		// Only bills of entity mscon_contract take part; every loop below skips any other entity.
		// enable true creates or enables records, and false sets enable to "0".
		if (bills == null || bills.length == 0) {
			return;
		}
		List<Long> contractIdList = new ArrayList<>(bills.length);
		List<String> billNoList = new ArrayList<>(bills.length);
		for (DynamicObject bill : bills) {
			if ("mscon_contract".equals(bill.getDataEntityType().getName())) {
				// 存在性质为C的合同时不做同步
				if ("C".equals(bill.getString("conmprop"))) {
					// A single bill with conmprop C ends the method before any query or save, so
					// no bill in the batch is synced.
					return;
				}
				contractIdList.add((Long) bill.getPkValue());
				billNoList.add(bill.getString("billno"));
			}
		}
		// Nothing to sync when no bill is an mscon_contract.
		if (contractIdList.isEmpty()) {
			return;
		}
		// Matches records linked to these bills by source entity and id, and records whose number
		// equals one of the bill numbers.
		QFilter qFilter = new QFilter("srcbillentity", "=", "mscon_contract")
				.and("srcbillid", "in", contractIdList).or("number", "in", billNoList);
		Map<Object, DynamicObject> contractMap = BusinessDataServiceHelper.loadFromCache("bd_contract",
				"id,number,enable,srcbillentity,srcbillid", new QFilter[] { qFilter });
		Set<Long> updateContractIdSet;
		Set<String> updateContractNumberSet;
		if (contractMap == null) {
			updateContractIdSet = Collections.emptySet();
			updateContractNumberSet = Collections.emptySet();
			contractMap = Collections.emptyMap();
		} else {
			// updateContractIdSet is used later only to test for emptiness, which decides whether
			// the loaded records are updated.
			updateContractIdSet = contractMap.values().stream().map(contract -> contract.getLong("srcbillid"))
					.collect(Collectors.toSet());
			updateContractNumberSet = contractMap.values().stream().map(contract -> contract.getString("number"))
					.collect(Collectors.toSet());
		}
		List<DynamicObject> newContractList = Collections.emptyList();
		// New records are built for bills matched neither by source bill id nor by number.
		if (enable) {
			// A bill counts as matched when a loaded record points to its id or shares its billno.
			// For example, bill 100 with billno A1 gets no new record if a loaded record is
			// numbered A1 but points to bill 90.
			Set<Long> matchedIdSet = new HashSet<>(updateContractIdSet);
			for (DynamicObject bill : bills) {
				if ("mscon_contract".equals(bill.getDataEntityType().getName())
						&& updateContractNumberSet.contains(bill.getString("billno"))) {
					matchedIdSet.add((Long) bill.getPkValue());
				}
			}
			newContractList = getNewContractList(bills, matchedIdSet);
		}
		// Inserts and updates run in a new transaction of their own. An exception is logged and
		// only this inner transaction is rolled back, so the calling operation still completes.
		try (TXHandle tx = TX.requiresNew()) {
			try {
				if (!newContractList.isEmpty()) {
					SaveServiceHelper.saveOperate("bd_contract", newContractList.toArray(new DynamicObject[0]),
							OperateOption.create());
					BaseDataServiceHelper.baseDataAddnewHandler(newContractList.toArray(new DynamicObject[0]));
				}
				if (!updateContractIdSet.isEmpty()) {
					// Every loaded record gets the same flag, "1" for signfinish and "0"
					// otherwise, and the whole map is written back in one update call.
					String enableValue = enable ? "1" : "0";
					for (DynamicObject contract : contractMap.values()) {
						contract.set("enable", enableValue);
						String number = contract.getString("number");
						// Bills are scanned in array order, so when several bills share a record's
						// number, the last of them becomes the record's source entity and id.
						for (DynamicObject bill : bills) {
							// 编号相同的单据，将最后一次的ID赋值到合同主数据中
							String billno = bill.getString("billno");
							if (number.equals(billno)) {
								contract.set("srcbillentity", bill.getDataEntityType().getName());
								contract.set("srcbillid", bill.getPkValue());
							}
						}
					}
					SaveServiceHelper.update(contractMap.values().toArray(new DynamicObject[0]));
				}
			} catch (Exception e1) {
				log.error("同步合同号失败：", e1);
				tx.markRollback();
			}
		}
	}

	/**
	 * 获得可增加合同的单据列表
	 * @param bills  合同单据列表
	 * @param updateContractIdSet 需要更新的合同ID
	 * @return List<DynamicObject>
	 */
	private List<DynamicObject> getNewContractList(DynamicObject[] bills, Set<Long> updateContractIdSet) {
		List<DynamicObject> newContractList = new ArrayList<>(bills.length);
		MainEntityType bdContractEntityType = MetadataServiceHelper.getDataEntityType("bd_contract");
		for (DynamicObject bill : bills) {
			if ("mscon_contract".equals(bill.getDataEntityType().getName())) {
				Long billId = (Long) bill.getPkValue();
				DynamicObject org = bill.getDynamicObject("org");
				// Builds one record for each mscon_contract bill not in the matched set. It takes
				// number and name from the bill, uses the bill's org as both creating and owning
				// org, sets status C, enable "1" and ctrlstrategy "5", and links back to the bill.
				if (!updateContractIdSet.contains(billId)) {
					DynamicObject contract = new DynamicObject(bdContractEntityType);
					contract.set("number", bill.getString("billno"));
					contract.set("name", bill.getString("billname"));
					contract.set("createorg", org);
					contract.set("org", org);
					contract.set("status", "C");
					contract.set("enable", "1");
					contract.set("ctrlstrategy", "5");
					contract.set("srcbillentity", bill.getDataEntityType().getName());
					contract.set("srcbillid", billId);
					newContractList.add(contract);
				}
			}
		}
		return newContractList;
	}

}
