/* Stand-in of the host platform: opens a scope for data sets. */
package kd.bos.algo;

public class Algo {
    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
