/*
 * The expressions of the auto-calculation formulas: numbers, 'text', field names ("qty", or
 * "entry.qty" for an entry's field), + - * /, the comparisons = <> < > <= >=, and / or, brackets,
 * and the functions sum, avg, min, max, count (over the records) and if(condition, then, else).
 * parse() checks the syntax; eval() computes the value over the records: a name outside a
 * function reads the current record, else the first one. A date counts as days, a missing
 * number as 0.
 */
package kd.scm.srm.common.formula.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormulaExpr {
    /**
     * Each match skips leading blanks and fills one group: 1 an unsigned number (a minus is its
     * own token), 2 or 3 a quoted string with no escapes, 4 a name with dotted parts, 5 an
     * operator; two-character operators are listed first so "<=" is not split into "<" and "=".
     */
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:(\\d+(?:\\.\\d+)?)|'([^']*)'|\"([^\"]*)\"|([A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*)|(<=|>=|<>|!=|[-+*/=<>(),]))");
    /**
     * Checked against the lowercased name, so SUM( and Sum( are accepted too.
     */
    private static final List<String> FUNCTIONS = Arrays.asList("sum", "avg", "min", "max", "count", "if");
    /**
     * Milliseconds in a day, 86400000; number() divides a date's epoch milliseconds by it.
     */
    private static final BigDecimal DAY = new BigDecimal(24L * 60 * 60 * 1000);

    /** "num", "str", "name", a function's name, or the operator. */
    private final String op;
    /**
     * A BigDecimal for "num", the text for "str" and "name", else null.
     */
    private final Object value;
    /**
     * Operands: one for an aggregate or "neg", two for a binary operator, three for "if"
     * (condition, then, else).
     */
    private final List<FormulaExpr> args = new ArrayList<>();
    /** Where a name stands in the text. */
    private int start;
    /**
     * end is exclusive, and both are 0-based offsets of the name itself, leading blanks left out.
     */
    private int end;

    private FormulaExpr(String op, Object value) {
        this.op = op;
        this.value = value;
    }

    /** The expression of the text; IllegalArgumentException with the fault found when it is not one. */
    public static FormulaExpr parse(String text) {
        // Tokenizing happens in the Parser's constructor, so a bad character throws the same
        // IllegalArgumentException as bad syntax.
        return new Parser(text).parseAll();
    }

    /** The names the expression reads, each with its place in the text ({start, end}). */
    public List<Object[]> names() {
        // Collected depth-first, left to right, with repeats kept: "a + a" gives two entries for
        // a.
        List<Object[]> names = new ArrayList<>();
        collectNames(names);
        return names;
    }

    private void collectNames(List<Object[]> names) {
        if ("name".equals(op)) {
            names.add(new Object[]{value, start, end});
        }
        for (FormulaExpr a : args) {
            a.collectNames(names);
        }
    }

    /**
     * Gives a BigDecimal, a String, a Boolean or a record's value as stored; current is null at
     * the top level, and aggregates pass each record in turn as current.
     */
    public Object eval(List<Map<String, Object>> records, Map<String, Object> current) {
        switch (op) {
            case "num":
            case "str":
                return value;
            case "name":
                // With no current record the first record is read; with no records either, the
                // name is null, which number() treats as 0.
                Map<String, Object> from = current != null ? current : records.isEmpty() ? null : records.get(0);
                return from == null ? null : from.get(value);
            case "if":
                // Only the branch chosen is evaluated.
                return truth(args.get(0).eval(records, current)) ? args.get(1).eval(records, current) : args.get(2).eval(records, current);
            case "sum":
            case "avg":
            case "min":
            case "max":
            case "count":
                // Aggregates ignore current and always run over all records, so an aggregate
                // nested in another sees every record again.
                return aggregate(records);
            case "and":
                // Java's && and || short-circuit, so the right side is not evaluated once the left
                // decides.
                return truth(args.get(0).eval(records, current)) && truth(args.get(1).eval(records, current));
            case "or":
                return truth(args.get(0).eval(records, current)) || truth(args.get(1).eval(records, current));
            case "neg":
                // A null operand negates to 0.
                return number(args.get(0).eval(records, current)).negate();
            default:
                // Arithmetic and comparison operators; both sides are evaluated first.
                return binary(args.get(0).eval(records, current), args.get(1).eval(records, current));
        }
    }

    /**
     * Null values are skipped and not counted: over 2, null, 4, sum is 6, count 2, avg 6/2 = 3,
     * min 2, max 4; over no records sum and count give 0 while avg, min and max give null.
     */
    private Object aggregate(List<Map<String, Object>> records) {
        BigDecimal result = null;
        int count = 0;
        for (Map<String, Object> record : records) {
            Object v = args.get(0).eval(records, record);
            if (v == null) {
                continue;
            }
            // count adds 1 per non-null value whatever it holds, so text counts too; the other
            // aggregates need number-like values.
            BigDecimal n = "count".equals(op) ? BigDecimal.ONE : number(v);
            count++;
            if (result == null) {
                result = n;
            } else if ("min".equals(op)) {
                result = result.min(n);
            } else if ("max".equals(op)) {
                result = result.max(n);
            } else {
                result = result.add(n);
            }
        }
        if ("count".equals(op)) {
            return new BigDecimal(count);
        }
        if ("avg".equals(op) && result != null) {
            // Ten decimals, half up, then trimmed: the avg of 1 and 2 is 1.5, of 1, 1 and 2 it is
            // 1.3333333333.
            return plain(result.divide(new BigDecimal(count), 10, RoundingMode.HALF_UP));
        }
        return "sum".equals(op) && result == null ? BigDecimal.ZERO : result;
    }

    /**
     * Arithmetic goes through number(), so null or '' counts as 0 and other non-numeric text
     * throws IllegalArgumentException.
     */
    private Object binary(Object a, Object b) {
        switch (op) {
            case "+":
                return number(a).add(number(b));
            case "-":
                return number(a).subtract(number(b));
            case "*":
                return number(a).multiply(number(b));
            case "/":
                // Ten decimals, then trailing zeros dropped: 1 / 3 gives 0.3333333333 and 4 / 2
                // gives 2.
                return plain(number(a).divide(number(b), 10, RoundingMode.HALF_UP));
            default:
                // Any other operator the parser builds is a comparison.
                int c = compare(a, b);
                switch (op) {
                    case "=":
                        return c == 0;
                    case "<>":
                    case "!=":
                        return c != 0;
                    case "<":
                        return c < 0;
                    case ">":
                        return c > 0;
                    case "<=":
                        return c <= 0;
                    default:
                        // Only ">=" reaches this default.
                        return c >= 0;
                }
        }
    }

    /**
     * Numeric when both sides look like numbers, else by their text with null as "": 10 > 9, but
     * 10 against 'abc' compares "10" with "abc" and is less.
     */
    private static int compare(Object a, Object b) {
        if (isNumber(a) && isNumber(b)) {
            return number(a).compareTo(number(b));
        }
        return String.valueOf(a == null ? "" : a).compareTo(String.valueOf(b == null ? "" : b));
    }

    private static boolean isNumber(Object v) {
        // null counts as a number, so a missing value compares as 0 and null = 0 is true; a string
        // counts only as digits with an optional minus and fraction.
        return v == null || v instanceof Number || v instanceof Date || v instanceof Boolean
                || v.toString().matches("-?\\d+(\\.\\d+)?");
    }

    /** The value as a number: a date as days, true as 1, nothing as 0. */
    public static BigDecimal number(Object v) {
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Date) {
            // Fractional days since the epoch, so two dates 36 hours apart differ by 1.5.
            return plain(new BigDecimal(((Date) v).getTime()).divide(DAY, 10, RoundingMode.HALF_UP));
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            // Any other value goes by its trimmed text; text that is no number throws
            // IllegalArgumentException, not NumberFormatException.
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + v);
        }
    }

    public static boolean truth(Object v) {
        // null is false; any non-Boolean goes by number(), so 0 and '0' are false and text that is
        // no number throws.
        return v instanceof Boolean ? (Boolean) v : v != null && number(v).signum() != 0;
    }

    private static BigDecimal plain(BigDecimal n) {
        // Stripping can leave a negative scale (100 becomes 1E+2); setScale(0) turns it back into
        // 100.
        n = n.stripTrailingZeros();
        return n.scale() < 0 ? n.setScale(0) : n;
    }

    /** A recursive-descent parser over the tokens of the text. */
    private static class Parser {
        /**
         * Each token is {kind, text, start, end}, kind being num, str, name or op.
         */
        private final List<String[]> tokens = new ArrayList<>();
        private int pos;

        Parser(String text) {
            Matcher m = TOKEN.matcher(text);
            int at = 0;
            while (at < text.length()) {
                // The next match must start exactly at at: in "a # b" the search from offset 1
                // first matches " b" at 3, so it throws "Unexpected character at 2: # b"; trailing
                // blanks alone end the loop.
                if (!m.find(at) || m.start() != at) {
                    if (text.substring(at).trim().isEmpty()) {
                        break;
                    }
                    throw new IllegalArgumentException("Unexpected character at " + (at + 1) + ": " + text.substring(at).trim());
                }
                for (int g = 1; g <= 5; g++) {
                    if (m.group(g) != null) {
                        String kind = g == 1 ? "num" : g <= 3 ? "str" : g == 4 ? "name" : "op";
                        // The words and and or become operators in any case and are stored
                        // lowercased, so no field can be named either.
                        if (g == 4 && (m.group(g).equalsIgnoreCase("and") || m.group(g).equalsIgnoreCase("or"))) {
                            kind = "op";
                        }
                        // Positions are those of the group, without the blanks the match skipped.
                        tokens.add(new String[]{kind, g == 4 && "op".equals(kind) ? m.group(g).toLowerCase() : m.group(g),
                                String.valueOf(m.start(g)), String.valueOf(m.end(g))});
                    }
                }
                at = m.end();
            }
        }

        /**
         * Blank text gives the empty error; tokens left after a full expression, as in "a b", give
         * Unexpected "b".
         */
        FormulaExpr parseAll() {
            if (tokens.isEmpty()) {
                throw new IllegalArgumentException("The expression is empty.");
            }
            FormulaExpr e = parseOr();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("Unexpected \"" + tokens.get(pos)[1] + "\".");
            }
            return e;
        }

        private boolean at(String text) {
            // Matches operator tokens only, so a quoted 'or' or a name never counts as one.
            return pos < tokens.size() && "op".equals(tokens.get(pos)[0]) && tokens.get(pos)[1].equals(text);
        }

        private void expect(String text) {
            if (!at(text)) {
                throw new IllegalArgumentException("\"" + text + "\" expected" + (pos < tokens.size() ? " before \"" + tokens.get(pos)[1] + "\"." : " at the end."));
            }
            pos++;
        }

        private FormulaExpr binary(String op, FormulaExpr left, FormulaExpr right) {
            FormulaExpr e = new FormulaExpr(op, null);
            e.args.add(left);
            e.args.add(right);
            return e;
        }

        /**
         * Precedence from loosest: or, and, comparison, + -, * /, unary minus, primary; or, and, +
         * - and * / group from the left.
         */
        private FormulaExpr parseOr() {
            FormulaExpr e = parseAnd();
            while (at("or")) {
                pos++;
                e = binary("or", e, parseAnd());
            }
            return e;
        }

        private FormulaExpr parseAnd() {
            FormulaExpr e = parseCompare();
            while (at("and")) {
                pos++;
                e = binary("and", e, parseCompare());
            }
            return e;
        }

        /**
         * At most one comparison per level: in "a < b < c" the second "<" is left over and
         * parseAll throws; brackets allow (a < b) = c.
         */
        private FormulaExpr parseCompare() {
            FormulaExpr e = parseAdd();
            for (String op : new String[]{"=", "<>", "!=", "<=", ">=", "<", ">"}) {
                if (at(op)) {
                    pos++;
                    return binary(op, e, parseAdd());
                }
            }
            return e;
        }

        private FormulaExpr parseAdd() {
            FormulaExpr e = parseMultiply();
            while (at("+") || at("-")) {
                // Left-grouping: 10 - 3 - 2 is (10 - 3) - 2 = 5.
                String op = tokens.get(pos++)[1];
                e = binary(op, e, parseMultiply());
            }
            return e;
        }

        private FormulaExpr parseMultiply() {
            FormulaExpr e = parseUnary();
            while (at("*") || at("/")) {
                String op = tokens.get(pos++)[1];
                e = binary(op, e, parseUnary());
            }
            return e;
        }

        private FormulaExpr parseUnary() {
            // Unary minus binds tighter than * and /, so -a * b is (-a) * b, and --2 is 2.
            if (at("-")) {
                pos++;
                FormulaExpr e = new FormulaExpr("neg", null);
                e.args.add(parseUnary());
                return e;
            }
            return parsePrimary();
        }

        private FormulaExpr parsePrimary() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("The expression ends too early.");
            }
            String[] t = tokens.get(pos++);
            if ("num".equals(t[0])) {
                return new FormulaExpr("num", new BigDecimal(t[1]));
            }
            if ("str".equals(t[0])) {
                return new FormulaExpr("str", t[1]);
            }
            // A name is a function call only when "(" follows; "if" without it is read as a field
            // name.
            if ("name".equals(t[0]) && at("(")) {
                String fn = t[1].toLowerCase();
                if (!FUNCTIONS.contains(fn)) {
                    throw new IllegalArgumentException("Unknown function: " + t[1] + ".");
                }
                pos++;
                FormulaExpr e = new FormulaExpr(fn, null);
                // Aggregates take exactly one argument and if takes three: sum(a, b) fails with
                // ")" expected before ",".
                e.args.add(parseOr());
                while ("if".equals(fn) && e.args.size() < 3) {
                    expect(",");
                    e.args.add(parseOr());
                }
                expect(")");
                return e;
            }
            if ("name".equals(t[0])) {
                // The positions are kept for names().
                FormulaExpr e = new FormulaExpr("name", t[1]);
                e.start = Integer.parseInt(t[2]);
                e.end = Integer.parseInt(t[3]);
                return e;
            }
            // Any other token here, such as ")" or ",", is unexpected.
            if ("(".equals(t[1])) {
                FormulaExpr e = parseOr();
                expect(")");
                return e;
            }
            throw new IllegalArgumentException("Unexpected \"" + t[1] + "\".");
        }
    }
}
