/* Stand-in of the host platform: one assignment cancelled (a data id in an org). */
package kd.bos.entity.basedata;

public class CancelAssignResult {
    private final Long dataId;
    private final Long orgId;
    private final boolean success;

    public CancelAssignResult(Long dataId, Long orgId, boolean success) {
        this.dataId = dataId;
        this.orgId = orgId;
        this.success = success;
    }

    public Long getDataId() {
        return dataId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public boolean isSuccess() {
        return success;
    }
}
