/* Replacement of another module's code: the code kept in an improvement bill's "confirmstatus" once the improvement is submitted. */
package kd.scm.common.enums;

public enum SrmImproveConfirmStatusEnum {
    IMPROVE_SUBMIT("B");

    private final String val;

    SrmImproveConfirmStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
