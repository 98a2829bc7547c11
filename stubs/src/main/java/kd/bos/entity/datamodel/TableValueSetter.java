/* Stand-in of the host platform: values of entry rows to create in one batch, by field and row. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private final List<String> fields = new ArrayList<>();

    public TableValueSetter(String... fields) {
        addField(fields);
    }

    public void addField(String... names) {
        for (String name : names) {
            fields.add(name);
        }
    }

    public void addRow(Object... values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < values.length && i < fields.size(); i++) {
            row.put(fields.get(i), values[i]);
        }
        rows.add(row);
    }

    public void set(String field, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(row).put(field, value);
    }

    /** The rows' values by field name. */
    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
