/* Replacement of another module's code: the licence check of a feature, which always refuses. */
package kd.scm.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;

public class FeatureCheckUtil {
    /** No licence server answers here: every feature is refused. */
    public static LicenseCheckResult checkSRMFeatureByVersion(String appId, String entity, long userId, String version) {
        return new LicenseCheckResult(false, ResManager.loadKDString("没有该功能的许可，无法打开。", "FeatureCheckUtil_0", "scm-common"), null);
    }
}
