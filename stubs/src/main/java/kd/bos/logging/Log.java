/* Stand-in of the host platform: a logger. */
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(String message);

    void error(String message, Throwable e);

    void error(Throwable e);

    default void error(String format, Object... args) {
        error(format + " " + java.util.Arrays.toString(args));
    }
}
