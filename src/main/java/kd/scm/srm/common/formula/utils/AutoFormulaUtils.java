/* Shared values of the auto-calculation formulas. */
package kd.scm.srm.common.formula.utils;

import java.math.BigDecimal;

public class AutoFormulaUtils {
    /**
     * The marker kept in a formula row's "defaultresult" when the user gave no default: a row
     * without data then gives no value, and the index keeps the score entered by hand.
     */
    public static final BigDecimal DEFALULT_VALUE_VAL = new BigDecimal("-999999999");

    /** The row's default result, or null when it is empty or the marker. */
    public static BigDecimal getDefaultResult(BigDecimal defaultresult) {
        return defaultresult == null || defaultresult.compareTo(DEFALULT_VALUE_VAL) == 0 ? null : defaultresult;
    }
}
