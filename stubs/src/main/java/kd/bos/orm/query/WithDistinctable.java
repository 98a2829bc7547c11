/* Stand-in of the host platform: asks a count for distinct values. */
package kd.bos.orm.query;

public class WithDistinctable {
    private static final WithDistinctable DISTINCT = new WithDistinctable();

    public static WithDistinctable get() {
        return DISTINCT;
    }
}
