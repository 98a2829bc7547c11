/* Replacement of another module's code: copies the panel attachments (stored "bos_attachment" rows) of one bill to another. */
package kd.scm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class AttachmentUtil {
    /** Copies the source panel's attachments whose uid is listed to the target panel. */
    public static void copyAttachmentByAttNumber(String srcFormId, Long srcPkId, String srcKey, String tgtFormId, Long tgtPkId,
            String tgtKey, List<String> uids) {
        copy(srcFormId, srcPkId, srcKey, tgtFormId, tgtPkId, tgtKey, new QFilter("uid", "in", uids));
    }

    /** Copies all the source panel's attachments to the target panel. */
    public static void copyAttachment(String srcFormId, long srcPkId, String srcKey, String tgtFormId, long tgtPkId, String tgtKey) {
        copy(srcFormId, srcPkId, srcKey, tgtFormId, tgtPkId, tgtKey, null);
    }

    private static void copy(String srcFormId, Object srcPkId, String srcKey, String tgtFormId, Object tgtPkId, String tgtKey, QFilter only) {
        for (DynamicObject a : MemoryStore.find("bos_attachment", new QFilter("formid", "=", srcFormId),
                new QFilter("interid", "=", String.valueOf(srcPkId)), new QFilter("attachkey", "=", srcKey), only)) {
            a.set("id", null);
            a.set("formid", tgtFormId);
            a.set("interid", String.valueOf(tgtPkId));
            a.set("attachkey", tgtKey);
            MemoryStore.save(a);
        }
    }
}
