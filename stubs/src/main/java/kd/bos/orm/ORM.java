/* Stand-in of the host platform: queries of the in-memory store as data sets, with paging and counts. */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** The rows from start, at most limit of them, in the order given. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int start, int limit) {
        List<DynamicObject> rows = MemoryStore.query(entityName, selectFields, filters, orderBys);
        List<DynamicObject> page = new ArrayList<>(rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size())));
        return new DataSet(page, SelectExpr.fields(selectFields).stream().map(f -> f[1]).toArray(String[]::new));
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int start, int limit, WithDistinctable distinctable) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, start, limit);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
    }

    /** How many distinct values of the field the rows that pass have. */
    public int count(String algoKey, String entityName, String field, QFilter[] filters, WithDistinctable distinct) {
        Set<Object> values = new HashSet<>();
        for (DynamicObject row : MemoryStore.query(entityName, field, filters, null)) {
            values.add(row.get(field));
        }
        return values.size();
    }
}
