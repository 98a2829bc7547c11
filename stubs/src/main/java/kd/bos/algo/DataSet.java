/* Stand-in of the host platform: a data set over the rows of a query of the in-memory store. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows = new ArrayList<>();

    /** The rows, each read by the fields' names in the order given. */
    public DataSet(List<DynamicObject> rows, String[] fields) {
        for (DynamicObject row : rows) {
            this.rows.add(new Row(row, fields));
        }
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

    /** Groups the rows by these fields. */
    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(rows, groupFields);
    }

    @Override
    public void close() {
    }
}
