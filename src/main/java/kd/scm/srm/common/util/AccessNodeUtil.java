/*
 * The order of the access nodes of an admission flow: the qualification review comes first, the
 * supplier approval last, the other nodes keep their order between them.
 */
package kd.scm.srm.common.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.srm.common.constant.SrmConstant;

public class AccessNodeUtil {
    /** Sorts the entry's rows by their node (the review first only when withAptitude) and numbers them anew. */
    public static void sortAccessNode(DynamicObject bill, String entryKey, boolean withAptitude) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        List<DynamicObject> sorted = new ArrayList<>(rows);
        sorted.sort(Comparator.comparingInt(row -> rank(row.getDynamicObject(SrmConstant.ACCESS_NODE), withAptitude)));
        rows.clear();
        for (int i = 0; i < sorted.size(); i++) {
            sorted.get(i).set("seq", i + 1);
            rows.add(sorted.get(i));
        }
    }

    private static int rank(DynamicObject node, boolean withAptitude) {
        String bizobject = node == null ? null : node.getString("bizobject_id");
        if (withAptitude && "srm_aptitudeexam".equals(bizobject)) {
            return 0;
        }
        return "srm_supapprove".equals(bizobject) ? 2 : 1;
    }
}
