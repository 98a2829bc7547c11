/*
 * Adjusts the supplier lookup on a bill form. When the "supplier" picker opens, it passes the
 * group standard id from BillAssistConstant to the list as the custom parameter "groupStandard".
 * At registration it also hands the supplier and org field keys to
 * SrmCommUtil.addValidatePreValueBeforeF7Listener.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.scm.common.constant.BillAssistConstant;
import kd.scm.srm.common.SrmCommUtil;

public class SrmBDSupplierFilterPlugin  extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String SUPPLIER="supplier";

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit supplier = this.getControl(SUPPLIER);
        supplier.addBeforeF7SelectListener(this);
        // SrmCommUtil receives this plugin, the "supplier" key and the "org" key. Whatever it
        // registers runs alongside the listener added just above.
        SrmCommUtil.addValidatePreValueBeforeF7Listener(this,SUPPLIER,"org");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (SUPPLIER.equals(fieldKey)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Only the supplier field is handled. Other fields that reach this listener open their
            // lists without the custom parameter.
            showParameter.setCustomParam("groupStandard", BillAssistConstant.GROUP_STANDARD_ID);
        }
    }
}
