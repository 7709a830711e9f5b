// Stand-in for the platform's context of user-defined formula functions: the row model.
package kd.bos.entity.formula;

public class BOSExpressionContext {
    /**
     * This stub discards the row model, while the platform's context holds it for its functions.
     */
    public BOSExpressionContext(RowDataModel rowDataModel) {
    }
}
