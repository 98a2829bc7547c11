/*
 * A row of a supplier approval (srm_supapprove) may take effect unless the supplier's category
 * library (srm_supcategory) already holds its category or material as valid in the bill's org:
 * that category has been approved before.
 */
package kd.scm.srm.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmCategoryEnum;
import kd.scm.srm.common.SrmCategoryLibUtil;

public class SrmMultiTimesSupApproveService implements ISrmMultiTimesSupApproveService {
    @Override
    public Map<String, Object> isValidApproveRowData(long billId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "srm_supapprove");
        // A missing bill is read as having no rows, so the result is "less" false (0 < 0), "all"
        // true and an empty message.
        DynamicObjectCollection rows = bill == null ? new DynamicObjectCollection() : bill.getDynamicObjectCollection("entryentity");
        List<Integer> failing = failingRows(bill);
        StringBuilder msg = new StringBuilder();
        for (Integer i : failing) {
            // Indexes are zero-based, so the message numbers rows from one: index 0 reads as row
            // 1.
            msg.append(ResManager.loadKDString("第{0}行：该品类已在合格供应商目录中生效，不能再次生效。", "SrmMultiTimesSupApproveService_0",
                    "scm-srm-service", i + 1)).append("\r\n");
        }
        Map<String, Object> result = new HashMap<>(3);
        // Compares counts: with 3 rows and 2 failing, 2 < 3 gives true; with all 3 failing it is
        // false.
        result.put("less", failing.size() < rows.size());
        result.put("all", failing.isEmpty());
        result.put("msgContent", msg.toString());
        return result;
    }

    @Override
    public void deleteNotApproveRowEntryData(long billId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "srm_supapprove");
        List<Integer> failing = failingRows(bill);
        // Also covers a missing bill, whose failing list is empty, so nothing is saved when every
        // row may take effect.
        if (failing.isEmpty()) {
            return;
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        // The indexes rise, so removing from the last keeps the earlier ones in place: for [1, 3],
        // removing 1 first would move the old row 3 to index 2.
        for (int j = failing.size() - 1; j >= 0; j--) {
            // The cast picks removal by position rather than removal of an equal Integer object.
            rows.remove((int) failing.get(j));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /** The indexes of the bill's rows whose category or material is already valid for the supplier in the org. */
    private static List<Integer> failingRows(DynamicObject bill) {
        List<Integer> failing = new ArrayList<>();
        if (bill == null) {
            return failing;
        }
        long supplierId = bill.getLong("supplier.id");
        long orgId = bill.getLong("org.id");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // The library is searched by supplier, org, the row's category and material, and its
            // category type.
            DynamicObject held = SrmCategoryLibUtil.getSupplierCategory(supplierId, orgId, row.getLong("category.id"),
                    row.getLong("material.id"), row.getString("categorytype"));
            // A held entry whose audit status is not valid does not block the row.
            if (held != null && SrmCategoryEnum.VALID.getVal().equals(held.getString("auditstatus"))) {
                failing.add(i);
            }
        }
        return failing;
    }
}
