/* Stand-in of the host platform: gives loggers that write to standard error. */
package kd.bos.logging;

public class LogFactory {
    /**
     * This stub ignores the name and reports under LogFactory, unlike the platform's factory,
     * which uses the name.
     */
    public static Log getLog(String name) {
        return getLog(LogFactory.class);
    }

    public static Log getLog(Class<?> type) {
        return new Log() {
            public void info(String message) {
            }

            public void error(String message) {
                System.err.println("ERROR " + type.getSimpleName() + ": " + message);
            }

            public void error(String message, Throwable e) {
                error(message + ": " + e);
            }

            public void error(Throwable e) {
                error(String.valueOf(e));
            }
        };
    }
}
