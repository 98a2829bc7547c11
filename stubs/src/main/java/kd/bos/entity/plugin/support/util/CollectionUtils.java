/* Stand-in of the host platform: collection checks. */
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
