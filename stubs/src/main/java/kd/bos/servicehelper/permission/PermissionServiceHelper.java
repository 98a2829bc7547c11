/*
 * Stand-in of the host platform: the permission service. Grants are the stored rows of
 * "perm_orgperm" (user, app, entity, permitem, org): a user holds a permission item of an
 * entity in each org granted, and in all orgs when the grants cover every stored org ("bos_org").
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return getAllPermOrgs(userId, null, appId, entityNum, permItemId);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : MemoryStore.find("perm_orgperm", new QFilter("user", "=", userId),
                new QFilter("app", "=", appId), new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId))) {
            orgs.add(grant.getLong("org"));
        }
        boolean allOrgs = !orgs.isEmpty();
        for (DynamicObject org : MemoryStore.find("bos_org")) {
            allOrgs &= orgs.contains((Long) org.getPkValue());
        }
        return new HasPermOrgResult(allOrgs, orgs);
    }
}
