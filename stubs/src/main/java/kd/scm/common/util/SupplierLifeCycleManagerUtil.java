/*
 * Replacement of another module's code: starts the life-cycle bills of a supplier (admission,
 * temporary approval, quit, blacklist). Each answers a map: "success" (Boolean) and "msg".
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class SupplierLifeCycleManagerUtil {
    /**
     * Whether a bill of the target entity may start for the supplier: the supplier must exist and
     * have no bill of that entity still saved or submitted (auditstatus A or B).
     */
    public static Map<String, Object> checkSupplierStatus(Object supplierPk, String targetEntity) {
        if (MemoryStore.get("srm_supplier", supplierPk) == null) {
            return result(false, ResManager.loadKDString("供应商不存在。", "SupplierLifeCycleManagerUtil_0", "scm-common"));
        }
        if (QueryServiceHelper.exists(targetEntity, new QFilter[]{new QFilter("supplier", "=", supplierPk),
                new QFilter("auditstatus", "in", new String[]{"A", "B"})})) {
            return result(false, ResManager.loadKDString("该供应商存在未完成的同类单据，请先处理。", "SupplierLifeCycleManagerUtil_1", "scm-common"));
        }
        return result(true, null);
    }

    /** Makes a saved bill of the target entity for the supplier, in the supplier's creating org. */
    public static Map<String, Object> pushBizBill(Object supplierPk, String targetEntity) {
        DynamicObject supplier = MemoryStore.get("srm_supplier", supplierPk);
        if (supplier == null) {
            return result(false, ResManager.loadKDString("供应商不存在。", "SupplierLifeCycleManagerUtil_0", "scm-common"));
        }
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        bill.set("supplier", supplier);
        bill.set("org", supplier.get("createorg"));
        bill.set("auditstatus", "A");
        bill.set("creator", RequestContext.get().getCurrUserId());
        bill.set("createtime", TimeServiceHelper.now());
        MemoryStore.save(bill);
        return result(true, null);
    }

    private static Map<String, Object> result(boolean success, String msg) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("success", success);
        map.put("msg", msg);
        return map;
    }
}
