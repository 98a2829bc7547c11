/*
 * Lookup filters of the supplier-management bills. Each returns a map: "succed" true with the
 * QFilter in "message", or false with the text to show in "message".
 */
package kd.scm.srm.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

public class SrmBillEditUtil {
    /** Grades of the bill's evaluation type (the grade's group); the type must be chosen first. */
    public static Map<String, Object> getEvaGradeFilter(IDataModel model) {
        DynamicObject evatype = (DynamicObject) model.getValue("evatype");
        if (evatype == null) {
            return result(false, ResManager.loadKDString("请先选择评估类型。", "SrmBillEditUtil_0", "scm-srm-common", new Object[0]));
        }
        return result(true, new QFilter("group", "=", evatype.getPkValue()));
    }

    private static Map<String, Object> result(boolean succed, Object message) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("succed", succed);
        map.put("message", message);
        return map;
    }
}
