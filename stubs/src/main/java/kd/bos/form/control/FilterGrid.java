/*
 * Stand-in of the host platform: a filter grid: the entity it filters, the field columns it
 * offers and the condition the user has entered (SetValue plays the user's entry).
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();
    private final List<Map<String, Object>> fieldColumns = new ArrayList<>();
    private final List<String> filterFieldKeys = new ArrayList<>();
    private String entityNumber;

    public FilterGridState getFilterGridState() {
        return state;
    }

    public void SetValue(FilterCondition condition) {
        state.condition = condition;
    }

    public List<Map<String, Object>> getFieldColumns() {
        return fieldColumns;
    }

    public List<String> getFilterFieldKeys() {
        return filterFieldKeys;
    }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        fieldColumns.clear();
        fieldColumns.addAll(columns);
        filterFieldKeys.clear();
        for (Map<String, Object> c : columns) {
            filterFieldKeys.add((String) c.get("fieldName"));
        }
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public static class FilterGridState {
        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
