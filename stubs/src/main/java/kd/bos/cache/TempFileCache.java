/* Stand-in of the host platform: the cache of uploaded files not yet saved; a file is a stored "bos_tempfile" (url). */
package kd.bos.cache;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class TempFileCache {
    public boolean exists(String url) {
        return !MemoryStore.find("bos_tempfile", new QFilter("url", "=", url)).isEmpty();
    }
}
