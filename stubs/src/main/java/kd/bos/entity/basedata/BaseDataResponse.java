/* Stand-in of the host platform: the answer of a base-data control change. */
package kd.bos.entity.basedata;

public class BaseDataResponse {
    private boolean success = true;
    private String errorMsg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
