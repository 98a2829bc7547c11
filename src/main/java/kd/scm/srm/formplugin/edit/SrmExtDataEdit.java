/*
 * Prefills new records: sets the default organisation through SrmCommonUtil, then copies the
 * caller's group_id custom parameter into the group field when one was passed.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.FormShowParameter;
import kd.scm.common.util.SrmCommonUtil;

public class SrmExtDataEdit extends AbstractBasePlugIn{

    @Override
    public void afterCreateNewData(EventObject e) {
        SrmCommonUtil.setOrgDefaultValue(this.getModel());
        FormShowParameter fsp=this.getView().getFormShowParameter();
        if(fsp.getCustomParam("group_id")!=null){
            this.getModel().setValue("group",fsp.getCustomParam("group_id"));
        }
    }
}
