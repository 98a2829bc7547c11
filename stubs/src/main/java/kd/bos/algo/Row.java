/* Stand-in of the host platform: one row of a data set, read by field index or name. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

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

    public Integer getInteger(String field) {
        return values.get(field) == null ? null : values.getInt(field);
    }

    public BigDecimal getBigDecimal(String field) {
        return values.get(field) == null ? null : values.getBigDecimal(field);
    }

    public Double getDouble(String field) {
        return values.get(field) == null ? null : values.getBigDecimal(field).doubleValue();
    }

    public Date getDate(String field) {
        return values.getDate(field);
    }

    public String getString(String field) {
        return values.getString(field);
    }

    public Object get(int index) {
        return get(fields[index]);
    }

    public Object get(String field) {
        return values.get(field);
    }
}
