/* Stand-in of the host platform: the report of one source bill that a push could not convert. */
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final String failMessage;

    public SourceBillReport(String failMessage) {
        this.failMessage = failMessage;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
