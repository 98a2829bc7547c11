/*
 * Stand-in of the host platform: turns a filter grid's condition into a QFilter over an entity.
 * Rows on fields the entity does not have ("field", or "entry.field") are left out.
 */
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        if (condition == null) {
            return;
        }
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (!hasField(row.getFieldName())) {
                continue;
            }
            QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            qFilter = qFilter == null ? f : "or".equalsIgnoreCase(row.getLogic()) ? qFilter.or(f) : qFilter.and(f);
        }
    }

    private boolean hasField(String field) {
        String[] path = field == null ? new String[0] : field.split("\\.");
        if (entityType == null || path.length == 0 || path.length > 2) {
            return false;
        }
        IDataEntityProperty p = entityType.getProperty(path[0]);
        if (path.length == 1) {
            return p != null && !(p instanceof EntryProp);
        }
        return p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(path[1]) != null;
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
