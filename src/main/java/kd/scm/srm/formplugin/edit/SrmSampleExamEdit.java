/*
 * Edit-form logic for a sample examination bill: it reacts to header and entry field changes,
 * narrows the lookup (F7) lists offered for category, material, unit, aptitude number and notice
 * number, and checks the bill before the submit button runs. propertyChanged fills or clears
 * dependent fields. beforeF7Select adds list filters built from the current org, supplier and
 * aptitude number. The page-cache key "setcategory" is shared state between the material and
 * category branches of propertyChanged: it marks a category that was filled in automatically, so
 * the entry's material is not cleared. beforeItemClick applies one of two submit checks, chosen by
 * whether category configuration is enabled for the org.
 */
package kd.scm.srm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.common.util.BaseDataViewDetailUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillEditUtil;
import kd.scm.srm.common.SrmBillVerifyUtil;
import kd.scm.srm.common.SrmCommUtil;
import kd.scm.srm.common.util.SrmCategoryConfigUtil;

/**
 * Implements BeforeF7SelectListener so registerListener can pass this object to several lookup
 * controls, all handled by the key switch in beforeF7Select.
 */
public class SrmSampleExamEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Only delegates to the base class; no default values are set here.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
    }

    /**
     * Dispatches on the changed field's name; several branches call setValue, which may lead to
     * further change events handled by this same method.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propertyName = args.getProperty().getName();
        // Row index of the first change-set entry; only the category and material branches use it,
        // as the entry row being edited.
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        switch (propertyName) {
            case "org":
            case "supplier":
                // A change to org or to supplier refreshes the aptitude number through the shared
                // util, passing the field names "issample" and "hassample" as they stand.
                SrmBillEditUtil.setAptitudeNo(this.getModel(), "issample", "hassample");
                // Only a supplier change re-derives the type and certification fields; an org
                // change does not.
                if (propertyName.equals("supplier")) {
                    updateType();
                }
                break;
            case "aptitudeno":
                SrmBillEditUtil.setCategory((AbstractFormDataModel) this.getModel());
                // Choosing an aptitude number drops any previously chosen notice number before the
                // util derives notice-related data again.
                if (this.getModel().getValue("aptitudeno") != null && this.getModel().getValue("notifyno") != null) {
                    this.getModel().setValue("notifyno", null);
                }
                SrmBillEditUtil.setSampleNotifyNo(this.getModel());
                break;
            case "category":
                // Reads the row marker left by the material branch to tell an automatic category
                // fill from a user edit.
                String setcategoryindex = this.getView().getPageCache().get("setcategory");
                // Example: the material branch fills the category for row 2 and caches "2"; this
                // change then arrives with rowIndex 2, so the material is kept. A manual category
                // edit finds no marker, or a different row, and clears that row's material.
                if (setcategoryindex == null || rowIndex != Integer.parseInt(setcategoryindex)) {
                    this.getModel().setValue("material", null, rowIndex);
                }
                // Resets the marker after each category change, so it covers one automatic fill
                // only.
                this.getView().getPageCache().put("setcategory", null);
                break;
            case "material":
                // Reads the material reference straight from the entry row of the data entity for
                // the changed row.
                DynamicObject materialObj = this.getModel().getDataEntity(true).
                        getDynamicObjectCollection("entryentity").get(rowIndex).
                        getDynamicObject("material");
                if (materialObj != null) {
                    Long materialId = materialObj.getLong("id");
                    // Finds the material's group membership, fetching only the group id.
                    DynamicObject materialDyo = QueryServiceHelper.queryOne("bd_materialgroupdetail",
                            "group.id", new QFilter[]{new QFilter("material.id", "=", materialId)});
                    if (materialDyo != null) {
                        Long groupId = materialDyo.getLong("group.id");
                        // Loads the group record so it can be stored as the entry's category
                        // value.
                        DynamicObject mateGroup = BusinessDataServiceHelper.loadSingle("bd_materialgroup", "fullname,masterid,name,number",
                                new QFilter[]{new QFilter("id", "=", groupId)});
                        Object category = getModel().getValue("category", rowIndex);
                        // The group is filled in only when the row has no category yet; a category
                        // the user already chose is never overwritten.
                        if (category == null) {
                            // The marker must be cached before setValue, because the category
                            // branch reads it when the category changes.
                            this.getView().getPageCache().put("setcategory", String.valueOf(rowIndex));
                            this.getModel().setValue("category", mateGroup, rowIndex);
                        }
                    }
                }
                break;
            case "notifyno":
                // Copies data from the chosen notice into the bill, then refreshes the remark
                // field so the copied text is shown.
                SrmBillEditUtil.setSampleInfo(getModel());
                this.getView().updateView("remark");
                // Clearing the notice number empties every entry row and the remark. If an
                // aptitude number is still set, categories are filled from it again before the
                // whole view is redrawn.
                if (this.getModel().getValue("notifyno") == null) {
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").clear();
                    this.getModel().getDataEntity().set("remark", null);
                    if (this.getModel().getValue("aptitudeno") != null) {
                        SrmBillEditUtil.setCategory((AbstractFormDataModel) this.getModel());
                    }
                    this.getView().updateView();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Derives the bill type from the supplier. A supplier without a certification apply and whose
     * regtype is not "0" gets type "1" and an empty certification apply. Any other supplier gets
     * type "0" and the supplier's certification apply id, or null; for example, regtype "0" with
     * no apply gives type "0" and a null id. Nothing changes when no supplier is set.
     */
    private void updateType() {
        DynamicObject supplier = this.getModel().getDataEntity(true).getDynamicObject("supplier");
        if (supplier != null) {
            DynamicObject certifiapply = supplier.getDynamicObject("certifiapply");
            String regtype = supplier.getString("regtype");
            if (certifiapply == null && !"0".equals(regtype)) {
                this.getModel().setValue("type", "1");
                this.getModel().setValue("certifiapply", null);
            } else {
                this.getModel().setValue("type", "0");
                this.getModel().setValue("certifiapply_id", certifiapply != null ? supplier.getDynamicObject("certifiapply").getLong("id") : null);
            }
        }
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        BasedataEdit fieldEdit = (BasedataEdit) this.getView().getControl("category");
        BasedataEdit notifynoEdit = (BasedataEdit) this.getView().getControl("notifyno");
        notifynoEdit.addBeforeF7SelectListener(this);
        fieldEdit.addBeforeF7SelectListener(this);
        // The same variable is reused: it held the category control first and now holds the
        // material control.
        fieldEdit = (BasedataEdit) this.getView().getControl("material");
        BasedataEdit unit = (BasedataEdit) this.getView().getControl("unit");
        unit.addBeforeF7SelectListener(this::beforeF7Select);
        fieldEdit.addBeforeF7SelectListener(this);
        //资质认证编号
        BasedataEdit aptitudeno = (BasedataEdit) this.getControl("aptitudeno");
        aptitudeno.addBeforeF7SelectListener(this);
        // Cancels the default detail view and opens the aptitude examination bill for the selected
        // key instead.
        aptitudeno.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(BaseDataViewDetailUtil.buildShowParam(beforeF7ViewDetailEvent.getPkId(), "srm_aptitudeexam", "srm_aptitudeexam"));
        });
        //单据编号 通知单的弹出单据
        BasedataEdit notifyno = (BasedataEdit) this.getControl("notifyno");
        // Same pattern for the notice number: the linked sample notice bill is opened in place of
        // the default detail.
        notifyno.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(BaseDataViewDetailUtil.buildShowParam(beforeF7ViewDetailEvent.getPkId(), "srm_samplenotify", "srm_samplenotify"));
        });
        SrmCommUtil.addAptitudeNoBeforeF7Listener(this);
        // Passes the supplier and org field names to the shared util, which registers its own
        // listener.
        SrmCommUtil.addValidatePreValueBeforeF7Listener(this, "supplier", "org");

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        IEntryOperate entryOp = this.getModel();
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        switch (key) {
            case "category":
                // Applies the material group standard for "srm" to the category list before the
                // other filters.
                GroupStandardUtil.getMaterialGroupStandard(showParameter, "srm");
                if (this.getModel().getDataEntity().getDynamicObject("aptitudeno") != null) {//资质认证
                    // The util returns a map: on "succed" the "message" entry is a QFilter;
                    // otherwise it holds text to show.
                    Map<String, Object> resultMap = SrmBillEditUtil.getAptitudeCategoryFilter(this.getModel());
                    if ((Boolean) resultMap.get("succed")) {
                        showParameter.getListFilterParameter().setFilter(
                                (QFilter) resultMap.get("message"));
                        Long aptitudeId = SrmCommonUtil.getPkValue(this.getModel().getDataEntity().getDynamicObject("aptitudeno"));
                        // Categories already used on sample examination bills for this aptitude
                        // are excluded, so the same category is not picked twice.
                        Set<Long> categoryIdList = SrmCommUtil.getEntryCategory("srm_sampleexam", aptitudeId);
                        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", categoryIdList));
                    } else {
                        this.getView().showTipNotification(resultMap.get("message").toString());
                        // The lookup is cancelled when no category filter can be built for the
                        // aptitude.
                        event.setCancel(true);
                    }
                }
                // With category configuration on for the org, the list is also limited to the
                // configured level, parsed as an integer; a null or empty level adds no limit.
                if (SrmCategoryConfigUtil.isCategory(org)) {
                    String level = SrmCategoryConfigUtil.getCategoryLeve(org);
                    if (level != null && !level.equals("")) {
                        ListShowParameter formShowParameter = (ListShowParameter)event.getFormShowParameter();
                        formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("level", "=", Integer.valueOf(level)));
                    }
                }
                break;
            case "material":
                GroupStandardUtil.getMaterialGroupStandard(showParameter, "srm");
                DynamicObject obj = entryOp.getEntryRowEntity("entryentity", event.getRow()).getDynamicObject("category");
                DynamicObject aptitudeNo = this.getModel().getDataEntity().getDynamicObject("aptitudeno");
                // Three paths: with an aptitude number and category configuration, the filter uses
                // the aptitude and, when present, the row's category. Otherwise only the row's
                // category limits the list, and a row without a category gets no extra filter.
                if ((aptitudeNo != null) && (SrmCategoryConfigUtil.isCategory(org))) {//资质认证不为空，并且配置flage
                    if (obj != null) {
                        //配置了+选中了分录第一列 分类过滤
                        Long aptitudeId = this.getModel().getDataEntity().getDynamicObject("aptitudeno").getLong("id");
                        QFilter qfilter = SrmBillEditUtil.getMaterialFilter("srm_sampleexam", obj, aptitudeId);
                        showParameter.getListFilterParameter().setFilter(qfilter);
                    } else {
                        Long aptitudeId = this.getModel().getDataEntity().getDynamicObject("aptitudeno").getLong("id");
                        QFilter qfilter = SrmBillEditUtil.getMaterialFilter("srm_sampleexam", aptitudeId);
                        showParameter.getListFilterParameter().setFilter(qfilter);
                    }
                } else {
                    //通用的过滤条件
                    if (obj != null) {
                        QFilter qfilter = SrmBillEditUtil.getMaterialFilter(obj);
                        showParameter.getListFilterParameter().setFilter(qfilter);
                    }
                }
                break;
            case "notifyno":
                Object aptitudeno = this.getModel().getValue("aptitudeno");
                //供应商
                String supnumber = this.getModel().getDataEntity().getString("supplier.number");
                //组织
                String orgnumber = this.getModel().getDataEntity().getString("org.number");
                ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
                // Offers only notices for the bill's supplier and org with audit status "C" and a
                // confirm status of "A", "D" or "E".
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("supplier.number", "=", supnumber)
                        .and(new QFilter("auditstatus", "=", "C")
                                .and(new QFilter("org.number", "=", orgnumber)))
                        .and(new QFilter("cfmstatus", "=", "A")
                                .or(new QFilter("cfmstatus", "=", "D")
                                        .or(new QFilter("cfmstatus", "=", "E")))));
                if (aptitudeno != null) {
                    // When an aptitude number is chosen, notices are further limited to the same
                    // aptitude number, read as a long.
                    Long aptitudeid = this.getModel().getDataEntity().getLong("aptitudeno.number");
                    formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("aptitudeno.number", "=", aptitudeid));
                }
                break;
            case "unit":
                // Uses the entry's current row rather than the event row to find the material
                // whose units are offered.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
                // A unit cannot be picked before a material; the tip is shown and the lookup
                // cancelled.
                if (Objects.isNull(material)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择物料信息。", "SrmSampleExamEdit_01", "scm-srm-formplugin"));
                    event.setCancel(Boolean.TRUE);
                    break;
                }
                // Units are limited to those returned for the material and its base unit; a
                // material without a base unit leaves the list unfiltered.
                if (Objects.nonNull(material.getDynamicObject("baseunit"))) {
                    long srcmuId = material.getDynamicObject("baseunit").getLong("id");
                    Long materialMasterId = (Long) material.getPkValue();
                    List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(materialMasterId, srcmuId, "1");
                    QFilter qFilter = new QFilter("id", "in", unitIds);
                    ListShowParameter showParameter1 = (ListShowParameter) event.getFormShowParameter();
                    showParameter1.getListFilterParameter().setFilter(qFilter);
                }
                break;
            case "aptitudeno":
                // No filter is added when the supplier or org is empty, or when category
                // configuration is on for the org.
                if (this.getModel().getValue("supplier") == null) {
                    break;
                }
                if (!Objects.nonNull(org)) {
                    break;
                }
                if (SrmCategoryConfigUtil.isCategory(org)) {
                    break;
                }
                long supplier = this.getModel().getDataEntity().getLong("supplier.id");
                // Collects the aptitude ids on sample examination bills with audit status "B" for
                // the same supplier and org, so those aptitudes are hidden from the list.
                DynamicObjectCollection sampleexamcol = QueryServiceHelper.query("srm_sampleexam", "aptitudeno.id", new QFilter[]{new QFilter("auditstatus", "=", "B")
                        .and("supplier.id", "=", supplier).and("org.id", "=", org.getPkValue())});
                // The set removes duplicates when several such bills share one aptitude.
                Set<Long> idSet = new HashSet<>(16);
                for (DynamicObject sampleexam : sampleexamcol) {
                    long aptitudenoId = sampleexam.getLong("aptitudeno.id");
                    idSet.add(aptitudenoId);
                }
                QFilter qFilter = new QFilter("id", "not in", idSet);
                ListShowParameter showParameter1 = (ListShowParameter) event.getFormShowParameter();
                showParameter1.getListFilterParameter().setFilter(qFilter);
            // No break above, so control falls into default, which only leaves the switch.
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (SrmCategoryConfigUtil.isCategory(org)) {
            if (key.equals("barsubmit")) {
                if (this.getModel().getDataEntity(true).getDynamicObject("aptitudeno") != null) {
                    DynamicObject billObj = this.getModel().getDataEntity(true);
                    Long aptitudeNoId = billObj.getDynamicObject("aptitudeno").getLong("number");
                    // The result map carries "succed", "message", "hasMsg" and "indexList";
                    // failure means no entry row can be submitted, so submission is cancelled.
                    Map<String, Object> resultMap = SrmBillVerifyUtil.verifySubmitedCategory("4", aptitudeNoId, billObj);
                    if (!(Boolean) resultMap.get("succed")) {
                        this.getView().showConfirm(ResManager.loadResFormat(ResManager.loadKDString("所有分录行已在其他样品确认单中存在，无法提交。\r\n %1", "SrmSampleExamEdit_2", "scm-srm-formplugin"),
                                "SrmSampleListPlugin_1", "scm-srm-formplugin", resultMap.get("message").toString()), MessageBoxOptions.OK);
                        evt.setCancel(true);
                        return;
                    } else if ((Boolean) resultMap.get("hasMsg")) {
                        DynamicObjectCollection entryentity = billObj.getDynamicObjectCollection("entryentity");
                        List indexList = (ArrayList) resultMap.get("indexList");
                        // Rows are removed from the last listed index to the first, so with an
                        // ascending list such as [1, 3], removing row 3 first leaves row 1 where
                        // it was. Submission then goes on with the remaining rows.
                        for (int j = indexList.size() - 1; j >= 0; j--) {
                            int index = (Integer) indexList.get(j);
                            entryentity.remove(index);
                        }
                        this.getView().showConfirm(ResManager.loadResFormat(ResManager.loadKDString("部分分录行已在其他样品确认单中存在，%1。", "SrmSampleExamEdit_3", "scm-srm-formplugin"),
                                "SrmSampleListPlugin_5", "scm-srm-formplugin", resultMap.get("message").toString()), MessageBoxOptions.OK);
                    }
                }
            }
        } else {
            if (key.equals("barsubmit")) {
                // Without category configuration, one aptitude number may be on only one bill with
                // audit status "B". Any such bill blocks submit, and the first bill number found
                // is shown.
                DynamicObject aptitudeno = this.getModel().getDataEntity().getDynamicObject("aptitudeno");
                if (aptitudeno != null) {
                    DynamicObjectCollection hasAptitudeno = QueryServiceHelper.query("srm_sampleexam", "billno", new QFilter[]{
                            new QFilter("aptitudeno.id", "=", aptitudeno.getPkValue()).
                                    and("auditstatus", "=", "B")
                    });
                    if (hasAptitudeno != null && hasAptitudeno.size() > 0) {
                        String existBillNo = hasAptitudeno.get(0).getString("billno");
                        this.getView().showTipNotification(ResManager.loadResFormat(ResManager.loadKDString("已存在提交状态的样品确认单，%1。", "SrmSampleExamEdit_4", "scm-srm-formplugin"),
                                "SrmSampleListPlugin_4", "scm-srm-formplugin", existBillNo));
                        evt.setCancel(true);
                        return;
                    }
                }
            }
        }
    }
}
