/* Replacement of another module's code: the status codes kept in a supplier's "auditstatus". */
package kd.scm.common.enums;

public enum SrmSupplierStatusEnum {
    UNAUDIT("A", "未审核"), APTITUDE("B", "认证中"), SUCCESS("C", "认证成功"), UNAPROVE("D", "合作未审核");

    private final String value;
    private final String name;

    SrmSupplierStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The status of that code, or null. */
    public static SrmSupplierStatusEnum fromVal(String value) {
        for (SrmSupplierStatusEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
