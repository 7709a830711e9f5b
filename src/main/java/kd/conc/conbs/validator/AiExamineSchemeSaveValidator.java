/*
 * Gives the base entry-uniqueness validator the examineentry entry and its examineitem field to
 * check.
 */
package kd.conc.conbs.validator;

import java.util.List;

/**
 * 质检方案表头保存校验，保证子单据体校验字段不重复
 */
public class AiExamineSchemeSaveValidator extends AbstractEntryFieldUniqueValidator {
    @Override
    protected String getEntryNumber() {
        return "examineentry";
    }

    @Override
    protected void prepareEntryUniqueFields(List<String> entryUniqueProperties) {
        entryUniqueProperties.add("examineitem");
    }
}
