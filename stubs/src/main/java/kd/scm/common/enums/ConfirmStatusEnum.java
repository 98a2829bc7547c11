/* Replacement of another module's code: the confirmation status codes kept in "cfmstatus". */
package kd.scm.common.enums;

public enum ConfirmStatusEnum {
    UNCONFIRM("A");

    private final String val;

    ConfirmStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
