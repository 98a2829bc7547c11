/*
 * Fills the supplier contract portrait form from the statistics context in the parent view's page
 * cache. On new data it computes the average contract duration in days from the filtered purchase
 * contracts and copies the prepaid, total and paid amounts and the currency from the context. It
 * also loads the first page of contracts into the entry grid. Later pages come through
 * EntryGridCustomControl, which calls createEntryEntity with a start row and page size, and
 * getFilter supplies the same conditions to both paths.
 */
package kd.scm.srm.formplugin.edit.portrait;

import java.util.Date;
import java.util.EventObject;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Set;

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

/**
 * 供应商合同档案单据插件。
 */
public final class SrmPortraitContractEdit extends AbstractBillPlugIn implements IEntryGridControl
{

    @Override
    public void initialize() {
        super.initialize();
        getView().addCustomControls(new String[]{"entryentity"});
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        SrmPortraitContext context =
                ISrmPortraitStatistic.getContextFromCache(getView().getParentView().getPageCache());
        // Everything below runs only when a context exists; without one the form keeps its
        // defaults. The Algo context is closed when the block ends.
        try (AlgoContext algoContext = Algo.newContext())
        {
            QFilter qFilter;
            if (context != null)
            {
                qFilter = getFilter(context);
                DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "conm_purcontract",
                        "createtime,validdate,supplier,org", new QFilter[] {qFilter}, null);
                // Each contract becomes its duration in milliseconds from createtime to validdate,
                // with 0 when either date is missing, plus its supplier and org.
                DataSet map = dataSet.map(new MapFunction()
                {
                    @Override
                    public Object[] map(Row row)
                    {
                        Date createtime = row.getDate("createtime");
                        Date validdate = row.getDate("validdate");
                        long avgTime = 0;
                        if (createtime != null && validdate != null)
                            avgTime = validdate.getTime() - createtime.getTime();
                        return new Object[] {avgTime, row.get("supplier"), row.get("org")};
                    }

                    @Override
                    public RowMeta getResultRowMeta()
                    {
                        RowMeta sourceRowMeta =
                                new RowMeta(new String[] {"avgtime", "supplier", "org"}, new DataType[] {
                                        DataType.LongType, DateType.LongType, DateType.LongType});
                        return sourceRowMeta;
                    }
                });
                // Averaging per supplier yields one row per supplier.
                GroupbyDataSet avgtime = map.groupBy(new String[] {"supplier"}).avg("avgtime");
                DataSet finish = avgtime.finish();
                Label avgTimeLabel = (Label) getView().getControl("intimevalue");
                Formatter formatter = null;
                // Each row overwrites the label, so it shows the last group's average, and with no
                // rows it is untouched. Milliseconds become days with two decimals: 1,296,000,000
                // / 86,400,000 gives 15.00.
                for (Row row : finish)
                {
                    long value = row.getLong("avgtime");
                    try
                    {
                        // A new Formatter is made and closed for each row; if formatting throws,
                        // the label shows 0.00.
                        formatter = new Formatter();
                        avgTimeLabel.setText(formatter.format("%.2f", value / (1000d * 60 * 60 * 24)).toString());
                    }
                    catch (Exception ex)
                    {
                        avgTimeLabel.setText("0.00");
                    }
                    finally
                    {
                        if (formatter != null)
                        {
                            formatter.close();
                        }
                    }
                }

                // These amounts are read by key from the context's custom parameters filled by the
                // statistics step.
                this.getView().getModel().setValue("prepay", context.getCustomParam().get("paidpreallamount"));// 预付
                this.getView().getModel().setValue("amount", context.getCustomParam().get("totalallamount"));// 总金额
                this.getView().getModel().setValue("pay", context.getCustomParam().get("paidallamount"));// 已付款
                this.getView().getModel().setValue("curr", context.getCurrId());// 币别
                EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
                int pageRow = grid.getPageRow();
                int startRowIndex = 0;
                // The first page starts at row 0; isFirstPage makes createEntryEntity also set the
                // total row count.
                this.onFetchPageData(startRowIndex, pageRow, true);

            }
        }
    }

    /**
     * Keeps contracts whose validstatus is B or C, whose billstatus is C, whose validdate is set
     * and whose settle currency equals the context currency, on top of the common
     * supplier/org/createtime filter.
     */
    private QFilter getFilter(SrmPortraitContext context)
    {
        QFilter qFilter;
        Set<String> validstatus = new HashSet<>();
        validstatus.add("B");
        validstatus.add("C");
        qFilter = AbstractSrmPortraitDataSetStatistic.wrapCommonFilter("supplier", "org", "createtime", context);
        qFilter.and(new QFilter("validstatus", "in", validstatus));
        qFilter.and(new QFilter("billstatus", "=", "C"));
        qFilter.and(new QFilter("validdate", "is not null", null));
        qFilter.and(new QFilter("settlecurrency", "=", context.getCurrId()));
        return qFilter;
    }

    private void createContractDetail(SrmPortraitContext context, QFilter qFilter)
    {
    }

    /**
     * Reads one page of contracts, newest biztime first, and maps each row by index into a
     * TableValueSetter. The totalallamount field is read under the alias totalamount, and
     * contparties.name goes to contpartiesname. Rows are appended in one batch without clearing;
     * EntryGridCustomControl empties the entry before calling this.
     */
    @Override
    public void createEntryEntity(int startRowIndex, int pageRows, boolean isFirstPage)
    {
        SrmPortraitContext context =
                ISrmPortraitStatistic.getContextFromCache(getView().getParentView().getPageCache());
        QFilter qfilter = getFilter(context);
        qfilter.and("settlecurrency", "=", context.getCurrId());
        DataSet dataSet = ORM.create().queryDataSet(this.getClass().getName(), "conm_purcontract",
                "org,billname,contparties,contparties.name,biztime,biztimebegin,biztimeend,"
                        + "settlecurrency,totalallamount totalamount,closestatus,supplier,auditdate",
                new QFilter[] {qfilter}, "biztime desc", startRowIndex, pageRows);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        TableValueSetter ts = new TableValueSetter();
        int i = 0;
        for (final Row row : dataSet)
        {
            ts.set("org", row.getLong("org"), i);
            ts.set("billname", row.getString("billname"), i);
            ts.set("contpartiesname", row.getString("contparties.name"), i);
            ts.set("biztime", row.getDate("biztime"), i);
            ts.set("biztimebegin", row.getDate("biztimebegin"), i);
            ts.set("biztimeend", row.getDate("biztimeend"), i);
            ts.set("settlecurrency", row.getLong("settlecurrency"), i);
            ts.set("totalamount", row.getBigDecimal("totalamount"), i);
            ts.set("closestatus", row.getString("closestatus"), i);
            i++;
        }
        dataSet.close();
        this.getView().getModel().beginInit();
        ((AbstractFormDataModel)this.getView().getModel()).batchCreateNewEntryRow("entryentity", ts);
        this.getView().getModel().endInit();
        // Only the first page runs a distinct count of contract ids, so the grid learns the total;
        // later pages keep it.
        if (isFirstPage)
        {
            int rowCount = ORM.create().count(this.getClass().getName(), "conm_purcontract", "id", new QFilter[] {qfilter}, WithDistinctable.get());
            dataEntity.getDataEntityState().setEntryRowCount("entryentity", rowCount);
        }
        dataEntity.getDataEntityState().setEntryPageSize("entryentity", pageRows);
        dataEntity.getDataEntityState().setEntryStartRowIndex("entryentity", startRowIndex);
    }

    /**
     * Hands the entry key and view to the shared routine that swaps in the paging grid.
     */
    @Override
    public void onGetControl(OnGetControlArgs e)
    {
        onCustomGetControl(e, "entryentity", getView());
    }



}
