/*
 * Fills the supplier portrait's score and grade tabs when the form is created. The portrait
 * context comes from the parent view's page cache. createNewScore loads score reports into
 * flexentryentity and sets the header score and audit grade. createNewKPI then loads supplier
 * grade records into greadeentryentity and sets the newest audit grade. Each query goes through
 * the shared wrapCommonFilter helper with its own supplier, organization and date fields, and each
 * rebuilds its entry from scratch.
 */
package kd.scm.srm.formplugin.edit.portrait;

import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitContext;
import kd.sdk.scm.srm.extpoint.portait.AbstractSrmPortraitDataSetStatistic;
import kd.sdk.scm.srm.extpoint.portait.ISrmPortraitStatistic;

public final class SrmPortraitKPIEdit extends AbstractBillPlugIn {
    @Override
    public void afterCreateNewData(EventObject e) {
        // createNewScore does nothing when this context is null, while createNewKPI passes it
        // directly to the filter helper.
        SrmPortraitContext context = ISrmPortraitStatistic.getContextFromCache(getView().getParentView().getPageCache());
        createNewScore(context);
        createNewKPI(context);
    }

    private void createNewKPI(SrmPortraitContext context) {
        QFilter qFilter = AbstractSrmPortraitDataSetStatistic.wrapCommonFilter("bdsupplier", "createorg","modifytime", context);
        // Sorting by modifytime and then id, both descending, puts the most recently changed grade
        // record first, and that row's evagrade becomes newauditgrade.
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_suppliergrade",
                "category,modifytime,datetimefrom,datetimeto,evagrade", new QFilter[]{qFilter},
                "modifytime desc,id desc");
        try (DataSet ignored = dataSet) {
            TableValueSetter ts = new TableValueSetter();
            int i = 0;
            long newAuditGrade = 0L;
            for (Row row : dataSet) {
                ts.set("category", row.getLong("category"), i);
                ts.set("datetimefrom", row.getDate("datetimefrom"), i);
                ts.set("datetimeto", row.getDate("datetimeto"), i);
                ts.set("evagrade", row.getLong("evagrade"), i);
                ts.set("modifytime", row.getDate("modifytime"), i);
                if (i == 0) {
                    newAuditGrade = row.getLong("evagrade");
                }
                i++;
            }
            // Old rows are removed first, so repeated calls replace rather than append. With no
            // query rows the entry ends empty and newauditgrade is set to 0.
            getView().getModel().deleteEntryData("greadeentryentity");
            // The batch insert and the header grade are applied between beginInit and endInit, so
            // they are loaded as initial data.
            getView().getModel().beginInit();
            ((AbstractFormDataModel) getView().getModel()).batchCreateNewEntryRow("greadeentryentity", ts);
            getModel().setValue("newauditgrade", newAuditGrade);
            getView().getModel().endInit();
        }
    }

    private void createNewScore(SrmPortraitContext context) {
        if (context != null) {
            QFilter qFilter = AbstractSrmPortraitDataSetStatistic.wrapCommonFilter("supplier", "org", "billdate", context);
            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "srm_scorerpt",
                    "name,billdate,sumscore,calgrade,auditgrade,auditgrade.name", new QFilter[]{qFilter},
                    "billdate desc");
            try (DataSet ignored = dataSet) {
                TableValueSetter ts = new TableValueSetter();
                int i = 0;
                double score = 0F;
                long headauditgrade=0L;
                for (Row row : dataSet) {
                    ts.set("name", row.getString("name"), i);
                    ts.set("sumscore", row.getDouble("sumscore"), i);
                    ts.set("billdate", row.getDate("billdate"), i);
                    ts.set("calgrade", row.getLong("calgrade"), i);
                    ts.set("auditgrade", row.getLong("auditgrade"), i);
                    Long auditgrade = row.getLong("auditgrade");
                    // Records the first non-zero audit grade in date order. The i == 0 branch
                    // below overwrites it with the newest row's grade, so this only matters when
                    // that grade is 0. Grades 0, 7, 5 give 7, and grades 5, 7 give 5.
                    if (headauditgrade== 0L && auditgrade != 0L){
                        headauditgrade = auditgrade;
                    }
                    if (i == 0) {
                        score = row.getDouble("sumscore");
                        headauditgrade = row.getLong("auditgrade");
                    }
                    i++;
                }
                getView().getModel().deleteEntryData("flexentryentity");
                getView().getModel().beginInit();
                ((AbstractFormDataModel) getView().getModel()).batchCreateNewEntryRow("flexentryentity", ts);
                getView().getModel().endInit();
                DynamicObject dataEntity = getModel().getDataEntity();
                // headscore, the newest report's sumscore, is written directly onto the data
                // entity. headauditgrade instead goes through setValue and an explicit updateView.
                dataEntity.set("headscore",score);
                getModel().setValue("headauditgrade", headauditgrade);
                getView().updateView("headauditgrade");
            }
        }
    }
}
