/*
 * Orgs of the supplier-management bills: the purchase orgs (bos_org with fispurchase) where the
 * current user holds a permission item of an entity.
 */
package kd.scm.srm.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class SrmOrgUtil {
    /** The purchase orgs where the user holds the permission item (for example, adding an evaluation plan). */
    public static List<Long> getAllPurPermissionOrgs(String entityKey, String permItemId) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), null, entityKey, permItemId);
        QFilter filter = new QFilter("fispurchase", "=", true);
        if (!perm.hasAllOrgPerm()) {
            filter.and(new QFilter("id", "in", perm.getHasPermOrgs()));
        }
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{filter})) {
            orgs.add(org.getLong("id"));
        }
        return orgs;
    }
}
