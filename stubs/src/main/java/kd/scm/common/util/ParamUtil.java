/*
 * Replacement of another module's code: reads an application's parameters. They are kept in the
 * store as one "bos_appparameter" object per application, its "appid" naming the application.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ParamUtil {
    /** The application's parameter object, or null when it has none stored. */
    public static DynamicObject getParams(String appId) {
        return BusinessDataServiceHelper.loadSingle("bos_appparameter", "appid", new QFilter[]{new QFilter("appid", "=", appId)});
    }

    /** The value of one parameter of the application, or null. */
    public static Object getParamObj(String appId, String key) {
        DynamicObject params = getParams(appId);
        return params == null ? null : params.get(key);
    }
}
