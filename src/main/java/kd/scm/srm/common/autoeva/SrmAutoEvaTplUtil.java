/* Rules of the auto-evaluation templates. */
package kd.scm.srm.common.autoeva;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.util.DateUtil;

public class SrmAutoEvaTplUtil {
    /**
     * The date (at 0:00) of the template's first planned run: the first day from its effective
     * date on that its schedule hits: that day for a daily schedule (repeatunit "3"); day
     * "execday" of the month (32: the month's last day) for a monthly one ("2"), of month
     * "execmonth" for a yearly one ("1"). Null without an effective date (or month), or with another unit.
     */
    public static Date getStartTime(DynamicObject tpl) {
        Date effective = tpl.getDate("effectivedate");
        String unit = tpl.getString("repeatunit");
        if (effective == null || StringUtils.isBlank(unit) || !"123".contains(unit)) {
            return null;
        }
        Calendar start = Calendar.getInstance();
        start.setTime(DateUtil.getDayStart(effective));
        if ("3".equals(unit)) {
            return start.getTime();
        }
        if ("1".equals(unit) && (tpl.getInt("execmonth") < 1 || tpl.getInt("execmonth") > 12)) {
            return null;
        }
        int day = Math.max(1, tpl.getInt("execday"));
        Calendar run = (Calendar) start.clone();
        run.set(Calendar.DAY_OF_MONTH, 1);
        while (true) {
            if (!"1".equals(unit) || run.get(Calendar.MONTH) + 1 == tpl.getInt("execmonth")) {
                Calendar candidate = (Calendar) run.clone();
                candidate.set(Calendar.DAY_OF_MONTH, Math.min(day, run.getActualMaximum(Calendar.DAY_OF_MONTH)));
                if (!candidate.before(start)) {
                    return candidate.getTime();
                }
            }
            run.add(Calendar.MONTH, 1);
        }
    }
}
