/* Keys shared by the supplier-management bills. */
package kd.scm.srm.common.constant;

public class SrmConstant {
    /** The entry of a qualification review's access nodes. */
    public static final String ENTRY_NODE = "entry_node";
    /** The access node field of a row of that entry. */
    public static final String ACCESS_NODE = "accessnode";
}
