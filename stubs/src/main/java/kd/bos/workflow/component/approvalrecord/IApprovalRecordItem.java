/* Stand-in of the host platform: one approval record: the node it was made at and its opinion. */
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordItem {
    String getActivityId();

    String getMessage();

    /** The decision taken ("approve", "reject", ...). */
    String getDecisionType();
}
