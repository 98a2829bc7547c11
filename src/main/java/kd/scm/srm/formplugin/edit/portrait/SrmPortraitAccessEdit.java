/*
 * Fills the supplier access portrait form from a statistics context that the parent view keeps in
 * its page cache. On new data it builds wizard steps showing the supplier's path from registration
 * to formal status. It then loads the first page of audited supplier categories into the entry
 * grid and copies the two latest audited scene exams into numbered fields. The entry grid is
 * replaced by EntryGridCustomControl through onGetControl, so later pages come back into
 * createEntryEntity with a start row and page size.
 */
package kd.scm.srm.formplugin.edit.portrait;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.StepsOption;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.smc.user.utils.DateUtil;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitContext;
import kd.sdk.scm.srm.extpoint.portait.AbstractSrmPortraitDataSetStatistic;
import kd.sdk.scm.srm.extpoint.portait.ISrmPortraitStatistic;

/**
 * 供应商准入档案单据插件。
 */
public final class SrmPortraitAccessEdit extends AbstractBillPlugIn implements IEntryGridControl
{

    /**
     * Marks the entry grid as a custom control; onGetControl supplies the grid object used for it.
     */
    @Override
    public void initialize() {
        super.initialize();
        getView().addCustomControls(new String[]{"entryentity"});
    }
    @Override
    public void afterCreateNewData(EventObject e)
    {
        // Without a context there is nothing to show, so the form stays empty.
        SrmPortraitContext context =
                ISrmPortraitStatistic.getContextFromCache(getView().getParentView().getPageCache());
        if (context == null)
        {
            return;
        }
        createStepsInfos(context);
        EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
        int pageRow = grid.getPageRow();
        int startRowIndex = 0;
        // The first page starts at row 0 and passes isFirstPage so that the total row count is
        // also set.
        this.onFetchPageData(startRowIndex, pageRow, true);
        createSceneInfo(context);
    }

    /**
     * The query uses the common org/date filter on billdate, narrowed to the context's suppliers
     * when any are given and to audited bills, newest first and limited to 2 rows. Row 0 fills
     * date1, score1, sceneresult1 and org1, and row 1 fills the fields ending in 2; with fewer
     * rows the remaining fields keep their values.
     */
    private void createSceneInfo(SrmPortraitContext context) {
        QFilter qFilter = AbstractSrmPortraitDataSetStatistic.wrapCommonFilter(null, "org", "billdate",
                context);
        if (context.getSupplierIds() != null && context.getSupplierIds().size() > 0) {
            qFilter.and(new QFilter("supplier", "in", context.getSupplierIds()));
        }
        qFilter.and(new QFilter("auditstatus","=", "C"));
        DynamicObjectCollection query = QueryServiceHelper.query("srm_sceneexam", "billdate,scenescore,sceneresult,org", new QFilter[]{qFilter}, "billdate desc",2);
        for(int i = 0;i< query.size();i++){
            this.getView().getModel().setValue("date"+(i+1), query.get(i).get("billdate"));
            this.getView().getModel().setValue("score"+(i+1), query.get(i).get("scenescore"));
            this.getView().getModel().setValue("sceneresult"+(i+1), query.get(i).get("sceneresult"));
            this.getView().getModel().setValue("org"+(i+1), query.get(i).get("org"));
        }
    }

    /**
     * Rebuilds the wizard steps from scratch: registration, then either the unaudited status or
     * the passed audit, then formal supplier, then an exit step only when accessEnable is "0". The
     * current step is the last one added, so four steps with exit give index 3 and three steps
     * give index 2.
     */
    private void createStepsInfos(SrmPortraitContext context) {
        Wizard wizard = (Wizard) this.getControl("wizardap");
        List<StepsOption> stepsOptions = wizard.getStepsOptions();
        stepsOptions.clear();
        IFormView parentView = getView().getParentView();
        // A single space is the step description used when no date is known.
        String auditDes = " ";
        String approveDes = " ";

        String accessStatus = String.valueOf(context.getCustomParam().get("accessStatus"));
        String enableDes = String.valueOf(context.getCustomParam().get("accessEnable"));
        auditDes = formatDateInfo(context.getCustomParam().get("accessAuditDate"),auditDes);
        String regisDes = formatDateInfo(context.getCustomParam().get("accessCreateTime")," ");
        // The approval date is the earliest audit date (ascending sort, one row) of srm_supapprove
        // bills whose supplier is the billid passed to the parent view; it stays blank when there
        // is none.
        Long billid = (Long)parentView.getFormShowParameter().getCustomParam("billid");
        DynamicObjectCollection rows = QueryServiceHelper.query("srm_supapprove", "id,auditdate", new QFilter[]{new QFilter("supplier", "=",billid)}, "auditdate", 1);
        if( rows.size()>0&&rows.get(0).getDate("auditdate")!=null){
            approveDes = DateUtil.formatDate(rows.get(0).getDate("auditdate"));
        }


        stepsOptions.add(createStepsOptions(ResManager.getLocaleString(
                ResManager.loadKDString("注册", "SrmPortraitAccessEdit_0", "scm-srm-formplugin"),
                "SrmPortraitAccessEdit_0", "scm-srm-formplugin"),regisDes));
        // Any status other than the unaudited value shows the passed-audit step with its date.
        if(accessStatus.equals(SrmSupplierStatusEnum.UNAUDIT.getValue())){
            stepsOptions.add(createStepsOptions(new LocaleString(SrmSupplierStatusEnum.UNAUDIT.getName()), " "));
        }else {
            stepsOptions.add(createStepsOptions(ResManager.getLocaleString(
                    ResManager.loadKDString("资料审核通过", "SrmPortraitAccessEdit_1", "scm-srm-formplugin"),
                    "SrmPortraitAccessEdit_1", "scm-srm-formplugin"), auditDes));
        }

        stepsOptions.add(createStepsOptions(ResManager.getLocaleString(
                ResManager.loadKDString("正式供应商", "SrmPortraitAccessEdit_2", "scm-srm-formplugin"),
                "SrmPortraitAccessEdit_2", "scm-srm-formplugin"), approveDes));
        if(StringUtils.equals(enableDes,"0")){
            stepsOptions.add(createStepsOptions(ResManager.getLocaleString(
                    ResManager.loadKDString("退出", "SrmPortraitAccessEdit_3", "scm-srm-formplugin"),
                    "SrmPortraitAccessEdit_3", "scm-srm-formplugin"), " "));
        }

        wizard.setWizardStepsOptions(stepsOptions);
        Map<String, Object> currentStepMap = new HashMap<>(2);
        currentStepMap.put("currentStep", stepsOptions.size()-1);
        currentStepMap.put("currentStatus", "");
        wizard.setWizardCurrentStep(currentStepMap);
    }

