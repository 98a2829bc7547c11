/* Replacement of another module's code: general helpers. */
package kd.scm.common.util;

public class CommonUtil {
    /** The long that the text holds; 0 when it is empty or no number. */
    public static long parseLong(String text) {
        try {
            return text == null ? 0L : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
