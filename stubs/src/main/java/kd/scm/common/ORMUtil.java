/* Replacement of another module's code: loads objects by a filter given as field -> (operator -> value). */
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORMUtil {
    /** A new object of the entity, or of the entry's rows when the name is "entity.entry". */
    public static DynamicObject newDynamicObject(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return BusinessDataServiceHelper.newDynamicObject(name);
        }
        return BusinessDataServiceHelper.newDynamicObject(name.substring(0, dot))
                .getDynamicObjectCollection(name.substring(dot + 1)).addNew();
    }

    /** The stored objects of the entity that pass every condition of the filter; none without a filter (null). */
    public static DynamicObject[] load(String entity, String fields, Map<String, Map<String, Object>> filter) {
        if (filter == null) {
            return new DynamicObject[0];
        }
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> field : filter.entrySet()) {
            for (Map.Entry<String, Object> condition : field.getValue().entrySet()) {
                filters.add(new QFilter(field.getKey(), condition.getKey(), condition.getValue()));
            }
        }
        return BusinessDataServiceHelper.load(entity, fields, filters.toArray(new QFilter[0]));
    }

    /** The flat rows of a query of the entity, in the order given. */
    public static kd.bos.dataentity.entity.DynamicObjectCollection queryDynamicObjectCollection(String entity, String fields,
            QFilter[] filters, String orderBy) {
        return kd.bos.servicehelper.QueryServiceHelper.query(entity, fields, filters, orderBy);
    }

    /** The number of stored objects of the entity that pass every filter. */
    public static int getCount(QFilter[] filters, String entity) {
        return kd.bos.orm.MemoryStore.find(entity, filters).size();
    }
}
