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
    /** Whether any stored object of the entity passes the filters. */
    public boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.find(entityName, filters).isEmpty();
    }

    public static ORM create() {
        return new ORM();
    }

    /**
     * The rows from start, at most limit of them, in the order given; the order may name a field
     * not selected, or one of an entity joined (QFilter.join), read through the joining reference.
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int start, int limit) {
        String order = orderBys == null ? "" : orderBys;
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && "join".equals(f.getCP())) {
                order = order.replace(String.valueOf(f.getValue()).replaceFirst("\\.id$", "."), f.getProperty() + ".");
            }
        }
        String select = selectFields;
        List<String> names = SelectExpr.fields(selectFields).stream().map(f -> f[1]).collect(java.util.stream.Collectors.toList());
        for (String part : order.split(",")) {
            String field = part.trim().split("\\s+")[0];
            select += field.isEmpty() || names.contains(field) ? "" : "," + field;
        }
        List<DynamicObject> rows = MemoryStore.query(entityName, select, filters, order);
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
