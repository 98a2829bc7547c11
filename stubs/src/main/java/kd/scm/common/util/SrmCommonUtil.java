/* Replacement of another module's code: the supplier-management helpers the plug-ins call. */
package kd.scm.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.IListView;
import kd.bos.list.TreeModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SrmCommonUtil {
    /** Sets the bill's org to the current user's org. */
    public static void setOrgDefaultValue(IDataModel model) {
        model.setValue("org", BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getOrgId(), "bos_org"));
    }

    /** True when a group node (not the root) is chosen in the list's tree; else a tip says so. */
    public static boolean verifycurrentNode(IListView view) {
        TreeModel tree = view.getTreeListView().getTreeModel();
        Object current = tree.getCurrentNodeId();
        if (current == null || current.equals(tree.getRoot().getId())) {
            view.showTipNotification(ResManager.loadKDString("请先选择分组，再新增。", "SrmCommonUtil_0", "scm-common", new Object[0]));
            return false;
        }
        return true;
    }
}
