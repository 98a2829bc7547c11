/*
 * Aggregates audited purchase contracts whose validity status is B or C, using the grouping from
 * the inherited groupBy. For each group it counts distinct contracts and sums the total, paid and
 * prepaid amounts. reduceStatistic then copies these figures onto the container's statistic object
 * for each row key, creating the object when it is missing.
 */
package kd.scm.srm.formplugin.edit.portrait.statistic;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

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
 * 合同信息
 */
public final class SrmPortraitContractStatistic extends AbstractSrmPortraitDataSetStatistic {

    @Override
    public final void startStatistic(SrmPortraitContext context, SrmPortraitStatisticContainer container) {
        // 只统计 validstatus 为 B、C 且 billstatus 为 C 的合同
        Set<String> validstatus = new HashSet<>();
        validstatus.add("B");
        validstatus.add("C");
        QFilter qFilter = wrapCommonFilter("supplier", "org", "auditdate", context);
        // The set holds both accepted validity codes, so one in-clause matches either code.
        qFilter.and("validstatus", "in", validstatus);
        qFilter.and("billstatus", "=", "C");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "conm_purcontract", "id,totalallamount,settlecurrency curr,supplier,org,auditdate,biztime,paidallamount,paidpreallamount", new QFilter[]{qFilter}, null)) {
            GroupbyDataSet groupbyDataSet = groupBy(dataSet);
            // Counting distinct ids means a contract that appears on several rows is still counted
            // once.
            GroupbyDataSet countDistinct = groupbyDataSet.countDistinct(new String[]{"id"}, "contracttotal");
            // The sums keep their source column names, which is why reduceStatistic reads them
            // back as totalallamount, paidallamount and paidpreallamount.
            countDistinct.sum("totalallamount").sum("paidallamount").sum("paidpreallamount");
            final DataSet finish = countDistinct.finish();
            this.reduceStatistic(finish, container);
        }
    }

    private void reduceStatistic(DataSet dataSource, SrmPortraitStatisticContainer container) {
        if (dataSource == null || container == null) {
            return;
        }
        Map<String, SrmPortraitStatisticInfo> statisticInfoMap = container.getStatisticInfoMap();
        if (statisticInfoMap != null) {
            Iterator<Row> rowIterator = dataSource.iterator();
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                String key = this.makeRowKey(row);
                SrmPortraitStatisticInfo info = statisticInfoMap.get(key);
                if (info == null) {
                    // A key with no statistic object yet gets one built from the current row.
                    info = this.createStatisticInfo(row, statisticInfoMap);
                }

                // Each setter replaces the stored value rather than adding to it, so the last row
                // for a key decides that key's figures.
                info.setContractNum(row.getInteger("contracttotal"));
                BigDecimal sumtaxamount = row.getBigDecimal("totalallamount");
                info.setContractAmount(sumtaxamount);
                info.setPaidPreAllAmount(row.getBigDecimal("paidpreallamount"));
                info.setPaidAllAmount(row.getBigDecimal("paidallamount"));
            }
        }

    }
}
