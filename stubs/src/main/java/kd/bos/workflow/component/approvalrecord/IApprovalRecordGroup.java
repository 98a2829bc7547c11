/* Stand-in of the host platform: the approval records of one process run. */
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

public interface IApprovalRecordGroup {
    List<IApprovalRecordItem> getChildren();
}
