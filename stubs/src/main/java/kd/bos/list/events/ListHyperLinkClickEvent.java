/* Stand-in of the host platform: a hyperlink column of a list clicked. */
package kd.bos.list.events;

import java.util.EventObject;

public class ListHyperLinkClickEvent extends EventObject {
    private final String fieldName;

    public ListHyperLinkClickEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
