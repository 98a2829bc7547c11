/* Stand-in of the host platform: the report of one source bill that a push could not convert. */
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final Object billId;
    private final String failMessage;

    public SourceBillReport(Object billId, String failMessage) {
        this.billId = billId;
        this.failMessage = failMessage;
    }

    public Object getBillId() {
        return billId;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
