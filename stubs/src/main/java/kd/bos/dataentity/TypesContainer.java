/* Stand-in of the host platform: makes instances of classes named at run time. */
package kd.bos.dataentity;

public class TypesContainer {
    /** An instance of the class of that name (made by its no-argument constructor). */
    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        try {
            return (T) createInstance(Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T createInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
