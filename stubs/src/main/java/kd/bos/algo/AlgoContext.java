/* Stand-in of the host platform: the scope of data sets; closing it frees them. */
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
