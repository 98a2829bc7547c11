/* The results of an on-site review ("sceneresult"): the combo value and its text. */
package kd.scm.srm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Each constant holds its combo value, its default Chinese text and the resource id under which
 * that text is localized.
 */
public enum SrmSceneResultEnum {
    EXCELLENT("1", "通过，优秀", "SrmSceneResultEnum_0"),
    QUALIFIED("2", "通过，合格", "SrmSceneResultEnum_1"),
    REVIEW("3", "不合格，需复审。", "SrmSceneResultEnum_2"),
    UNQUALIFIED("4", "不合格", "SrmSceneResultEnum_3");

    private final String val;
    private final String name;
    private final String resId;

    SrmSceneResultEnum(String val, String name, String resId) {
        this.val = val;
        this.name = name;
        this.resId = resId;
    }

    /**
     * The value stored in the sceneresult combo, "1" to "4".
     */
    public String getVal() {
        return val;
    }

    /**
     * Looks the text up by resId in the scm-srm-common resources, with name passed as the default
     * text.
     */
    public String getName() {
        return ResManager.loadKDString(name, resId, "scm-srm-common");
    }
}