    /**
     * Returns the default for a blank value or the text "null"; otherwise parses the value as a
     * JSON date and formats it as yyyy-MM-dd.
     */
    private String formatDateInfo(Object dateStr,String defaultValue) {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if(!StringUtils.isNotBlank(dateStr)|| "null".equals(dateStr))
            return defaultValue;
        Date date = SerializationUtils.fromJsonString(String.valueOf(dateStr),Date.class);
        return simpleDateFormat.format(date);
    }

    private StepsOption createStepsOptions(LocaleString name,String des){
        StepsOption option = new StepsOption();
        option.setTitle(name);
        option.setDescription(new LocaleString(des));
        return option;
    }

    /**
     * Loads one page of audited srm_supcategory rows (auditstatus "1"), newest modifytime first,
     * using the same org filter and supplier narrowing as the scene query but on modifytime. Rows
     * are collected by index into a TableValueSetter. The existing entry rows are then deleted and
     * the new ones created in one batch, each step inside its own beginInit/endInit pair.
     */
    @Override
    public void createEntryEntity(int startRowIndex, int pageRows, boolean isFirstPage)
    {
        SrmPortraitContext context =
                ISrmPortraitStatistic.getContextFromCache(getView().getParentView().getPageCache());
        if (context == null)
        {
            return;
        }
        QFilter qFilter = AbstractSrmPortraitDataSetStatistic.wrapCommonFilter(null, "org", "modifytime",
                context);
        if (context.getSupplierIds() != null && context.getSupplierIds().size() > 0) {
            qFilter.and(new QFilter("supplier", "in", context.getSupplierIds()));
        }
        qFilter.and(new QFilter("auditstatus","=", "1"));

        DataSet dataSet = ORM.create().queryDataSet(this.getClass().getName(), "srm_supcategory", "org,category,supplier,categorytype,material,auditstatus,modifytime",
                new QFilter[] {qFilter}, "modifytime desc", startRowIndex,pageRows);
        // Try-with-resources closes the DataSet even if filling the rows throws.
        try (DataSet closing = dataSet) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("entryentity");
            this.getView().getModel().beginInit();
            entryEntities.clear();
            TableValueSetter ts = new TableValueSetter();
            int i = 0;
            for (Row row : dataSet) {
                ts.set("org", row.getLong("org"), i);
                ts.set("supplier", row.getLong("supplier"), i);
                ts.set("categorytype", row.getString("categorytype"), i);
                ts.set("material", row.getLong("material"), i);
                ts.set("category", row.getLong("category"), i);
                ts.set("auditstatus", row.getString("auditstatus"), i);
                ts.set("modifytime", row.getDate("modifytime"), i);
                i++;
            }
            this.getView().getModel().deleteEntryData("entryentity");
            this.getView().getModel().endInit();
            this.getView().getModel().beginInit();
            ((AbstractFormDataModel) this.getView().getModel()).batchCreateNewEntryRow("entryentity", ts);
            this.getView().getModel().endInit();
            // Only the first page queries all matching ids, so the grid learns the total row
            // count; later pages keep that count.
            if (isFirstPage) {
                DynamicObjectCollection query = QueryServiceHelper.query("srm_supcategory", "id", new QFilter[]{qFilter});
                int rowCount = query.size();
                dataEntity.getDataEntityState().setEntryRowCount("entryentity", rowCount);
            }
            dataEntity.getDataEntityState().setEntryPageSize("entryentity", pageRows);
            dataEntity.getDataEntityState().setEntryStartRowIndex("entryentity", startRowIndex);
        }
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
