/*
 * On submit, checks the contract type's custom field entry and component entry; other operations
 * pass. A custom field row whose variable has type "B" must name its owning entry, more than 500
 * custom field rows are rejected, and more than 20 components are rejected.
 */
package kd.conc.conbs.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 合同类型校验器。
 */
public class ContractTypeValidator extends AbstractValidator {

    /**
     * Both limits are set in the static initializer.
     */
    private static final Integer DYNFIELD_MAX_NUM;
    private static final Integer COMPONENT_MAX_NUM;

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        // 只在提交时校验
        if ("submit".equals(operateKey)) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                DynamicObject contractType = extendedDataEntity.getDataEntity();
                // 自定义字段参数
                DynamicObjectCollection defineEntry = contractType.getDynamicObjectCollection("dynamicentryentity");
                // An index loop so the message can give a 1-based row number, e.g. i = 0 is
                // reported as row 1.
                for (int i = 0; i < defineEntry.size(); i++) {
                    DynamicObject row = defineEntry.get(i);
                    // 变量
                    DynamicObject varNumber = row.getDynamicObject("varnumber");
                    // Rows with no variable are not checked.
                    if (varNumber != null) {
                        // 变量类型
                        String varType = varNumber.getString("vartype");
                        // 分录字段必须选择所属分录
                        if ("B".equals(varType)) {
                            DynamicObject belongEntry = row.getDynamicObject("belongentry");
                            if (belongEntry == null) {
                                String tipMsg = String.format(ResManager.loadKDString("自定义字段分录第%d行，请选择“所属分录”。", "ContractTypeValidator_0", "conc-conbs"), i + 1);
                                this.addErrorMessage(extendedDataEntity, tipMsg);
                            }
                        }
                    }
                }
                // The test is strictly greater, so 500 rows pass and 501 fail; the message text
                // states 500 on its own.
                if (defineEntry.size() > DYNFIELD_MAX_NUM) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("动态字段不允许超过500个。", "ContractTypeValidator_1", "conc-conbs"));
                }

                // 合同与组件
                DynamicObjectCollection componentEntry = contractType.getDynamicObjectCollection("componententry");
                // 20 components pass and 21 fail.
                if (componentEntry.size() > COMPONENT_MAX_NUM) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("合同组件不允许超过20个。", "ContractTypeValidator_2", "conc-conbs"));
                }
            }
        }

    }

    static {
        // Runs once when the class loads, before any validate call reads the limits.
        DYNFIELD_MAX_NUM = 500;
        COMPONENT_MAX_NUM = 20;
    }
}
