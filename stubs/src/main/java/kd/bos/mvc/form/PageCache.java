/* Stand-in of the host platform: a form's page cache. */
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new HashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void batchRemove(java.util.List<String> keys) {
        keys.forEach(values::remove);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void put(Map<String, String> added) {
        values.putAll(added);
    }

    @Override
    public Map<String, String> getAll() {
        return new HashMap<>(values);
    }
}
