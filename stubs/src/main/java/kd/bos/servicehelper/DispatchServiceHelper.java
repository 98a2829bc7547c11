/*
 * Stand-in of the host platform: calls a service of another application. The other application
 * is not here: its service's replacement, the class kd.<cloud>.<app>.service.<service> in stubs/,
 * answers (its public method of that name, by a new instance); every call is recorded, and a
 * service with no replacement answers null. A run may still register an answer in its place.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class DispatchServiceHelper {
    private static final Map<String, Function<Object[], Object>> SERVICES = new HashMap<>();
    /** Every call, as "cloud/app/service.method". */
    public static final List<String> CALLS = new ArrayList<>();

    public static void register(String cloudId, String appId, String serviceName, String methodName, Function<Object[], Object> service) {
        SERVICES.put(cloudId + "/" + appId + "/" + serviceName + "." + methodName, service);
    }

    public static void clear() {
        SERVICES.clear();
        CALLS.clear();
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        String name = cloudId + "/" + appId + "/" + serviceName + "." + methodName;
        CALLS.add(name);
        Function<Object[], Object> service = SERVICES.get(name);
        return service != null ? service.apply(args) : replacement(cloudId, appId, serviceName, methodName, args);
    }

    /** The answer of the service's replacement in stubs/, if it has one; else null. */
    private static Object replacement(String cloudId, String appId, String serviceName, String methodName, Object[] args) {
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
