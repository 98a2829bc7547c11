/* Stand-in of the host platform: the business log. */
package kd.bos.logging;

public class BizLog {
    public static void log(String message) {
    }
}
