/* Stand-in of the host platform: the colours of one grid cell. */
package kd.bos.entity.report;

/**
 * Plain holder of one cell's colours by field key and row.
 */
public class CellStyle {
    private String backColor;
    private String foreColor;
    private String fieldKey;
    private int row;

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }
}
