/* The ways an auto-calculation formula computes its value ("calmethod"). */
package kd.scm.srm.common.enums;

public enum SrmCalMethodEnum {
    /** From the rows' child formulas over bills, combined by the main formula. */
    Formula("1"),
    /** By a calculation plug-in class named on the formula. */
    Plugin("2"),
    /** By the score given to the value that a field of a bill holds for the supplier. */
    Condition("3");

    private final String val;

    SrmCalMethodEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
