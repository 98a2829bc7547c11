/*
 * Finds, for each supplier, the most recently modified supplier-grade record, and copies its
 * category name, grade name and modify time into the container's real-time map under the supplier
 * id. The query sorts by supplier, then by modify time and id, both newest first. The group
 * reducer keeps only the first row of each supplier group, so the result is correct only while the
 * group iterator keeps that sort order. The reducer renames bdsupplier to supplier, and
 * reduceStatistic reads the rows by that name.
 */
package kd.scm.srm.formplugin.edit.portrait.statistic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitContext;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitStatisticContainer;
import kd.sdk.scm.srm.extpoint.portait.AbstractSrmPortraitDataSetStatistic;

/**
 * 资质审查
 */
public final class SrmPortraitExamineStatistic extends AbstractSrmPortraitDataSetStatistic {

    @Override
    public final void startStatistic(SrmPortraitContext context, SrmPortraitStatisticContainer container) {

        final QFilter qFilter = wrapCommonFilter("bdsupplier", "createorg", "modifytime", context);
        // The sort order decides which record counts as latest; when two records share a modify
        // time, the higher id wins.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_suppliergrade", "category,category.name categoryname,evagrade,evagrade.name evagradename,modifytime,bdsupplier,createorg,datetimeto", new QFilter[]{qFilter}, "bdsupplier asc,modifytime desc,id desc")) {

            GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{"bdsupplier"});
            // 按排序取每个供应商的第一条记录
            final DataSet select = groupbyDataSet.reduceGroup(new ReduceGroupFunctionWithCollector() {
                public void reduce(Iterator<Row> iter, Collector collector) {
                    Object[] resultRow = null;
                    // The counter only marks the first row, and the loop still drains the
                    // remaining rows of the group.
                    int i = 0;
                    while (iter.hasNext()) {
                        Row row = iter.next();
                        if (i == 0) {
                            // The value order must match the column order declared in
                            // getResultRowMeta.
                            resultRow = new Object[]{row.get("categoryname"), row.get("evagradename"), row.get("modifytime"), row.get("bdsupplier")};
                        }
                        i++;
                    }
                    // Emits exactly one row for each supplier group.
                    collector.collect(resultRow);
                }

                public RowMeta getResultRowMeta() {
                    // Column names and types describe the collected array; bdsupplier is exposed
                    // here as supplier.
                    return new RowMeta(new String[]{"categoryname", "evagradename", "modifytime", "supplier"}, new DataType[]{DataType.StringType, DateType.StringType, DateType.DateType, DateType.LongType});
                }
            });
            this.reduceStatistic(select, container);
        }
    }

    private void reduceStatistic(DataSet dataSource, SrmPortraitStatisticContainer container) {
        if (dataSource == null || container == null) {
            return;
        }
        Map<String, Map<String, Object>> realTimeStatisticInfoMap = container.getRealTimeStatisticInfoMap();
        if (realTimeStatisticInfoMap!=null) {
            Iterator<Row> rowIterator = dataSource.iterator();
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                // The supplier id is read as a string and used as the key of the real-time map.
                Map<String, Object> statisticMap = realTimeStatisticInfoMap.get(row.getString("supplier"));
                if (statisticMap == null) {
                    statisticMap = new HashMap<>();
                    // The inner map is created only when missing; an existing map keeps its other
                    // keys, and only these three are overwritten.
                    realTimeStatisticInfoMap.put(row.getString("supplier"), statisticMap);
                }
                statisticMap.put("categoryname", row.getString("categoryname"));
                statisticMap.put("evagradename", row.getString("evagradename"));
                statisticMap.put("modifytime", row.getDate("modifytime"));
            }
        }
    }
}
