// Stand-in for the platform's formula with the row model it is evaluated on.
package kd.bos.entity.formula;

import kd.bos.formula.BOSExpression;

public class ExpressionParameter {
    private final BOSExpression expression;

    /**
     * This stub ignores the row model, while the platform's ExpressionParameter keeps it for
     * evaluation.
     */
    public ExpressionParameter(String formula, RowDataModel rowDataModel) {
        this.expression = new BOSExpression(formula);
    }

    public BOSExpression getBOSExpression() {
        return expression;
    }
}
