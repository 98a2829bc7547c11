/* Stand-in of the host platform: what a report form is opened with. */
package kd.bos.report;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    private boolean hasRight;
    private OperationStatus status = OperationStatus.ADDNEW;

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
