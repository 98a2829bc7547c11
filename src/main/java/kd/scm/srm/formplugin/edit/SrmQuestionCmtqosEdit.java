/*
 * Switches the qualification fields between their old and new layout according to a system
 * parameter. Each time data is bound, the parameter is queried again: when it is on, the old
 * aptitudetype field is hidden and companytype and aptitudetype1 become mandatory; when it is off,
 * the fields used only by the new layout are hidden.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrmQuestionCmtqosEdit extends AbstractBillPlugIn {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (getUpdateCfg()) {
            getView().setVisible(false, new String[]{"aptitudetype"});
            BasedataEdit companyTypeEdit = (BasedataEdit) getControl("companytype");
            BasedataEdit aptitudeTypeEdit = (BasedataEdit) getControl("aptitudetype1");

            companyTypeEdit.setMustInput(true);
            aptitudeTypeEdit.setMustInput(true);
        } else {
            //隐藏掉新版才有的属性
            getView().setVisible(false, new String[]{"companytype"});
            getView().setVisible(false, new String[]{"quaclass"});
            getView().setVisible(false, new String[]{"aptitudetype1"});
            getView().setVisible(false, new String[]{"required"});
        }
    }

    public boolean getUpdateCfg() {
        // Returns true only when a record exists with paramkey enableNewQualification and
        // paramvalue Y; a missing record or any other value gives false.
        if (QueryServiceHelper.exists("pur_updateparamconfig", new QFilter[]{new QFilter("paramkey", "=", "enableNewQualification").and("paramvalue", "=", "Y")})) {
            return true;
        }

        return false;
    }
}
