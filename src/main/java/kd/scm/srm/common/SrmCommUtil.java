/*
 * Shared rules of the supplier-management bills. deleteRowRule re-links a band table after rows
 * are deleted: the rows run from the highest band to the lowest, the first row's upper bound is
 * open (999999999), and each other row's upper bound is the lower bound of the row above it.
 */
package kd.scm.srm.common;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class SrmCommUtil {
    private static final BigDecimal MAX_VALUETO = new BigDecimal(999999999);

    public static void deleteRowRule(DynamicObjectCollection rows, String fromField, String toField) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set(toField, i == 0 ? MAX_VALUETO : rows.get(i - 1).getBigDecimal(fromField));
        }
    }
}
