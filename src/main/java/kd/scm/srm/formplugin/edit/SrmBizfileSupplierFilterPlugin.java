/*
 * Keeps suppliers named on audited blacklist bills out of the supplier lookup on this bill.
 * registerListener attaches beforeF7Select to the supplier field. Each time the lookup opens,
 * beforeF7Select runs a new query for blacklist names and adds a "name not in" filter to the
 * list's filters. Nothing is cached between openings, so a newly audited blacklist bill applies
 * the next time the lookup opens.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrmBizfileSupplierFilterPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Key of the supplier basedata field, used both to find the control and to match the property
     * name carried by the event.
     */
    private static final String SUPPLIER = "supplier";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit supplier = this.getControl(SUPPLIER);
        // Because the listener is attached during registration, every lookup opened from the
        // supplier field passes through beforeF7Select before the list is shown.
        supplier.addBeforeF7SelectListener(this::beforeF7Select);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Only the supplier field gets the filter; events from any other field fall through with
        // the list unchanged.
        if (SUPPLIER.equals(fieldKey)) {
            // Hide suppliers whose names appear on audited blacklist bills
            QFilter supFilter = new QFilter("auditstatus", "in", "C");
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("srm_blackenterprise", "id,name", new QFilter[]{supFilter});
            if (Objects.isNull(dynamicObjects)) {
                return;
            }
            // Blank names are dropped so the exclusion list holds only real names; bills named
            // "A", "" and "B" give ["A", "B"].
            List<String> supplierNames = dynamicObjects.stream().map(x -> x.getString("name")).filter(key -> StringUtils.isNotBlank(key))
                    .collect(Collectors.toList());
            // With no names left, no filter is added and the lookup shows every supplier it would
            // otherwise show.
            if (Objects.nonNull(supplierNames) && supplierNames.size() > 0) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter filter = new QFilter("name", "not in", supplierNames);
                // The match is on name, not id, so every supplier whose name equals a blacklisted
                // name is hidden.
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        }
    }

}
