/*
 * The category inspection configuration. It is on when the supplier-management parameter
 * "iscategory" is on; an org takes part when it has a stored category config (srm_categoryconfig:
 * org, level), whose level names the level of the material groups that its bills pick.
 */
package kd.scm.srm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

public class SrmCategoryConfigUtil {
    /** Whether category inspection is on at all. */
    public static boolean isCategoryConfig() {
        return Boolean.TRUE.equals(SrmCommonUtil.getSrmParameter().get("iscategory"));
    }

    /** Whether category inspection is on and the org has a category config. */
    public static boolean isCategoryConfig(Long orgId) {
        return isCategoryConfig() && getConfig(orgId) != null;
    }

    /** The same for the org object; false for none. */
    public static boolean isCategory(DynamicObject org) {
        return org != null && isCategoryConfig(Long.valueOf(String.valueOf(org.getPkValue())));
    }

    /** The configured level of the org's categories, "" when its config does not apply. */
    public static String getCategoryLeve(DynamicObject org) {
        if (!isCategory(org)) {
            return "";
        }
        String level = getConfig(Long.valueOf(String.valueOf(org.getPkValue()))).getString("level");
        return level == null ? "" : level;
    }

    private static DynamicObject getConfig(Long orgId) {
        return BusinessDataServiceHelper.loadSingle("srm_categoryconfig", "org,level",
                new QFilter[]{new QFilter("org.id", "=", orgId)});
    }
}
