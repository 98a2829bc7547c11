/* Stand-in of the host platform: the type of a data set's field. */
package kd.bos.algo;

public class DataType {
    public static final DataType LongType = new DataType("long");
    public static final DataType StringType = new DataType("string");
    public static final DataType BigDecimalType = new DataType("decimal");
    public static final DataType DateType = new kd.bos.algo.datatype.DateType();

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
