/* Stand-in of the host platform: takes the result rows of a group function. */
package kd.bos.algo;

public interface Collector {
    void collect(Object[] row);
}
