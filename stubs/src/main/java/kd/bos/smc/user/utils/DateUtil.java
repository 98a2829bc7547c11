/* Stand-in of the host platform: formats dates as yyyy-MM-dd. */
package kd.bos.smc.user.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    public static String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
