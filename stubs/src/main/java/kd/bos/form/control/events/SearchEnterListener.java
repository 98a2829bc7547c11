/* Stand-in of the host platform: listens to a search box. */
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent e);
}
