/* Stand-in of the host platform: an expression that cannot be parsed, with the cause found. */
package kd.bos.formula.excel;

public class FormulaException extends RuntimeException {
    public FormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
