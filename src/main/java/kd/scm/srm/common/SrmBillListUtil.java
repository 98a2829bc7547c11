/* The bills that refer to a qualification review (by their "aptitudeno"). */
package kd.scm.srm.common;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrmBillListUtil {
    /** The approved bills of the entity that refer to the review, with the fields given; null for none. */
    public static DynamicObjectCollection getAllRelatedBill(String entity, String aptitudeId, String fields) {
        DynamicObjectCollection bills = QueryServiceHelper.query(entity, fields, new QFilter[]{
                new QFilter("aptitudeno.id", "=", aptitudeId), new QFilter("auditstatus", "=", "C")});
        return bills.isEmpty() ? null : bills;
    }

    /** The bills of the entity in any status that refer to the review, with the fields given; null for none. */
    public static DynamicObjectCollection getAllStatusRelatedBill(String entity, String aptitudeId, String fields) {
        DynamicObjectCollection bills = QueryServiceHelper.query(entity, fields, new QFilter[]{new QFilter("aptitudeno.id", "=", aptitudeId)});
        return bills.isEmpty() ? null : bills;
    }
}
