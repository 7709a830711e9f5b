/*
 * Operation plugin for "genamendment". From each selected source bill it builds an amendment bill
 * through AmendmentHelper.genAmendment, fills in the amendment's defaults, and marks non-amendment
 * source bills as CHANGING. beforeExecuteOperationTransaction caches the bill-entry JSON and the
 * comma-separated carry property list in the operation option; endOperationTransaction reads both
 * back. Existing bd_contract records whose srcbillentity and srcbillid point at the source bills
 * are linked to the matching amendment through amdsourcebillid. Amendments are saved before the
 * source bills.
 */
package kd.conc.conbs.opplugin.amendment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.conc.conbs.business.helper.AmendmentHelper;
import kd.conc.conbs.business.helper.ConEntityTplHelper;
import kd.conc.conbs.common.enums.ChangeStatusEnum;
import kd.conc.conbs.common.enums.ContractStatus;
import kd.conc.conbs.common.utils.CommonUtils;

/**
 * @description 生成变更修订单操作插件 : 点击变更生成变更修订单后
 */
public class GenAmendmentOp extends AbstractOperationServicePlugIn {
    public static Log logger = LogFactory.getLog(GenAmendmentOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("conmprop");
    }

    /**
     * No validators are added beyond those of the base class.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        //多次使用的参数提前读
        getOption().setVariableValue("billEntryInfo", AmendmentHelper.getBillEntryInfo());
        getOption().setVariableValue("carryProps", AmendmentHelper.getCarryProps());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        //单据操作key
        String opKey = e.getOperationKey();
        if (!"genamendment".equals(opKey)) return;
        DynamicObject[] bills = e.getDataEntities();
        // The contract filter below reads bills[0], so it needs a non-empty batch at this point.
        if (CommonUtils.isNull(bills)) return;
        //将源单写入生成的变更修订单
        String billEntryInfo = getOption().getVariableValue("billEntryInfo");
        Map<String, Map<String, String>> billEntryInfoMap = SerializationUtils.fromJsonString(billEntryInfo, Map.class);
        String carryProps = getOption().getVariableValue("carryProps");
        // Duplicates collapse in the set; for example, "a,b,a" yields {a, b}.
        Set<String> carryPropSet = new HashSet<>(Arrays.asList(carryProps.split(",")));
        DynamicObject[] xBills = AmendmentHelper.genAmendment(bills, billEntryInfoMap, carryPropSet);
        // These primary keys, cast to Long, feed the srcbillid IN filter.
        List<Long> ids = new ArrayList<>(10);
        for (DynamicObject bill : bills) {
            ids.add((Long) bill.getPkValue());
        }
        // The entity name is taken from the first bill, so only contracts of that bill's entity
        // type match.
        QFilter qFilter = new QFilter("srcbillentity", "=", bills[0].getDataEntityType().getName()).and("srcbillid", "in", ids);
        //查找当前源单数据是否有合同 有就关联到变更修订单上
        DynamicObject[] contracts = BusinessDataServiceHelper.load("bd_contract", "id,number,enable,srcbillentity,srcbillid"
                , new QFilter[]{qFilter});
        Map<Long, DynamicObject> contractMap = new HashMap<>(contracts.length);
        // If several contracts share a srcbillid, the last one loaded wins in the map.
        for (DynamicObject contract : contracts) contractMap.put(contract.getLong("srcbillid"), contract);
        //更改变更修订单属性值
        if (CommonUtils.isNull(xBills)) return;
        for (DynamicObject xbill : xBills) {
            // "C" marks the bill as an amendment; the save and submit plugins log changes only for
            // bills with this value.
            xbill.set("conmprop", "C");
            xbill.set("contstatus", ContractStatus.DRAFTING.getId());
            xbill.set("billcretype", "0");
            // The preview default is chosen from the amendment's contract form and contract type.
            xbill.set("ispreview", ConEntityTplHelper.getDefaultIsReview(xbill.getString("contform"), xbill.getDynamicObject("conttype")));
            xbill.set("isrenew", Boolean.FALSE);
            // This stays null when no contract references the source id, leaving relatedcont
            // empty.
            xbill.set("relatedcont", contractMap.get(xbill.getLong("amdsourcebillid")));
            //当前用户信息
            DynamicObject currentUser = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user", "id,entryentity.dpt");
            xbill.set("user", currentUser);
            xbill.set("dept", ConEntityTplHelper.getUserDefaultDeptId(currentUser));
        }
        // Source bills that are themselves amendments ("C") keep their change status; all others
        // become CHANGING.
        for (DynamicObject bill : bills)
            if (!"C".equals(bill.getString("conmprop")))
                bill.set("changestatus", ChangeStatusEnum.CHANGING.getValue());
        // The new amendments are written first, then the source bills with their updated change
        // status.
        SaveServiceHelper.save(xBills);
        SaveServiceHelper.save(bills);
    }
}
