/* Stand-in of the host platform: the comparison names of a filter. */
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
