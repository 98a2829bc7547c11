/*
 * Sends the registration invitation email of invitation bills (srm_issuerfi): to the bill's email,
 * naming the supplier, the registration link of the supplier registration (adm_supplierreg) and
 * the date until which the link is valid (mailvalidity).
 */
package kd.scm.srm.common;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.url.UrlService;

public class SrmSendEmailUtil {
    public static void sendEmail(DynamicObject[] bills, Long supplierRegId) {
        String title = ResManager.loadKDString("供应商注册邀约", "SrmSendEmailUtil_0", "scm-srm-common");
        for (DynamicObject bill : bills) {
            Date validity = bill.getDate("mailvalidity");
            String link = UrlService.getDomainContextUrl() + "/index.html?formId=adm_supplierreg&pkId=" + supplierRegId;
            String content = ResManager.loadResFormat("%1，您好：诚邀贵司注册成为我司供应商，请在%2前通过以下链接完成注册：%3",
                    "SrmSendEmailUtil_1", "scm-srm-common", bill.getString("suppliername"),
                    validity == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(validity), link);
            MessageServiceHelper.sendEmail(bill.getString("email"), title, content);
        }
    }
}
