/* Stand-in of the host platform: chooses who receives an early warning. */
package kd.bos.entity.earlywarn.warn.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;

public interface IEarlyWarnCustomReceiver {
    List<Long> getReceiverIds(EarlyWarnContext context, DynamicObject[] dataEntities);
}
