/*
 * Stand-in of the host platform: calls a service of another application. The other application
 * is not here: a service answers what a run registers for it, else as its replacement in stubs/
 * does (the public method of that name of the class kd.<cloud>.<app>.service.<service>); every
 * call is recorded, and a service with neither answers null.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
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
        if (service == null) {
            service = replacement("kd." + cloudId + "." + appId + ".service." + serviceName, methodName, args.length);
        }
        return service == null ? null : service.apply(args);
    }

    /** The replacement's method of that name and arity, or null where stubs/ has none. */
    private static Function<Object[], Object> replacement(String className, String methodName, int arity) {
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
        for (Method m : type.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == arity) {
                return args -> {
                    try {
                        return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : type.getDeclaredConstructor().newInstance(), args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                };
            }
        }
        return null;
    }
}
