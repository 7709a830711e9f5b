/*
 * Checks each mapping bill's entry rows when it is saved. A row whose contract element type is "A"
 * must map to a header field of the bill's selected entity, and a row of type "B" must not. The
 * header field set comes from entity metadata, looked up by the entity number stored on the bill.
 */
package kd.conc.conbs.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;

public class BizMappingSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            String entityName = data.getString("entity.number");
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
            // The field keys of the entry registered under the entity's own name are taken as the
            // header fields.
            Set<String> headFields = entityType.getAllEntities().get(entityName).getFields().keySet();
            DynamicObjectCollection entry = data.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entry) {
                String bizfieldnumber = row.getString("bizfieldnumber");
                // Only the text before the first dot is compared, so "a.b" is checked as "a".
                bizfieldnumber = bizfieldnumber.contains(".") ? bizfieldnumber.split("\\.")[0] : bizfieldnumber;
                String vartype = row.getString("vardata.vartype");
                String varname = row.getString("vardata.name");
                int seq = row.getInt("seq");
                // Rows whose type is neither "A" nor "B" pass without a message, and one row can
                // add at most one message.
                if ("A".equals(vartype) && !headFields.contains(bizfieldnumber)) {
                    addMessage(dataEntity, ResManager.loadKDString("第%1$s行，合同要素“%2$s”类型为文本，业务字段请选择单头字段。", "BizMappingSaveValidator_0", "conc-conbs", new Object[]{seq, varname}));
                }
                if ("B".equals(vartype) && headFields.contains(bizfieldnumber)) {
                    addMessage(dataEntity, ResManager.loadKDString("第%1$s行，合同要素“%2$s”类型为“表格”，业务字段请选择分录字段。", "BizMappingSaveValidator_1", "conc-conbs", new Object[]{seq, varname}));
                }
            }
        }
    }
}
