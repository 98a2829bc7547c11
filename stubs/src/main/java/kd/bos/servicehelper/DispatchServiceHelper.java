/*
 * Stand-in of the host platform: calls a service of another application. The other application
 * is not here: its service's replacement, the class kd.<cloud>.<app>.service.<service> in stubs/,
 * answers (its public method of that name, by a new instance); a service with no replacement
 * answers null.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
    /** The answer of the service's replacement in stubs/, if it has one; else null. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        try {
            Class<?> type = Class.forName("kd." + cloudId + "." + appId + ".service." + serviceName);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    return m.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
            return null;
        } catch (ClassNotFoundException e) {
            return null;
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
