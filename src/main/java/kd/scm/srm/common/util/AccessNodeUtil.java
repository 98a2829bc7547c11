/*
 * The order of the access nodes of an admission flow: the qualification review comes first, the
 * supplier approval last, the other nodes keep their order between them.
 */
package kd.scm.srm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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

    /** The nodes already in the rows (their "accessnode"), by the node's number; empty when none. */
    public static Map<String, DynamicObject> getExistNumberMap(DynamicObjectCollection rows) {
        Map<String, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            DynamicObject node = row.getDynamicObject(SrmConstant.ACCESS_NODE);
            if (node != null) {
                map.put(node.getString("number"), node);
            }
        }
        return map;
    }

    /** The stored access nodes (srm_accessnode) of that status, of the numbers given (all when null), by number in the order stored. */
    public static Map<String, DynamicObject> getNodeNumberMap(Collection<String> numbers, String status) {
        QFilter filter = new QFilter("status", "=", status);
        if (numbers != null) {
            filter.and("number", "in", numbers);
        }
        Map<String, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject node : BusinessDataServiceHelper.load("srm_accessnode", "id,number,name,bizobject_id,serviceclass",
                new QFilter[]{filter}, "id")) {
            map.put(node.getString("number"), node);
        }
        return map;
    }
}
