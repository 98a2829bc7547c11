/* Whether a scorer has scored a supplier of an evaluation plan, as the score result grid shows it. */
package kd.scm.srm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum SrmScoreResultEnum {
    HAVASCORED("0", "已评分", "SrmScoreResultEnum_0"),
    UNSCORED("1", "未评分", "SrmScoreResultEnum_1");

    private final String val;
    private final String name;
    private final String resId;

    SrmScoreResultEnum(String val, String name, String resId) {
        this.val = val;
        this.name = name;
        this.resId = resId;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "scm-srm-common");
    }

    /** The result a cell holds: by its value, or by the constant's name where the cell holds the constant itself; else null. */
    public static SrmScoreResultEnum fromVal(String val) {
        for (SrmScoreResultEnum e : values()) {
            if (e.val.equals(val) || e.name().equals(val)) {
                return e;
            }
        }
        return null;
    }
}
