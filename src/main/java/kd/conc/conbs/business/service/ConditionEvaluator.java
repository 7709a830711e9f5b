/*
 * Checks whether a document meets a serialized CRCondition by building its full formula against
 * the entity's metadata and passing it to FormulaFilter.filter; an empty condition always matches.
 */
package kd.conc.conbs.business.service;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;

public class ConditionEvaluator {
    /**
     * This metadata is resolved once in the constructor and reused for every isMatch call.
     */
    private final MainEntityType mainEntityType;

    public boolean isMatch(DynamicObject entity, String conditionStr) {
        // A null or empty condition string matches every entity without parsing.
        if (StringUtils.isEmpty(conditionStr)) {
            return true;
        }

        return FormulaFilter.filter(mainEntityType, entity, SerializationUtils.fromJsonString(conditionStr, CRCondition.class).buildFullFormula(mainEntityType));
    }

    public ConditionEvaluator(String entityNumber) {
        // An unknown entity number fails at construction with NullPointerException.
        mainEntityType = Objects.requireNonNull(EntityMetadataCache.getDataEntityType(entityNumber));
    }
}
