/*
 * Backs the edit form of a group evaluation plan bill. It registers itself as the pre-lookup
 * listener on many basedata fields, so that beforeF7Select can filter, lock or cancel each lookup
 * by field name. propertyChanged keeps dependent data in line: a new type, evaluation method or
 * scheme clears or refills fields and entries, and setVisibleAndEnable shows or requires the
 * validity dates from the type, group grade and schemes. Before save or submit, names are trimmed
 * and duplicate materials removed; after some operations, materials are batch filled or the
 * terminate page opens. The two boolean fields stop handlers from reacting to values this class
 * writes itself.
 */
package kd.scm.srm.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillEditUtil;

/**
 * 集团评估方案的单据编辑插件
 */
public class SrmGroupEvaPlanEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Set to false only while the supplier branch of propertyChanged clears a duplicate it just
     * found, so the change event raised by that clearing returns at once and is not checked again.
     */
    private boolean isFirstChange = true;
    /**
     * Set to true only while setScorerEntryFromScheme runs; that method writes istypescorer, and
     * while this flag is set the istypescorer branch skips its reset of entry_scorer, so the rows
     * just loaded from the scheme are kept.
     */
    private boolean isChanging = false;
    /**
     * Key of the evaluation method combo, whose options come from setEvamethod; the value "B" is
     * the one that makes category and material required and keeps material sub-rows.
     */
    private static final String EVAMETEOD = "evamethod";
    /**
     * Material sub-entry nested under each row of entryentity; it is read and changed directly on
     * the data entity, so each change is followed by updateView on this key.
     */
    private static final String SUBENTRY = "subentryentity";
    /**
     * Operation key handled in afterDoOperation once the operation succeeds.
     */
    private static final String BATCHFILLMATERIAL = "batchfillmaterial";

    /**
     * 控件注册监听
     *
     * @param e EventObject
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);

        // Every key registered here must exist on the form as a basedata field; all of them lead
        // into beforeF7Select, which tells them apart by property name.
        BasedataEdit scheme = (BasedataEdit) this.getView().getControl("scheme");
        scheme.addBeforeF7SelectListener(this);

        BasedataEdit supplier = (BasedataEdit) this.getView().getControl("supplier");
        supplier.addBeforeF7SelectListener(this);

        BasedataEdit grade = (BasedataEdit) this.getView().getControl("grade");
        grade.addBeforeF7SelectListener(this);

        BasedataEdit indexClass = (BasedataEdit) this.getView().getControl("indexclass");
        indexClass.addBeforeF7SelectListener(this);

        BasedataEdit scorer = (BasedataEdit) this.getView().getControl("scorer");
        scorer.addBeforeF7SelectListener(this);

        BasedataEdit evaperson = (BasedataEdit) this.getView().getControl("evaperson");
        evaperson.addBeforeF7SelectListener(this);

        BasedataEdit material = (BasedataEdit) this.getView().getControl("material");
        material.addBeforeF7SelectListener(this);

        BasedataEdit category = (BasedataEdit) this.getView().getControl("category");
        category.addBeforeF7SelectListener(this);

        BasedataEdit evamaterial = (BasedataEdit) this.getView().getControl("evamaterial");
        evamaterial.addBeforeF7SelectListener(this);

        BasedataEdit evacategory = (BasedataEdit) this.getView().getControl("evacategory");
        evacategory.addBeforeF7SelectListener(this);

        BasedataEdit evasupplier = (BasedataEdit) this.getView().getControl("evasupplier");
        evasupplier.addBeforeF7SelectListener(this);

        BasedataEdit evascheme = (BasedataEdit) this.getView().getControl("evascheme");
        evascheme.addBeforeF7SelectListener(this);

        BasedataEdit evagrade = (BasedataEdit) this.getView().getControl("evagrade");
        evagrade.addBeforeF7SelectListener(this);

        BasedataEdit evaindexClass = (BasedataEdit) this.getView().getControl("evaindexclass");
        evaindexClass.addBeforeF7SelectListener(this);

        BasedataEdit evascorer = (BasedataEdit) this.getView().getControl("evascorer");
        evascorer.addBeforeF7SelectListener(this);
    }

    /**
     * 单据标题栏按钮点击事件监听
     *
     * @param evt BeforeItemClickEvent
     */
    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // The two report buttons do the same thing except for the report form id: a new main-tab
        // page opened with the bill id and type as custom parameters, which the report reads as
        // groupevplanid and type.
        if (itemKey.equals("bar_queryexeclist")) {
            long billId = (Long) this.getModel().getDataEntity().getLong("id");
            String type = this.getModel().getDataEntity().getString("type");
            ReportShowParameter reportShowParameter = new ReportShowParameter();
            reportShowParameter.setHasRight(true);
            reportShowParameter.setFormId("srm_groupevaplanreport");
            reportShowParameter.setStatus(OperationStatus.ADDNEW);
            reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 自定义参数
            reportShowParameter.setCustomParam("groupevplanid", billId);
            reportShowParameter.setCustomParam("type", type);
            this.getView().showForm(reportShowParameter);
        }
        if (itemKey.equals("bar_queryexecovlist")) {
            long billId = (Long) this.getModel().getDataEntity().getLong("id");
            String type = this.getModel().getDataEntity().getString("type");
            ReportShowParameter reportShowParameter = new ReportShowParameter();
            reportShowParameter.setHasRight(true);
            reportShowParameter.setFormId("srm_groupevaplanovreport");
            reportShowParameter.setStatus(OperationStatus.ADDNEW);
            reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 自定义参数
            reportShowParameter.setCustomParam("groupevplanid", billId);
            reportShowParameter.setCustomParam("type", type);
            this.getView().showForm(reportShowParameter);
        }
        // Runs before the save or submit operation, so the trimmed bill number and name are
        // already in the model when it executes; blank values are left as they are, and updateView
        // redraws the base info panel so the user sees the trimmed text.
        if (itemKey.equals("bar_save") || itemKey.equals("barsubmit")) {
            // 删除编号名称的前后的空格
            String billno = this.getModel().getDataEntity().getString("billno");
            if (StringUtils.isNotBlank(billno)) {
                this.getModel().setValue("billno", billno.trim());
            }
            String name = this.getModel().getDataEntity().getString("name");
            if (StringUtils.isNotBlank(name)) {
                this.getModel().setValue("name", name.trim());
            }
            this.getView().updateView("pl_baseinfo");


        }
        // A new, unsaved report object is built only so the code rule service can be asked whether
        // a rule applies to srm_groupscorerpt; with no rule the click is cancelled and the sum
        // calculation does not run.
        if ("bar_sumcalculate".equals(itemKey)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("srm_groupscorerpt");
            // 如果没有该编码规则，提醒用户启用“集团评估报告单编码规则”
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(), dynamicObject, null);
            if (codeRule == null) {
                getView().showTipNotification(ResManager.loadKDString("集团评估报告单编码规则被禁用，请先启用其编码规则。", "SrmGroupEvaPlanEdit_4",
                        "scm-srm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }


    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // For save and submit only, duplicate materials are removed from the data before the
        // operation reads it; the sub-entry grid is redrawn because the rows were removed from the
        // collection directly.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case "submit":
            case "save":
                // 删除重复物料
                this.removeDuplicateMaterial();
                this.getView().updateView(SUBENTRY);
                break;
            default:
                break;
        }
    }

    /**
     * 删除重复物料
     */
    private void removeDuplicateMaterial() {
        // For each supplier row in entryentity, keeps the first sub-row of each material id and
        // removes the later ones through the iterator, which lets them be removed during the loop.
        // Example: materials 10, 20, 10 become 10, 20. The same material under two different
        // supplier rows is kept in both.
        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (DynamicObject entryDy : entryentity) {
            DynamicObjectCollection subentryentity = entryDy.getDynamicObjectCollection(SUBENTRY);
            List<Long> exitMaterials = new ArrayList<>(12);
            Iterator<DynamicObject> iterator = subentryentity.iterator();
            while (iterator.hasNext()) {
                DynamicObject subentryDy = iterator.next();
                Long material = subentryDy.getLong("material.id");
                if (exitMaterials.contains(material)) {
                    iterator.remove();
                } else {
                    exitMaterials.add(material);
                }
            }
        }


    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);

    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);

        // Every bind first rebuilds the evaluation method options for the stored type, then sets
        // the date fields, then makes the core fields required only for types "2" and "4"; nothing
        // is stored in the page between binds, so this runs on each load.
        String type = this.getModel().getDataEntity().getString("type");
        this.setEvamethod(type);
        setVisibleAndEnable();
        boolean pushType = type.equals("2") || type.equals("4") ? true : false;
        this.setFieldsMustInput(pushType);
    }

    /**
     * Sets the visibility and must-input state of the two validity date fields. Type "3": shown
     * and required when a group grade is set, otherwise hidden. Type "4": shown and required when
     * any evasupentry row's scheme syncs supplier grades, or else when a group grade is set. Any
     * other type leaves both fields as they were. Called after binding, after each operation and
     * after changes to evascheme or groupgrade.
     */
    private void setVisibleAndEnable() {
        String type = this.getModel().getDataEntity().getString("type");
        DynamicObject groupgrade = this.getModel().getDataEntity().getDynamicObject("groupgrade");
        FieldEdit datetimefrom = (FieldEdit) this.getControl("datetimefrom");
        FieldEdit datetimeto = (FieldEdit) this.getControl("datetimeto");
        if ("3".equals(type)) {
            if (groupgrade != null) {
                this.getView().setVisible(true, new String[]{"datetimefrom", "datetimeto"});
                // 有集团分级时，评估有效期必录
                datetimefrom.setMustInput(true);
                datetimeto.setMustInput(true);
            } else {
                this.getView().setVisible(false, new String[]{"datetimefrom", "datetimeto"});
            }
        }
        if ("4".equals(type)) {
            // 任一行方案同步供应商分级时，显示评估有效期
            // 方案都不同步但有集团分级时，也需要录入“评估有效期”
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("evasupentry");
            boolean synsupgrade = false;
            // The loop stops at the first scheme with synsupgrade true; rows without a scheme are
            // skipped, so the flag ends true only if some scheme has it set.
            for (DynamicObject row : entryentity) {
                DynamicObject scheme = row.getDynamicObject("evascheme");
                if (scheme == null) {
                    continue;
                }
                synsupgrade = scheme.getBoolean("synsupgrade");
                if (synsupgrade) {
                    break;
                }
            }

            this.getView().setVisible(synsupgrade, new String[]{"datetimefrom", "datetimeto"});
            datetimefrom.setMustInput(synsupgrade);
            datetimeto.setMustInput(synsupgrade);

            // Without any syncing scheme, a group grade alone still shows the dates and makes them
            // required, overriding the hide just above.
            if (!synsupgrade && groupgrade != null) {
                this.getView().setVisible(true, new String[]{"datetimefrom", "datetimeto"});
                datetimefrom.setMustInput(true);
                datetimeto.setMustInput(true);
            }
        }
    }

    /**
     * Replaces the whole option list on each call: "A" and "B" always, "D" only for types "3" and
     * "4". Changing the type from "3" to "2" therefore removes "D" from the list, but this method
     * does not reset a value already chosen.
     */
    private void setEvamethod(String type) {
        ComboEdit evamethod = (ComboEdit) this.getControl("evamethod");
        List<ComboItem> comboItems = new ArrayList<>(10);
        comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("供应商", "SrmGroupEvaPlanEdit_1",
                "scm-srm-formplugin", new Object[0])), "A"));
        comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("物料+供应商", "SrmGroupEvaPlanEdit_2",
                "scm-srm-formplugin", new Object[0])), "B"));
        if ("3".equals(type) || "4".equals(type)) {
            comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("品类+供应商", "SrmGroupEvaPlanEdit_3",
                    "scm-srm-formplugin", new Object[0])), "D"));
        }
        evamethod.setComboItems(comboItems);
    }


    /**
     * 字段属性改变监听
     *
     * @param e PropertyChangedArgs
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is used; its row index is the changed row for
        // entry fields.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propertyName) {
            // A new type sets which core fields are required, clears the dependent header fields
            // and entries, and then rebuilds the method options for the new type.
            case "type":
                // 切换类型后，清空字段
                String type = this.getModel().getDataEntity().getString("type");
                boolean pushType = type.equals("2") || type.equals("4") ? true : false;
                this.setFieldsMustInput(pushType);
                this.clearNotMustInputFields();
                setEvamethod(type);
                break;
            case "evatype":
            // The scheme lookup filter is built from the model, and its row-level form takes
            // exactly these business type, org and category values, so a scheme and grade chosen
            // under the old values are cleared.
            case "org":
            case "category":
                // 业务类型、事业部、品类变化时，同时将选中的方案和分级清空
                this.getModel().setValue("scheme", null);
                this.getModel().setValue("grade", null);
                break;
            // isChanging is set around the refill so that writing istypescorer inside it does not
            // make the istypescorer branch wipe the scorer rows again.
            case "scheme":
                // 改变方案时，自动带入评估者
                isChanging = true;
                this.setScorerEntryFromScheme();
                isChanging = false;
                String type1 = this.getModel().getDataEntity().getString("type");
                DynamicObject scheme = (DynamicObject) e.getChangeSet()[0].getNewValue();
                FieldEdit datetimefrom = (FieldEdit) this.getControl("datetimefrom");
                FieldEdit datetimeto = (FieldEdit) this.getControl("datetimeto");
                // With no scheme the dates are hidden and optional; otherwise the scheme's
                // synsupgrade flag decides both. This is header-level logic and does not look at
                // the type, unlike setVisibleAndEnable.
                if (scheme == null) {
                    this.getView().setVisible(false, new String[]{"datetimefrom", "datetimeto"});
                    datetimefrom.setMustInput(false);
                    datetimeto.setMustInput(false);
                } else {
                    // 方案同步供应商分级时，评估有效期显示且必填
                    boolean synsupgrade = scheme.getBoolean("synsupgrade");
                    this.getView().setVisible(synsupgrade, new String[]{"datetimefrom", "datetimeto"});
                    datetimefrom.setMustInput(synsupgrade);
                    datetimeto.setMustInput(synsupgrade);
                }
                // 改变方案时，清空指标分录
                final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                model.deleteEntryData("entry_index");
                break;
            case "evascheme":
                // evascheme is a row field of evasupentry, so rowIndex picks the supplier row
                // whose scorer sub-entry is rewritten.
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                DynamicObjectCollection supplierEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("evasupentry");
                DynamicObjectCollection subentryentity = supplierEntry.get(rowIndex).getDynamicObjectCollection("evascorersubentry");

                //评估有效期的显示隐藏
                setVisibleAndEnable();

                // Clearing the scheme also clears this row's grade and its whole scorer sub-entry,
                // and returns without touching other rows.
                if (newValue == null) {
                    //清空评估方案的时候清空分级和评估范围
                    this.getModel().setValue("evagrade", null, rowIndex);
                    subentryentity.clear();
                    this.getView().updateView("evascorersubentry");
                    return;
                }
                long schemeId = newValue.getLong("id");
                // The scheme is loaded again by id so that its grade and entry_scorer collection
                // can be read; if nothing is found, the row keeps its old grade and sub-rows.
                DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "srm_scheme");
                if (schemeObj == null) {
                    return;
                }
                // 带出评分方案的分级到当前明细,没有的话就设置为空
                DynamicObject gradeDynamicObject = schemeObj.getDynamicObject("grade");
                if(Objects.nonNull(gradeDynamicObject)){
                    this.getModel().setValue("evagrade",gradeDynamicObject,rowIndex);
                }else {
                    this.getModel().setValue("evagrade", null,rowIndex);
                }
                // 将该方案的评估范围带入评估范围明细
                DynamicObjectCollection entry_scorer = schemeObj.getDynamicObjectCollection("entry_scorer");

                // The sub-entry is emptied before filling, so choosing another scheme replaces the
                // rows instead of adding to them. Each scheme scorer row gives one sub-row with
                // index class, scorer and weight; for example, three scorer rows in the scheme
                // give exactly three sub-rows.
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
                this.getView().updateView("evascorersubentry");
                break;
            case "groupgrade":
                //评估有效期的显示隐藏
                setVisibleAndEnable();
                break;
            // Skipped while setScorerEntryFromScheme is writing this field. A change made by the
            // user resets entry_scorer to a single empty row at position 0.
            case "istypescorer":
                if (isChanging) {
                    return;
                }
                // 选择评估者是否为类型时，清空评估范围明细并插入一行
                this.getModel().deleteEntryData("entry_scorer");
                this.getModel().insertEntryRow("entry_scorer", 0);
                break;
            case "supplier":
                // Returns while the duplicate below is being cleared, so the clearing does not run
                // this check again.
                if (!isFirstChange) {
                    return;
                }
                DynamicObject newObject = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (newObject == null) {
                    return;
                }
                DynamicObjectCollection entryRows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                if (entryRows == null || entryRows.size() == 0) {
                    return;
                }
                // The changed row already holds the new supplier, so one match is expected; a
                // second match means a duplicate. Example: rows S1, S2 and a new S1 reach a count
                // of 2 on the third row, which is then cleared with a message. Rows without a
                // supplier are ignored.
                int repeatCount = 0;
                int currentRow = e.getChangeSet()[0].getRowIndex();
                DynamicObject tempObject = null;
                for (DynamicObject obj : entryRows) {
                    tempObject = obj.getDynamicObject("supplier");
                    if (tempObject == null) {
                        continue;
                    }
                    if (tempObject.getPkValue().equals(newObject.getPkValue())) {
                        repeatCount++;
                    }
                    if (repeatCount == 2) {
                        this.getView().showMessage(ResManager.loadKDString("不允许录入相同的“供应商”，请修改。", "SrmGroupEvaPlanEdit_5",
                                "scm-srm-formplugin", new Object[0]));
                        isFirstChange = false;
                        this.getModel().setValue("supplier", null, currentRow);
                        isFirstChange = true;
                        return;
                    }
                }
                break;
            case EVAMETEOD:
                String evamethod = this.getModel().getDataEntity().getString(EVAMETEOD);
                BasedataEdit control = (BasedataEdit) this.getControl("category");
                // Only "B" (material plus supplier) makes category required; any other method
                // makes it optional and empties every supplier row's material sub-entry, because
                // material rows are kept only for that method.
                if ("B".equals(evamethod)) {
                    control.setMustInput(true);
                } else {
                    control.setMustInput(false);
                    //类型不一致的情况需要清除物料的录入
                    DynamicObjectCollection supentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    for (DynamicObject sup : supentry) {
                        DynamicObjectCollection subentry = sup.getDynamicObjectCollection(SUBENTRY);
                        if (!CollectionUtils.isEmpty(subentry)) {
                            subentry.clear();
                        }
                    }
                    this.getView().updateView(SUBENTRY);
                }
                // For every method value, evasupentry is reset to one new empty row, and its
                // nested scorer grid is redrawn with it.
                DynamicObjectCollection evasupentry = this.getModel().getEntryEntity("evasupentry");
                evasupentry.clear();
                evasupentry.addNew();
                this.getView().updateView("evasupentry");
                this.getView().updateView("evascorersubentry");
                break;
            case "avgcal":
                // The terminate calculation type is required only when average calculation is
                // switched off; the new value is cast to Boolean.
                Object avgNewValue = e.getChangeSet()[0].getNewValue();
                ComboEdit terminatecaltype = (ComboEdit) this.getControl("terminatecaltype");
                terminatecaltype.setMustInput(!(Boolean) avgNewValue);
                break;
            default:
                break;
        }
    }

    /**
     * 改变方案时，自动带入评估者
     */
    private void setScorerEntryFromScheme() {
        // entry_scorer is cleared first, so an empty scheme or a scheme that cannot be loaded
        // leaves it empty. An unset scheme, read as primary key 0, also clears the grade.
        final DynamicObject billObj = this.getModel().getDataEntity(true);
        final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        // 改变方案时，清空评估者
        model.deleteEntryData("entry_scorer");
        long schemeId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("scheme"));
        if (schemeId == 0) {
            this.getModel().setValue("grade", null);
            return;
        }

        DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "srm_scheme");
        if (schemeObj == null) {
            return;
        }
        // The scheme's istypescorer value is copied, and the field is locked when the scheme's
        // isscorer flag is set, otherwise unlocked; the caller's isChanging flag stops this write
        // from resetting entry_scorer.
        this.getModel().setValue("istypescorer", schemeObj.getBoolean("istypescorer"));
        if (schemeObj.getBoolean("isscorer")) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"istypescorer"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"istypescorer"});
        }
        // 带出评分方案的分级到当前单据
        DynamicObject gradeDynamicObject = schemeObj.getDynamicObject("grade");
        if (Objects.nonNull(gradeDynamicObject)){
            this.getModel().setValue("grade", gradeDynamicObject);
        }else {
            this.getModel().setValue("grade", null);
        }
        // 获取评估范围
        DynamicObjectCollection scorerEntries = schemeObj.getDynamicObjectCollection("entry_scorer");
        // A scheme without scorer rows keeps the grade and istypescorer just set and leaves
        // entry_scorer empty.
        if (scorerEntries == null || scorerEntries.size() == 0) {
            return;
        }

        // 将该方案的评估者带入评估范围明细
        final TableValueSetter vs = new TableValueSetter(new String[0]);
        for (int i = 0; i < scorerEntries.size(); ++i) {
            DynamicObject entry = scorerEntries.get(i);
            long indexclass = SrmCommonUtil.getPkValue(entry.getDynamicObject("indexclass"));
            long scorer = SrmCommonUtil.getPkValue(entry.getDynamicObject("scorer"));
            BigDecimal scorerweight = entry.getBigDecimal("scorerweight");
            String note = entry.getString("scorernote");
            vs.set("seq", i + 1, i);
            vs.set("indexclass", indexclass, i);
            vs.set("scorer", scorer, i);
            vs.set("scorerweight", scorerweight, i);
            vs.set("scorernote", note, i);
        }
        model.batchCreateNewEntryRow("entry_scorer", vs);
    }


    /**
     * 根据传入值设置字段是否必填
     *
     * @param mustInput boolean
     */
    private void setFieldsMustInput(final boolean mustInput) {
        // Sets the required state of the core plan fields together; material is required only when
        // the fields are required and the method is "B". Example: type "2" with method "A" makes
        // scheme, supplier, index class, scorer and weight required, but not material.
        FieldEdit scheme = (FieldEdit) this.getControl("scheme");
        scheme.setMustInput(mustInput);

        FieldEdit supplier = (FieldEdit) this.getControl("supplier");
        supplier.setMustInput(mustInput);

        FieldEdit indexclass = (FieldEdit) this.getControl("indexclass");
        indexclass.setMustInput(mustInput);

        FieldEdit scorer = (FieldEdit) this.getControl("scorer");
        scorer.setMustInput(mustInput);

        FieldEdit scorerweight = (FieldEdit) this.getControl("scorerweight");
        scorerweight.setMustInput(mustInput);

        String evamethod = this.getModel().getDataEntity().getString(EVAMETEOD);
        FieldEdit material = (FieldEdit) this.getControl("material");
        material.setMustInput(mustInput && evamethod.equals("B"));
    }

    // 切换类型后，清空非必填字段
    private void clearNotMustInputFields() {
        this.getModel().setValue("category", null);
        this.getModel().setValue("scheme", null);
        this.getModel().setValue("grade", null);
        this.getModel().setValue("period", null);
        this.getModel().setValue("datefrom", null);
        this.getModel().setValue("dateto", null);
        this.getModel().setValue("datetimefrom", null);
        this.getModel().setValue("datetimeto", null);

        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        entryentity.clear();
        DynamicObjectCollection evasupentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("evasupentry");
        evasupentry.clear();

        this.getView().updateView("entryentity");
        this.getView().updateView("evasupentry");
        this.getView().updateView("evascorersubentry");
        this.getView().updateView(SUBENTRY);
        this.getView().updateView("entry_scorer");
    }

    /**
     * F7参照列表查询前监听
     *
     * @param f7SelectEvent
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent f7SelectEvent) {
        // Header lookups (scheme, supplier, grade, index class) return at once; the others fall
        // through, so later checks still run. The filter helpers return a map whose "succed"
        // Boolean decides whether "message" holds the QFilter to apply or the text to show before
        // cancelling.
        String fieldKey = f7SelectEvent.getProperty().getName();
        final int row = f7SelectEvent.getRow();
        final ListShowParameter showParameter = (ListShowParameter) f7SelectEvent.getFormShowParameter();
        if (StringUtils.equals(fieldKey, "scheme")) {
            // 设置方案的过滤条件
            Map<String, Object> resultMap = SrmBillEditUtil.getSchemeFilter(this.getModel());
            if ((Boolean) resultMap.get("succed")) {
                showParameter.getListFilterParameter().setFilter((QFilter) resultMap.get("message"));
            } else {
                this.getView().showTipNotification(resultMap.get("message").toString());
                f7SelectEvent.setCancel(true);
            }
            return;
        }
        if (StringUtils.equals(fieldKey, "supplier")) {
            //供应商的多公司权限控制
            GroupStandardUtil.getSupplierGroupStandard(showParameter);
            return;
        }
        // No filter is added here; the lookup is only blocked until a scheme is chosen.
        if (StringUtils.equals(fieldKey, "grade")) {
            // 必须先选择评估方案，再选择方案的分级。
            if (this.getModel().getDataEntity().getDynamicObject("scheme") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择评估方案，再选择分级方案。",
                        "SrmGroupEvaPlanEdit_6", "scm-srm-formplugin", new Object[0]));
                f7SelectEvent.setCancel(true);
            }
            return;
        }
        if (StringUtils.equals(fieldKey, "indexclass")) {
            // 按方案的评估范围过滤指标分类
            Map<String, Object> resultMap = SrmBillEditUtil.getIndexClassFilterFromScheme(this.getModel());
            if ((Boolean) resultMap.get("succed")) {
                showParameter.getListFilterParameter().setFilter((QFilter) resultMap.get("message"));
            } else {
                this.getView().showTipNotification(resultMap.get("message").toString());
                f7SelectEvent.setCancel(true);
            }
            return;
        }
        // Allowed only when the current entry_scorer row has an index class. A row that already
        // has a scorer is switched to single selection, so the pick replaces it; the "scorer"
        // callback hands the chosen keys to setScorer.
        if (StringUtils.equals(fieldKey, "scorer")) {
            // 评估者按指标分类过滤
            // 评估范围分录
            DynamicObjectCollection entryScorer = this.getModel().getEntryEntity("entry_scorer");
            // 指标分类必填
            DynamicObject indexClass = entryScorer.get(row).getDynamicObject("indexclass");
            if (indexClass != null) {
                DynamicObject scorer = entryScorer.get(row).getDynamicObject("scorer");
                if (scorer != null) {
                    ((ListShowParameter) f7SelectEvent.getFormShowParameter()).setMultiSelect(false);
                }
                f7SelectEvent.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "scorer"));
            } else {
                f7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先设置指标分类。", "SrmGroupEvaPlanEdit_7",
                        "scm-srm-formplugin", new Object[0]));
            }
        }
        // The group standard is applied first. For method "B" a category is required before
        // picking a material; whenever a category exists, materials are limited to those whose
        // group id equals the category's key, for any method.
        if (StringUtils.equals(fieldKey, "material")) {
            //物料的多公司权限控制
            String evamethed = this.getModel().getDataEntity().getString("evamethod");
            DynamicObject category = this.getModel().getDataEntity().getDynamicObject("category");
            GroupStandardUtil.getMaterialGroupStandard(showParameter,"srm");
            if("B".equals(evamethed) && Objects.isNull(category)){
                this.getView().showMessage(ResManager.loadKDString("请先维护评估品类。", "SrmEvaPlanEdit_11",
                        "scm-srm-formplugin", new Object[0]));
                f7SelectEvent.setCancel(true);
                return;
            }

            if (Objects.nonNull(category)){
                QFilter filter =new QFilter("group.id", "=", category.getPkValue() );
                showParameter.getListFilterParameter().setFilter(filter);
            }
        }
        if (StringUtils.equals(fieldKey, "category")) {
            //品类的多公司权限控制
            GroupStandardUtil.getMaterialGroupStandard(showParameter,"srm");
        }
        // Adds the user type condition to the list's existing filters instead of replacing them.
        if (StringUtils.equals(fieldKey, "evaperson")) {
            //按用户类型过滤用户
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("usertypes.fbasedataid.id","=", Integer.valueOf(1)));
        }
        // Read for every field that reaches this point; only the evascheme, evagrade and
        // evaindexclass branches index into it.
        DynamicObject curModelData = this.getModel().getDataEntity(true);
        DynamicObjectCollection supplierEntry = curModelData.getDynamicObjectCollection("evasupentry");
        // Row-level form of the scheme filter: business type and org come from the header, the
        // category from this supplier row.
        if (StringUtils.equals(fieldKey, "evascheme")) {
            long biztypeId = SrmCommonUtil.getPkValue(curModelData.getDynamicObject("evatype"));
            long orgId = SrmCommonUtil.getPkValue(curModelData.getDynamicObject("org"));
            long categoryId = SrmCommonUtil.getPkValue(supplierEntry.get(row).getDynamicObject("evacategory"));
            // 设置方案的过滤条件
            Map<String, Object> resultMap = SrmBillEditUtil.getSchemeFilter(biztypeId, orgId, categoryId);
            if ((Boolean) resultMap.get("succed")) {
                showParameter.getListFilterParameter().setFilter((QFilter) resultMap.get("message"));
            } else {
                this.getView().showTipNotification(resultMap.get("message").toString());
                f7SelectEvent.setCancel(true);
            }
            return;
        }
        // Without a scheme on this row the lookup is cancelled; with one, grades are limited to
        // the bill's evaluation type number.
        if (StringUtils.equals(fieldKey, "evagrade")) {
            // 必须先选择评估方案，再选择方案的分级
            if (supplierEntry.get(row).getDynamicObject("evascheme") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择评估方案，再选择分级方案。",
                        "SrmGroupEvaPlanEdit_6", "scm-srm-formplugin", new Object[0]));
                f7SelectEvent.setCancel(true);
            }else {
                // 切换分级的业务类型应该和单据一致
                String evatypeNumber = curModelData.getString("evatype.number");
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("evatype.number","=",evatypeNumber));
            }
        }

        // evaindexclass sits in the nested scorer sub-entry, so the event's row indexes that
        // sub-entry; the parent supplier row is taken from evasupentry's current row instead.
        int supplierEntryRow = this.getModel().getEntryCurrentRowIndex("evasupentry");
        if (StringUtils.equals(fieldKey, "evaindexclass")) {
            // 按方案的评估范围过滤指标分类
            long schemeId = SrmCommonUtil.getPkValue(supplierEntry.get(supplierEntryRow).getDynamicObject("evascheme"));
            Map<String, Object> resultMap = SrmBillEditUtil.getIndexClassFilterFromScheme(schemeId);
            if ((Boolean) resultMap.get("succed")) {
                showParameter.getListFilterParameter().setFilter((QFilter) resultMap.get("message"));
            } else {
                this.getView().showTipNotification(resultMap.get("message").toString());
                f7SelectEvent.setCancel(true);
            }
        }
        if (StringUtils.equals(fieldKey, "evasupplier")) {
            //供应商的多公司权限控制
            GroupStandardUtil.getSupplierGroupStandard(showParameter);
        }
        if (StringUtils.equals(fieldKey, "evamaterial")) {
            //物料的多公司权限控制
            GroupStandardUtil.getMaterialGroupStandard(showParameter,"srm");
        }
        if (StringUtils.equals(fieldKey, "evacategory")) {
            //品类的多公司权限控制
            GroupStandardUtil.getMaterialGroupStandard(showParameter,"srm");
        }

    }

    /**
     * 关闭回调监听
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        // "scorer" comes from the scorer lookup and passes every selected primary key to
        // setScorer; "callbackid" comes from the terminate page, where any return data means
        // termination finished, so a notice is shown and the bill refreshed. A null return changes
        // nothing.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (actionId) {
            case "scorer":
                if (returnData == null) {
                    break;
                }
                ListSelectedRowCollection supplierRows = (ListSelectedRowCollection) returnData;
                this.setScorer(supplierRows.getPrimaryKeyValues());
                break;
            case "callbackid":
                // 终止
                if (returnData != null) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("终止成功。", "SrmGroupEvaPlanEdit_9", "scm-srm-formplugin", new Object[0]));
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }


    /**
     * 设置评估者，可以多选评估者
     *
     * @param scorerPks 评估者主键数组
     */
    protected void setScorer(final Object[] scorerPks) {

        // The first key fills the current row; each further key inserts a row right below the last
        // one and copies the current row's index class to it. Example: current row 2 with keys a,
        // b, c gives row 2 = a, new row 3 = b, new row 4 = c. An empty array changes nothing.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entry_scorer");
        DynamicObject indexClass = this.getModel().getEntryEntity("entry_scorer").get(currentRowIndex).getDynamicObject("indexclass");

        IDataEntityProperty dataEntityProperty = this.getModel().getProperty("entry_scorer");
        int rowIndex = currentRowIndex;

        for (Object scorer : scorerPks) {
            if (rowIndex > currentRowIndex) {
                // 选择多个评估者时，插入新行
                final int insertIndex = ((BillModel) this.getModel()).insertEntryRow(dataEntityProperty.getName(), rowIndex);
                this.getModel().setValue("indexclass", indexClass, insertIndex);
                this.getModel().setValue("scorer", scorer, insertIndex);
            } else {
                // 选中第一个时，直接赋值,不插入新行
                this.getModel().setValue("scorer", scorer, currentRowIndex);
            }
            ++rowIndex;
        }

    }


    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // The primary key is read as a Long before the result is checked; setVisibleAndEnable runs
        // after every operation, successful or not, so the date fields match the data after a save
        // or reload.
        long billId = (Long) this.getModel().getDataEntity().getPkValue();
        setVisibleAndEnable();
        if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            switch (operateKey) {

                case BATCHFILLMATERIAL:
                    batchfillMaterial();
                    break;
                // Opens the termination bill for this plan as a modal page with the "callbackid"
                // callback, which closedCallBack handles, and also refreshes this bill right away.
                case "terminate":
                    OpenFormUtil.openBillPage(getView(), "srm_groupevaplan_end", billId,
                            BillOperationStatus.EDIT, ShowType.Modal, null,
                            new CloseCallBack(this, "callbackid"));
                    this.getView().invokeOperation("refresh");
                    break;
                default:
                    break;
            }
        }

    }


    /**
     * 分录 entryentity1 新增行时，清空评估组织字段。
     *
     * @param e AfterAddRowEventArgs
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Each row newly added to entryentity1 has its evaluation org cleared, so new rows start
        // without one whatever the add filled in.
        super.afterAddRow(e);
        if (StringUtils.equals(e.getEntryProp().getName(), "entryentity1")) {
            for (RowDataEntity rowDataEntity : e.getRowDataEntities()) {
                this.getModel().setValue("evaorg", null, rowDataEntity.getRowIndex());
            }
        }
    }

    /**
     * 批量填充物料
     */
    private void batchfillMaterial() {
        // Takes the materials on the selected rows of the sub-entry grid and adds them to the
        // material sub-entry of every supplier row that has a supplier. Without the grid nothing
        // happens; with no selection a message is shown.
        EntryGrid subentryentityControl = (EntryGrid) this.getView().getControl(SUBENTRY);
        if (Objects.isNull(subentryentityControl)) {
            return;
        }
        DynamicObject[] subEntitys = subentryentityControl.getEntryData().getDataEntitys();
        int[] selectSubentryentityRows = subentryentityControl.getSelectRows();
        if (selectSubentryentityRows.length == 0) {
            this.getView().showMessage(ResManager.loadResFormat(
                    ResManager.loadKDString("请先选中需要批量填充的评估物料。", "SrmGroupEvaPlanEdit_10", "scm-srm-formplugin", new Object[0]), "SrmEvaPlanEdit_7", "scm-srm-formplugin", new Object[0]));
            return;
        }
        List<DynamicObject> selectMaterial = new ArrayList<>(12);
        if (!Objects.isNull(subEntitys) && subEntitys.length > 0) {
            // Selected indexes beyond the grid's data rows are skipped.
            for (int selectSubentryentityRow : selectSubentryentityRows) {
                if (subEntitys.length <= selectSubentryentityRow) {
                    continue;
                }
                DynamicObject subselectData = subEntitys[selectSubentryentityRow];
                DynamicObject selectmMterial = subselectData.getDynamicObject("material");
                selectMaterial.add(selectmMterial);
            }
            DynamicObjectCollection entryentitys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            for (DynamicObject entryentity : entryentitys) {
                DynamicObjectCollection subentryentity = entryentity.getDynamicObjectCollection(SUBENTRY);
                DynamicObject supplier = entryentity.getDynamicObject("supplier");
                if (Objects.isNull(supplier)) {
                    continue;
                }
                // An empty sub-entry gets every selected material. Otherwise only the selected
                // materials not already in that row are added. Example: selected M1, M2 and a row
                // holding M1 adds only M2. Going through a Set removes repeats but does not keep
                // selection order.
                if (CollectionUtils.isEmpty(subentryentity)) {
                    for (DynamicObject addMaterial : selectMaterial) {
                        DynamicObject addRow = subentryentity.addNew();
                        addRow.set("material", addMaterial);
                    }
                    continue;
                }
                List<DynamicObject> materials = subentryentity.stream().map(x -> x.getDynamicObject("material")).collect(Collectors.toList());
                Set<DynamicObject> filterSelectMaterial = selectMaterial.stream().filter(x -> !materials.contains(x)).collect(Collectors.toSet());
                if (CollectionUtils.isEmpty(filterSelectMaterial)) {
                    continue;
                }
                for (DynamicObject addMaterial : filterSelectMaterial) {
                    DynamicObject addRow = subentryentity.addNew();
                    addRow.set("material", addMaterial);
                }
            }
            // Rows were added on the data entity directly, so the sub-entry grid is redrawn once
            // after all supplier rows are filled.
            this.getView().updateView(SUBENTRY);
        }
    }
}
