/* Stand-in of the host platform: writes an object as JSON. */
package kd.bos.util;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static String toString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
