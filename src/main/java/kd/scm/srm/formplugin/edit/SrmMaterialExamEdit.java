/*
 * Edit-form plugin for the material exam bill (saved as srm_materialexam), which keeps header and
 * entry fields consistent and narrows the F7 pick lists. A supplier change resets the aptitude
 * number and the type/certification fields. An aptitude change resets categories. Picking a
 * material fills an empty category on its row. Changing a category clears the row's material,
 * unless the category was filled by a material pick; the page cache key "setcategory" carries the
 * row index between those two steps. Before submit, the plugin checks for bills that already exist
 * with the same aptitude or categories.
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
 * Also serves as the F7 listener that registerListener attaches to the category, material, unit
 * and aptitudeno fields.
 */
public class SrmMaterialExamEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propertyName = args.getProperty().getName();
        // Only the first entry of the change set is read, so the entry-level branches act on one
        // row per event.
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        switch (propertyName) {
            case "org":
            case "supplier":
                SrmBillEditUtil.setAptitudeNo(getModel(), "ismaterial", "hasmaterial");
                // Org and supplier both recompute the aptitude number, but only a supplier change
                // also resets type and certifiapply.
                if (propertyName.equals("supplier")) {
                    updateType();
                }
                break;
            case "aptitudeno":
                SrmBillEditUtil.setCategory((AbstractFormDataModel) this.getModel());
                break;
            case "category": {
                // The material branch puts a row index here just before it auto-fills a category.
                String setcategoryindex = this.getView().getPageCache().get("setcategory");
                // Example: the user picks a material on row 2 with no category, so the cache holds
                // "2" and the category is set. This event then sees 2 == 2 and keeps the material.
                // If the user later changes row 2's category by hand, the cache is null and the
                // material is cleared.
                if ((setcategoryindex == null) || ((rowIndex != Integer.parseInt(setcategoryindex)))) {
                    this.getModel().setValue("material", null, rowIndex);
                }
                // Cleared on every category change, so the marker only protects the one change
                // that the material pick triggered.
                this.getView().getPageCache().put("setcategory", null);
                break;
            }
            case "material": {
                DynamicObject data = this.getModel().getDataEntity(true);
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
                DynamicObject entryRstmaterial = entrys.get(rowIndex);
                DynamicObject material = entryRstmaterial.getDynamicObject("material");
                if (material != null) {
                    Long materialId = material.getLong("id");

                    // Looks up the material's group through the group-detail table. queryOne
                    // returns a single row, so only one group is used even if the material belongs
                    // to several.
                    DynamicObject materialDyo = QueryServiceHelper.queryOne("bd_materialgroupdetail", "group.id",
                            new QFilter[] { new QFilter("material.id", "=", materialId) });
                    if (materialDyo != null) {
                        Long groupId = materialDyo.getLong("group.id");
                        DynamicObject mateGroup = BusinessDataServiceHelper.loadSingle("bd_materialgroup",
                                "fullname,masterid,name,number", new QFilter[] { new QFilter("id", "=", groupId) });
                        Object category = this.getModel().getValue("category", rowIndex);
                        // An existing category is never overwritten; only an empty one is filled
                        // from the material's group.
                        if (category == null) {
                            // Must be stored before setValue, so the category change it triggers
                            // recognises this row and does not clear the material just chosen.
                            this.getView().getPageCache().put("setcategory", String.valueOf(rowIndex));
                            this.getModel().setValue("category", mateGroup, rowIndex);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Derives the bill type from the supplier. With no certification apply and a regtype other
     * than "0", type becomes "1" and certifiapply is cleared. In every other case type is "0" and
     * the supplier's certifiapply id is copied, which is null when regtype is "0" and the supplier
     * has none.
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
                this.getModel().setValue("certifiapply_id",
                        certifiapply != null ? supplier.getDynamicObject("certifiapply").getLong("id") : null);
            }
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit fieldEdit = this.getView().getControl("category");
        fieldEdit.addBeforeF7SelectListener(this);
        fieldEdit = this.getView().getControl("material");
        fieldEdit.addBeforeF7SelectListener(this);

        // 只显示辅助计量单位。
        BasedataEdit unit = this.getView().getControl("unit");
        // The unit field uses a method reference to the same beforeF7Select, so it is handled by
        // the "unit" branch below.
        unit.addBeforeF7SelectListener(this::beforeF7Select);

        BasedataEdit aptitudeno = this.getControl("aptitudeno");
        aptitudeno.addBeforeF7SelectListener(this);
        // Cancels the default detail view of the aptitude number and opens the srm_aptitudeexam
        // form for the same primary key instead.
        aptitudeno.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(
                    BaseDataViewDetailUtil.buildShowParam(beforeF7ViewDetailEvent.getPkId(), "srm_aptitudeexam", "srm_aptitudeexam"));
        });

        SrmCommUtil.addAptitudeNoBeforeF7Listener(this);
        SrmCommUtil.addValidatePreValueBeforeF7Listener(this, "supplier", "org");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

        // Dispatches on the field whose F7 list is about to open; each branch only edits the
        // list's filter or cancels the opening.
        String key = event.getProperty().getName();
        IEntryOperate entryOp = this.getModel();
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        switch (key) {
            case "category":
                GroupStandardUtil.getMaterialGroupStandard(showParameter, "srm");
                // The aptitude filter is applied only when an aptitude number is set; without one,
                // the list keeps just the group standard and the optional level filter.
                if (this.getModel().getDataEntity().getDynamicObject("aptitudeno") != null) {
                    Map<String, Object> resultMap = SrmBillEditUtil.getAptitudeCategoryFilter(this.getModel());
                    if ((boolean) resultMap.get("succed")) {
                        // setFilter replaces the list's main filter with the QFilter returned
                        // under "message" when "succed" is true.
                        showParameter.getListFilterParameter().setFilter((QFilter) resultMap.get("message"));
                        Long aptitudeId = SrmCommonUtil
                                .getPkValue(this.getModel().getDataEntity().getDynamicObject("aptitudeno"));
                        // Categories already used by srm_materialexam entries for the same
                        // aptitude are excluded, so one category is not examined twice under one
                        // aptitude.
                        Set<Long> categoryIdList = SrmCommUtil.getEntryCategory("srm_materialexam", aptitudeId);
                        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", categoryIdList));
                    } else {
                        // On failure "message" holds text, not a filter; the tip is shown and the
                        // list does not open.
                        this.getView().showTipNotification(resultMap.get("message").toString());
                        event.setCancel(true);
                    }
                }
                if (SrmCategoryConfigUtil.isCategory(org)) {
                    String level = SrmCategoryConfigUtil.getCategoryLeve(org);
                    // The level filter is added only for a non-empty level string and needs a
                    // numeric value, since Integer.valueOf throws otherwise.
                    if ((level != null) && (!level.equals(""))) {
                        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
                        formShowParameter.getListFilterParameter().getQFilters()
                                .add(new QFilter("level", "=", Integer.valueOf(level)));
                    }
                }

                break;
            case "material":
                GroupStandardUtil.getMaterialGroupStandard(showParameter, "srm");
                // Uses the category of the row the F7 opens on (event.getRow()), not the current
                // row.
                DynamicObject obj = entryOp.getEntryRowEntity("entryentity", event.getRow())
                        .getDynamicObject("category");
                DynamicObject aptitudeNo = this.getModel().getDataEntity().getDynamicObject("aptitudeno");
                // There are four cases. With an aptitude and category configuration on the org,
                // the filter uses category plus aptitude, or the aptitude alone when the row has
                // no category. Without both, the filter uses only the row's category, and no
                // category leaves the list unfiltered apart from the group standard.
                if ((aptitudeNo != null) && SrmCategoryConfigUtil.isCategory(org)) {
                    if (obj != null) {
                        Long aptitudeId = this.getModel().getDataEntity().getDynamicObject("aptitudeno")
                                .getLong("id");
                        QFilter qfilter = SrmBillEditUtil.getMaterialFilter("srm_materialexam", obj, aptitudeId);
                        showParameter.getListFilterParameter().setFilter(qfilter);
                    } else {
                        Long aptitudeId = this.getModel().getDataEntity().getDynamicObject("aptitudeno")
                                .getLong("id");
                        QFilter qfilter = SrmBillEditUtil.getMaterialFilter("srm_materialexam", aptitudeId);
                        showParameter.getListFilterParameter().setFilter(qfilter);
                    }
                } else {
                    if (obj != null) {
                        QFilter qfilter = SrmBillEditUtil.getMaterialFilter(obj);
                        showParameter = (ListShowParameter) event.getFormShowParameter();
                        showParameter.getListFilterParameter().setFilter(qfilter);
                    }
                }
                break;
            case "unit": {
                // Unlike the material branch, this branch reads the entry's current row, not the
                // row carried by the event.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
                // A unit can only be chosen after a material, so the list is cancelled with a tip
                // when the row has none.
                if (Objects.isNull(material)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择物料信息。", "SrmMaterialExamEdit_01",
                            "scm-srm-formplugin", new Object[] {}));
                    event.setCancel(Boolean.TRUE);
                    break;
                }
                // When the material has no base unit, no unit filter is set and the list shows all
                // units.
                if (Objects.nonNull(material.getDynamicObject("baseunit"))) {
                    long srcmuId = material.getDynamicObject("baseunit").getLong("id");
                    Long materialMasterId = (Long) material.getPkValue();
                    // Asks for the units tied to this material and its base unit, so that only
                    // those ids remain in the list.
                    List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(materialMasterId, srcmuId, "1");
                    QFilter qFilter = new QFilter("id", "in", unitIds);
                    ListShowParameter showParameter1 = (ListShowParameter) event.getFormShowParameter();
                    showParameter1.getListFilterParameter().setFilter(qFilter);
                }
                break;
            }
            case "aptitudeno": {
                // The aptitude list is filtered only when a supplier and an org are set and the
                // org has no category configuration; otherwise it opens unfiltered.
                if (this.getModel().getValue("supplier") == null || SrmCategoryConfigUtil.isCategory(org)
                        || !Objects.nonNull(org)) {
                    break;
                }
                long supplier = this.getModel().getDataEntity().getLong("supplier.id");
                // Collects the aptitude ids of material exam bills with audit status "B" for the
                // same supplier and org; these are hidden from the list.
                DynamicObjectCollection sampleexamcol =
                        QueryServiceHelper.query("srm_materialexam", "aptitudeno.id", new QFilter[] {
                                new QFilter("auditstatus", "=", "B").and("supplier.id", "=", supplier)
                                        .and("org.id", "=", org.getPkValue())});
                // The set removes duplicates when several bills share one aptitude id.
                Set<Long> idSet = new HashSet<>(16);
                for (DynamicObject sampleexam : sampleexamcol) {
                    long aptitudenoId = sampleexam.getLong("aptitudeno.id");
                    idSet.add(aptitudenoId);
                }
                QFilter qFilter = new QFilter("id", "not in", idSet);
                ListShowParameter showParameter1 = (ListShowParameter) event.getFormShowParameter();
                showParameter1.getListFilterParameter().setFilter(qFilter);
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (SrmCategoryConfigUtil.isCategory(org)) {
            if (key.equals("barsubmit") && (this.getModel().getDataEntity(true).getDynamicObject("aptitudeno") != null)) {
                DynamicObject billObj = this.getModel().getDataEntity(true);
                Long aptitudeNoId = billObj.getDynamicObject("aptitudeno").getLong("number");
                // The result map reports "succed" and "hasMsg", a "message" text and, on partial
                // overlap, the "indexList" of rows to drop.
                Map<String, Object> resultMap = SrmBillVerifyUtil.verifySubmitedCategory("5", aptitudeNoId, billObj);
                if (!(boolean) resultMap.get("succed")) {
                    this.getView().showConfirm(ResManager.loadResFormat(
                            ResManager.loadKDString("所有分录行已在其他物料试用单中存在，无法提交。\r\n %1",
                                    "SrmMaterialExamEdit_2", "scm-srm-formplugin", new Object[] {}),
                            "SrmMaterialListPlugin_1", "scm-srm-formplugin",
                            new Object[] {resultMap.get("message").toString()}), MessageBoxOptions.OK);
                    // When every row overlaps another bill, submit is cancelled after the message.
                    evt.setCancel(true);
                    return;
                } else if ((boolean) resultMap.get("hasMsg")) {
                    DynamicObjectCollection entryentity = billObj.getDynamicObjectCollection("entryentity");
                    List<Integer> indexList = (ArrayList<Integer>) resultMap.get("indexList");
                    // Rows are removed from the highest index down, so earlier removals don't
                    // shift the rows still to be removed. For indexList [1, 3], row 3 goes first
                    // and then row 1. Submit then continues with the remaining rows.
                    for (int j = indexList.size() - 1; j >= 0; j--) {
                        int index = indexList.get(j);
                        entryentity.remove(index);
                    }
                    this.getView().showConfirm(ResManager.loadResFormat(
                            ResManager.loadKDString("部分分录行已在其他物料试用单中存在，%1。", "SrmMaterialExamEdit_3",
                                    "scm-srm-formplugin", new Object[] {}),
                            "SrmMaterialListPlugin_5", "scm-srm-formplugin",
                            new Object[] {resultMap.get("message").toString()}), MessageBoxOptions.OK);
                }
            }
        } else if (key.equals("barsubmit")) {
            DynamicObject aptitudeno = this.getModel().getDataEntity().getDynamicObject("aptitudeno");
            if (aptitudeno != null) {
                DynamicObjectCollection hasAptitudeno =
                        QueryServiceHelper.query("srm_materialexam", "billno", new QFilter[] {
                                new QFilter("aptitudeno.id", "=", aptitudeno.getPkValue()).and("auditstatus", "=", "B")});
                // Only the first matching bill number is shown, even if several bills use this
                // aptitude.
                if (hasAptitudeno != null && hasAptitudeno.size() > 0) {
                    String existBillNo = hasAptitudeno.get(0).getString("billno");
                    this.getView().showTipNotification(ResManager.loadResFormat(
                            ResManager.loadKDString("已存在提交状态的物料试用单“%1”。", "SrmMaterialExamEdit_4",
                                    "scm-srm-formplugin", new Object[] {}),
                            "SrmMaterialListPlugin_4", "scm-srm-formplugin", new Object[] {existBillNo}));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

}
