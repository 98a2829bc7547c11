/* Stand-in of the host platform: the answer of a base-data control change; the store's changes always go through. */
package kd.bos.entity.basedata;

public class BaseDataResponse {
    public boolean isSuccess() {
        return true;
    }

    public String getErrorMsg() {
        return null;
    }
}
