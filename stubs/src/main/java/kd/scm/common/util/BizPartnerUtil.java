/* Replacement of another module's code: the users of business partners, from the stored "bos_bizpartneruser" rows (bizpartner, user, enable). */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BizPartnerUtil {
    /** The enabled users of those partners. */
    public static List<Long> getSupEnableUserIdsByBizPartner(Set<Long> bizPartnerIds) {
        List<Long> users = new ArrayList<>();
        for (DynamicObject row : MemoryStore.find("bos_bizpartneruser", new QFilter("bizpartner", "in", bizPartnerIds),
                new QFilter("enable", "=", "1"))) {
            users.add(row.getLong("user"));
        }
        return users;
    }
}
