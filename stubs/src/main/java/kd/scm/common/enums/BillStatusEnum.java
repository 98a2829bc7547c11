/* Replacement of another module's code: the bill status values kept in "billstatus". */
package kd.scm.common.enums;

public enum BillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C"), CLOSED("D"), CANCELED("E");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
