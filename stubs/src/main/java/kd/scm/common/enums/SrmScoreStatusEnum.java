/*
 * Replacement of another module's code: the status codes kept in a score task's or score
 * report's "bizstatus" (and "cfmstatus"), in the order an evaluation runs through them.
 */
package kd.scm.common.enums;

public enum SrmScoreStatusEnum {
    TOBESCORE("B"), PARTSCORED("C"), SCORED("D"), TRIALED("E"), UNTRIALED("F"), APPROVED("G"),
    UNAPPROVED("H"), ENDED("Z");

    private final String value;

    SrmScoreStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
