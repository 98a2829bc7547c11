/* Stand-in of the host platform: the base of print plug-ins; each event does nothing until overridden. */
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.OutputElementArgs;

public abstract class AbstractPrintServicePlugin {
    public void customPrintDataEntities(kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs e) {
    }

    public void afterOutputElement(OutputElementArgs e) {
    }
}
