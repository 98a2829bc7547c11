/* Stand-in of the host platform: a data set's rows grouped by some fields. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class GroupbyDataSet {
    private final List<Row> rows;
    private final String[] groupFields;

    GroupbyDataSet(List<Row> rows, String[] groupFields) {
        this.rows = rows;
        this.groupFields = groupFields;
    }

    /** One row for each distinct value of the group fields, in the order first met. */
    public DataSet finish() {
        Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
        DynamicObjectType type = new DynamicObjectType("group");
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            for (String f : groupFields) {
                key.add(row.get(f));
            }
            groups.computeIfAbsent(key, k -> {
                DynamicObject g = new DynamicObject(type);
                for (int i = 0; i < groupFields.length; i++) {
                    g.set(groupFields[i], k.get(i));
                }
                return g;
            });
        }
        return new DataSet(new ArrayList<>(groups.values()), groupFields);
    }
}
