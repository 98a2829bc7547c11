/*
 * Draws the portrait's monthly purchase order chart and fills its order count labels. After
 * creation, and whenever the unit radio changes, changeBarInfo turns the unit into a divisor and a
 * caption and calls createIndicatorInfo. That method reads the portrait context, sets the confirm
 * and unconfirm labels, and builds one yyyy-MM bucket per month of the context range. It then sums
 * matching orders' tax-inclusive amounts per month, divides them by the unit and binds them to the
 * histogram.
 */
package kd.scm.srm.formplugin.edit.portrait;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitContext;
import kd.sdk.scm.srm.extpoint.portait.AbstractSrmPortraitDataSetStatistic;
import kd.sdk.scm.srm.extpoint.portait.ISrmPortraitStatistic;

/**
 * @Description 订单
 */
public final class SrmPortraitOrderEdit extends AbstractBillPlugIn {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Only a change of the amount unit triggers a redraw, and each non-null new value in the
        // change set causes one full rebuild.
        if ("unit".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            for (ChangeData data : changeSet) {
                Object newValue = data.getNewValue();
                //金额单位的切换
                if(Objects.nonNull(newValue)) {
                    changeBarInfo(newValue);
                }
            }
        }

    }
    @Override
    public void afterCreateNewData(EventObject e) {
        //金额单位
        Object radioValue = getModel().getValue("unit");
        // Defaults to 1, so amounts stay undivided when no unit is selected.
        Integer unitValue = 1;
        if (Objects.nonNull(radioValue)) {
            unitValue= Integer.valueOf(String.valueOf(radioValue));
        }
        changeBarInfo(unitValue);
    }

    private void changeBarInfo(Object unitValue) {
        Integer value = 1;
        // A value that does not parse as an integer falls back to 1 instead of failing.
        try {
            if (Objects.nonNull(unitValue)) {
                value = Integer.valueOf(String.valueOf(unitValue));
            }
        } catch (NumberFormatException ignored) {
            value = 1;
        }
        IDataEntityProperty radiogroup = getModel().getProperty("unit");
        // Stays empty when unit is not a combo property, which leaves the unit placeholder in the
        // y-axis title blank.
        String itemByName = "";
        if (radiogroup instanceof ComboProp){
            itemByName = ((ComboProp)radiogroup).getItemByName(String.valueOf(value));
        }

        createIndicatorInfo(value,itemByName);
    }

    private void createIndicatorInfo(Integer unitValue, String label) {
        SrmPortraitContext context = ISrmPortraitStatistic.getContextFromCache(getView().getParentView().getPageCache());
        if (context == null) {
            return;
        }
        QFilter qFilter = getQfilter(context);
        createOrderInicatorInfo(context);
        BigDecimal total = BigDecimal.ZERO;
        // The number of whole months between the range ends is the number of bars. A range shorter
        // than one month gives none.
        int months = monthsBetween(context.getDateFrom(), context.getDateTo());
        Map<String, Integer> indexMap = new HashMap<>(12);
        String[] cat = new String[months];
        Number[] counts = new Number[months];
        for (int i = 0; i < months; i++) {
            // Labels start one month after dateFrom. For a three-month range they are the three
            // months after the start month, and indexMap maps each label back to its bar position.
            String s = DateUtils.formatDate(DateUtil.addMonth(context.getDateFrom(), i + 1), "yyyy-MM");
            cat[i] = s;
            counts[i] = 0;
            indexMap.put(s, i);
        }
        if (qFilter != null) {

            try (AlgoContext ignored = Algo.newContext()) {
                DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "pur_order",
                        "id,billdate,sumtaxamount", new QFilter[]{qFilter}, "billdate");

                DataSet billdate = dataSet.map(new MapFunction() {
                    @Override
                    public Object[] map(Row row) {
                        String month = "";
                        String yearAndMonth = "";
                        // A missing billdate yields an empty month key, which matches no bucket.
                        if (row.getDate("billdate") != null) {
                            month = DateUtils.formatDate(row.getDate("billdate"), "MM");
                            yearAndMonth = DateUtils.formatDate(row.getDate("billdate"), "yyyy-MM");
                        }
                        return new Object[]{yearAndMonth, month, row.get("id"), row.getBigDecimal("sumtaxamount")};

                    }

                    @Override
                    public RowMeta getResultRowMeta() {
                        return new RowMeta(new String[]{"yearandmonth", "month", "id", "sumtaxamount"}, new DataType[]{DataType.StringType, DataType.StringType, DateType.LongType, DateType.BigDecimalType});
                    }
                });
                // Grouping by the yyyy-MM key gives one row per month, with the summed
                // sumtaxamount in num.
                GroupbyDataSet groupbyDataSet = billdate.groupBy(new String[]{"yearandmonth"});
                groupbyDataSet.sum("sumtaxamount", "num");
                DataSet finish1 = groupbyDataSet.finish();
                int i = 0;
                for (Row row : finish1) {
                    // At most months grouped rows are read. Keys outside the buckets are skipped
                    // but still count toward this limit.
                    if (i >= months) {
                        break;
                    }
                    Integer yearandmonth = indexMap.get(row.getString("yearandmonth"));
                    if (yearandmonth != null && yearandmonth >= 0) {
                        // Divides by the unit to 4 decimals with rounding mode 4, half up, so
                        // 12345.6789 with unit 1000 becomes 12.3457. Months without orders keep 0.
                        counts[yearandmonth] = row.getBigDecimal("num").divide(new BigDecimal(unitValue), 4, 4);
                        total = total.add(row.getBigDecimal("num"));
                    }
                    i++;
                }
            }
            Control histogramchartap = getView().getControl("histogramchartap");
            // When the control is a histogram, it gets one series, a y-axis titled with the unit
            // caption and a category x-axis of month labels. Its grid keeps axis labels inside
            // with a 50px left margin.
            if (histogramchartap instanceof HistogramChart) {
                HistogramChart chart = (HistogramChart) histogramchartap;
                BarSeries series = chart.createSeries(ResManager.loadKDString(
                        "订单汇总", "SrmPortraitOrderEdit_0", "scm-srm-formplugin"));
                chart.createYAxis(String.format(ResManager.loadKDString(
                        "订单金额(%1$s)", "SrmPortraitOrderEdit_1", "scm-srm-formplugin"), label));
                Axis axis1 = chart.createXAxis(ResManager.loadKDString("年月", "SrmPortraitOrderEdit_2", "scm-srm-formplugin"), AxisType.category);
                axis1.setCategorys(cat);
                series.setData(counts);
                Map<String, Object> param = new HashMap<>();
                param.put("containLabel", true);
                param.put("left", "50px");
                chart.addProperty("grid", param);
                series.setBarWidth("20px");
                chart.bindData(null);
            }
        }
    }

    /**
     * 获取两个日期间的月份相差多少
     */
    public static int monthsBetween(Date firstDate, Date secDate) {
        // Both dates become local dates in the JVM's default time zone, so the time of day is
        // ignored.
        LocalDate localDate1 = firstDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate localDate2 = secDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        // Returns whole months regardless of which date is later, with partial months truncated.
        // The 10th of one month to the 9th of the next gives 0.
        return localDate2.isAfter(localDate1) ? (int) localDate1.until(localDate2, ChronoUnit.MONTHS) : (int) localDate2.until(localDate1, ChronoUnit.MONTHS);
    }

    /**
     * 创建订单指标
     */
    private void createOrderInicatorInfo(SrmPortraitContext context) {
        Label confirm = (Label) getView().getControl("confirm");
        Label unconfirm = (Label) getView().getControl("unconfirm");
        // The label texts are the values stored under confirm and unconfirm in the context's
        // custom parameters.
        confirm.setText(String.valueOf(context.getCustomParam().get("confirm")));
        unconfirm.setText(String.valueOf(context.getCustomParam().get("unconfirm")));

    }

    /**
     * 订单的基础过滤条件
     */
    private QFilter getQfilter(SrmPortraitContext context) {
        // Returns null without a context or when the helper yields no filter. Otherwise it keeps
        // only orders in the context currency with billstatus C.
        if (context != null) {
            QFilter qFilter = AbstractSrmPortraitDataSetStatistic
                    .wrapCommonFilter("supplier", "org", "billdate", context);
            if (qFilter != null) {
                qFilter.and("curr", "=", context.getCurrId());
                qFilter.and("billstatus", "=", "C");
            }
            return qFilter;
        }
        return null;
    }
}
