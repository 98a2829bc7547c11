/*
 * Stand-in of the host platform: base-data control over the store. An assignment of a data to an
 * org is a stored "bos_assign" (entity, dataid, orgid, createorg, app). A change of management
 * right sets the data's "createorg"; a change of control strategy sets its "ctrlstrategy". A unit
 * conversion of a material is a stored "bd_measureunitconv" (material, srcmuid, desmuid).
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** The ids of the material's assist units: the units its conversions lead to from that unit (the kind of list is not told apart). */
    public static List<Long> getAssistMUListResult(Long materialId, long srcUnitId, String type) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject conv : MemoryStore.find("bd_measureunitconv", new QFilter("material.id", "=", materialId),
                new QFilter("srcmuid.id", "=", srcUnitId))) {
            ids.add(conv.getLong("desmuid.id"));
        }
        return ids;
    }

    /** Gives the management of the data of fromOrg to toOrg. */
    public static void changeManageRight(String entity, Long fromOrg, String type, Set<Long> dataIds, Long toOrg) {
        for (Long id : dataIds) {
            DynamicObject data = MemoryStore.get(entity, id);
            if (data != null && data.getLong("createorg") == fromOrg) {
                DynamicObject org = MemoryStore.get("bos_org", toOrg);
                data.set("createorg", org == null ? toOrg : org);
                MemoryStore.save(data);
            }
        }
    }

    public static List<CancelAssignResult> cancelAssign(String entity, Set<Long> dataIds, Set<Long> orgIds) {
        List<CancelAssignResult> results = new ArrayList<>();
        for (Long id : dataIds) {
            for (Long org : orgIds) {
                List<DynamicObject> found = MemoryStore.find("bos_assign", new QFilter("entity", "=", entity),
                        new QFilter("dataid", "=", id), new QFilter("orgid", "=", org));
                for (DynamicObject a : found) {
                    MemoryStore.delete("bos_assign", a.getPkValue());
                }
                results.add(new CancelAssignResult(id, org, !found.isEmpty()));
            }
        }
        return results;
    }

    public static BaseDataResponse changeCtrlStrategy(String entity, Set<Long> dataIds, String ctrlStrategy, String app, Long org) {
        for (Long id : dataIds) {
            DynamicObject data = MemoryStore.get(entity, id);
            if (data != null) {
                data.set("ctrlstrategy", ctrlStrategy);
                MemoryStore.save(data);
            }
        }
        return new BaseDataResponse();
    }

    /** The orgs where the current user holds that permission item of the entity (may create its data). */
    public static List<Long> getCreateOrgList(String entity, String permItemId) {
        return kd.bos.servicehelper.permission.PermissionServiceHelper.getAllPermOrgs(
                kd.bos.context.RequestContext.get().getCurrUserId(), null, entity, permItemId).getHasPermOrgs();
    }
}
