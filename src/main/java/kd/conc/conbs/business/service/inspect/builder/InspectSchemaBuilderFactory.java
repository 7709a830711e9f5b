/*
 * Picks the schema builder for an entity name.
 */
package kd.conc.conbs.business.service.inspect.builder;

import kd.conc.conbs.business.helper.EntityCheckHelper;

/**
 *  检查方案构建器的工厂方法
 */
public class InspectSchemaBuilderFactory {

    /**
     * Template-based entities are checked first, then mscon_reviewtask; every other entity gets
     * OtherBillInspectSchemaBuilder, so null is never returned.
     */
    public static InspectSchemaBuilder getInspectSchemaBuilder(String entity) {
        if (EntityCheckHelper.isInheritOfficeFormTpl(entity)) {
            return new ContractInspectSchemaBuilder();
        }
        if ("mscon_reviewtask".equals(entity)) {
            return new ReviewTaskInspectSchemaBuilder();
        }
        return new OtherBillInspectSchemaBuilder();
    }

}
