/* Stand-in of the host platform: names the callback of a confirm. */
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this(callBackId);
    }

    public String getCallBackId() {
        return callBackId;
    }
}
