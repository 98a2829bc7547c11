/* Replacement of another module's code: the extension point that may refuse a supplier data change. */
package kd.sdk.scm.common.extpoint;

import java.util.Map;

public interface ISupChgFilterService {
    /** "success" (Boolean) whether the change may start, and "message" to show when not. */
    Map<String, Object> supplierChgFilter(Long supId);
}
