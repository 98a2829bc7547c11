/*
 * Summarizes audited purchase orders, using the grouping from the inherited groupBy: order count,
 * unconfirmed order count and tax-inclusive amount for each group. It also records, per supplier,
 * the earliest order date as copTime and, when a row key is first seen, the order currency as
 * defCurr in the real-time map. The context field links the two queries: startStatistic stores it,
 * and reduceStatistic passes it on to setFirstCoTime. Calling reduceStatistic on its own would use
 * whatever context was stored last, or null.
 */
package kd.scm.srm.formplugin.edit.portrait.statistic;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitContext;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitStatisticContainer;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitStatisticInfo;
import kd.sdk.scm.srm.extpoint.portait.AbstractSrmPortraitDataSetStatistic;

/**
 * 采购订单
 */
public final class SrmPortraitOrderStatistic extends AbstractSrmPortraitDataSetStatistic {

    /**
     * Written by startStatistic and read by reduceStatistic, so the instance carries state from
     * one call to the next.
     */
    private SrmPortraitContext context = null;

    @Override
    public final void startStatistic(SrmPortraitContext context, SrmPortraitStatisticContainer container) {
        QFilter qFilter = wrapCommonFilter("supplier", "org", "billdate", context);
        qFilter.and("billstatus", "=", "C");
        // Must be set before reduceStatistic runs, because reduceStatistic uses it for the
        // first-cooperation query.
        this.context = context;
        // Each row contributes 1 to total and, when cfmstatus is A, 1 to unconfim; for example,
        // five orders of which two have cfmstatus A give total 5 and unconfim 2.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pur_order", "id,sumtaxamount,curr,curr.name currname,billdate,supplier,org,(case when billstatus = 'C' AND cfmstatus = 'A' then 1 else 0 end) as unconfim,(case when billstatus = 'C' then 1 else 0 end) as total",
                new QFilter[]{qFilter}, "billdate asc")) {
            GroupbyDataSet groupbyDataSet = groupBy(dataSet);
            GroupbyDataSet sum = groupbyDataSet.sum("total").sum("unconfim").sum("sumtaxamount");
            final DataSet finish = sum.finish();
            this.reduceStatistic(finish, container);
        }
    }

    private void setFirstCoTime(SrmPortraitContext context, Map<String, Map<String, Object>> realTimeStatisticInfoMap) {
        // Passes null as the date field, so this filter is built differently from the one in
        // startStatistic.
        QFilter qFilter = wrapCommonFilter("supplier", "org", null, context);
        qFilter.and("billstatus", "=", "C");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pur_order", "id,supplier,billdate",
                new QFilter[]{qFilter}, "billdate asc")) {
            GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{"supplier"});
            // Keeps the earliest billdate per supplier; orders dated on three different days yield
            // the first of those days.
            GroupbyDataSet billdate = groupbyDataSet.min("billdate");
            final DataSet finish = billdate.finish();
            // Writes each supplier's minimum billdate into the real-time map under the key
            // copTime.
            wrapStatisticMapWidthSet(finish, realTimeStatisticInfoMap, "copTime", "billdate");
        }
    }

    protected final void reduceStatistic(DataSet dataSource, SrmPortraitStatisticContainer container) {
        if (dataSource == null || container == null) {
            return;
        }
        Map<String, SrmPortraitStatisticInfo> statisticInfoMap = container.getStatisticInfoMap();
        Map<String, Map<String, Object>> realTimeStatisticInfoMap = container.getRealTimeStatisticInfoMap();
        // Without a real-time map the method stops before the per-key statistics are filled.
        if (realTimeStatisticInfoMap == null) {
            return;
        }
        // Runs a second query on every call, before the grouped rows are read.
        setFirstCoTime(this.context, realTimeStatisticInfoMap);

        if (statisticInfoMap != null) {
            Iterator<Row> rowIterator = dataSource.iterator();

            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                String rowkey = this.makeRowKey(row);
                SrmPortraitStatisticInfo info = statisticInfoMap.get(rowkey);
                if (info == null) {
                    info = this.createStatisticInfo(row, statisticInfoMap);
                    // defCurr is written only when the row key had no statistic object yet, so an
                    // existing key keeps its earlier currency.
                    wrapStatisticMap(realTimeStatisticInfoMap, row.getString("supplier"), "defCurr", row.getLong("curr"));
                }

                // The summed columns are read back under their source names, total and unconfim.
                info.setOrderNum(row.getInteger("total"));
                BigDecimal sumtaxamount = row.getBigDecimal("sumtaxamount");
                info.setAmount(sumtaxamount);
                info.setUnConFirmOrderNum(row.getInteger("unconfim"));
            }
        }
    }
}
