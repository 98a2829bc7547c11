/* Stand-in of the host platform: an entry row clicked. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {
    private final int row;
    private final String fieldName;

    public RowClickEvent(Object source, int row, String fieldName) {
        super(source);
        this.row = row;
        this.fieldName = fieldName;
    }

    public int getRow() {
        return row;
    }

    public String getFieldName() {
        return fieldName;
    }
}
