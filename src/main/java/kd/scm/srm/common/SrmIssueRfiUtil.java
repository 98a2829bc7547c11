/*
 * Checks on an invitation bill (srm_issuerfi) before its invitation email is sent again: only an
 * audited bill whose supplier has not confirmed yet, and that has an email address, may resend.
 */
package kd.scm.srm.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public class SrmIssueRfiUtil {
    /** "succed": "true" or "false"; "message": why not, when "false". */
    public static Map<String, Object> verifyResendEmail(DynamicObject bill) {
        Map<String, Object> result = new HashMap<>(2);
        String message = null;
        if (!"C".equals(bill.getString("billstatus"))) {
            message = ResManager.loadKDString("只有已审核的邀约单才能重发邮件。", "SrmIssueRfiUtil_0", "scm-srm-common");
        } else if ("Y".equals(bill.getString("haveconfirm"))) {
            message = ResManager.loadKDString("供应商已确认邀约，无需重发邮件。", "SrmIssueRfiUtil_1", "scm-srm-common");
        } else if (StringUtils.isBlank(bill.getString("email"))) {
            message = ResManager.loadKDString("邀约单没有邮箱，无法重发邮件。", "SrmIssueRfiUtil_2", "scm-srm-common");
        }
        result.put("succed", String.valueOf(message == null));
        result.put("message", message);
        return result;
    }
}
