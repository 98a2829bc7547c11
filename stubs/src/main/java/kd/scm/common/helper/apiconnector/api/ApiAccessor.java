/*
 * Replacement of another module's code: reaches the integration service of another system. The
 * other system is not here: its service flows are the stored "isc_service_flow" rows (by number);
 * each call is recorded, and calling a flow that does not exist fails.
 */
package kd.scm.common.helper.apiconnector.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ApiAccessor {
    /** Every call made: the flow's number and its parameters. */
    public static final List<Object[]> CALLS = new ArrayList<>();

    public static Object invokeServiceFlow(String flowNumber, List<Object> params) {
        CALLS.add(new Object[]{flowNumber, params});
        if (!QueryServiceHelper.exists("isc_service_flow", new QFilter[]{new QFilter("number", "=", flowNumber)})) {
            throw new KDBizException("Service flow " + flowNumber + " does not exist.");
        }
        return null;
    }
}
