/* Stand-in of the host platform: the mail service. A mail sent is recorded as a stored "bos_email" (receiver, title, content). */
package kd.bos.servicehelper.message;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MessageServiceHelper {
    public static void sendEmail(String receiver, String title, String content) {
        DynamicObject mail = BusinessDataServiceHelper.newDynamicObject("bos_email");
        mail.set("receiver", receiver);
        mail.set("title", title);
        mail.set("content", content);
        MemoryStore.save(mail);
    }
}
