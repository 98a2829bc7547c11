/*
 * Stand-in of the host platform: triggers a business event for its subscribers. No subscriber runs
 * here; each trigger is kept in the store as a "bec_event" (eventnumber, variables).
 */
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class EventServiceHelper {
    public static void triggerEventSubscribe(String eventNumber, String variables) {
        DynamicObject event = new DynamicObject(MemoryStore.type("bec_event"));
        event.set("eventnumber", eventNumber);
        event.set("variables", variables);
        MemoryStore.save(event);
    }
}
