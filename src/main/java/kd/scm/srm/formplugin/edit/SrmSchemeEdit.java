/*
 * Drives the edit form of a supplier evaluation scheme. It keeps required flags and dependent
 * fields in step with their switches, and it keeps the header score equal to the weighted sum of
 * the indicator rows. Field changes go through propertyChanged, which clears or rebuilds the
 * "entryentity" and "entry_scorer" entries and calls setScore when indicators, weights or rows
 * change. The four F7 pickers registered in registerListener get their filters in beforeF7Select.
 * The scorer picker adds a close callback, so chosen scorers come back through closedCallBack into
 * setScorer, which fills the current scorer row and inserts one row for each extra scorer.
 */
package kd.scm.srm.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillEditUtil;

/**
 * 供应商评估方案单据实列插件
 */
public class SrmSchemeEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // This runs on every bind, so the grade field's required flag matches the stored
        // synsupgrade value from the start, not only after that switch changes.
        this.setGradeMust();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //创建时，设置组织默认值
        SrmCommonUtil.setOrgDefaultValue(this.getModel());
    }

    @Override
    public void afterLoadData(EventObject e) {
        // The header total is recomputed from the loaded rows, so it follows the current indicator
        // scores and weights.
        this.setScore();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propertyName = args.getProperty().getName();
        // Most cases read the new value back from the data entity, so the model already holds the
        // change when this handler runs.
        switch (propertyName) {
            case "isorg":
                MulBasedataEdit orgscope = (MulBasedataEdit) getView().getControl("orgscope");
                if (this.getModel().getDataEntity().getBoolean("isorg")) {
                    orgscope.setMustInput(true);
                } else {
                    orgscope.setMustInput(false);
                    //设置适用组织为空
                    this.getModel().setValue("orgscope", null);
                }
                break;
            case "iscategory":
                MulBasedataEdit categoryscope = (MulBasedataEdit) getView().getControl("categoryscope");
                if (this.getModel().getDataEntity().getBoolean("iscategory")) {
                    categoryscope.setMustInput(true);
                } else {
                    categoryscope.setMustInput(false);
                    //设置物料分类为空
                    this.getModel().setValue("categoryscope", null);
                }
                break;
            case "evatype":
                //重置分值和等级
                this.getModel().setValue("grade", null);
                this.getModel().setValue("score", null);
                //移除已设置的指标明细单据体的行
                this.getModel().deleteEntryData("entryentity");
                // A blank row is created after each delete, so the entry keeps one editable row
                // instead of being left empty.
                this.getModel().createNewEntryRow("entryentity");

                this.getModel().deleteEntryData("entry_scorer");
                this.getModel().createNewEntryRow("entry_scorer");
                break;
            //是否评分人变化事件
            case "isscorer":
                // Switching scorers off empties the scorer entry. Switching them on inserts one
                // blank row at the top to pick into.
                if (!this.getModel().getDataEntity().getBoolean("isscorer")) {
                    this.getModel().deleteEntryData("entry_scorer");
                } else {
                    this.getModel().insertEntryRow("entry_scorer", 0);
                }
                break;
            case "istypescorer":
                // Switching the scorer mode discards every scorer assigned under the previous mode
                // and leaves a single blank row.
                this.getModel().deleteEntryData("entry_scorer");
                this.getModel().insertEntryRow("entry_scorer", 0);
                break;
            case "index":
                // Only the first change in the set is used. A cleared indicator returns early
                // without touching weight or score.
                DynamicObject newObject = (DynamicObject) args.getChangeSet()[0].getNewValue();
                if (newObject == null) {
                    return;
                }
                DynamicObjectCollection oldRows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                if (oldRows == null || oldRows.size() == 0) {
                    return;
                }
                int count = 0;
                int currentRow = args.getChangeSet()[0].getRowIndex();
                // The weight of the changed row is cleared before the duplicate check, so a newly
                // picked indicator starts without a weight.
                this.getModel().setValue("weight", null, currentRow);
                DynamicObject oldObject = null;
                // The model already holds the new indicator, so the changed row counts once and a
                // count of 2 means another row uses the same key. Example: rows hold A and B, and
                // a third row is set to A; the count reaches 2 at that third row, the message
                // shows and its indicator is cleared.
                for (DynamicObject obj : oldRows) {
                    oldObject = obj.getDynamicObject("index");
                    if (oldObject == null) {
                        continue;
                    }
                    if (oldObject.getPkValue().equals(newObject.getPkValue())) {
                        count++;
                    }
                    if (count == 2) {
                        getView().showConfirm(ResManager.loadKDString("不允许录入相同的 评估指标，请修改。", "SrmSchemeEdit_2", "scm-srm-formplugin", new Object[0]), MessageBoxOptions.OK);
                        // Clearing the indicator fires this handler again with a null new value,
                        // which stops at the null check above.
                        this.getModel().setValue("index", null, currentRow);
                        return;
                    }
                }
                // The total is recomputed only when no duplicate was found.
                this.setScore();
                break;
            case "weight":
                this.setScore();
                break;
            case "synsupgrade":
                this.setGradeMust();
                break;
            //是否集团统一评估方案 
            case "groupscheme":
                Object newValue = args.getChangeSet()[0].getNewValue();
                if (newValue != null) {
                    // The value is compared through its string form, so only a true value clears
                    // the scope; false leaves isorg and orgscope as they are. Setting isorg to
                    // false also re-enters the "isorg" case, which drops the orgscope required
                    // flag.
                    if ("true".equals(newValue.toString())) {
                        //如果是集团的方案，不按组织适用，设置适用组织为空
                        this.getModel().setValue("isorg", false);
                        this.getModel().setValue("orgscope", null);
                    }
                }
                break;
        }
    }

    //重设等级必填
    private void setGradeMust() {
        // The grade becomes required exactly when synsupgrade is checked.
        BasedataEdit grade = (BasedataEdit) this.getControl("grade");
        if (this.getModel().getDataEntity().getBoolean("synsupgrade")) {
            grade.setMustInput(Boolean.TRUE);
        } else {
            grade.setMustInput(Boolean.FALSE);
        }
    }

    //删除分录行后，重设分数
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Only deletions from the indicator entry change the total. Deleting scorer rows leaves
        // the score alone.
        if (StringUtils.equals("entryentity", e.getEntryProp().getName())) {
            this.setScore();
        }
        return;
    }

    //根据明细行设置总分
    private void setScore() {
        // An empty indicator entry sets the total to null rather than zero. Rows without an
        // indicator are skipped. A positive weight is read as a percentage: a score of 80 with a
        // weight of 25 gives 80*25/10/10 = 20, and a deduction indicator subtracts that 20. Each
        // division is by ten, so the decimal always terminates and plain divide does not throw.
        DynamicObjectCollection rows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (rows == null || rows.size() == 0) {
            this.getModel().setValue("score", null);
            return;
        }
        BigDecimal sumScore = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            if (row.getDynamicObject("index") == null) {
                continue;
            }
            boolean isdeduct = row.getBoolean("index.isdeduct");
            BigDecimal score = row.getBigDecimal("index.score");
            BigDecimal weight = row.getBigDecimal("weight");
            if (weight.compareTo(BigDecimal.ZERO) > 0) {
                score = score.multiply(weight).divide(BigDecimal.TEN).divide(BigDecimal.TEN);
            }
            if (isdeduct) {
                score = score.negate();
            }
            sumScore = sumScore.add(score);
        }
        this.getModel().setValue("score", sumScore);
    }

    /**
     * 注册监听器
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // One listener instance serves all four pickers, and beforeF7Select tells them apart by
        // field name.
        BasedataEdit index = (BasedataEdit) this.getView().getControl("index");
        index.addBeforeF7SelectListener(this);
        BasedataEdit indexClass = (BasedataEdit) this.getView().getControl("indexclass");
        indexClass.addBeforeF7SelectListener(this);
        BasedataEdit orgscope = (BasedataEdit) this.getView().getControl("orgscope");
        orgscope.addBeforeF7SelectListener(this);
        BasedataEdit scorer = (BasedataEdit) this.getView().getControl("scorer");
        scorer.addBeforeF7SelectListener(this);
    }

    /**
     * F7过滤
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Map<String, Object> resultMap = null;
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        int row = beforeF7SelectEvent.getRow();
        //评估指标过滤
        if (StringUtils.equals(fieldKey, "index")) {
            // The helper's "succed" flag decides what "message" holds. On success it is a QFilter
            // applied to the picker list; otherwise it is text shown as a tip while the picker is
            // cancelled.
            resultMap = SrmBillEditUtil.getIndexFilter(this.getModel());
            if ((Boolean) resultMap.get("succed")) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter((QFilter) resultMap.get("message"));
            } else {
                this.getView().showTipNotification(resultMap.get("message").toString());
                beforeF7SelectEvent.setCancel(true);
            }
        }
        //评估指标分类过滤
        if (StringUtils.equals(fieldKey, "indexclass")) {
            resultMap = SrmBillEditUtil.getIndexClassFilter(this.getModel());
            if ((Boolean) resultMap.get("succed")) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter((QFilter) resultMap.get("message"));
            } else {
                this.getView().showTipNotification(resultMap.get("message").toString());
                beforeF7SelectEvent.setCancel(true);
            }
        }
        //评分人过滤
        if (StringUtils.equals(fieldKey, "scorer")) {
            // The scorer picker works on the clicked row and needs that row's indicator class. If
            // the row already has a scorer, multi-select is turned off so the pick only replaces
            // it. An empty row allows several picks, which setScorer spreads over new rows.
            DynamicObjectCollection entryScorer = getModel().getEntryEntity("entry_scorer");
            DynamicObject indexClass = entryScorer.get(row).getDynamicObject("indexclass");
            if (indexClass != null) {
                DynamicObject scorer = entryScorer.get(row).getDynamicObject("scorer");
                if (scorer != null) {
                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setMultiSelect(false);
                }
                beforeF7SelectEvent.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "scorer"));
            } else {
                beforeF7SelectEvent.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请先设置指标分类。", "SrmSchemeEdit_3", "scm-srm-formplugin", new Object[0]));
            }

        }

        //组织过滤
        if (StringUtils.equals(fieldKey, "orgscope")) {
            // The organisation list is restricted to the ids OrgUtil returns for "srm_scheme".
            List<Long> allPurPermssionOrgs = OrgUtil.getAllPermssionOrgs("srm_scheme");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", allPurPermssionOrgs));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (actionId) {
            //评分人选择
            case "scorer":
                // A null return means the picker was closed without a selection, so nothing
                // changes.
                if (returnData != null) {
                    ListSelectedRowCollection supplierRows = (ListSelectedRowCollection) returnData;
                    this.setScorer(supplierRows.getPrimaryKeyValues());
                }
                break;
        }
    }

    /**
     * 评分人回写
     */
    protected void setScorer(Object[] scorerPks) {
        // This relies on the current scorer row still being the one the picker opened from.
        // Example: the current row is 2 and three keys come back; the first key is set on row 2,
        // the second on a new row 3 and the third on a new row 4, each new row taking row 2's
        // indicator class. The cast requires the model to be a BillModel.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entry_scorer");
        DynamicObject indexClass = this.getModel().getEntryEntity("entry_scorer").get(currentRowIndex).getDynamicObject("indexclass");
        IDataEntityProperty dataEntityProperty = this.getModel().getProperty("entry_scorer");
        int rowIndex = currentRowIndex;
        for (Object scorer : scorerPks) {
            if (rowIndex > currentRowIndex) {
                int insertIndex = ((BillModel) this.getModel()).insertEntryRow(dataEntityProperty.getName(), rowIndex);
                this.getModel().setValue("indexclass", indexClass, insertIndex);
                this.getModel().setValue("scorer", scorer, insertIndex);
            } else {
                this.getModel().setValue("scorer", scorer, currentRowIndex);
            }

            rowIndex++;
        }
    }
}
