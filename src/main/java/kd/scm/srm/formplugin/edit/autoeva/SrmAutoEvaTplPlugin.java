/*
 * Edits an automatic evaluation template: it limits the choices in basedata lookups, builds the
 * combo lists and filter-grid columns from the chosen bill object's metadata, copies scorer rows
 * and grading from a loaded srm_scheme record, sets mandatory flags by execution type, and writes
 * a schedule preview into txtdesc. Field changes reach propertyChanged, which resets or rebuilds
 * the dependent parts; afterBindData repeats the same setup when a record is shown. On save the
 * filter-grid condition is stored twice, as serialized QFilter text and as JSON, and only the JSON
 * copy is read back to restore the grid. The isChanging flag is the only state shared between
 * handlers.
 */
package kd.scm.srm.formplugin.edit.autoeva;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillEditUtil;
import kd.scm.srm.common.autoeva.SrmAutoEvaTplUtil;

/**
 * 自动评估模板编辑插件
 */
public class SrmAutoEvaTplPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    /**
     * True only while a scheme change is being applied, so the istypescorer change that
     * setScorerEntryFromScheme makes does not wipe the scorer rows it is building.
     */
    private boolean isChanging = false;

    @Override
    public void registerListener(EventObject e) {
        // The same listener serves eight basedata fields; beforeF7Select tells them apart by
        // property name.
        super.registerListener(e);
        BasedataEdit grade = (BasedataEdit) getView().getControl("grade");
        grade.addBeforeF7SelectListener(this);
        BasedataEdit indexClass = (BasedataEdit) this.getView().getControl("indexclass");
        indexClass.addBeforeF7SelectListener(this);
        BasedataEdit supplier = (BasedataEdit) this.getView().getControl("supplier");
        supplier.addBeforeF7SelectListener(this);
        BasedataEdit evaindexclass = (BasedataEdit) this.getView().getControl("evaindexclass");
        evaindexclass.addBeforeF7SelectListener(this);
        BasedataEdit evasupplier = (BasedataEdit) this.getView().getControl("evasupplier");
        evasupplier.addBeforeF7SelectListener(this);
        BasedataEdit evacategory = (BasedataEdit) this.getView().getControl("evacategory");
        evacategory.addBeforeF7SelectListener(this);
        BasedataEdit evamaterial = (BasedataEdit) this.getView().getControl("evamaterial");
        evamaterial.addBeforeF7SelectListener(this);
        BasedataEdit evagrade = (BasedataEdit) this.getView().getControl("evagrade");
        evagrade.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The row index matters only for entry fields such as evagrade; the cast assumes every
        // registered lookup opens a list form.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        int rowIndex = beforeF7SelectEvent.getRow();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        // The header grade lookup is blocked with a tip until a header scheme is chosen; when a
        // scheme is present, no filter is added.
        if (StringUtils.equals(fieldKey, "grade")) {
            DynamicObject schemeData = this.getModel().getDataEntity().getDynamicObject("scheme");
            if (schemeData == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择评估方案，再选择分级方案。", "SrmAutoEvaTplPlugin_3", "scm-srm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
            return;
        }
        // The per-row version of the grade check reads the scheme from the same row of evasupentry
        // where the lookup was opened.
        if (StringUtils.equals(fieldKey, "evagrade")) {
            DynamicObjectCollection entryData = this.getModel().getEntryEntity("evasupentry");
            DynamicObject schemeData = entryData.get(rowIndex).getDynamicObject("evascheme");
            if (schemeData == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择评估方案，再选择分级方案。", "SrmAutoEvaTplPlugin_3", "scm-srm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
            return;
        }
        if (StringUtils.equals(fieldKey, "indexclass")) {
            // The helper returns a map whose "succed" flag decides what "message" holds: the
            // QFilter to apply on success, or the tip text on failure, in which case the lookup is
            // cancelled.
            Map<String, Object> resultMap = SrmBillEditUtil.getIndexClassFilterFromScheme(this.getModel());
            if ((boolean) resultMap.get("succed")) {
                showParameter.getListFilterParameter().setFilter((QFilter) resultMap.get("message"));
            } else {
                this.getView().showTipNotification(resultMap.get("message").toString());
                beforeF7SelectEvent.setCancel(true);
            }
            return;
        }
        if (StringUtils.equals(fieldKey, "supplier")) {
            // Suppliers already on entryentity1 are excluded so the same supplier cannot be picked
            // twice; for example, rows holding ids 101 and 205 give the filter id not in [101,
            // 205].
            DynamicObjectCollection supentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity1");
            List<Long> list_supplier = new ArrayList(10);
            for (DynamicObject entry : supentry) {
                if (entry != null) {
                    long supplier = entry.getLong("supplier.id");
                    list_supplier.add(supplier);
                }
            }
            // The filter is added to the existing QFilter list rather than replacing it, and the
            // supplier group standard is applied on top.
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", list_supplier));
            GroupStandardUtil.getSupplierGroupStandard(showParameter);
            return;
        }

        if (StringUtils.equals(fieldKey, "evasupplier")) {
            GroupStandardUtil.getSupplierGroupStandard(showParameter);
            return;
        }

        // There is no return here, but the later checks compare against other keys, so no further
        // branch runs for this field.
        if (StringUtils.equals(fieldKey, "evamaterial")) {
            GroupStandardUtil.getMaterialGroupStandard(showParameter, "srm");
        }

        if (StringUtils.equals(fieldKey, "evacategory")) {
            GroupStandardUtil.getMaterialGroupStandard(showParameter, "srm");
        }

        if (StringUtils.equals(fieldKey, "evaindexclass")) {
            // This branch takes the scheme from the entry's current row in evasupentry, not from
            // the event's row, and builds the index-class filter from that scheme's id.
            int supplierEntryRow = this.getModel().getEntryCurrentRowIndex("evasupentry");
            DynamicObject curModelData = this.getModel().getDataEntity(true);
            DynamicObjectCollection supplierEntry = curModelData.getDynamicObjectCollection("evasupentry");
            long schemeId = SrmCommonUtil.getPkValue(supplierEntry.get(supplierEntryRow).getDynamicObject("evascheme"));
            Map<String, Object> resultMap = SrmBillEditUtil.getIndexClassFilterFromScheme(schemeId);
            if ((boolean) resultMap.get("succed")) {
                showParameter.getListFilterParameter().setFilter((QFilter) resultMap.get("message"));
            } else {
                this.getView().showTipNotification(resultMap.get("message").toString());
                beforeF7SelectEvent.setCancel(true);
            }
            return;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        // Only the save operation is handled; any other operation passes straight to the base
        // class.
        FormOperate oprate = (FormOperate) evt.getSource();
        String operationKey = oprate.getOperateKey();
        if (StringUtils.equalsIgnoreCase("save", operationKey)) {
            // The grid's condition is written to both tag fields before the save continues, so the
            // stored record carries what the user last entered in the grid.
            FilterCondition filterCondition = getFilterCondition();
            saveFilterToText(filterCondition);
            saveConditionToText(filterCondition);
            String repeatnumber = getModel().getDataEntity().getString("repeatnumber");
            // A blank or zero repeat number is stored as 1 before saving.
            if (StringUtils.isBlank(repeatnumber) || Long.parseLong(repeatnumber) == 0) {
                this.getModel().setValue("repeatnumber", 1L);
            }
        }
        super.beforeDoOperation(evt);
    }

    private FilterCondition getFilterCondition() {
        // Reads the live condition held in the filtergridap control's state.
        FilterGrid filterGrid = (FilterGrid) getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        return filterGridState.getFilterCondition();
    }

    /**
     * GridField 的条件信息转换为QFilter，获取序列化文本保存到实体
     * GridField condition information is saved to the entity as QFilter and get the serialized text.
     *
     * @param condition
     */
    private void saveFilterToText(FilterCondition condition) {
        DynamicObject billobject = getModel().getDataEntity().getDynamicObject("billobject");
        // With no bill object, the method returns early and filtertext_tag keeps whatever it held
        // before.
        if (billobject == null) {
            return;
        }
        String number = billobject.getString("number");

        // 创建QFilter
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(number);
        // The QFilter is built against the bill object's entity type, so field keys in the
        // condition resolve against that bill's metadata.
        FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
        filterBuilder.buildFilter();

        QFilter qFilter = filterBuilder.getQFilter();
        String filtertext = null;
        // When the builder yields no QFilter, null is stored, which clears the text field.
        if (qFilter != null) {
            filtertext = qFilter.toSerializedString();
        }
        getModel().setValue("filtertext_tag", filtertext);// 序列化QFilter，保存到实体中。QFilter serialization, saved to entity.
    }

    private void saveConditionToText(FilterCondition filterCondition) {
        // The JSON form keeps the full grid condition so setFilterGridvalue can rebuild the grid
        // later; a null condition clears the field.
        String conditionstr = null;
        if (filterCondition != null) {
            conditionstr = SerializationUtils.toJsonString(filterCondition);
        }
        getModel().setValue("conditiontext_tag", conditionstr);

    }

    public void afterBindData(EventObject e) {
        // Order matters: grid columns and combo items must exist before the saved condition is put
        // back into the grid, and the description is built last from the bound values.
        this.setBillOprationItemsandFilter();
        this.setFilterGridvalue();
        this.setScorerValueType();
        this.setMustInput();
        this.setDesc();
        super.afterBindData(e);
    }

    /**
     * 根据评价对象填充操作、组织、供应商等下拉项及过滤表格
     * Fill the combo items and the filter grid according to the bill object
     */
    private void setBillOprationItemsandFilter() {
        //获取表单实体数据 Getting Form Entity Data
        DynamicObject data = this.getModel().getDataEntity(true);
        //获取当前实体的基本信息 Getting basic information of the current entity
        DynamicObject billentity = data.getDynamicObject("billobject");
        // Without a bill object, no combo items or grid columns are built.
        if (null == billentity)
            return;
        String entityName = billentity.getString("number");
        // op lists the bill's operations; the organisation, supplier and scorer combos list header
        // basedata fields that point at those base entities, material and category combos list
        // entry fields, and timevalue lists the date-time fields.
        this.setOpertionCombListValue(entityName, "op");
        this.setBasedataCombListValue(entityName, "bos_org", "evaorgvalue");
        this.setBasedataCombListValue(entityName, "bd_supplier", "suppliervalue");
        this.setBasedataCombListValue(entityName, "bos_user", "scorervalue");
        this.setEntryBasedataCombListValue(entityName, "bd_material", "materialvalue");
        this.setEntryBasedataCombListValue(entityName, "bd_materialgroup", "categoryvalue");
        this.setDateTimePropCombListValue(entityName, "timevalue");
        this.setFilterGrid(entityName);
    }

    //动态设置grid中过滤的字段
    private void setFilterGrid(String entityNumber) {
        // A blank entity number leaves the grid as it is; otherwise old rows and columns are
        // cleared before the new columns are set, so filters from a previous bill object do not
        // remain.
        if (StringUtils.isNotBlank(entityNumber)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            FilterFieldBuildOption option = new FilterFieldBuildOption();
            List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(entityType, option);
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
            this.clearFilterGrid();
            filterGrid.setEntityNumber(entityNumber);
            filterGrid.setFilterColumns(cols);
            this.getView().updateView("filtergridap");
        }

    }

    /**
     * Resets the form after the bill object or execution type changes: value fields are nulled,
     * every dependent combo is emptied, and the scorer rows are rebuilt from the current scheme.
     */
    private void initPage() {
        this.clearFilterGrid();
        getModel().setValue("op", null);
        getModel().setValue("evaorgvalue", null);
        getModel().setValue("suppliervalue", null);
        getModel().setValue("categoryvalue", null);
        getModel().setValue("materialvalue", null);
        getModel().setValue("timevalue", null);

        // A null item list is passed to each combo; only op, evaorgvalue and suppliervalue are
        // then refreshed with updateView.
        List<ComboItem> combList = null;
        ComboEdit fieldsCombo = (ComboEdit) this.getView().getControl("op");
        fieldsCombo.setComboItems(combList);
        fieldsCombo = (ComboEdit) this.getView().getControl("evaorgvalue");
        fieldsCombo.setComboItems(combList);
        fieldsCombo = (ComboEdit) this.getView().getControl("suppliervalue");
        fieldsCombo.setComboItems(combList);
        fieldsCombo = (ComboEdit) this.getView().getControl("scorervalue");
        fieldsCombo.setComboItems(combList);
        fieldsCombo = (ComboEdit) this.getView().getControl("categoryvalue");
        fieldsCombo.setComboItems(combList);
        fieldsCombo = (ComboEdit) this.getView().getControl("materialvalue");
        fieldsCombo.setComboItems(combList);
        fieldsCombo = (ComboEdit) this.getView().getControl("timevalue");
        fieldsCombo.setComboItems(combList);

        this.getView().updateView("op");
        this.getView().updateView("evaorgvalue");
        this.getView().updateView("suppliervalue");

        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // Each row's fields are nulled before the collection is cleared; setScorerEntryFromScheme
        // then recreates rows, so the entry is refilled whenever a scheme is still set.
        for (DynamicObject entry : entryentity
        ) {
            entry.set("indexclass", null);
            entry.set("scorervaluetype", null);
            entry.set("scorervalue", null);
            entry.set("scorer", null);
            entry.set("scorerweight", null);
        }
        entryentity.clear();
        this.setScorerEntryFromScheme();
        this.getView().updateView("entryentity");
    }

    private void clearFilterGrid() {

        // This assumes the grid state always holds a condition object; its rows are emptied and
        // pushed back before columns and field keys are cleared.
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition condition = filterGridState.getFilterCondition();
        condition.getFilterRow().clear();
        filterGrid.SetValue(condition);
        filterGrid.getFieldColumns().clear();
        filterGrid.getFilterFieldKeys().clear();

    }

    //将实体中保存的过滤条件还原到FilterGrid
    private void setFilterGridvalue() {
        // A blank tag leaves the grid untouched; otherwise the saved JSON is turned back into a
        // FilterCondition and set on the grid.
        Object filterObj = this.getModel().getValue("conditiontext_tag");
        FilterCondition filterCondition = null;
        if (!StringUtils.isBlank(filterObj)) {
            filterCondition = SerializationUtils.fromJsonString(filterObj.toString(), FilterCondition.class);
        }
        if (filterCondition != null) {
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
            filterGrid.SetValue(filterCondition);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first ChangeData is read; its row index is used by the entry-level cases
        // scorervaluetype and evascheme.
        String propertyName = e.getProperty().getName();
        ChangeData[] changedData = e.getChangeSet();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = changedData[0].getNewValue();
        switch (propertyName) {
            // Choosing the srm_evaplan push type forces evamethod to "A".
            case "pushtype":
                if (newValue != null && "srm_evaplan".equals(newValue.toString())) {
                    this.getModel().setValue("evamethod", "A");
                }
                break;
            case "billobject":
                // initPage runs first in every case, so clearing the bill object leaves an empty
                // form; a new value then rebuilds the combos and grid for that bill.
                this.initPage();
                Object value = newValue;
                if (null == value)
                    return;
                this.setBillOprationItemsandFilter();
                break;
            case "exectype":
            // All four cases share the tail below: whatever the branch does, the scorer value
            // types and mandatory flags are recomputed afterwards, and a timerange change does
            // only that.
            case "scheme":
            case "autogetvalue":
            case "timerange":
                if ("scheme".equals(propertyName)) {
                    // The flag is raised around the rebuild so the istypescorer handler returns
                    // early and does not delete the rows being created.
                    this.isChanging = true;
                    this.setScorerEntryFromScheme();
                    this.isChanging = false;
                } else if ("exectype".equals(propertyName)) {
                    Object value2 = newValue;
                    // Changing execution type clears the schedule fields, the bill object and all
                    // value fields, then resets the page; type "2" also forces evamethod to "A".
                    this.getModel().setValue("repeatunit", null);
                    this.getModel().setValue("execmonth", null);
                    this.getModel().setValue("execday", null);
                    this.getModel().setValue("billobject", null);
                    this.getModel().setValue("op", null);
                    this.getModel().setValue("evaorgvalue", null);
                    this.getModel().setValue("suppliervalue", null);
                    this.getModel().setValue("categoryvalue", null);
                    this.getModel().setValue("materialvalue", null);
                    this.getModel().setValue("timevalue", null);
                    this.initPage();
                    if (value2 != null && "2".equals(value2.toString())) {
                        this.getModel().setValue("evamethod", "A");
                    }
                } else if ("autogetvalue".equals(propertyName)) {
                    String pushtype = this.getModel().getDataEntity().getString("pushtype");
                    // The scheme is cleared only for the srm_evaplan_batch push type and only when
                    // auto-get is switched off.
                    if (StringUtils.isNotBlank(pushtype) && "srm_evaplan_batch".equals(pushtype)) {
                        if (newValue != null && !(Boolean) newValue) {
                            this.getModel().setValue("scheme", null);
                        }
                    }
                }
                this.setScorerValueType();
                this.setMustInput();
                break;
            case "scorervaluetype":
                // Type "1" keeps scorer and clears scorervalue, type "2" keeps scorervalue and
                // clears scorer, and any other value, including null, clears both on the changed
                // row.
                if ("1".equals(String.valueOf(newValue))) {
                    this.getModel().setValue("scorervalue", null, rowIndex);
                } else if ("2".equals(String.valueOf(newValue))) {
                    this.getModel().setValue("scorer", null, rowIndex);
                } else {
                    this.getModel().setValue("scorervalue", null, rowIndex);
                    this.getModel().setValue("scorer", null, rowIndex);
                }
                break;
            // repeatnumber falls through to the group below, so every schedule field change
            // regenerates the description.
            case "repeatnumber":

            case "repeatunit":
            case "execmonth":
            case "execday":
            case "exectime":
            case "effectivedate":
            case "expiringdate":
                this.setDesc();
                break;
            case "istypescorer":
                // When isChanging is false, a manual change replaces all scorer rows with one
                // blank row at index 0.
                if (this.isChanging) {
                    return;
                }
                this.getModel().deleteEntryData("entryentity");
                this.getModel().insertEntryRow("entryentity", 0);
                break;
            case "evascheme":
                // Handles a per-row scheme on evasupentry; that row's grade and scorer sub-entries
                // follow the chosen scheme.
                DynamicObject newScheme = (DynamicObject) newValue;

                DynamicObjectCollection supplierEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("evasupentry");
                DynamicObjectCollection subentryentity = supplierEntry.get(rowIndex).getDynamicObjectCollection("evascorerentry");
                // Clearing the scheme clears that row's grade and empties its scorer sub-entries.
                if (newScheme == null) {
                    this.getModel().setValue("evagrade", null, rowIndex);
                    subentryentity.clear();
                    getView().updateView("evascorerentry");
                    return;
                }
                // 获取当前赋值的方案id
                long schemeId = newScheme.getLong("id");

                // The scheme is reloaded in full to read its grade and entry_scorer; if it cannot
                // be loaded, the handler returns and the old sub-entries stay.
                DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "srm_scheme");
                if (schemeObj == null) {
                    return;
                }

                DynamicObject gradeDynamicObject = schemeObj.getDynamicObject("grade");
                if (Objects.nonNull(gradeDynamicObject)) {
                    this.getModel().setValue("evagrade", gradeDynamicObject, rowIndex);
                } else {
                    this.getModel().setValue("evagrade", null, rowIndex);
                }


                DynamicObjectCollection entry_scorer = schemeObj.getDynamicObjectCollection("entry_scorer");
                // The sub-entries are emptied before copying, so picking a scheme again replaces
                // the rows instead of appending; the rows are added straight to the collection, so
                // the view is refreshed explicitly.
                subentryentity.clear();
                for (DynamicObject entryScorerRow : entry_scorer) {
                    DynamicObject indexclass = entryScorerRow.getDynamicObject("indexclass");
                    DynamicObject scorer = entryScorerRow.getDynamicObject("scorer");
                    BigDecimal scorerweight = entryScorerRow.getBigDecimal("scorerweight");

                    DynamicObject newRow = subentryentity.addNew();
                    newRow.set("evaindexclass", indexclass);
                    newRow.set("evascorer", scorer);
                    newRow.set("evascorerweight", scorerweight);

                }
                this.getView().updateView("evascorerentry");
                break;
            default:
                break;
        }
    }

    //换方案时更新评估维度明细
    private void setScorerEntryFromScheme() {
        // Every call deletes the existing scorer rows first, so the entry always ends up matching
        // the current scheme or empty.
        DynamicObject billObj = this.getModel().getDataEntity(true);
        //清除掉原先分录的维度数据
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("entryentity");

        // 获取当前赋值的方案id
        long schemeId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("scheme"));

        // With no scheme, the id is 0 here, so the header grade is cleared and no rows are added.
        if (schemeId == 0L) {
            this.getModel().setValue("grade", null);
            return;
        }

        DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "srm_scheme");
        if (schemeObj == null) {
            return;
        }
        // Copies istypescorer from the scheme; outside a scheme change, isChanging is false when
        // this runs.
        this.getModel().setValue("istypescorer", schemeObj.getBoolean("istypescorer"));

        DynamicObject gradeDynamicObject = schemeObj.getDynamicObject("grade");
        if (Objects.nonNull(gradeDynamicObject)) {
            this.getModel().setValue("grade", gradeDynamicObject);
        } else {
            this.getModel().setValue("grade", null);
        }

        //获取此方案的指标分类和评估人员信息
        DynamicObjectCollection scorerEntries = schemeObj.getDynamicObjectCollection("entry_scorer");
        // A scheme without scorer rows leaves the entry empty after the delete above.
        if (scorerEntries == null || scorerEntries.size() == 0)
            return;
        // Values are collected by row index and created in one batch call; for example, a scheme
        // with three scorer rows gives rows with seq 1, 2 and 3, each with value type "1" and that
        // row's index class, scorer and weight.
        TableValueSetter vs = new TableValueSetter();
        for (int i = 0; i < scorerEntries.size(); i++) {
            DynamicObject entry = scorerEntries.get(i);
            long indexclass = SrmCommonUtil.getPkValue(entry.getDynamicObject("indexclass"));
            long scorer = SrmCommonUtil.getPkValue(entry.getDynamicObject("scorer"));
            BigDecimal scorerweight = entry.getBigDecimal("scorerweight");
            // 按方案顺序设置序号、取值方式、指标分类、评估人及权重
            vs.set("seq", i + 1, i);
            vs.set("scorervaluetype", "1", i);
            vs.set("indexclass", indexclass, i);
            vs.set("scorer", scorer, i);
            vs.set("scorerweight", scorerweight, i);
        }
        model.batchCreateNewEntryRow("entryentity", vs);

    }


    /**
     * New records get no defaults from this plugin.
     */
    public void afterCreateNewData(EventObject e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing the form skips the unsaved-changes check, so no prompt is shown.
        e.setCheckDataChange(false);
    }

    public void setOpertionCombListValue(String entityName, String controlName) {
        IFormView view = this.getView();
        List<ComboItem> combList = this.getOpreateComboItemList(entityName);

        // Unlike the other combo setters, an empty or null list leaves the op combo's existing
        // items in place.
        if (null != combList && combList.size() != 0) {
            ComboEdit fieldsCombo = (ComboEdit) view.getControl(controlName);
            if (null != fieldsCombo) {
                fieldsCombo.setComboItems(combList);
            }

        }
    }

    private List<ComboItem> getOpreateComboItemList(String entityNumber) {
        List<ComboItem> comboList = new ArrayList(16);
        // Each operation is a map with "key", "name" and "type"; the key becomes the combo value.
        List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entityNumber);
        if (dataEntityOperate.size() == 0)
            return comboList;

        Set<String> removeOpType = this.getRemoveOpType();
        LocaleString localeString = null;
        for (Map<String, Object> operate : dataEntityOperate) {
            String key = (String) operate.get("key");
            Object name = operate.get("name");
            String type = (String) operate.get("type");
            // Operations whose type is in the exclusion set, or that have no name, are left out.
            if (!removeOpType.contains(type) && name != null) {
                localeString = new LocaleString(ResManager.loadKDString("未命名操作", "SrmAutoEvaTplPlugin_13", "scm-srm-formplugin", new Object[0]));
                // A map name is read as locale-to-text pairs and becomes a multi-language label;
                // any other value is used as plain text.
                if (name instanceof Map) {
                    Map<String, String> lname = (Map<String, String>) name;
                    localeString = LocaleString.fromMap(lname);
                } else {
                    localeString = new LocaleString(name.toString());
                }
                comboList.add(new ComboItem(localeString, key));
            }
        }
        return comboList;
    }

    private Set<String> getRemoveOpType() {
        // The operation types listed here never appear in the op combo; membership is checked once
        // per operation in getOpreateComboItemList.
        Set<String> removeOpType = new HashSet(16);
        removeOpType.add("importexport_userset");
        removeOpType.add("reset");
        removeOpType.add("importtemplatelist");
        removeOpType.add("exportdetails");
        removeOpType.add("exportlistdownload");
        removeOpType.add("exportlist_expt");
        removeOpType.add("exportlist");
        removeOpType.add("importdetails");
        removeOpType.add("importdata");
        removeOpType.add("importtemplate");
        removeOpType.add("newimporttemplate");
        removeOpType.add("returndata");
        removeOpType.add("delete");
        removeOpType.add("last");
        removeOpType.add("next");
        removeOpType.add("previous");
        removeOpType.add("first");
        removeOpType.add("viewapprovalrecord");
        removeOpType.add("imagereview");
        removeOpType.add("viewapprovalrecord");
        removeOpType.add("viewflowchart");
        removeOpType.add("imagereview");
        removeOpType.add("trackall");
        removeOpType.add("trackup");
        removeOpType.add("trackdown");
        removeOpType.add("draw");
        removeOpType.add("view");
        removeOpType.add("copy");
        removeOpType.add("modify");
        removeOpType.add("new");
        removeOpType.add("exportentry");
        removeOpType.add("switchentryview");
        removeOpType.add("configuregrid");
        removeOpType.add("batchcopyentry");
        removeOpType.add("moveentrydown");
        removeOpType.add("moveentryup");
        removeOpType.add("lastentry");
        removeOpType.add("nextentry");
        removeOpType.add("previousentry");
        removeOpType.add("firstentry");
        removeOpType.add("importentry");
        removeOpType.add("insertentry");
        removeOpType.add("copyentryrow");
        removeOpType.add("deleteentry");
        removeOpType.add("newentry");
        removeOpType.add("option");
        removeOpType.add("print");
        removeOpType.add("tda");
        removeOpType.add("tdahistory");
        removeOpType.add("batchfillentry");
        removeOpType.add("rowstatusconvert");
        removeOpType.add("viewbillrelation");
        removeOpType.add("batchfillentry");
        removeOpType.add("printsetting");
        removeOpType.add("printpreview");
        removeOpType.add("openform");
        removeOpType.add("showinvoice");
        removeOpType.add("refresh");
        removeOpType.add("close");
        removeOpType.add("showinvoice");
        removeOpType.add("mobtoolbarselect");
        removeOpType.add("mobtoolbarcancel");
        return removeOpType;
    }

    private void setBasedataCombListValue(Object entityName, String basedataName, String comboName) {
        // A null entity name leaves the combo unchanged; otherwise its items are always replaced,
        // possibly with an empty list.
        if (entityName == null)
            return;
        ComboEdit fieldsCombo = (ComboEdit) this.getView().getControl(comboName);
        List<ComboItem> combList = new ArrayList(10);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName.toString());
        DataEntityPropertyCollection properties = entityType.getProperties();
        // Only header-level basedata fields are checked; for example, a header field "org" that
        // references bos_org becomes an item with value "org".
        for (IDataEntityProperty property : properties) {
            if (property instanceof BasedataProp) {
                String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                String name = property.getName();
                String localeValue = property.getDisplayName().getLocaleValue();
                if (baseEntityId.equals(basedataName)) {
                    combList.add(new ComboItem(new LocaleString(localeValue), name));
                }
            }
        }
        fieldsCombo.setComboItems(combList);
    }

    private void setEntryBasedataCombListValue(Object entityName, String basedataName, String comboName) {
        if (entityName == null)
            return;
        ComboEdit fieldsCombo = (ComboEdit) this.getView().getControl(comboName);
        List<ComboItem> combList = new ArrayList(10);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName.toString());
        DataEntityPropertyCollection properties = entityType.getProperties();
        for (IDataEntityProperty property : properties) {
            // Each entry property is turned into a dynamic object named "entity.entry" to reach
            // that entry's own fields.
            if (property instanceof EntryProp) {
                String name = property.getName();
                DynamicObject entry = ORMUtil.newDynamicObject(entityName.toString() + "." + name);
                DataEntityPropertyCollection entryProperties = entry.getDataEntityType().getProperties();
                for (IDataEntityProperty entryProperty : entryProperties) {
                    if (entryProperty instanceof BasedataProp) {
                        String baseEntityId = ((BasedataProp) entryProperty).getBaseEntityId();
                        String entryPropertyName = entryProperty.getName();
                        String localeValue = entryProperty.getDisplayName().getLocaleValue();
                        if (StringUtils.isNotBlank(baseEntityId) && baseEntityId.equals(basedataName)) {
                            // The value is prefixed with the entry name, so a field material in an
                            // entry named billentry is stored as "billentry.material".
                            combList.add(new ComboItem(new LocaleString(localeValue), name + "." + entryPropertyName));
                        }
                    }
                }
            }
        }
        fieldsCombo.setComboItems(combList);
    }

    private void setDateTimePropCombListValue(Object entityName, String comboName) {
        if (entityName == null)
            return;
        ComboEdit fieldsCombo = (ComboEdit) this.getView().getControl(comboName);
        List<ComboItem> combList = new ArrayList(10);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName.toString());
        DataEntityPropertyCollection properties = entityType.getProperties();
        // Every header date-time field is offered, labelled with its display name.
        for (IDataEntityProperty property : properties) {
            if (property instanceof DateTimeProp) {
                String name = property.getName();
                String localeValue = property.getDisplayName().getLocaleValue();
                combList.add(new ComboItem(new LocaleString(localeValue), name));
            }
        }
        fieldsCombo.setComboItems(combList);
    }

    private void setScorerValueType() {
        ComboEdit fieldsCombo = (ComboEdit) this.getView().getControl("scorervaluetype");
        List<ComboItem> combList = new ArrayList(10);
        String exectype = this.getModel().getDataEntity().getString("exectype");
        // "Specified person" is always offered; "take person from the bill object" is added only
        // when exectype is "2".
        combList.add(new ComboItem(new LocaleString(ResManager.loadKDString("指定具体人员", "SrmAutoEvaTplPlugin_1", "scm-srm-formplugin", new Object[0])), "1"));
        if ("2".equals(exectype))
            combList.add(new ComboItem(new LocaleString(ResManager.loadKDString("从单据对象中取人员", "SrmAutoEvaTplPlugin_2", "scm-srm-formplugin", new Object[0])), "2"));
        fieldsCombo.setComboItems(combList);
    }

    private void setMustInput() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String exectype = dataEntity.getString("exectype");
        // A blank execution type leaves every mandatory flag as it was.
        if (StringUtils.isBlank(exectype))
            return;
        FieldEdit op = (FieldEdit) this.getControl("op");
        FieldEdit evaorgvalue = (FieldEdit) this.getControl("evaorgvalue");
        FieldEdit suppliervalue = (FieldEdit) this.getControl("suppliervalue");
        FieldEdit timevalue = (FieldEdit) this.getControl("timevalue");
        FieldEdit repeatnumber = (FieldEdit) this.getControl("repeatnumber");
        FieldEdit repeatunit = (FieldEdit) this.getControl("repeatunit");
        FieldEdit execmonth = (FieldEdit) this.getControl("execmonth");
        FieldEdit execday = (FieldEdit) this.getControl("execday");
        FieldEdit exectime = (FieldEdit) this.getControl("exectime");
        FieldEdit startdate = (FieldEdit) this.getControl("startdate");
        FieldEdit enddate = (FieldEdit) this.getControl("enddate");
        FieldEdit grade = (FieldEdit) this.getControl("grade");

        DynamicObject schemeid = dataEntity.getDynamicObject("scheme");

        // The grade is mandatory exactly when the chosen scheme has synsupgrade set, and optional
        // when no scheme is chosen.
        if(schemeid != null ){
            boolean synsupgrade = schemeid.getBoolean("synsupgrade");
            grade.setMustInput(synsupgrade);
        }else {
            grade.setMustInput(false);
        }


        // Type "1" makes the schedule fields mandatory; execmonth is mandatory only when
        // repeatunit is "1", and the operation and organisation values become optional.
        if (exectype.equals("1")) {
            repeatnumber.setMustInput(true);
            repeatunit.setMustInput(true);
            execday.setMustInput(true);
            exectime.setMustInput(true);

            String repeatunitvalue = dataEntity.getString("repeatunit");
            if (StringUtils.isNotBlank(repeatunitvalue) && repeatunitvalue.equals("1")) {
                execmonth.setMustInput(true);
            } else {
                execmonth.setMustInput(false);
            }
            op.setMustInput(false);
            evaorgvalue.setMustInput(false);
            boolean autogetvalue = dataEntity.getBoolean("autogetvalue");
            // Supplier and time values are mandatory only when values are fetched automatically.
            if (autogetvalue) {
                suppliervalue.setMustInput(true);
                timevalue.setMustInput(true);
            } else {
                suppliervalue.setMustInput(false);
                timevalue.setMustInput(false);
            }
            String timerange = dataEntity.getString("timerange");
            // Start and end dates are mandatory only when timerange is "1".
            if (StringUtils.isNotBlank(timerange) && timerange.equals("1")) {
                startdate.setMustInput(true);
                enddate.setMustInput(true);
            } else {
                startdate.setMustInput(false);
                enddate.setMustInput(false);
            }
        } else {
            // Any other type turns off the schedule flags and requires operation, organisation and
            // supplier values; timevalue keeps its previous flag.
            repeatnumber.setMustInput(false);
            repeatunit.setMustInput(false);
            execday.setMustInput(false);
            exectime.setMustInput(false);
            execmonth.setMustInput(false);
            startdate.setMustInput(false);
            enddate.setMustInput(false);
            op.setMustInput(true);
            evaorgvalue.setMustInput(true);
            suppliervalue.setMustInput(true);
        }
    }

    /**
     * Builds the preview text: the first run time, the repeat cycle, and the next ten run times,
     * each marked when it falls after the expiry date.
     */
    private String getDesc() {
        StringBuilder desc = new StringBuilder();
        desc.append(ResManager.loadKDString("当前模板首次执行时间为：", "SrmAutoEvaTplPlugin_4", "scm-srm-formplugin", new Object[0]));

        DynamicObject dataEntity = this.getModel().getDataEntity();
        //评估计划日期
        Date startTime = SrmAutoEvaTplUtil.getStartTime(dataEntity);
        String repeatunit = this.getModel().getDataEntity().getString("repeatunit");
        // Repeat unit "4" returns fixed quarterly text before the start time is even checked.
        if (StringUtils.isNotBlank(repeatunit) && repeatunit.equals("4")) {
            return ResManager.loadKDString("每季度最后一天触发一次。", "SrmAutoEvaTplPlugin_9", "scm-srm-formplugin", new Object[0]);
        }
        // With no start time, the description becomes empty.
        if (startTime == null) {
            return "";
        }
        // 日
        int execday = dataEntity.getInt("execday");
        // 时分秒，单位秒
        int exectime = dataEntity.getInt("exectime");
        // 小时
        int exechour = exectime / 60 / 60;
        //分
        int execminute = exectime / 60 % 60;
        // 秒
        int execsecond = exectime % 60;
        // 填充时分秒
        startTime.setHours(exechour);
        // These calls change the Date object returned by SrmAutoEvaTplUtil in place.
        startTime.setMinutes(execminute);
        startTime.setSeconds(execsecond);

        //初始化计划评估时间描述
        String startTimeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startTime);
        desc.append(startTimeStr);

        desc.append(ResManager.loadKDString("，", "SrmAutoEvaTplPlugin_14", "scm-srm-formplugin", new Object[0]));

        //间隔时间描述
        int repeatnumber = dataEntity.getInt("repeatnumber");
        String unit = "";
        if (StringUtils.isNotBlank(repeatunit) && repeatunit.equals("1")) {
            //年
            unit = ResManager.loadKDString("年", "SrmAutoEvaTplPlugin_6", "scm-srm-formplugin", new Object[0]);
        } else if (StringUtils.isNotBlank(repeatunit) && repeatunit.equals("2")) {
            //月
            unit = ResManager.loadKDString("月", "SrmAutoEvaTplPlugin_7", "scm-srm-formplugin", new Object[0]);
        } else if (StringUtils.isNotBlank(repeatunit) && repeatunit.equals("3")) {
            //日
            unit = ResManager.loadKDString("日", "SrmAutoEvaTplPlugin_8", "scm-srm-formplugin", new Object[0]);
        }
        // 重复周期
        String cycle = "";
        // When repeatnumber is 0 or the unit is blank, the method returns the empty cycle, so the
        // text built so far is dropped and txtdesc becomes empty.
        if (repeatnumber != 0 && StringUtils.isNotBlank(unit)) {
            cycle = repeatnumber + unit;
            // The cycle, for example "2" plus the month unit, is substituted for %1 in the
            // localized pattern.
            desc.append(ResManager.loadResFormat(ResManager.loadKDString("每%1重复触发一次。", "SrmAutoEvaTplPlugin_10", "scm-srm-formplugin", new Object[0]), "SrmAutoEvaTplPlugin_10", "bos-srm-formplugin", new Object[]{cycle}));
            // 生效时间
            Date effectivedate = null;
            // 失效时间
            Date expiringdate = null;

            //重复执行时间描述

            // 换行
            desc.append(System.getProperty("line.separator"));
            // 执行时间描述，最近十次
            effectivedate = this.getModel().getDataEntity().getDate("effectivedate");

            desc.append(ResManager.loadKDString("依据配置,预计最近十次执行时间：", "SrmAutoEvaTplPlugin_11", "scm-srm-formplugin", new Object[0]));

            expiringdate = this.getModel().getDataEntity().getDate("expiringdate");
            // 换行
            desc.append(System.getProperty("line.separator"));

            // The first time is moved forward one cycle at a time until it is later than now; for
            // example, a start 25 days ago with a 10-day cycle moves three times and ends 5 days
            // ahead.
            while (TimeServiceHelper.now().after(startTime)) {

                // 走到这一步说明首次执行时间已经过期了
                if ("1".equals(repeatunit)) {
                    // 按年
                    startTime = KDDateUtils.addYears(startTime, repeatnumber);
                } else if ("2".equals(repeatunit)) {
                    // 按月
                    startTime = KDDateUtils.addMonths(startTime, repeatnumber);
                } else if ("3".equals(repeatunit)) {
                    // 按日
                    startTime = KDDateUtils.addDays(startTime, repeatnumber);
                }
            }

            // For year and month cycles, execday 32 sets the date to the last day of that month,
            // for example day 30 in a 30-day month.
            if (execday == 32 && !("3".equals(repeatunit))) {
                Calendar calendar = Calendar.getInstance();   //  获取系统当前时间
                calendar.setTime(startTime);    //  设置当前日期
                int actualMaximum = calendar.getActualMaximum(Calendar.DATE);   //  获取 当前月最大天数
                //设置当前天数
                startTime.setDate(actualMaximum);
            }


            desc.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startTime));
            // A run after expiringdate is still listed, but marked as outside the validity period.
            if (expiringdate != null && expiringdate.before(startTime)) {
                desc.append(ResManager.loadKDString("（在有效期外，预计不予执行）", "SrmAutoEvaTplPlugin_12", "scm-srm-formplugin", new Object[0]));
            }
            // 换行
            desc.append(System.getProperty("line.separator"));
            // Nine more steps, plus the first time above, give ten listed times; each step starts
            // from the previous, already month-end-adjusted date.
            for (int i = 0; i < 9; i++) {
                if (StringUtils.isNotBlank(repeatunit) && repeatunit.equals("3")) {//按天
                    startTime = KDDateUtils.addDays(startTime, repeatnumber);
                } else if (StringUtils.isNotBlank(repeatunit) && repeatunit.equals("2")) {//按月
                    startTime = KDDateUtils.addMonths(startTime, repeatnumber);
                } else if (StringUtils.isNotBlank(repeatunit) && repeatunit.equals("1")) {//按年
                    startTime = KDDateUtils.addYears(startTime, repeatnumber);
                }
                // 如果不是按天，execday为32表示月底，设置为当月实际的最后一天
                if (execday == 32 && !("3".equals(repeatunit))) {
                    Calendar calendar = Calendar.getInstance();   //  获取系统当前时间
                    calendar.setTime(startTime);    //  设置当前日期
                    int actualMaximum = calendar.getActualMaximum(Calendar.DATE);   //  获取 当前月最大天数
                    //设置当前天数
                    startTime.setDate(actualMaximum);
                }

                desc.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startTime));
                if (expiringdate != null && expiringdate.before(startTime)) {
                    desc.append(ResManager.loadKDString("（在有效期外，预计不予执行）", "SrmAutoEvaTplPlugin_12", "scm-srm-formplugin", new Object[0]));
                }
                // 换行
                desc.append(System.getProperty("line.separator"));
            }
            return desc.toString();
        }

        return cycle;
    }

    private void setDesc() {
        // Recomputed after binding and after each schedule field change, so the preview follows
        // the current values.
        this.getModel().setValue("txtdesc", getDesc());
    }
}
