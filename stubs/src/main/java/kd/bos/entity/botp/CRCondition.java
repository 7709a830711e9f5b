// Stand-in for the platform's conversion rule condition: a formula and its readable description.
package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;

public class CRCondition {
    private String expression;
    private String exprDesc;

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    /** The formula the condition stands for; empty where it has none. */
    public String buildFullFormula(MainEntityType mainEntityType) {
        return expression == null ? "" : expression;
    }
}
