/* Stand-in of the host platform: the base of plug-ins of forms with attachment fields in entry grids. */
package kd.bos.form.plugin;

public class EntryGridAttachFieldPlugin extends AbstractFormPlugin {
}
