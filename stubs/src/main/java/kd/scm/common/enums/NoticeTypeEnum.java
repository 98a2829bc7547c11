/* Replacement of another module's code: the notice business types kept in a notice's "biztype". */
package kd.scm.common.enums;

public enum NoticeTypeEnum {
    BIDING("1"), WINBID("2"), EVALUATE("3");

    private final String val;

    NoticeTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
