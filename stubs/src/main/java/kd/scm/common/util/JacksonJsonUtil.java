/* Replacement of another module's code: writes objects as JSON text. */
package kd.scm.common.util;

import com.alibaba.fastjson.JSON;

public class JacksonJsonUtil {
    public static String toJSON(Object obj) {
        return JSON.toJSONString(obj);
    }
}
