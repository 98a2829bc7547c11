/* Replacement of another module's code: workflow questions about a bill. */
package kd.scm.common.util;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public class PurWorkFlowUtils {
    /** True when the bill has no approval record to show. */
    public static boolean isNoApproval(IFormView view, IDataModel model) {
        return WorkflowServiceHelper.getAllApprovalRecord(String.valueOf(model.getDataEntity().getPkValue())).isEmpty();
    }
}
