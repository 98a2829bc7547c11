/*
 * Shows the supplier's sourcing results on the portrait: won and over-limit amount totals, a
 * won-count label and a paged grid of won projects. The totals and the grid both query
 * src_contractentry through getQfilter, which joins the project and adds the shared portrait
 * filter and the context currency. createEntryEntity implements the IEntryGridControl page
 * callback and loads one page from a start row and page size.
 */
package kd.scm.srm.formplugin.edit.portrait;

import java.util.EventObject;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitContext;
import kd.sdk.scm.srm.extpoint.portait.AbstractSrmPortraitDataSetStatistic;
import kd.sdk.scm.srm.extpoint.portait.ISrmPortraitStatistic;

public class SrmPortraitSourceEdit extends AbstractBillPlugIn implements IEntryGridControl {

    @Override
    public void initialize() {
        super.initialize();
        // Registering entryentity as a custom control lets onGetControl supply it through
        // onCustomGetControl.
        getView().addCustomControls(new String[]{"entryentity"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        SrmPortraitContext context = ISrmPortraitStatistic
                .getContextFromCache(getView().getParentView().getPageCache());
        if (context == null) {
            return;
        }
        createBidAndWinIndicator(context);
        EntryGrid grid = getView().getControl("entryentity");
        // The first page is requested from row 0, using the page size configured on the grid.
        int pageRow = grid.getPageRow();
        onFetchPageData(0, pageRow, true);
        Object winNum = context.getCustomParam().get("winnum");
        Label winvalue = (Label) getView().getControl("winvalue");
        winvalue.setText(String.valueOf(winNum));
    }

    /**
     * 竞标中标指标
     */
    private QFilter createBidAndWinIndicator(SrmPortraitContext context) {
        QFilter qFilter = getQfilter(context);
        try (AlgoContext ignored = Algo.newContext()) {
            // overamount is the price excess times the confirmed quantity, counted only when
            // maxtaxprice is positive. loctaxprice 110, maxtaxprice 100 and cfmqty 5 give 50, and
            // maxtaxprice 0 gives 0.
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "src_contractentry", "project.org org,currency,loctaxamount,supplier,(case when (loctaxprice - maxtaxprice) > 0 " +
                    "and maxtaxprice > 0 then (loctaxprice - maxtaxprice) * cfmqty else 0 end) overamount", new QFilter[]{qFilter}, null);
            GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{"supplier"});
            groupbyDataSet.sum("loctaxamount", "loctaxamount");
            groupbyDataSet.sum("overamount", "overamount");
            DataSet data = groupbyDataSet.finish();
            // Every supplier group writes the same header fields, so the last group read remains.
            // With no rows the fields keep their earlier values.
            for (Row datum : data) {
                getModel().setValue("winamount", datum.getBigDecimal("loctaxamount"));
                getModel().setValue("overamount", datum.getBigDecimal("overamount"));
            }
        }
        getModel().setValue("curr", context.getCurrId());
        return qFilter;
    }

    private QFilter getQfilter(SrmPortraitContext context) {
        // Joins each contract line's project to src_projectf7, whose createtime the page query
        // sorts by.
        QFilter qFilter = QFilter.join("project", "src_projectf7.id");
        QFilter qFilter1 = AbstractSrmPortraitDataSetStatistic
                .wrapCommonFilter("supplier", "project.org", "project.createtime", context);
        qFilter.and(qFilter1);
        qFilter.and("loccurr", "=", context.getCurrId());
        return qFilter;
    }

    @Override
    public void createEntryEntity(int startRowIndex, int pageRows, boolean isFirstPage) {
        SrmPortraitContext context = ISrmPortraitStatistic
                .getContextFromCache(getView().getParentView().getPageCache());
        if (context == null) {
            return;
        }
        QFilter qfilter = getQfilter(context);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "src_contractentry",
                "project,project.org org,project.createtime createtime,project.billno billno," +
                        "supplier,loctaxamount,loccurr,currency,locamount", new QFilter[]{qfilter},
                "src_projectf7.createtime desc")) {
            TableValueSetter setter = new TableValueSetter();
            DynamicObject dataEntity = getModel().getDataEntity(true);
            // Collapses contract lines to one row per project, organization, supplier and
            // currency, summing the tax-inclusive and tax-exclusive amounts under their own field
            // names.
            GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{"org", "supplier", "billno", "loccurr", "createtime", "project"});
            groupbyDataSet.sum("loctaxamount");
            groupbyDataSet.sum("locamount");
            DataSet distinct = groupbyDataSet.finish().orderBy(new String[]{"createtime desc"});
            int i = 0;
            int index = 0;
            for (Row row : distinct) {
                // Skips rows before startRowIndex and copies at most pageRows. Start 20 with page
                // size 10 copies grouped rows 20 to 29 into setter rows 0 to 9.
                if (index++ < startRowIndex) {
                    continue;
                }
                if (i >= pageRows) {
                    break;
                }
                setter.set("org", row.getLong("org"), i);
                setter.set("supplier", row.getLong("supplier"), i);
                setter.set("billno", row.getString("billno"), i);
                setter.set("amount", row.getBigDecimal("locamount"), i);
                setter.set("taxamount", row.getBigDecimal("loctaxamount"), i);
                setter.set("loccurr", row.getLong("loccurr"), i);
                setter.set("biddate", row.getDate("createtime"), i);
                i++;
            }
            getView().getModel().beginInit();
            ((AbstractFormDataModel) getView().getModel()).batchCreateNewEntryRow("entryentity", setter);
            getView().getModel().endInit();
            // The grid's total row count is computed only on the first page, as the number of
            // distinct projects matching the filter.
            if (isFirstPage) {
                int rowCount = ORM.create().count(this.getClass().getName(), "src_contractentry", "project", new QFilter[]{qfilter}, WithDistinctable.get());
                dataEntity.getDataEntityState().setEntryRowCount("entryentity", rowCount);
            }
            // Page size and start index are stored on every call, so the entry state matches the
            // page just loaded.
            dataEntity.getDataEntityState().setEntryPageSize("entryentity", pageRows);
            dataEntity.getDataEntityState().setEntryStartRowIndex("entryentity", startRowIndex);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        onCustomGetControl(e, "entryentity", getView());
    }
}
