/*
 * Stand-in of the host platform: distributed locks, kept in this process by key. A lock that is
 * held stays in the lock table until it is unlocked or force-unlocked.
 */
package kd.bos.dlock;

import java.util.LinkedHashMap;
import java.util.Map;

public class DLock {
    private static final Map<String, DLockInfo> HELD = new LinkedHashMap<>();
    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Takes the lock; false when it is held already. */
    public boolean tryLock() {
        synchronized (HELD) {
            return HELD.putIfAbsent(key, new DLockInfo(key)) == null;
        }
    }

    public void unlock() {
        synchronized (HELD) {
            HELD.remove(key);
        }
    }

    /** Every lock held, by key. */
    public static Map<String, DLockInfo> getAllLockInfo() {
        synchronized (HELD) {
            return new LinkedHashMap<>(HELD);
        }
    }

    public static void forceUnlock(String... keys) {
        synchronized (HELD) {
            for (String key : keys) {
                HELD.remove(key);
            }
        }
    }
}
