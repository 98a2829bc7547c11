/*
 * Narrows the organization lookup on a bill form. When the "org" picker opens, it asks
 * BaseDataServiceHelper.getCreateOrgList which organizations may create "bd_supplier" records,
 * passing a fixed second argument, and limits the list to those ids.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class SrmAuditOrgEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit org = (BasedataEdit) this.getControl("org");
        // Without this registration beforeF7Select is never called for the org field, and the
        // picker shows every organization.
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if ("org".equals(fieldKey)) {
            List<Long> bd_supplier_orgIds = BaseDataServiceHelper.getCreateOrgList("bd_supplier", "0efa1992000000ac");
            // When the service returns null, no filter is added and the picker stays unrestricted.
            // The id list is logged first so the allowed set can be checked in the business log.
            if(Objects.nonNull(bd_supplier_orgIds)){
                BizLog.log("bd_supplier create org ids is " + bd_supplier_orgIds.toString());
                QFilter qFilter = new QFilter("id", "in", bd_supplier_orgIds);
                // The filter is appended to the list's existing QFilters, so it narrows whatever
                // filtering the list already applies rather than replacing it.
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        }
    }
}
