/* Stand-in of the host platform: string checks, the same as the data layer's. */
package kd.bos.fs.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
