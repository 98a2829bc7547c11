/* Stand-in of the host platform: a new form's data being made. */
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs {
}
