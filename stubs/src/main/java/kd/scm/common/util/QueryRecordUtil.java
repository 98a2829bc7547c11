/*
 * Replacement of another module's code: finds one record of an entity by up to four
 * field = value conditions (a null field name drops its pair) and an extra filter where given.
 * mode "queryOne" gives the first flat row of a query of the fields, "queryOneOrder" the first
 * in the order given, "loadOne" the whole object; null when none matches.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryRecordUtil {
    public static DynamicObject queryRecordSet(String entity, String fields, String k1, Object v1, String k2, Object v2,
            String k3, Object v3, String k4, Object v4, QFilter extra, String mode, String orderBy) {
        List<QFilter> filters = new ArrayList<>();
        String[] keys = {k1, k2, k3, k4};
        Object[] values = {v1, v2, v3, v4};
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != null) {
                filters.add(new QFilter(keys[i], "=", values[i]));
            }
        }
        if (extra != null) {
            filters.add(extra);
        }
        QFilter[] f = filters.toArray(new QFilter[0]);
        if ("loadOne".equals(mode)) {
            return BusinessDataServiceHelper.loadSingle(entity, fields, f);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, fields, f, "queryOneOrder".equals(mode) ? orderBy : null);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
