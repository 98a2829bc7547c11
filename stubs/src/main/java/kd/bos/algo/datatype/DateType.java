/* Stand-in of the host platform: the date type of a data set's field. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {
    public DateType() {
        super("date");
    }
}
