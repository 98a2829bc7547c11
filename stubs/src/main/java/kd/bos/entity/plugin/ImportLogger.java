/* Stand-in of the host platform: the log of an import; it keeps each row's messages and the count of failed rows. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    /** The messages logged, as "rowNum: message". */
    public final List<String> logs = new ArrayList<>();
    private int failed;

    public ImportLogger log(Integer rowNum, String message) {
        logs.add(rowNum + ": " + message);
        return this;
    }

    public ImportLogger fail() {
        failed++;
        return this;
    }

    public int getFailed() {
        return failed;
    }
}
