/*
 * Replacement of another application's service (bd/pbd, called by name through
 * DispatchServiceHelper): a supplier's grades, as stored (bd_suppliergrade), in the orgs given.
 */
package kd.bd.pbd.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PbdSupplierGradeService {
    /** One flat row per grade of the supplier in those orgs: org, category, evagrade, its period, and its source and source type. */
    public DynamicObjectCollection querySupplierGrade(Long supplierId, List<Long> orgIds) {
        return QueryServiceHelper.query("bd_suppliergrade", "org,category,evagrade,datetimefrom,datetimeto,source,sourcetype",
                new QFilter[]{new QFilter("supplier.id", "=", supplierId), new QFilter("org.id", "in", orgIds)});
    }
}
