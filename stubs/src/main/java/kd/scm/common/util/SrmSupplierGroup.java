/* Replacement of another module's code: the supplier groups an org may pick. */
package kd.scm.common.util;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class SrmSupplierGroup {
    /** The supplier-group lookup shows the groups of the org (their "createorg"); all without an org. */
    public static void beforeF7Select(BeforeF7SelectEvent e, Long orgId) {
        if (orgId != null) {
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters()
                    .add(new QFilter("createorg.id", "=", orgId));
        }
    }
}
