/* Stand-in of the host platform: makes instances of classes named at run time. */
package kd.bos.dataentity;

public class TypesContainer {
    public static <T> T createInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
