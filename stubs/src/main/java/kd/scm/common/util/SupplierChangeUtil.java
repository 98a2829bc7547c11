/* Replacement of another module's code: helpers of the supplier data change. */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.BeforeAttachmentRemoveEvent;

public class SupplierChangeUtil {
    /** The ids of the field's attachments that stay once the one being removed (by uid) is gone. */
    public static Object[] listeneRemoveAttachEdit(DynamicObjectCollection attachments, BeforeAttachmentRemoveEvent e) {
        Object uid = e.getAttachemnt().get("uid");
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : attachments) {
            DynamicObject attachment = row.getDynamicObject("fbasedataid");
            if (attachment != null && !String.valueOf(attachment.getString("uid")).equals(String.valueOf(uid))) {
                ids.add(attachment.getPkValue());
            }
        }
        return ids.toArray();
    }
}
