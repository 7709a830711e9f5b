/*
 * Gives the base entry-uniqueness validator the extractentry entry and its contractvardata field
 * to check.
 */
package kd.conc.conbs.validator;

import java.util.List;

/**
 * 提取配置表头保存校验，保证子单据体校验字段不重复
 */
public class AiExtractSchemeSaveValidator extends AbstractEntryFieldUniqueValidator {

    @Override
    protected String getEntryNumber() {
        return "extractentry";
    }

    @Override
    protected void prepareEntryUniqueFields(List<String> entryUniqueProperties) {
        entryUniqueProperties.add("contractvardata");
    }
}
