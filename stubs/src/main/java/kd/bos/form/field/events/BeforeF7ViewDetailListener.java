/* Stand-in of the host platform: listens before the detail of a base-data field's record opens. */
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {
    void beforeF7ViewDetail(BeforeF7ViewDetailEvent e);
}
