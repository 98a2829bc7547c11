/*
 * Counts, for each supplier and local currency, the distinct sourcing projects found on contract
 * entries, and stores that count as the win number in the container's per-key statistic objects.
 * startStatistic builds the filter, queries src_contractentry, groups by supplier and currency and
 * passes the finished grouped set to reduceStatistic. reduceStatistic looks up or creates one
 * statistic object per row key and writes the total into it.
 */
package kd.scm.srm.formplugin.edit.portrait.statistic;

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
 * 中标记录
 */
public final class SrmPortraitBidAndWinStatistic extends AbstractSrmPortraitDataSetStatistic {

    /**
     * Grouping columns; curr is the alias given to loccurr in the query field list, so these names
     * must match the aliases.
     */
    private static String[] GROUP_BYREALTIME = new String[]{"supplier", "curr"};

    @Override
    public final void startStatistic(SrmPortraitContext context, SrmPortraitStatisticContainer container) {
        // Joins each entry's project to src_projectf7 by id, so only entries whose project
        // resolves there are counted.
        final QFilter qFilter = QFilter.join("project", "src_projectf7.id");
        QFilter qFilter1 = wrapCommonFilter("supplier", "entry_org", "project.billdate", context);
        qFilter.and(qFilter1);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "src_contractentry", "result,entry_org org,supplier,project,project.billdate billdate,loccurr curr", new QFilter[]{qFilter}, null)) {
            GroupbyDataSet groupbyDataSet = null;
            groupbyDataSet = dataSet.groupBy(GROUP_BYREALTIME);
            // Counts distinct projects: for example, three entries spread over two projects for
            // the same supplier and currency give a total of 2.
            groupbyDataSet.countDistinct(new String[]{"project"}, "total");
            final DataSet finish = groupbyDataSet.finish();
            // Passing false sends the total to setWinNum.
            this.reduceStatistic(finish, container, false);
        }
    }

    private void reduceStatistic(DataSet dataSource, SrmPortraitStatisticContainer container, boolean isQuote) {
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
                // A key not yet in the map gets a new statistic object built from the row; the map
                // is passed along to the builder.
                if (info == null) {
                    info = this.createStatisticInfo(row, statisticInfoMap);
                }

                if (isQuote) {
                    info.setBidNum(row.getInteger("total"));
                } else {
                    info.setWinNum(row.getInteger("total"));
                }
            }
        }

    }
}
