/* Stand-in of the host platform: turns each group of rows into result rows. */
package kd.bos.algo;

import java.util.Iterator;

public abstract class ReduceGroupFunctionWithCollector {
    public abstract void reduce(Iterator<Row> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
