/*
 * Replacement of another module's code: the status codes kept in an evaluation plan's
 * "bizstatus", in the order a plan runs through them (a plan to start is "A", an audited one
 * waiting to be pushed "B", a pushed one being scored "C", ..., an approved one "F", an ended one "Z").
 */
package kd.scm.common.enums;

public enum SrmEvaPlanStatusEnum {
    TOBEPUSH("B"), SCORING("C"), SCORED("D"), TRIALED("E"), APPROVED("F"), ENDED("Z");

    private final String value;

    SrmEvaPlanStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
