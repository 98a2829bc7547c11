/* Stand-in of the host platform: background tasks. A one-off task runs at once, in the caller's thread. */
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
