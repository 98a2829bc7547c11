/* Stand-in of the host platform: what an early-warning run carries to its plug-ins. */
package kd.bos.entity.earlywarn;

import java.util.HashMap;
import java.util.Map;

public class EarlyWarnContext {
    private final Map<String, Object> customConditionDataMap = new HashMap<>();

    public Map<String, Object> getCustomConditionDataMap() {
        return customConditionDataMap;
    }
}
