/*
 * Stand-in of the host platform: one row of a filter grid: a field, a comparison ("=", ">",
 * "like", ...), the value, and how it joins the row before it ("and" unless "or").
 */
package kd.bos.entity.filter;

public class SimpleFilterRow {
    private String fieldName;
    private String compareType;
    private String value;
    private String logic;

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(String fieldName, String compareType, String value) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
