/*
 * Checks before a bill that refers to a qualification review is submitted: the category and
 * material rows of the bill that other submitted or approved bills of the same kind and the same
 * review already hold. Kinds: "4" sample confirmation, "5" material trial, "6" supplier approval.
 */
package kd.scm.srm.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrmBillVerifyUtil {
    private static final Map<String, String> ENTITIES = new HashMap<>();

    static {
        ENTITIES.put("4", "srm_sampleexam");
        ENTITIES.put("5", "srm_materialexam");
        ENTITIES.put("6", "srm_supapprove");
    }

    /**
     * "indexList": the rows (ascending) already held elsewhere; "succed": false when that is every
     * row; "hasMsg": true when it is some rows but not all; "message": the rows named.
     */
    public static Map<String, Object> verifySubmitedCategory(String type, Long aptitudeNumber, DynamicObject bill) {
        DynamicObjectCollection used = QueryServiceHelper.query(ENTITIES.get(type),
                "entryentity.category.id as category,entryentity.material.id as material", new QFilter[]{
                        new QFilter("aptitudeno.number", "=", aptitudeNumber), new QFilter("auditstatus", "in", new String[]{"B", "C"}),
                        new QFilter("id", "!=", bill.getPkValue())});
        Set<String> keys = new HashSet<>();
        for (DynamicObject row : used) {
            keys.add(row.getLong("category") + "/" + row.getLong("material"));
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        ArrayList<Integer> indexList = new ArrayList<>();
        List<String> seqs = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            if (keys.contains(rows.get(i).getLong("category.id") + "/" + rows.get(i).getLong("material.id"))) {
                indexList.add(i);
                seqs.add(String.valueOf(i + 1));
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("indexList", indexList);
        result.put("succed", rows.isEmpty() || indexList.size() < rows.size());
        result.put("hasMsg", !indexList.isEmpty() && indexList.size() < rows.size());
        result.put("message", indexList.isEmpty() ? "" : ResManager.loadKDString("分录第{0}行", "SrmBillVerifyUtil_0",
                "scm-srm-common", String.join("、", seqs)));
        return result;
    }
}
