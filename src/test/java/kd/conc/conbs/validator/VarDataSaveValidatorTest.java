/*
 * Checks the save rules of a contract element (mscon_vardata). Each test starts from a fresh form
 * with a name and fieldkind DEF_F, then tests one rule: the code's characters, required combo
 * rows, the decimal range format or text lengths.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class VarDataSaveValidatorTest {
    private static final String DIGIT_START = "不能以数字开头";
    private static final String PATTERN = "编码只允许输入字母、数字";
    private final ShellScript shell = new ShellScript();

    /**
     * JUnit makes a new instance for each test, so each test gets its own shell and a newly opened
     * element.
     */
    @BeforeEach
    void newElement() {
        shell.run("open mscon_vardata", "set name Element", "set fieldkind DEF_F");
    }

    @Test
    void aCodeMustBeLettersAndDigitsNotStartingWithADigit() {
        // 1abc gets only the leading-digit message, while a-b gets only the letters-and-digits
        // one, because there the dash is the only fault.
        String digit = shell.run("set number 1abc", "op save");
        assertTrue(digit.contains("编码“1abc”不符合规范，不能以数字开头。") && !digit.contains(PATTERN), digit);
        String dash = shell.run("set number a-b", "op save");
        assertTrue(dash.contains(PATTERN) && !dash.contains(DIGIT_START), dash);
        assertTrue(shell.run("set number ab1", "op save").contains("save succeeded"));
    }

    @Test
    void aComboElementNeedsRows() {
        String out = shell.run("set number cmb", "set fieldtype COMBO", "op save");
        assertTrue(out.contains("字段控件设置分录不能为空。"), out);
        assertTrue(shell.run("addrow entryentity", "set combokey k1 0", "op save").contains("save succeeded"));
    }

    @Test
    void aDecimalRangeIsTwoWholeNumbersInBrackets() {
        shell.run("set number dec", "set fieldtype DECIMAL");
        // A missing bracket and a fractional bound both fail, while a closed-open range with a
        // space after the comma passes.
        assertTrue(shell.run("set decimaldatascope 1,2]", "op save").contains("数据范围格式不正确。"));
        assertTrue(shell.run("set decimaldatascope [0.5,1]", "op save").contains("数据范围格式不正确。"));
        assertTrue(shell.run("set decimaldatascope \"[0, 100)\"", "op save").contains("save succeeded"));
    }

    @Test
    void aTextElementsMinimumLengthMayNotPassItsMaximum() {
        shell.run("set number txt", "set fieldtype TEXT", "set maxlength 5");
        assertTrue(shell.run("set minlength 6", "op save").contains("最小长度必须小于等于最大长度。"));
        // A minimum equal to the maximum is allowed.
        String equal = shell.run("set minlength 5", "op save");
        assertFalse(equal.contains("最小长度"), equal);
    }
}
