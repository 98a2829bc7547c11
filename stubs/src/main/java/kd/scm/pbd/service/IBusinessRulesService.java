/*
 * Replacement of another application's service: the business-rules service of the "pbd"
 * application, called by name through DispatchServiceHelper ("scm", "pbd",
 * "IBusinessRulesService"). The business register's record of a company is the store's
 * "pbd_business_info" of the bill's name; its fields ending in "total" count the company's risks.
 */
package kd.scm.pbd.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IBusinessRulesService {
    /** The record to view from the bill: "data" with its pkid, the bill's entity (entityKeys) and isBillView. */
    public static Map<String, Object> load(Long orgId, String entity, String operateKey, DynamicObject bill) {
        DynamicObject info = find(bill);
        if (info == null) {
            return answer(null);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("pkid", info.getPkValue());
        data.put("entityKeys", entity);
        data.put("isBillView", true);
        return answer(data);
    }

    /** The company's risk counts: "data" with each "...total" field of its record. */
    public static Map<String, Object> query(Long orgId, String entity, String operateKey, DynamicObject bill) {
        DynamicObject info = find(bill);
        if (info == null) {
            return answer(null);
        }
        Map<String, Object> data = new HashMap<>();
        for (IDataEntityProperty p : info.getDataEntityType().getProperties()) {
            if (p.getName().endsWith("total") && info.get(p.getName()) != null) {
                data.put(p.getName(), info.getInt(p.getName()));
            }
        }
        return answer(data);
    }

    private static DynamicObject find(DynamicObject bill) {
        String name = bill == null ? null : bill.getString("name");
        return name == null ? null : BusinessDataServiceHelper.loadSingle("pbd_business_info", "id",
                new QFilter[]{new QFilter("name", "=", name)});
    }

    private static Map<String, Object> answer(Map<String, Object> data) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", data != null);
        result.put("data", data);
        if (data == null) {
            result.put("message", ResManager.loadKDString("未查询到该企业的工商信息。", "IBusinessRulesService_0", "scm-pbd"));
        }
        return result;
    }
}
