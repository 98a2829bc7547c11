/* Stand-in of the host platform: the status a bill is shown in. */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, AUDIT, SUBMIT
}
