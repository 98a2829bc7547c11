/*
 * Edit-form plugin for an index record that keeps a header and a two-level table of rule rows
 * consistent: header field changes toggle mandatory flags, clear dependent values and reshape the
 * entryentity1 rows and their subentryentity1 rule rows. Editing a rule's valuefrom1 chains the
 * bands: each row's valueto1 is the previous row's valuefrom1, and the next row's valueto1 is the
 * new value. Row adds, deletes and itemscore1 edits recompute the header score as the highest
 * itemscore1. The isFirstChange flag is shared between propertyChanged and valueFormChange so that
 * their own resets of a field skip validation. A toolbar button copies one row's rules to the
 * other selected rows.
 */
package kd.scm.srm.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.common.util.DynamicFormUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmCommUtil;

/**
 * 绩效指标编辑插件
 */
public class SrmIndexEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Default upper bound for the first rule row's valueto1, which has no previous row to take a
     * bound from; rows are kept in falling valuefrom1 order.
     */
    private static final int MAX_VALUETO = 999999999;
    /**
     * Re-entry guard: it is set to false around model.setValue calls that reset valuefrom1 or
     * itemscore1, so the propertyChanged those calls trigger returns at once and does not validate
     * again or show a second message.
     */
    private boolean isFirstChange = true;

    /**
     * Item clicks from the advcontoolbarap1 and batchcopyrule controls reach itemClick; the
     * category and material F7 listeners are added only when those controls exist on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap1","batchcopyrule");
        BasedataEdit category = (BasedataEdit) this.getControl("category");
        if (category != null) {
            category.addBeforeF7SelectListener(this);
        }
        BasedataEdit material = (BasedataEdit) this.getControl("material");
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Applies the material group standard for "srm" to the lookup list, then adds a filter that
     * hides values already chosen on other entry rows, so one category or material cannot appear
     * twice.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if ("category".equals(fieldKey)) {
            GroupStandardUtil.getMaterialGroupStandard(showParameter, "srm");
            setF7SelectFilter(showParameter, "category");
        } else if ("material".equals(fieldKey)) {
            GroupStandardUtil.getMaterialGroupStandard(showParameter, "srm");
            setF7SelectFilter(showParameter, "material");
        }
    }


    /**
     * 设置分类、物料过滤条件，排除已选的数据
     */
    private void setF7SelectFilter(ListShowParameter showParameter, String fieldName) {
        // 已选的分类或物料
        DynamicObjectCollection rows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity1");
        // IDs are gathered from every entryentity1 row, not only the current one, so each row's
        // lookup hides all values chosen so far.
        Set<Long> idSet = new HashSet<Long>(8);
        for (DynamicObject dy : rows) {
            DynamicObject category = dy.getDynamicObject(fieldName);
            if (category != null) {
                idSet.add((Long) category.getPkValue());
            }
        }
        // With nothing chosen yet no filter is set, so the lookup shows the full list; otherwise
        // an "id not in" filter replaces the list filter parameter.
        if (CollectionUtils.isNotEmpty(idSet)) {
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("id", "not in", idSet));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        }
    }


    @Override
    public void afterCreateNewData(final EventObject e) {
        // Org defaults are set first; initFirstNewScoreRule then acts only if property is "1" and
        // the new record already has at least one entry row.
        SrmCommonUtil.setOrgDefaultValue(this.getModel());

        initFirstNewScoreRule();

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BasedataEdit formulaid = this.getView().getControl("formulaid");

        // Repeats the rule from the scoretype change so that a record loaded with scoretype "9"
        // also shows formulaid as mandatory.
        if ("9".equals(this.getModel().getDataEntity().getString("scoretype"))) {
            formulaid.setMustInput(true);
        } else {
            formulaid.setMustInput(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // The change set can hold several rows when one edit touches many rows at once, so the
        // row-level cases loop over every ChangeData.
        ChangeData[] changeSets = args.getChangeSet();
        String propertyName = args.getProperty().getName();

        switch (propertyName) {
            case "property":
                // Order matters: autoScore2PropertyClearEntry adds a generic entry row when none
                // exists (unless property is "2" and scoretype is "9"), so initFirstNewScoreRule,
                // reached through unqtyPropertyChange when property is not "2", finds a first row
                // to mark.
                autoScore2PropertyClearEntry();
                unqtyPropertyChange();
                getView().updateView();
                break;

            case "scoretype":
                final TextEdit apiplugin = this.getView().getControl("apiplugin");
                // apiplugin is mandatory only for scoretype "2".
                if (this.getModel().getDataEntity().getString("scoretype").equals("2")) {
                    apiplugin.setMustInput(true);
                } else {
                    apiplugin.setMustInput(false);
                }
                // Combo item "3" is offered only when scoretype is "1"; for any other scoretype
                // only "1" and "2" stay in the list.
                setPropertyComboitem(this.getModel().getDataEntity().getString("scoretype"));
                // The formula no longer matches the new scoretype, so it is cleared before the
                // mandatory flag is set again.
                this.getModel().setValue("formulaid", null);
                // 指标评分公式
                final BasedataEdit formulaid = (BasedataEdit) this.getView().getControl("formulaid");
                if ("9".equals(this.getModel().getDataEntity().getString("scoretype"))) {
                    formulaid.setMustInput(true);
                } else {
                    formulaid.setMustInput(false);
                }
                // With property "2" and scoretype "9" every rule table is emptied; otherwise an
                // empty entry table gets one generic row with one rule row.
                autoScore2PropertyClearEntry();
                getView().updateView();
                break;

            case "isformula":
                DynamicObjectCollection rows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity1");
                final boolean isformula = this.getModel().getDataEntity().getBoolean("isformula");
                for (DynamicObject row : rows) {
                    DynamicObjectCollection subEntryEntitys = row.getDynamicObjectCollection("subentryentity1");
                    for (DynamicObject subrow : subEntryEntitys) {
                        // itemscore1 and formula1 are kept exclusive: switching isformula on
                        // clears every fixed score, and switching it off clears every formula, in
                        // all entry rows.
                        if (isformula) {
                            subrow.set("itemscore1", null);
                        } else {
                            subrow.set("formula1", null);
                        }
                    }
                }
                this.getView().updateView();
                break;

            case "isevatype":
                // Unlike isorg and iscategory below, turning isevatype off only drops the
                // mandatory flag and leaves the evatypescope values as they are.
                final MulBasedataEdit bizscope = (MulBasedataEdit) this.getView().getControl("evatypescope");
                if (this.getModel().getDataEntity().getBoolean("isevatype")) {
                    bizscope.setMustInput(true);
                } else {
                    bizscope.setMustInput(false);
                }
                break;

            case "isorg":
                final MulBasedataEdit orgscope = (MulBasedataEdit) this.getView().getControl("orgscope");
                if (this.getModel().getDataEntity().getBoolean("isorg")) {
                    orgscope.setMustInput(true);
                } else {
                    orgscope.setMustInput(false);
                    // Turning the flag off also empties orgscope, so a hidden or optional scope
                    // keeps no stale orgs.
                    this.getModel().setValue("orgscope", null);
                }
                break;

            case "iscategory":
                final MulBasedataEdit categoryscope = (MulBasedataEdit) this.getView().getControl("categoryscope");
                if (this.getModel().getDataEntity().getBoolean("iscategory")) {
                    categoryscope.setMustInput(true);
                } else {
                    categoryscope.setMustInput(false);
                    // As with isorg, turning the flag off also empties categoryscope.
                    this.getModel().setValue("categoryscope", null);
                }
                break;

            case "isgenericrule":
                //处理只能填写一条通用指标对象
                DynamicObjectCollection rowRules = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity1");
                // collect already reflects the new value, so a size above 1 means this edit has
                // made a second generic row.
                List<DynamicObject> collect = rowRules.stream().filter(dy -> dy.getBoolean("isgenericrule")).collect(Collectors.toList());
                for (ChangeData changeSet : changeSets) {
                    int curRow = changeSet.getRowIndex();
                    // Only rows that were switched on are checked; switching a row off needs no
                    // action.
                    boolean isgenericrule = rowRules.get(curRow).getBoolean("isgenericrule");
                    if (isgenericrule) {
                        if (collect != null && collect.size() > 1) {
                            this.getView().showTipNotification(ResManager.loadKDString("只能填写一条通用指标对象。", "SrmIndexEdit_9", "scm-srm-formplugin", new Object[0]));
                            // Reverting fires propertyChanged again for this row, but the row is
                            // then false and the loop skips it.
                            this.getModel().setValue("isgenericrule", false, curRow);
                        } else {
                            // A generic row applies to every category and material, so any
                            // specific category or material on it is cleared.
                            this.getModel().setValue("category", null, curRow);
                            this.getModel().setValue("material", null, curRow);
                        }
                    }

                }
                break;
            case "valuefrom1":
                // False only while this class is resetting valuefrom1 itself; that nested event
                // must not validate again.
                if (!this.isFirstChange) {
                    return;
                }
                valueFormChange(args);
                break;
            case "itemscore1":
                // Same guard as for valuefrom1, for the reset to null further down.
                if (!this.isFirstChange) {
                    return;
                }

                DynamicObjectCollection rowsScore = getCurSubEntryEntity();
                if (rowsScore == null) {
                    return;
                }
                for (ChangeData changeSet : changeSets) {
                    int curRow = changeSet.getRowIndex();
                    DynamicObject curScoreObj = rowsScore.get(curRow);
                    // Row indexes in the change set point into the rule table of the selected or
                    // first entry row; a score on a row with no item1 is undone and the rest of
                    // the change set is skipped.
                    if (curScoreObj.get("item1") == null) {
                        this.isFirstChange = false;
                        this.getModel().setValue("itemscore1", null, curRow);
                        this.isFirstChange = true;
                        this.getView().showConfirm(ResManager.loadKDString("请先录入评分项。", "SrmIndexEdit_0", "scm-srm-formplugin", new Object[0]), MessageBoxOptions.OK);
                        return;
                    }

                }
                // Reached only when every changed row has an item1, so the header score is
                // recomputed from all entry rows.
                setScore();
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the rule bands of the current entry row in falling valuefrom1 order and links each
     * row's valueto1 to the previous row's valuefrom1. Example: rows valuefrom1 90 then 75 entered
     * on the last row: 75 < 90 passes, row 1 gets valueto1 90, a new row 2 is inserted and gets
     * valueto1 75.
     */
    private void valueFormChange(PropertyChangedArgs args) {

        // getCurSubEntryEntity returns null when there are no entry rows, and an empty collection
        // when the entry has no rules; both end the check.
        DynamicObjectCollection rowsValueto = getCurSubEntryEntity();
        if (CollectionUtils.isEmpty(rowsValueto)) {
            return;
        }

        // 如果有前一个值，则前一行值必须大于新值，否则提示错误
        // 如果新值不大于后一个值，则也提示错误
        // 如果失败，则清掉“考核值从”
        // 考核值到自动赋值
        ChangeData[] changeSet = args.getChangeSet();
        for (ChangeData changeData : changeSet) {
            int rowIndex = changeData.getRowIndex();
            // The new value comes from the changed row itself, while neighbours are read from the
            // rule table of the current entry row.
            BigDecimal newValue = changeData.getDataEntity().getBigDecimal("valuefrom1");//当前录入项考核值从
            int preIndex = 0;
            int nextIndex = 0;
            BigDecimal previousValue = null;
            BigDecimal nextValue = null;
            DynamicObject curObj = rowsValueto.get(rowIndex);
            // A band without an item1 is not accepted; the value is cleared with the guard off and
            // the remaining changed rows are not processed.
            if (curObj.getString("item1") == null) {
                this.getView().showConfirm(ResManager.loadKDString("请先录入评分项。", "SrmIndexEdit_0", "scm-srm-formplugin", new Object[0]), MessageBoxOptions.OK);
                this.isFirstChange = false;
                this.getModel().setValue("valuefrom1", null, rowIndex);
                this.isFirstChange = true;
                return;
            }
            //前一行值处理
            if (rowIndex > 0) {
                preIndex = rowIndex - 1;
                DynamicObject previousRow = rowsValueto.get(preIndex);
                // A neighbour counts only when it has an item1 and a valuefrom1 of at least 0;
                // otherwise previousValue stays null and no upper check is made.
                if (previousRow.get("item1") != null && previousRow.getBigDecimal("valuefrom1").compareTo(BigDecimal.ZERO) >= 0) {
                    previousValue = previousRow.getBigDecimal("valuefrom1");//上一行考核值从
                }
            } else {//第一行默认最大值
                // The first row has no previous band, so its valueto1 is set to MAX_VALUETO.
                this.getModel().setValue("valueto1", MAX_VALUETO, rowIndex);
            }
            //下一行值处理
            if (rowIndex < rowsValueto.size() - 1) {
                nextIndex = rowIndex + 1;
                DynamicObject nextRow = rowsValueto.get(nextIndex);
                if (nextRow.get("item1") != null && nextRow.getBigDecimal("valuefrom1").compareTo(BigDecimal.ZERO) >= 0) {
                    nextValue = nextRow.getBigDecimal("valuefrom1");//下一行考核值从
                }
            }
            // Equal values are rejected as well; the value is cleared and the next row's valueto1,
            // which was derived from it, is cleared too.
            if (previousValue != null && newValue.compareTo(previousValue) >= 0) {
                this.getView().showConfirm(ResManager.loadKDString("当前行的“考核值从”必须小于上一行，请修改。", "SrmIndexEdit_1", "scm-srm-formplugin", new Object[0]), MessageBoxOptions.OK);
                this.isFirstChange = false;
                this.getModel().setValue("valuefrom1", null, rowIndex);
                this.isFirstChange = true;
                if (nextValue != null) {
                    this.getModel().setValue("valueto1", null, rowIndex + 1);
                }
                return;
            }
            // Mirror of the check above: a value at or below the next row's valuefrom1 breaks the
            // falling order, e.g. 60 entered above a next row of 60 is rejected.
            if (nextValue != null && newValue.compareTo(nextValue) <= 0) {
                this.getView().showConfirm(ResManager.loadKDString("当前行的“考核值从”必须大于下一行，请修改。", "SrmIndexEdit_2", "scm-srm-formplugin", new Object[0]), MessageBoxOptions.OK);
                this.isFirstChange = false;
                this.getModel().setValue("valuefrom1", null, rowIndex);
                this.isFirstChange = true;
                if (nextValue != null) {
                    this.getModel().setValue("valueto1", null, rowIndex + 1);
                }
                return;
            }
            // 当前行“考核值到”取上一行“考核值从”
            if (previousValue != null) {
                this.getModel().setValue("valueto1", previousValue, rowIndex);
            }

            // nextIndex stays 0 only when the changed row is the last one, because any real next
            // index is at least 1; then a new rule row is inserted to receive the lower bound.
            if (nextIndex == 0) {
                this.getModel().insertEntryRow("subentryentity1", rowIndex + 1);
                nextIndex = rowIndex + 1;
            }
            // The next row's valueto1 always becomes the new value, whether that row existed or
            // was just inserted.
            this.getModel().setValue("valueto1", newValue, nextIndex);
        }
    }

    /**
     * Resolves the rule table to work on: the first selected entry row, or the first entry row if
     * none is selected; returns null when the entry table is empty.
     */
    private DynamicObjectCollection getCurSubEntryEntity() {
        List<DynamicObject> entryentitys1 = DynamicFormUtil.getSelectedData(this.getView(), this.getModel(), "entryentity1");

        if (CollectionUtils.isEmpty(entryentitys1)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity1");
            if (CollectionUtils.isEmpty(entryEntity)) {
                return null;
            }
            // The first row is added so that the same get(0) below serves both the selected and
            // the default case.
            entryentitys1.add(entryEntity.get(0));
        }

        return entryentitys1.get(0).getDynamicObjectCollection("subentryentity1");
    }

    /**
     * 定性指标属性变化时，清掉行内容
     */
    private void unqtyPropertyChange() {
        // For property "2" all value bands are cleared and isformula is set to false; item and
        // score data on the rows stay in place.
        if (this.getModel().getDataEntity().getString("property").equals("2")) {
            this.getModel().setValue("isformula", Boolean.FALSE);
            DynamicObjectCollection entryEntityRows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity1");  //录入项和规则
            for (DynamicObject row : entryEntityRows) {
                DynamicObjectCollection subentryentity1NewRows = row.getDynamicObjectCollection("subentryentity1");
                for (DynamicObject subrow : subentryentity1NewRows) {
                    subrow.set("valuefrom1", null);
                    subrow.set("valueto1", null);
                }
            }
        } else {
            // Any other property value re-marks the first entry row as generic and resets its
            // first valueto1, which takes effect only for property "1".
            initFirstNewScoreRule();
        }
    }

    /**
     * Rebuilds the property combo list each time scoretype changes; the field's current value is
     * not changed here.
     */
    private void setPropertyComboitem(final String type) {
        final ComboEdit property = (ComboEdit) this.getControl("property");
        final List<ComboItem> data = new ArrayList<>();
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("定量指标", "SrmIndexEdit_10", "scm-srm-formplugin", new Object[0])), "1"));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("定性指标", "SrmIndexEdit_11", "scm-srm-formplugin", new Object[0])), "2"));
        if (type.equals("1")) {
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("符合项指标", "SrmIndexEdit_12", "scm-srm-formplugin", new Object[0])), "3"));
        }
        property.setComboItems(data);

    }

    /**
     * Shapes the rule tables after property or scoretype changes: with property "2" and scoretype
     * "9" every rule table is emptied, otherwise an empty entry table is seeded.
     */
    private void autoScore2PropertyClearEntry() {
        String property = this.getModel().getDataEntity().getString("property");
        String scoretype = this.getModel().getDataEntity().getString("scoretype");

        if ("2".equals(property) && "9".equals(scoretype)) {
            DynamicObjectCollection entryEntityRows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity1");  //录入项和规则
            for (DynamicObject dy : entryEntityRows) {
                DynamicObjectCollection subentryentity1Rows = dy.getDynamicObjectCollection("subentryentity1");
                subentryentity1Rows.clear();
            }
        } else {
            // Seeding happens only when there are no entry rows; existing rows and their rules are
            // left untouched.
            DynamicObjectCollection entryEntityNewRows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity1");  //录入项和规则
            if (CollectionUtils.isEmpty(entryEntityNewRows)) {
                DynamicObject addNew = entryEntityNewRows.addNew();
                addNew.set("isgenericrule", true);
                DynamicObjectCollection subentryentity1NewRows = addNew.getDynamicObjectCollection("subentryentity1");
                if (CollectionUtils.isEmpty(subentryentity1NewRows)) {
                    DynamicObject addSubRows = subentryentity1NewRows.addNew();
                    // The new entry row has no rules yet, so the check always passes and the one
                    // seeded rule row gets veto1 "9".
                    addSubRows.set("veto1", "9");
                }
            }
        }

    }

    /**
     * Deletion is blocked for the whole selection if any selected entry row is generic, so the
     * generic row cannot be removed alone or together with others.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);

        if (StringUtils.equals("entryentity1", e.getEntryProp().getName())) {
            List<DynamicObject> entryentitys1 = DynamicFormUtil.getSelectedData(this.getView(), this.getModel(), "entryentity1");
            boolean anyMatch = entryentitys1.stream().anyMatch(dy -> dy.getBoolean("isgenericrule"));
            if (anyMatch) {
                this.getView().showTipNotification(ResManager.loadKDString("通用规则不能删除。", "SrmIndexEdit_8", "scm-srm-formplugin", new Object[0]));
                e.setCancel(true);
            }
        }

    }

    @Override
    public void beforeAddRow(BeforeAddRowEventArgs e) {
        super.beforeAddRow(e);
    }

    /**
     * Only adds to the two tables get defaults and a score recount; rows added anywhere else pass
     * through.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        if (StringUtils.equals("subentryentity1", name) || StringUtils.equals("entryentity1", name)) {
            //规则首行“考核值到”默认填入系统最大值
            setDefaultValueto1(e, name);
            //重算指标最高分
            setScore();
        }
    }

    /**
     * For new entry rows the first rule row, if any, gets MAX_VALUETO; for rule rows only one
     * added at index 0 gets it, since later rows take their valueto1 from valueFormChange.
     */
    private void setDefaultValueto1(AfterAddRowEventArgs e, String name) {
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        if (StringUtils.equals("entryentity1", name)) {
            for (RowDataEntity row : rowDataEntities) {
                DynamicObjectCollection dyc = row.getDataEntity().getDynamicObjectCollection("subentryentity1");
                // A new entry row can come with no rule rows, so the size check keeps get(0) in
                // range.
                if (dyc != null && dyc.size() > 0) {
                    dyc.get(0).set("valueto1", MAX_VALUETO);
                }
            }
        } else if (StringUtils.equals("subentryentity1", name)) {
            for (RowDataEntity row : rowDataEntities) {
                int rowIndex = row.getRowIndex();
                if (rowIndex == 0) {
                    // Written through the model, not the row data entity, so the form shows the
                    // value on the current entry's first rule row.
                    this.getModel().setValue("valueto1", MAX_VALUETO, rowIndex);
                }
            }
        }
    }


    /**
     * Only rule-row deletes trigger work: the score is recomputed first, then the bands of the
     * current entry row are recalculated.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {

        if (StringUtils.equals("subentryentity1", e.getEntryProp().getName())) {
            setScore();
            //删除后考核值要重排
            deleteRowRule();
        } else {
            return;
        }
    }


    /**
     * Hands the current rule table and the two band field names to SrmCommUtil.deleteRowRule, then
     * refreshes the whole view to show the changes.
     */
    private void deleteRowRule() {
        DynamicObjectCollection entryEntityRows = getCurSubEntryEntity();
        SrmCommUtil.deleteRowRule(entryEntityRows, "valuefrom1", "valueto1");
        this.getView().updateView();
    }


    /**
     * Only for property "1" with at least one entry row: the first row becomes the generic rule,
     * and its first rule row, created if missing, gets valueto1 MAX_VALUETO.
     */
    private void initFirstNewScoreRule() {
        DynamicObjectCollection entryEntityRows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity1");  //录入项和规则
        String type = (String) this.getModel().getValue("property");
        if ("1".equals(type) && entryEntityRows.size() > 0) {
            entryEntityRows.get(0).set("isgenericrule", true);
            DynamicObjectCollection subEntryEntityRows = entryEntityRows.get(0).getDynamicObjectCollection("subentryentity1");
            if (CollectionUtils.isEmpty(subEntryEntityRows)) {
                DynamicObject addNew = subEntryEntityRows.addNew();
                addNew.set("valueto1", MAX_VALUETO);
            } else {
                subEntryEntityRows.get(0).set("valueto1", MAX_VALUETO);
            }

        }
    }

    /**
     * 取评分规则中的最高分作为指标分值
     */
    private void setScore() {
        // Unlike getCurSubEntryEntity this scans every entry row, so the score is the highest
        // itemscore1 in the whole record.
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity1");
        if (rows == null || rows.size() == 0) {
            this.getModel().setValue("score", null);
            return;
        } else {
            // Starting at 0 means only positive scores can win; e.g. scores 5, 10 and 3 in any
            // rows give 10, while all zero gives a null score.
            BigDecimal maxValue = new BigDecimal(0);
            for (DynamicObject row : rows) {
                DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentryentity1");
                for (DynamicObject subrow : subRows) {
                    if (maxValue.compareTo(subrow.getBigDecimal("itemscore1")) < 0) {
                        maxValue = subrow.getBigDecimal("itemscore1");
                    }
                }
            }
            // A top score of 0 or less is stored as null instead of zero.
            if (maxValue.compareTo(BigDecimal.ZERO) > 0) {
                this.getModel().setValue("score", maxValue);
            } else {
                this.getModel().setValue("score", null);
            }
            return;
        }
    }

    /**
     * Only batchcopyrule has an action; other toolbar items are ignored here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "batchcopyrule":
                batchCopyRule();
                break;
            default:
                break;
        }
    }

    /**
     * 批量复制规则
     */
    private void batchCopyRule() {
        // Copies the rules of exactly one selected source row into every other selected row; fewer
        // than two selected rows is refused.
        List<DynamicObject> entryentitys1 = DynamicFormUtil.getSelectedData(this.getView(), this.getModel(), "entryentity1");
        if (CollectionUtils.isEmpty(entryentitys1) || entryentitys1.size() < 2) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选中两行再操作。", "SrmIndexEdit_6", "scm-srm-formplugin", new Object[0]));
            return;
        }
        // Source rule tables are keyed by entry seq; standardSeq remembers the last source found,
        // which is the only one once the size check below has passed.
        Map<Object, DynamicObjectCollection> map = new HashMap<Object, DynamicObjectCollection>(8);
        Object standardSeq = (long) 0;
        //筛选出有规则的指标录入项记录
        for (DynamicObject entryentity1 : entryentitys1) {
            DynamicObjectCollection subEntryEntityRows = entryentity1.getDynamicObjectCollection("subentryentity1");
            // An entry row with no rules is always a target.
            if (!CollectionUtils.isEmpty(subEntryEntityRows)) {
                // More than one rule row always makes the row a source.
                if (subEntryEntityRows.size() > 1) {
                    Object seq = entryentity1.get("seq");
                    map.put(seq, subEntryEntityRows);
                    standardSeq = seq;
                }
                // A single rule row is a source only if its itemscore1 is above 0; a lone empty or
                // zero-score rule is overwritten like an empty table. Example: seq 1 with 3 rules
                // and seq 2 with one 0-score rule gives seq 1 as the only source.
                if (subEntryEntityRows.size() == 1) {
                    BigDecimal itemscore1 = subEntryEntityRows.get(0).getBigDecimal("itemscore1");
                    if (itemscore1.compareTo(BigDecimal.ZERO) > 0) {
                        Object seq = entryentity1.get("seq");
                        map.put(seq, subEntryEntityRows);
                        standardSeq = seq;
                    }
                }
            }
        }

        // Zero sources leave nothing to copy; two or more are ambiguous, so the whole copy stops
        // without changing any row.
        if (map.isEmpty() || map.size() >= 2) {
            this.getView().showTipNotification(ResManager.loadKDString("所有指标对象的评分规则都为空或目标填充子分录已存在评分规则内容，批量填充规则失败，请检查后重试。", "SrmIndexEdit_7", "scm-srm-formplugin", new Object[0]));
            return;
        }

        // Rows in the map are sources and are left as they are; every other selected row is a
        // target.
        for (DynamicObject entryentity1 : entryentitys1) {
            Object seq = entryentity1.get("seq");
            DynamicObjectCollection standardDyc = map.get(standardSeq);
            if (!map.containsKey(seq)) {//目标填充子分录
                DynamicObjectCollection subEntryEntityRows = entryentity1.getDynamicObjectCollection("subentryentity1");
                // Target rules are removed first, so the target ends up with exactly the source's
                // rule rows in the source's order.
                subEntryEntityRows.clear();
                for (DynamicObject subEntry : standardDyc) {
                    DynamicObject addNew = subEntryEntityRows.addNew();
                    // Each listed field is copied on its own, seq included, so the target rows
                    // keep the source numbering; fields not listed here, such as formula1, are not
                    // copied.
                    addNew.set("seq", subEntry.get("seq"));
                    addNew.set("item1", subEntry.get("item1"));
                    addNew.set("valuefrom1", subEntry.get("valuefrom1"));
                    addNew.set("valueto1", subEntry.get("valueto1"));
                    addNew.set("itemscore1", subEntry.get("itemscore1"));
                    addNew.set("veto1", subEntry.get("veto1"));
                    addNew.set("note1", subEntry.get("note1"));
                    addNew.set("accordance1", subEntry.get("accordance1"));
                }
            }

        }
        this.getView().updateView("subentryentity1");
        return;
    }
}
