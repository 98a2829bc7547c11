/* Stand-in of the host platform: flat queries over the in-memory store. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return MemoryStore.query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return MemoryStore.query(entityName, selectFields, filters, orderBys);
    }

    /** The first rows only, at most top of them. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectCollection rows = MemoryStore.query(entityName, selectFields, filters, orderBys);
        while (top >= 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    /** A data set over the query's rows, read by the selected fields in order. */
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        String[] fields = kd.bos.orm.SelectExpr.fields(selectFields).stream().map(f -> f[1]).toArray(String[]::new);
        return new kd.bos.algo.DataSet(query(entityName, selectFields, filters, orderBys), fields);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.find(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return MemoryStore.get(entityName, pk) != null;
    }
}
