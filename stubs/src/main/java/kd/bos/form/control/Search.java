/* Stand-in of the host platform: a search box; enter() plays the user submitting it. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    public void enter(List<Map<String, Object>> searchFields) {
        SearchEnterEvent e = new SearchEnterEvent(this, searchFields);
        for (SearchEnterListener l : enterListeners) {
            l.search(e);
        }
    }

    /** The user types the text and submits it. */
    public void enter(String text) {
        SearchEnterEvent e = new SearchEnterEvent(this, text);
        for (SearchEnterListener l : enterListeners) {
            l.search(e);
        }
    }
}
