/*
 * Stand-in of the host platform: the attachment service. Attachments are the stored rows of
 * "bos_attachment" (formid, interid, attachkey, name, url, ...), each given as a map of its values.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject a : MemoryStore.find("bos_attachment", new QFilter("formid", "=", formId),
                new QFilter("interid", "=", String.valueOf(pkId)), new QFilter("attachkey", "=", attachKey))) {
            result.add(new LinkedHashMap<>(a.values()));
        }
        return result;
    }
}
