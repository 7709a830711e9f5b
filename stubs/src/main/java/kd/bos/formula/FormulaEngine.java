// Stand-in for the platform's formula engine.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.formula.excel.UDFunction;

/**
 * Evaluates a spreadsheet-style expression (comparisons = <> != > >= < <=, and/or/not, + - * / &,
 * 'text', numbers, variables, f(...)).
 */
public class FormulaEngine {
    private final List<String> tokens;
    private final Map<String, Object> params;
    private final UDFunction[] functions;
    private int pos;

    private FormulaEngine(String formula, Map<String, Object> params, UDFunction[] functions) {
        this.tokens = tokenize(formula);
        this.params = params;
        this.functions = functions == null ? new UDFunction[0] : functions;
    }

    public static Object execExcelFormula(String formula, Map<String, Object> params, UDFunction[] functions) {
        FormulaEngine engine = new FormulaEngine(formula, params, functions);
        Object value = engine.or();
        if (engine.pos < engine.tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + engine.tokens.get(engine.pos) + "' in formula: " + formula);
        }
        return value;
    }

    /** The tokens of a formula: quoted texts keep their quotes, words and symbols stand alone. */
    static List<String> tokenize(String formula) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < formula.length()) {
            char c = formula.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '\'' || c == '"') {
                i = formula.indexOf(c, i + 1);
                if (i < 0) {
                    throw new IllegalArgumentException("Unclosed text in formula: " + formula);
                }
                i++;
            } else if (Character.isLetterOrDigit(c) || c == '_') {
                while (i < formula.length() && (Character.isLetterOrDigit(formula.charAt(i)) || "_.".indexOf(formula.charAt(i)) >= 0)) {
                    i++;
                }
            } else if (i + 1 < formula.length() && List.of("<>", "!=", ">=", "<=", "==", "&&", "||").contains(formula.substring(i, i + 2))) {
                i += 2;
            } else {
                i++;
            }
            tokens.add(formula.substring(start, i));
        }
        return tokens;
    }

    /** Whether a token at index i names a variable or function (not a keyword, number or text). */
    static boolean isName(List<String> tokens, int i) {
        String t = tokens.get(i);
        char c = t.charAt(0);
        return (Character.isLetter(c) || c == '_') && !List.of("and", "or", "not", "true", "false", "null").contains(t.toLowerCase());
    }

    private boolean accept(String... options) {
        if (pos < tokens.size()) {
            for (String option : options) {
                if (option.equalsIgnoreCase(tokens.get(pos))) {
                    pos++;
                    return true;
                }
            }
        }
        return false;
    }

    private Object or() {
        Object value = and();
        while (accept("or", "||")) {
            Object right = and();
            value = truth(value) || truth(right);
        }
        return value;
    }

    private Object and() {
        Object value = comparison();
        while (accept("and", "&&")) {
            Object right = comparison();
            value = truth(value) && truth(right);
        }
        return value;
    }

    private Object comparison() {
        Object left = sum();
        for (String op : new String[] {"=", "==", "<>", "!=", ">=", "<=", ">", "<"}) {
            if (accept(op)) {
                int c = compare(left, sum());
                switch (op) {
                    case "=": case "==": return c == 0;
                    case "<>": case "!=": return c != 0;
                    case ">=": return c != Integer.MIN_VALUE && c >= 0;
                    case "<=": return c != Integer.MIN_VALUE && c <= 0;
                    case ">": return c != Integer.MIN_VALUE && c > 0;
                    default: return c != Integer.MIN_VALUE && c < 0;
                }
            }
        }
        return left;
    }

    private Object sum() {
        Object value = product();
        while (true) {
            if (accept("&")) {
                value = text(value) + text(product());
            } else if (accept("+")) {
                value = number(value).add(number(product()));
            } else if (accept("-")) {
                value = number(value).subtract(number(product()));
            } else {
                return value;
            }
        }
    }

    private Object product() {
        Object value = unary();
        while (true) {
            if (accept("*")) {
                value = number(value).multiply(number(unary()));
            } else if (accept("/")) {
                value = number(value).divide(number(unary()), MathContext.DECIMAL64);
            } else {
                return value;
            }
        }
    }

    private Object unary() {
        if (accept("-")) {
            return number(unary()).negate();
        }
        if (accept("not", "!")) {
            return !truth(unary());
        }
        return primary();
    }

    private Object primary() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("Formula ends too early");
        }
        if (accept("(")) {
            Object value = or();
            expect(")");
            return value;
        }
        String token = tokens.get(pos++);
        char c = token.charAt(0);
        if (c == '\'' || c == '"') {
            return token.substring(1, token.length() - 1);
        }
        if (Character.isDigit(c)) {
            return new BigDecimal(token);
        }
        if ("true".equalsIgnoreCase(token) || "false".equalsIgnoreCase(token)) {
            return Boolean.valueOf(token.toLowerCase());
        }
        if ("null".equalsIgnoreCase(token)) {
            return null;
        }
        if (accept("(")) {
            List<Object> args = new ArrayList<>();
            if (!accept(")")) {
                do {
                    args.add(or());
                } while (accept(","));
                expect(")");
            }
            return call(token, args);
        }
        return params.get(token);
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw new IllegalArgumentException("Expected '" + token + "' in formula");
        }
    }

    private Object call(String name, List<Object> args) {
        for (UDFunction function : functions) {
            if (function.getName().equalsIgnoreCase(name)) {
                return function.call(args.toArray());
            }
        }
        switch (name.toUpperCase()) {
            case "AND": return args.stream().allMatch(FormulaEngine::truth);
            case "OR": return args.stream().anyMatch(FormulaEngine::truth);
            case "NOT": return !truth(args.get(0));
            case "IF": return truth(args.get(0)) ? args.get(1) : args.size() > 2 ? args.get(2) : Boolean.FALSE;
            case "ISNULL": return args.get(0) == null || "".equals(args.get(0));
            default: throw new IllegalArgumentException("Unknown function " + name);
        }
    }

    private static boolean truth(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).signum() != 0;
        }
        return value != null && !"".equals(value) && !"false".equalsIgnoreCase(value.toString());
    }

    private static String text(Object value) {
        return value == null ? "" : value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value.toString();
    }

    private static BigDecimal number(Object value) {
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString().trim());
    }

    /** Compares numbers as numbers, other values as their texts; Integer.MIN_VALUE where one is null and the other is not. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object left, Object right) {
        if (left == null || right == null) {
            boolean bothEmpty = (left == null || "".equals(left)) && (right == null || "".equals(right));
            return bothEmpty ? 0 : Integer.MIN_VALUE;
        }
        try {
            if (left instanceof Number || right instanceof Number) {
                return number(left).compareTo(number(right));
            }
        } catch (NumberFormatException e) {
            return text(left).compareTo(text(right));
        }
        if (left.getClass() == right.getClass() && left instanceof Comparable) {
            return ((Comparable) left).compareTo(right);
        }
        return text(left).compareTo(text(right));
    }
}
