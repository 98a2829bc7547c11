/*
 * Stand-in of the host platform: the select list of a query. An item is a field path or an
 * expression in parentheses (arithmetic, comparisons, and/or, case when ... then ... else ... end),
 * with its alias after "as" or a space; the expression is evaluated over the object the row is
 * read from.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class SelectExpr {
    private static final Pattern TOKEN = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?|'[^']*'|[A-Za-z_][\\w.]*|>=|<=|<>|!=|[-+*/()=<>])");
    private final List<String> tokens = new ArrayList<>();
    private final DynamicObject obj;
    private int pos;

    private SelectExpr(String text, DynamicObject obj) {
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            tokens.add(m.group(1));
        }
        this.obj = obj;
    }

    /** The items of a select list, each {expression or path, name}. */
    public static List<String[]> fields(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= selectFields.length(); i++) {
            char c = i < selectFields.length() ? selectFields.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                String item = selectFields.substring(start, i).trim();
                start = i + 1;
                if (item.isEmpty()) {
                    continue;
                }
                int end = item.startsWith("(") ? item.lastIndexOf(')') + 1 : item.split("\\s+")[0].length();
                String alias = item.substring(end).trim().replaceFirst("(?i)^as\\s+", "");
                fields.add(new String[]{item.substring(0, end), alias.isEmpty() ? item.substring(0, end) : alias});
            }
        }
        return fields;
    }

    public static boolean isExpression(String item) {
        return item.startsWith("(");
    }

    public static Object eval(String expression, DynamicObject obj) {
        return new SelectExpr(expression, obj).or();
    }

    private boolean accept(String token) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
            pos++;
            return true;
        }
        return false;
    }

    private Object or() {
        Object left = and();
        while (accept("or")) {
            Object right = and();
            left = Boolean.TRUE.equals(left) || Boolean.TRUE.equals(right);
        }
        return left;
    }

    private Object and() {
        Object left = compare();
        while (accept("and")) {
            Object right = compare();
            left = Boolean.TRUE.equals(left) && Boolean.TRUE.equals(right);
        }
        return left;
    }

    private Object compare() {
        Object left = sum();
        for (String op : new String[]{">=", "<=", "<>", "!=", "=", ">", "<"}) {
            if (accept(op)) {
                int c = QFilter.order(left, sum());
                return op.equals("=") ? c == 0 : op.equals(">") ? c > 0 : op.equals("<") ? c < 0
                        : op.equals(">=") ? c >= 0 : op.equals("<=") ? c <= 0 : c != 0;
            }
        }
        return left;
    }

    private Object sum() {
        Object left = product();
        while (true) {
            if (accept("+")) {
                left = number(left).add(number(product()));
            } else if (accept("-")) {
                left = number(left).subtract(number(product()));
            } else {
                return left;
            }
        }
    }

    private Object product() {
        Object left = primary();
        while (true) {
            if (accept("*")) {
                left = number(left).multiply(number(primary()));
            } else if (accept("/")) {
                left = number(left).divide(number(primary()), MathContext.DECIMAL64);
            } else {
                return left;
            }
        }
    }

    private Object primary() {
        if (accept("(")) {
            Object value = or();
            accept(")");
            return value;
        }
        if (accept("-")) {
            return number(primary()).negate();
        }
        if (accept("case")) {
            Object result = null;
            boolean found = false;
            while (accept("when")) {
                boolean when = Boolean.TRUE.equals(or());
                accept("then");
                Object then = or();
                if (when && !found) {
                    result = then;
                    found = true;
                }
            }
            if (accept("else")) {
                Object otherwise = or();
                result = found ? result : otherwise;
            }
            accept("end");
            return result;
        }
        String token = tokens.get(pos++);
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1);
        }
        if (Character.isDigit(token.charAt(0))) {
            return new BigDecimal(token);
        }
        if (token.equalsIgnoreCase("null")) {
            return null;
        }
        List<Object> found = new ArrayList<>();
        QFilter.collect(obj, token, found);
        Object value = found.isEmpty() ? null : found.get(0);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static BigDecimal number(Object v) {
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }
}
