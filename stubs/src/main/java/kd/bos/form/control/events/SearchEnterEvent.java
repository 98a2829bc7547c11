/* Stand-in of the host platform: a search box submitted, with each searched field's names and values. */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchEnterEvent extends EventObject {
    private final List<Map<String, Object>> searchFields;

    public SearchEnterEvent(Object source, List<Map<String, Object>> searchFields) {
        super(source);
        this.searchFields = searchFields;
    }

    /** Each map holds "fieldName" and "value", both lists. */
    public List<Map<String, Object>> getSearchFields() {
        return searchFields;
    }

    private String text;

    /** A search of the text typed in the box. */
    public SearchEnterEvent(Object source, String text) {
        this(source, (List<Map<String, Object>>) null);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
