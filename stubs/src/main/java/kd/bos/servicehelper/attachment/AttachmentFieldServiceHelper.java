/*
 * Stand-in of the host platform: saves files as attachment records ("bd_attachment") for an
 * attachment field; each record keeps the values of its file's map.
 */
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class AttachmentFieldServiceHelper {
    public static List<DynamicObject> saveAttachments(String entityNum, String pageId, List<Map<String, Object>> files) {
        List<DynamicObject> saved = new ArrayList<>();
        for (Map<String, Object> file : files) {
            DynamicObject attachment = new DynamicObject(MemoryStore.type("bd_attachment"));
            for (Map.Entry<String, Object> v : file.entrySet()) {
                attachment.set(v.getKey(), v.getValue());
            }
            MemoryStore.save(attachment);
            saved.add(attachment);
        }
        return saved;
    }
}
