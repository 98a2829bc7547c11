/* Stand-in of the host platform: a plug-in of the business-event service; it names who receives an event's messages. */
package kd.bos.bec.api;

import java.util.List;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    /** The receivers' user ids by business key. */
    Map<String, List<Long>> calculateUserIds(KDBizEvent evt);
}
