/* Stand-in of the host platform: what a push gives back: the target bills made and the failures. */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ConvertOperationResult {
    private boolean success = true;
    private final Set<Object> targetBillIds = new LinkedHashSet<>();
    private final List<SourceBillReport> billReports = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }
}
