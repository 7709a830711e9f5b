// Stand-in for the platform's conversion rule condition: its readable description.
package kd.bos.entity.botp;

public class CRCondition {
    private String exprDesc;

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
