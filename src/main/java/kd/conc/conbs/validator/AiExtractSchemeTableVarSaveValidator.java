/*
 * Rejects saving an extraction scheme whose extractentry rows use elements of vartype "B" from
 * more than five distinct groups. Each saved entity is checked on its own and gets at most one
 * error.
 */
package kd.conc.conbs.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 提取配置保存时，若表格类型要素的分类数超过5个，不允许保存
 */
public class AiExtractSchemeTableVarSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (final ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject entity = dataEntity.getDataEntity();
            final DynamicObjectCollection extractentry = entity.getDynamicObjectCollection("extractentry");
            Set<Long> groups = new HashSet<>();
            for (DynamicObject row : extractentry) {
                DynamicObject contractvardata = row.getDynamicObject("contractvardata");
                if (contractvardata != null) {
                    String vartype = contractvardata.getString("vartype");
                    // Rows with no element, or with an element of any other vartype, do not count
                    // toward the limit.
                    if ("B".equals(vartype)) {
                        final DynamicObject group = contractvardata.getDynamicObject("group");
                        if (group != null) {
                            Long pkValue = (Long) group.getPkValue();
                            groups.add(pkValue);
                        } else {
                            // Elements with no group all share the key 0, so together they count
                            // as a single category.
                            groups.add(0L);
                        }
                    }
                }
            }

            int sizegroups = groups.size();
            // Five is still allowed; for example, five groups plus some ungrouped elements make
            // six categories and trigger the error.
            if(sizegroups>5){
                String messageTemp = ResManager.loadKDString("提取配置分录中，类型等于表格的要素.要素分类不允许超过5个，请修改后重试。", "AiExtractSchemeTableVarSaveValidator_0", "conc-conbs", new Object[0]);
                this.addErrorMessage(dataEntity, messageTemp);
            }
        }
    }
}
