/* Replacement of another module's code: an exception's stack trace as text. */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {
    public static String getStackTrace(Exception e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    /** The text to show for an exception: its message, or its kind when it has none. */
    public static String wrapExceptionErrorInfo(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }
}
