/*
 * Reads a form's entity metadata and records, for each filter field key, whether the source field
 * is marked must-input, together with its localized caption. getMustInputFields builds a new map
 * of DynCompTempField holders on each call. Only filter fields whose source property is a
 * FieldProp or BasedataProp are added. An empty or null form number gives an empty map.
 */
package kd.conc.conbs.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.util.StringUtils;

public class DynComponentHelper {

    /**
     * Keys come from getSrcFieldKey; if two filter fields share a key, the later one overwrites
     * the earlier entry.
     */
    public static Map<String,DynCompTempField> getMustInputFields(String formNumber){
        Map<String, DynCompTempField> tagAndMustMap = new HashMap<>();
        if (StringUtils.isNotEmpty(formNumber)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formNumber);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<FilterField> filterFields = helper.getFilterFields(mainEntityType);
            if (filterFields != null) {
                filterFields.forEach(e -> {
                    IDataEntityProperty srcFieldProp = e.getSrcFieldProp();
                    // Other property kinds are skipped, so a key missing from the map means the
                    // field was not recorded, not that it is optional.
                    if(srcFieldProp instanceof FieldProp){
                        boolean mustInput = ((FieldProp) srcFieldProp).isMustInput();
                        // The caption is stored as its locale value at build time, not as the
                        // multi-language string.
                        tagAndMustMap.put(e.getSrcFieldKey(),new DynCompTempField(mustInput,e.getCaption().getLocaleValue()));
                    }else if(srcFieldProp instanceof BasedataProp){
                        boolean mustInput = ((BasedataProp) srcFieldProp).isMustInput();
                        tagAndMustMap.put(e.getSrcFieldKey(),new DynCompTempField(mustInput,e.getCaption().getLocaleValue()));
                    }
                });
            }
        }
        return tagAndMustMap;
    }

    /**
     * Holder that pairs the must-input flag with the caption text; the setters allow either value
     * to be changed after it is built.
     */
    public static class DynCompTempField{
        private boolean isMustInput = false;
        private String fieldName;

        public boolean isMustInput() {
            return isMustInput;
        }

        public void setMustInput(boolean mustInput) {
            isMustInput = mustInput;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public DynCompTempField(boolean isMustInput, String fieldName) {
            this.isMustInput = isMustInput;
            this.fieldName = fieldName;
        }
    }


}
