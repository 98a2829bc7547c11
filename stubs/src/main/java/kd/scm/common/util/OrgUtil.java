/*
 * Replacement of another module's code: the orgs in which the current user holds the view
 * permission ("view") of an entity of the supplier-management app ("srm"), as the permission
 * service grants it; every stored org when the user holds it in all orgs.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgUtil {
    public static List<Long> getAllViewPermissionOrgs(String entity) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "srm", entity, "view");
        if (!result.hasAllOrgPerm()) {
            return new ArrayList<>(result.getHasPermOrgs());
        }
        List<Long> all = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[0])) {
            all.add(org.getLong("id"));
        }
        return all;
    }

    /** The orgs in which the user may work with the entity. */
    public static List<Long> getAllPermssionOrgs(String entity) {
        return getAllViewPermissionOrgs(entity);
    }

    /** "hasAllOrgPerm" (Boolean) and "hasPermOrgIds" (List<Long>): where the current user may view the entity's data. */
    public static java.util.Map<String, Object> getCurrentUserAllViewPermOrgs(String entity) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "srm", entity, "view");
        java.util.Map<String, Object> map = new java.util.HashMap<>(2);
        map.put("hasAllOrgPerm", result.hasAllOrgPerm());
        map.put("hasPermOrgIds", new ArrayList<>(result.getHasPermOrgs()));
        return map;
    }
}
