/*
 * When mscon_contract bills are audited, bills whose bill number already exists as the number of a
 * master data contract (bd_contract) from another source are blocked. The bill numbers are
 * collected, one cached load finds the clashing master records, and a second pass marks the
 * matching bills. Other entities and operations are not checked.
 */
package kd.conc.conbs.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 合同审核同步时，进行编码校验，将重复编码的合同进行拦截
 */
public class ContractNumberSyncValidator extends AbstractValidator {

    @Override
    public void validate() {
        final String operateKey = this.getOperateKey();
        // 合同审核时，进行校验
        if("mscon_contract".equals(this.getEntityKey()) && "audit".equals(operateKey)) {
            //1，把合同编码取出来
            List<String> contractNumberList = new ArrayList<>(8);
            for (ExtendedDataEntity extend : dataEntities) {
                DynamicObject bill = extend.getDataEntity();
                String billNo = bill.getString("billno");
                if (StringUtils.isNotEmpty(billNo)) {
                    contractNumberList.add(billNo);
                }
            }
            if(contractNumberList.isEmpty()){
                return;
            }
            //2，查询主数据合同中来源不是本合同单据、且存在相同编码的记录
            QFilter qFilter = new QFilter("number", "in", contractNumberList);
            // Master records whose source entity is mscon_contract are excluded, so they never
            // block a bill.
            QFilter qFilter2 = new QFilter("srcbillentity", "!=", "mscon_contract");
            Map<Object, DynamicObject> contractMap = BusinessDataServiceHelper.loadFromCache("bd_contract",
                    "id,number,enable,srcbillentity,srcbillid",
                    new QFilter[]{qFilter, qFilter2});
            // Either a null result or an empty one ends the check with no messages.
            if(contractMap == null){
                return;
            }
            //存在相同编码的合同编码集合
            Set<String> contractExistSet = contractMap.values().stream().map(contract -> contract.getString("number")).collect(Collectors.toSet());
            if(contractExistSet.isEmpty()){
                return;
            }

            //3，弹出提示：重复，无法同步
            for (ExtendedDataEntity extend : dataEntities) {
                DynamicObject bill = extend.getDataEntity();
                String billNo = bill.getString("billno");
                // A bill with a null number cannot match and is skipped.
                if(billNo != null && contractExistSet.contains(billNo)){
                    this.addMessage(extend, ResManager.loadKDString("“系统服务云>基础资料>主数据>合同”中已存在相同编码，合同编码同步失败。", "ContractNumberSyncValidator_0", "conc-conbs", new Object[0]), ErrorLevel.Error);
                }
            }
        }
    }
}
