/* Stand-in of the host platform: assigns base data of an entity to orgs (stored "bos_assign" rows). */
package kd.bos.bd.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AssignService {
    private final String entity;

    public AssignService(String entity) {
        this.entity = entity;
    }

    public BaseDataResponse assign(long createOrg, String app, Set<Long> dataIds, Set<Long> orgIds, boolean checkBizRule) {
        for (Long id : dataIds) {
            for (Long org : orgIds) {
                if (MemoryStore.find("bos_assign", new QFilter("entity", "=", entity), new QFilter("dataid", "=", id),
                        new QFilter("orgid", "=", org)).isEmpty()) {
                    DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bos_assign");
                    a.set("entity", entity);
                    a.set("dataid", id);
                    a.set("orgid", org);
                    a.set("createorg", createOrg);
                    a.set("app", app);
                    MemoryStore.save(a);
                }
            }
        }
        return new BaseDataResponse();
    }
}
