/* Stand-in of the host platform: collection checks. */
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

/**
 * Boxes int arrays; treats null collections as empty.
 */
public class CollectionUtils {
    public static java.util.List<Integer> arrayToList(int[] array) {
        java.util.List<Integer> list = new java.util.ArrayList<>();
        for (int i : array) {
            list.add(i);
        }
        return list;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
