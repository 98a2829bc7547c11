/* Replacement of another module's code: date arithmetic. */
package kd.scm.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    /** 00:00:00.000 of that day. */
    public static Date getDayStart(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** 23:59:59 of that day. */
    public static Date formatEndDate(Date date) {
        return add(addDays(getDayStart(date), 1), Calendar.SECOND, -1);
    }

    /** The date in the pattern given ("yyyy-MM-dd"); null for none. */
    public static String date2str(Date date, String pattern) {
        return date == null ? null : new java.text.SimpleDateFormat(pattern).format(date);
    }
}
