/* Stand-in of the host platform: what a bill is opened with. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    private boolean hasRight;

    /** Opened as permitted, without the permission check. */
    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    private BillOperationStatus billStatus;

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
