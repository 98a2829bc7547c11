/*
 * Maintains a grade table in entryentity. Each row pairs an evaluation grade with a score band,
 * where scorefrom is the lower bound and scoreto the upper, and rows run from the highest score to
 * the lowest. Editing scorefrom checks the value against the neighbouring rows, then writes
 * scoreto on this row and the next, adding a row when there is none. Choosing a grade twice is
 * refused, changing evatype clears all rows, and deleting rows hands the rest to
 * SrmCommUtil.deleteRowRule. The grade lookup is filtered through SrmBillEditUtil, or blocked with
 * its message.
 */
package kd.scm.srm.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillEditUtil;
import kd.scm.srm.common.SrmCommUtil;

public class SrmGradeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Guard flag. It is cleared while this plugin writes null back into scorefrom, so the
     * propertyChanged event caused by that reset returns at once instead of validating an empty
     * value again.
     */
    private boolean isFirstChange = true;
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // 判断实际删除的是不是单据体的删除
        if ("entryentity".equals(e.getEntryProp().getName())) {
            DynamicObjectCollection entryEntityRows = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // Passes the remaining rows together with the names of their lower and upper score
            // fields. The view is refreshed afterwards so that any row changes are shown.
            SrmCommUtil.deleteRowRule(entryEntityRows,"scorefrom","scoreto");
            // 更新view
            this.getView().updateView();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        SrmCommonUtil.setOrgDefaultValue(this.getModel());

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propertyName = args.getProperty().getName();
        switch(propertyName){
            case "evatype":
                // Any change of evaluation type removes every grade row.
                deleteInvalidRows();
                break;
            case "scorefrom":
                if (!isFirstChange) {
                    return;
                }
                DynamicObjectCollection rowsValueto = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                // Only the first entry of the change set is read, and its row index locates the
                // neighbours. previousValue and nextValue stay null when a neighbour is missing or
                // does not qualify.
                BigDecimal newValue = args.getChangeSet()[0].getDataEntity().getBigDecimal("scorefrom");
                int rowIndex = args.getChangeSet()[0].getRowIndex();
                int preIndex = 0,nextIndex = 0;
                BigDecimal previousValue = null,nextValue = null;

                // 判断是否录入了评估等级
                DynamicObject curObj = rowsValueto.get(rowIndex);
                // A score cannot be entered before a grade. The message is shown and the score is
                // reset with the guard off, so the reset does not re-enter this check.
                if (curObj.getDynamicObject("evagrade") == null) {
                    getView().showConfirm(ResManager.loadKDString("请录入评估等级。 ", "SrmGradeEdit_0", "scm-srm-formplugin", new Object[0]), MessageBoxOptions.OK);
                    isFirstChange = false;
                    getModel().setValue("scorefrom", null, rowIndex);
                    isFirstChange = true;
                    return;
                }

                // 当为第一行的时候，将999999999录入到第一行的 评估得分到 中
                if (rowIndex > 0) {
                    preIndex =rowIndex - 1;
                    DynamicObject previousRow = rowsValueto.get(preIndex);
                    if (previousRow.getDynamicObject("evagrade") != null
                            && previousRow.getBigDecimal("scorefrom").compareTo(BigDecimal.ZERO) >= 0) {
                        // 获取到上一行的 评估得分 从
                        previousValue = previousRow.getBigDecimal("scorefrom");
                    }
                } else {
                    getModel().setValue("scoreto",999999999,rowIndex);
                }
                // 获取到下一行的评估得分从
                if (rowIndex < rowsValueto.size() -1) {
                    nextIndex = rowIndex + 1;
                    DynamicObject nextRow = rowsValueto.get(nextIndex);
                    if (nextRow.getDynamicObject("evagrade") != null
                            && nextRow.getBigDecimal("scorefrom").compareTo(BigDecimal.ZERO) >= 0) {
                        nextValue = nextRow.getBigDecimal("scorefrom");
                    }
                }

                // Example: with the row above at 80 and the row below at 60, a new value of 85 or
                // 80 fails here, 60 or 55 fails the next check, and 70 passes. On failure the
                // value is cleared, and the next row's scoreto is also cleared when that row
                // counted.
                if (previousValue != null && newValue.compareTo(previousValue) >= 0) {
                    // 当前行的 评估得分从 不小于上一行的 评估得分从
                    getView().showConfirm(ResManager.loadKDString("当前行的 评估得分从 必须小于上一行，请修改。", "SrmGradeEdit_4", "scm-srm-formplugin", new Object[0]),
                            MessageBoxOptions.OK);
                    isFirstChange = false;
                    getModel().setValue("scorefrom", null, rowIndex);
                    isFirstChange = true;
                    if (nextValue != null) {
                        getModel().setValue("scoreto", null, rowIndex + 1);
                    }
                    return;
                }
                if (nextValue != null && newValue.compareTo(nextValue) <= 0) {
                    // 当前行的 评估得分从 不大于下一行的 评估得分从
                    getView().showConfirm(ResManager.loadKDString("当前行的 评估得分从 必须大于下一行，请修改。", "SrmGradeEdit_5", "scm-srm-formplugin", new Object[0]),
                            MessageBoxOptions.OK);
                    isFirstChange = false;
                    getModel().setValue("scorefrom", null, rowIndex);
                    isFirstChange = true;
                    if (nextValue != null) {
                        getModel().setValue("scoreto", null, rowIndex + 1);
                    }
                    return;
                }

                // With 80 above and 70 entered, this row's band becomes 70 to 80.
                if (previousValue != null) {
                    // 当前行的评估得分到=上一行的评估得分从
                    getModel().setValue("scoreto",previousValue,rowIndex);
                }
                // 如果下一行为空， 自动添加一行，并设置 评估得分到 的值
                if (nextIndex == 0) {
                    getModel().insertEntryRow("entryentity",rowIndex + 1);
                    nextIndex = rowIndex + 1;
                }
                getModel().setValue("scoreto",newValue,nextIndex);

                break;
            case "evagrade":
                // Duplicate grade check. The loop counts rows whose grade has the same pk as the
                // new one, the edited row included, so a count of 2 means the grade already
                // appears elsewhere, and the edited row's grade is cleared. A null new value skips
                // the check.
                DynamicObject newObject = (DynamicObject) args.getChangeSet()[0].getNewValue();
                if (newObject == null) {
                    return;
                }
                DynamicObjectCollection oldRows = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                if (oldRows == null || oldRows.size() == 0) {
                    return;
                }
                int count = 0;
                int currentRow = args.getChangeSet()[0].getRowIndex();
                DynamicObject oldObject = null;
                for (DynamicObject obj : oldRows) {
                    oldObject = obj.getDynamicObject("evagrade");
                    if (oldObject != null) {
                        if (oldObject.getPkValue().equals(newObject.getPkValue())) {
                            ++count;
                        }
                    }
                    if (count == 2) {
                        getView().showConfirm(ResManager.loadKDString("不允许录入相同的供应商等级 ，请修改。", "SrmGradeEdit_6", "scm-srm-formplugin", new Object[0])
                                , MessageBoxOptions.OK);
                        getModel().setValue("evagrade", null, currentRow);
                        return;
                    }
                }
                break;
        }

    }
    /**
     * Removes every row through the collection's iterator and then refreshes the view. An empty or
     * missing collection returns without refreshing.
     */
    private void deleteInvalidRows() {
        DynamicObjectCollection rows = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (rows == null || rows.size() == 0) {
            return;
        }
        Iterator<DynamicObject> ite = rows.iterator();
        while (ite.hasNext()) {
            ite.next();
            ite.remove();
        }
        this.getView().updateView();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit evagrade = this.getView().getControl("evagrade");
        // Without this registration, beforeF7Select is never called for the evagrade field.
        evagrade.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(fieldKey, "evagrade")) {
            // The helper returns a map whose "succed" flag picks the case. When it is true,
            // "message" holds a QFilter that is applied to the lookup list. When it is false,
            // "message" holds text shown to the user and the lookup is cancelled.
            Map<String, Object> resultMap = SrmBillEditUtil.getEvaGradeFilter(getModel());
            if ((Boolean) resultMap.get("succed")) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter((QFilter) resultMap.get("message"));
            }else {
                this.getView().showTipNotification(resultMap.get("message").toString());
                beforeF7SelectEvent.setCancel(true);
            }
        }
    }
}
