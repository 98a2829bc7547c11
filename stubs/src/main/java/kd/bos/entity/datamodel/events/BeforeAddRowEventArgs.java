/* Stand-in of the host platform: the event before rows are added to an entry. */
package kd.bos.entity.datamodel.events;

public class BeforeAddRowEventArgs {
}
