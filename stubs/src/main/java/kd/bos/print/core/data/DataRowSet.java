/* Stand-in of the host platform: a row of a print data source, its fields by key. */
package kd.bos.print.core.data;

import java.util.LinkedHashMap;

import kd.bos.print.core.data.field.Field;

public class DataRowSet extends LinkedHashMap<String, Field> {
}
