/* Stand-in of the host platform: locks of a bill's operation against other users, kept in memory. */
package kd.bos.form.operate;

import java.util.HashSet;
import java.util.Set;

public class MutexHelper {
    /** The locks held, as "entity/pk/operation". */
    public static final Set<String> LOCKS = new HashSet<>();

    /** Takes the lock; false, with the reason in the builder, when it is already held. */
    public static boolean require(String entityKey, Object pk, String operationKey, boolean isStrict, StringBuilder errorInfo) {
        if (LOCKS.add(entityKey + "/" + pk + "/" + operationKey)) {
            return true;
        }
        errorInfo.append("locked");
        return false;
    }

    public static boolean release(String entityKey, String operationKey, String pk) {
        return LOCKS.remove(entityKey + "/" + pk + "/" + operationKey);
    }
}
