/* Stand-in of the host platform: a form's page cache of strings. */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void batchRemove(java.util.List<String> keys);

    void put(java.util.Map<String, String> values);

    java.util.Map<String, String> getAll();
}
