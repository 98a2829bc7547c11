/*
 * Stand-in of the host platform: an extension point. It hands out the extensions registered for
 * the point, or the default implementation where none is registered. The host learns the
 * extensions from its metadata; here a run registers them.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> EXTENSIONS = new HashMap<>();
    private final T defaultPlugin;
    private final String extPoint;

    private PluginProxy(T defaultPlugin, String extPoint) {
        this.defaultPlugin = defaultPlugin;
        this.extPoint = extPoint;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint, Object filter) {
        return new PluginProxy<>(defaultPlugin, extPoint);
    }

    /** Registers an extension of the point, as the host's metadata would. */
    public static void register(String extPoint, Object plugin) {
        EXTENSIONS.computeIfAbsent(extPoint, k -> new ArrayList<>()).add(plugin);
    }

    public static void clear() {
        EXTENSIONS.clear();
    }

    @SuppressWarnings("unchecked")
    public List<T> getPlugins() {
        List<T> plugins = new ArrayList<>();
        for (Object p : EXTENSIONS.getOrDefault(extPoint, new ArrayList<>())) {
            plugins.add((T) p);
        }
        if (plugins.isEmpty() && defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
        return plugins;
    }
}
