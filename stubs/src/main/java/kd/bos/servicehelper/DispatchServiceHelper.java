/*
 * Stand-in of the host platform: calls a service of another application. The other application
 * is not here: a run registers the service's answer, every call is recorded, and a service with
 * no answer registered answers null.
 */
package kd.bos.servicehelper;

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
        return service == null ? null : service.apply(args);
    }
}
