/*
 * Replacement of another module's code: the base of the portrait's statistics. Each statistic
 * groups its rows by supplier and currency, and keeps its figures in the container under
 * "<supplier>-<currency>" (the supplier being the linked base-data supplier of the portrait).
 */
package kd.sdk.scm.srm.extpoint.portait;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitContext;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitStatisticContainer;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitStatisticInfo;

public abstract class AbstractSrmPortraitDataSetStatistic {
    public abstract void startStatistic(SrmPortraitContext context, SrmPortraitStatisticContainer container);

    /**
     * The portrait's conditions on the given fields: the supplier among the context's base-data
     * suppliers (its suppliers when it has none), the org among its orgs, the date in its period;
     * a null field, or a context without that part, adds no condition.
     */
    public static QFilter wrapCommonFilter(String supplierField, String orgField, String dateField, SrmPortraitContext context) {
        QFilter filter = new QFilter("id", "is not null", null);
        if (context == null) {
            return filter;
        }
        List<Long> suppliers = context.getBdSupplierIds().isEmpty() ? context.getSupplierIds() : context.getBdSupplierIds();
        if (supplierField != null && !suppliers.isEmpty()) {
            filter.and(supplierField, "in", suppliers);
        }
        if (orgField != null && !context.getOrgIds().isEmpty()) {
            filter.and(orgField, "in", context.getOrgIds());
        }
        if (dateField != null && context.getDateFrom() != null && context.getDateTo() != null) {
            filter.and(dateField, ">=", context.getDateFrom()).and(dateField, "<=", context.getDateTo());
        }
        return filter;
    }

    /** Puts the period in the context; a message when it cannot be used, else "". */
    public static String dealQueryTime(SrmPortraitContext context, Date from, Date to) {
        if (from == null || to == null) {
            return ResManager.loadKDString("请选择查询时间段。", "AbstractSrmPortraitDataSetStatistic_0", "scm-srm-sdk", new Object[0]);
        }
        if (from.after(to)) {
            return ResManager.loadKDString("开始日期不能晚于结束日期。", "AbstractSrmPortraitDataSetStatistic_1", "scm-srm-sdk", new Object[0]);
        }
        context.setDateFrom(from);
        context.setDateTo(to);
        return "";
    }

    /** The period of the months before now. */
    public static void setBeforeMonth(SrmPortraitContext context, Date now, int months) {
        Calendar from = Calendar.getInstance();
        from.setTime(now);
        from.add(Calendar.MONTH, -months);
        context.setDateFrom(from.getTime());
        context.setDateTo(now);
    }

    protected GroupbyDataSet groupBy(DataSet dataSet) {
        return dataSet.groupBy(new String[]{"supplier", "curr"});
    }

    protected String makeRowKey(Row row) {
        return row.getString("supplier") + "-" + row.getString("curr");
    }

    /** A new info for the row's supplier and currency, kept in the map under the row's key. */
    protected SrmPortraitStatisticInfo createStatisticInfo(Row row, Map<String, SrmPortraitStatisticInfo> statisticInfoMap) {
        SrmPortraitStatisticInfo info = new SrmPortraitStatisticInfo(row.getLong("curr"));
        statisticInfoMap.put(makeRowKey(row), info);
        return info;
    }

    protected void wrapStatisticMap(Map<String, Map<String, Object>> map, String supplier, String key, Object value) {
        map.computeIfAbsent(supplier, k -> new HashMap<>()).put(key, value);
    }

    protected void wrapStatisticMapWidthSet(DataSet dataSet, Map<String, Map<String, Object>> map, String key, String field) {
        for (Row row : dataSet) {
            wrapStatisticMap(map, row.getString("supplier"), key, row.get(field));
        }
    }
}
