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
    /**
     * Saves the uploaded (temporary, "configKey" in the url) files of each panel key to the bill:
     * a "bos_attachment" row each, with the file's values. Gives the rows saved.
     */
    @SuppressWarnings("unchecked")
    public static kd.bos.dataentity.entity.DynamicObjectCollection saveTempAttachments(String formId, Object pkId, String appId,
            Map<String, Object> attachmentInfo) {
        kd.bos.dataentity.entity.DynamicObjectCollection saved = new kd.bos.dataentity.entity.DynamicObjectCollection();
        for (Map.Entry<String, Object> panel : attachmentInfo.entrySet()) {
            for (Map<String, Object> file : (List<Map<String, Object>>) panel.getValue()) {
                if (String.valueOf(file.get("url")).contains("configKey")) {
                    DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
                    file.forEach(a::set);
                    a.set("formid", formId);
                    a.set("interid", String.valueOf(pkId));
                    a.set("attachkey", panel.getKey());
                    MemoryStore.save(a);
                    saved.add(a);
                }
            }
        }
        return saved;
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject a : MemoryStore.find("bos_attachment", new QFilter("formid", "=", formId),
                new QFilter("interid", "=", String.valueOf(pkId)), new QFilter("attachkey", "=", attachKey))) {
            result.add(new LinkedHashMap<>(a.values()));
        }
        return result;
    }
}
