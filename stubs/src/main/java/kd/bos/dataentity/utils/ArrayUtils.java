/* Stand-in of the host platform: array helpers. */
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {
    /** A new array of the first one's type holding both arrays' items. */
    @SafeVarargs
    public static <T> T[] addAll(T[] array1, T... array2) {
        T[] all = Arrays.copyOf(array1, array1.length + array2.length);
        System.arraycopy(array2, 0, all, array1.length, array2.length);
        return all;
    }
}
