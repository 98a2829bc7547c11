/* Stand-in of the host platform: the base of print plug-ins of the print designer. */
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public abstract class AbstractPrintPlugin {
    public void loadCustomData(CustomDataLoadEvent e) {
    }
}
