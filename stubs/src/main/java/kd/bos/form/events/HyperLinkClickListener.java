/* Stand-in of the host platform: listens to hyperlink clicks in an entry grid. */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
