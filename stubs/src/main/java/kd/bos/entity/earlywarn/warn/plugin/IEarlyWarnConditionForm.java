/* Stand-in of the host platform: the form of an early warning's custom condition. */
package kd.bos.entity.earlywarn.warn.plugin;

import java.util.Map;

import kd.bos.entity.earlywarn.warn.EarlyWarnConditionCheckResult;

public interface IEarlyWarnConditionForm {
    Map<String, Object> getCustomParams();

    EarlyWarnConditionCheckResult checkCustomParams();
}
