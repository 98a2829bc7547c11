/* Stand-in of the host platform: a plug-in of a base data's control points (assignment, rights, strategy). */
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IBaseDataCtrlPlugin {
    /** After the management rights of the data changed: messages by data id (none by default). */
    default Map<Long, String> afterPermChangeCheck(List<Long> dataIds) {
        return new HashMap<>();
    }
}
