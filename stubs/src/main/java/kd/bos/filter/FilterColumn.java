/* Stand-in of the host platform: a column of a list's filter panel, with its default value(s). */
package kd.bos.filter;

public class FilterColumn {
    private final String fieldName;
    private Object defaultValue;
    private Object[] defaultValues;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object[] getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object... defaultValues) {
        this.defaultValues = defaultValues;
    }
}
