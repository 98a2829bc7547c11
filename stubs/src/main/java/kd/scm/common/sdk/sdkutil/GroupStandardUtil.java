/*
 * Replacement of another module's code: the material-group classification standard that an
 * application's lookups group their rows by. It is kept as the stored "bd_materialgroupstandard"
 * whose "app" names the application.
 */
package kd.scm.common.sdk.sdkutil;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GroupStandardUtil {
    /**
     * Gives a supplier lookup the supplier-group classification standard (custom parameter
     * "groupStandard"): the stored "bd_suppliergroupstandard" marked default; its id, null for none.
     */
    public static Object getSupplierGroupStandard(ListShowParameter parameter) {
        DynamicObject standard = BusinessDataServiceHelper.loadSingle("bd_suppliergroupstandard", "id",
                new QFilter[]{new QFilter("isdefault", "=", true)});
        Object id = standard == null ? null : standard.getPkValue();
        parameter.setCustomParam("groupStandard", id);
        return id;
    }

    /** Gives the lookup the application's standard (custom parameter "groupStandard"), and its id; null for none. */
    public static Object getMaterialGroupStandard(ListShowParameter parameter, String app) {
        DynamicObject standard = BusinessDataServiceHelper.loadSingle("bd_materialgroupstandard", "id",
                new QFilter[]{new QFilter("app", "=", app)});
        Object id = standard == null ? null : standard.getPkValue();
        parameter.setCustomParam("groupStandard", id);
        return id;
    }
}
