/* Replacement of another module's code: the status codes of a supplier's business scope, category or material. */
package kd.scm.common.enums;

public enum SrmCategoryEnum {
    ONGOING("1"), VALID("2"), QUITED("3"), INVALID("4"), ADD("5");

    private final String val;

    SrmCategoryEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
