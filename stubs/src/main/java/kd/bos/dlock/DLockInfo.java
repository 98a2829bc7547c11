/* Stand-in of the host platform: what is known of a held lock: its key. */
package kd.bos.dlock;

public class DLockInfo {
    private final String key;

    public DLockInfo(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
