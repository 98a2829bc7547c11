/* Stand-in of the host platform: listens to the hyperlink columns of a list. */
package kd.bos.list.events;

public interface ListHyperLinkClickListener {
    void hyperLinkClick(ListHyperLinkClickEvent e);
}
