/* Stand-in of the host platform: string checks of the file service's utilities. */
package kd.bos.fs.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
