/* Replacement of another module's code: the project status values of a recruitment bill ("bizstatus"). */
package kd.scm.common.enums;

public enum SrmRecruitStatusEnum {
    RECRUITING("B"), ENDED("C"), COMPLETED("D");

    private final String value;

    SrmRecruitStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
