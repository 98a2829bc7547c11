/* Stand-in of the host platform: the fields of a data set's rows. */
package kd.bos.algo;

public class RowMeta {
    private final String[] fieldNames;

    /** The fields' names; their types are not kept here. */
    public RowMeta(String[] fieldNames, DataType[] dataTypes) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }
}
