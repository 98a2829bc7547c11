/* Stand-in of the host platform: whether a warning's custom condition is acceptable, with a message. */
package kd.bos.entity.earlywarn.warn;

public class EarlyWarnConditionCheckResult {
    private final boolean success;
    private final String message;

    private EarlyWarnConditionCheckResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static EarlyWarnConditionCheckResult success(String message) {
        return new EarlyWarnConditionCheckResult(true, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
