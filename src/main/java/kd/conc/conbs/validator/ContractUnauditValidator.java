/*
 * Uses the inherited pushed-document check for contract unaudit, and returns mscon_performplanout
 * and mscon_performplanin from excludeEntityNumbers.
 */
package kd.conc.conbs.validator;

import java.util.HashSet;
import java.util.Set;

/**
 * 合同反审核校验器
 */
public class ContractUnauditValidator extends ExistPushedValidator {
    @Override
    public Set<String> excludeEntityNumbers() {
        // Builds a new set on each call.
        Set<String> numbers = new HashSet<>(4);
        numbers.add("mscon_performplanout");
        numbers.add("mscon_performplanin");
        return numbers;
    }
}
