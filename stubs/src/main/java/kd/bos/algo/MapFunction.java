/* Stand-in of the host platform: turns each row of a data set into another. */
package kd.bos.algo;

public abstract class MapFunction {
    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
