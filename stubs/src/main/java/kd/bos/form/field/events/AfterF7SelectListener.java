/* Stand-in of the host platform: listens to the end of a base-data lookup. */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent e);
}
