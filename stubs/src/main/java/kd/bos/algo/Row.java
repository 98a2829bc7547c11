/* Stand-in of the host platform: one row of a data set, read by field index or name. */
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;
    private final String[] fields;

    public Row(DynamicObject values, String[] fields) {
        this.values = values;
        this.fields = fields;
    }

    public Long getLong(int index) {
        return getLong(fields[index]);
    }

    public Long getLong(String field) {
        return values.get(field) == null ? null : values.getLong(field);
    }

    public String getString(String field) {
        return values.getString(field);
    }

    public Object get(String field) {
        return values.get(field);
    }
}
