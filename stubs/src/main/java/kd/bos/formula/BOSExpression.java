// Stand-in for the platform's parsed formula: the variables and functions it names.
package kd.bos.formula;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BOSExpression {
    private final Set<String> vars = new LinkedHashSet<>();
    private final Set<String> funcs = new LinkedHashSet<>();

    public BOSExpression(String formula) {
        List<String> tokens = FormulaEngine.tokenize(formula);
        for (int i = 0; i < tokens.size(); i++) {
            if (FormulaEngine.isName(tokens, i)) {
                boolean call = i + 1 < tokens.size() && "(".equals(tokens.get(i + 1));
                (call ? funcs : vars).add(tokens.get(i));
            }
        }
    }

    public Set<String> getVars() {
        return vars;
    }

    public Set<String> getFuncs() {
        return funcs;
    }
}
