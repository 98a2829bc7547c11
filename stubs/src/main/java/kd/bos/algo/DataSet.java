/* Stand-in of the host platform: a data set over the rows of a query of the in-memory store. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows = new ArrayList<>();
    private final String[] fields;

    /** The rows, each read by the fields' names in the order given. */
    public DataSet(List<DynamicObject> rows, String[] fields) {
        this.fields = fields;
        for (DynamicObject row : rows) {
            this.rows.add(new Row(row, fields));
        }
    }

    /** Rows of values in the order of the meta's fields. */
    static DataSet of(List<Object[]> values, String[] fields) {
        DynamicObjectType type = new DynamicObjectType("row");
        List<DynamicObject> rows = new ArrayList<>();
        for (Object[] v : values) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < fields.length; i++) {
                row.set(fields[i], v == null ? null : v[i]);
            }
            rows.add(row);
        }
        return new DataSet(rows, fields);
    }

    List<Row> rows() {
        return rows;
    }

    String[] fields() {
        return fields;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    private Iterator<Row> cursor;

    public boolean hasNext() {
        if (cursor == null) {
            cursor = rows.iterator();
        }
        return cursor.hasNext();
    }

    public Row next() {
        hasNext();
        return cursor.next();
    }

    /** Each row turned into another by the function. */
    public DataSet map(MapFunction function) {
        List<Object[]> mapped = new ArrayList<>();
        for (Row row : rows) {
            mapped.add(function.map(row));
        }
        return of(mapped, function.getResultRowMeta().getFieldNames());
    }

    /** The rows sorted by these fields, each "name" or "name desc", as the store's order-by sorts. */
    public DataSet orderBy(String[] orderFields) {
        Comparator<Row> order = (a, b) -> 0;
        for (String orderField : orderFields) {
            String[] parts = orderField.trim().split("\\s+");
            Comparator<Row> by = (a, b) -> QFilter.order(a.get(parts[0]), b.get(parts[0]));
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? by.reversed() : by);
        }
        DataSet sorted = new DataSet(new ArrayList<>(), fields);
        sorted.rows.addAll(rows);
        sorted.rows.sort(order);
        return sorted;
    }

    /** Groups the rows by these fields. */
    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(rows, groupFields);
    }

    @Override
    public void close() {
    }
}
