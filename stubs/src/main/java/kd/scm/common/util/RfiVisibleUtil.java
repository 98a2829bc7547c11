/*
 * Replacement of another module's code: the questionnaire contents set up for a business type and
 * org. A setup is a stored "srm_rfivisible" (biztype, org, enable) whose entry rows name the
 * content (rficontent), whether it must be answered (required) and its description (rfidesc).
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RfiVisibleUtil {
    /** The enabled setup's rows for that business type and org, in entry order; empty when there is none. */
    public static DynamicObjectCollection queryRfiContentByBiztype(long bizTypeId, long orgId) {
        QFilter filter = new QFilter("biztype", "=", bizTypeId).and(new QFilter("org", "=", orgId))
                .and(new QFilter("enable", "=", "1"));
        return QueryServiceHelper.query("srm_rfivisible",
                "entryentity.rficontent,entryentity.required,entryentity.rfidesc", new QFilter[]{filter});
    }
}
