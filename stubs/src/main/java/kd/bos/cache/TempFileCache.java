/* Stand-in of the host platform: the cache of uploaded files not yet saved; a file is a stored "bos_tempfile" (url). */
package kd.bos.cache;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class TempFileCache {
    /** Keeps the content as a temporary file ("bos_tempfile" with name, content, timeout) and gives its url. */
    public String saveAsUrl(String name, Object content, int timeout) {
        kd.bos.dataentity.entity.DynamicObject file = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bos_tempfile");
        file.set("name", name);
        file.set("content", content);
        file.set("timeout", timeout);
        MemoryStore.save(file);
        String url = "tempfile/download.do?id=" + file.getPkValue();
        file.set("url", url);
        MemoryStore.save(file);
        return url;
    }

    public boolean exists(String url) {
        return !MemoryStore.find("bos_tempfile", new QFilter("url", "=", url)).isEmpty();
    }
}
