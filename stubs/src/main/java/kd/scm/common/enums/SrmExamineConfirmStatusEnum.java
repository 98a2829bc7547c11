/* Replacement of another module's code: the code kept in an examination bill's "confirmstatus" once it is confirmed. */
package kd.scm.common.enums;

public enum SrmExamineConfirmStatusEnum {
    CONFIRMED("B");

    private final String val;

    SrmExamineConfirmStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
