/* Replacement of another module's code: the default supplier-change filter, which refuses no change. */
package kd.scm.common.task;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.scm.common.extpoint.ISupChgFilterService;

public class SupChgFilterDefService implements ISupChgFilterService {
    @Override
    public Map<String, Object> supplierChgFilter(Long supId) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", true);
        result.put("message", "");
        return result;
    }
}
