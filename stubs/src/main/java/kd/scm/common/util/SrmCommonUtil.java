/* Replacement of another module's code: the supplier-management helpers the plug-ins call. */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.IListView;
import kd.bos.list.TreeModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.orm.query.QFilter;

public class SrmCommonUtil {
    /** The switches of the supplier-management parameters that the plug-ins read; an unset one is false. */
    public static Map<String, Boolean> getSrmParameter() {
        DynamicObject params = ParamUtil.getParams("XV1IC150UR4");
        Map<String, Boolean> map = new HashMap<>();
        for (String key : new String[]{"iscategory", "ispurorg"}) {
            map.put(key, params != null && params.getBoolean(key));
        }
        return map;
    }

    /** Whether the new admission flow (access nodes) is on: the supplier-management parameter "isnewaccessflow". */
    public static boolean enableNewAccessFlow() {
        DynamicObject params = ParamUtil.getParams("XV1IC150UR4");
        return params != null && params.getBoolean("isnewaccessflow");
    }

    /** The name of the base-data record of that id, or "" when there is none. */
    public static String getBaseName(Long id, String entity) {
        DynamicObject obj = id == null ? null : BusinessDataServiceHelper.loadSingleFromCache(id, entity);
        return obj == null || obj.getString("name") == null ? "" : obj.getString("name");
    }

    /** The id of the one row chosen in the list; 0 when none is, and a tip when several are. */
    public static long getBillSelectedId(IFormView view, BillList list) {
        ListSelectedRowCollection rows = list.getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            return 0L;
        }
        if (rows.size() > 1) {
            view.showTipNotification(ResManager.loadKDString("只能选择一条数据。", "SrmCommonUtil_1", "scm-common"));
            return 0L;
        }
        return Long.parseLong(String.valueOf(rows.get(0).getPrimaryKeyValue()));
    }

    /** The id of the object, 0 for none. */
    public static long getPkValue(DynamicObject obj) {
        return obj == null ? 0L : Long.parseLong(String.valueOf(obj.getPkValue()));
    }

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

    /** Shows the score report's business status: the page "<bizstatus in lower case>tab" of "status_tabap" becomes active. */
    public static void setScoreRptTabStatus(IFormView view, IDataModel model) {
        String bizStatus = model.getDataEntity().getString("bizstatus");
        BillFormUtil.activeTab(view, "status_tabap", (bizStatus == null ? "" : bizStatus.toLowerCase()) + "tab");
    }

    /**
     * Moves each evaluation plan (srm_evaplan, else srm_evaplan_batch) to planStatus once every
     * score report of it ("taskbillid") is in one of the two report statuses given.
     */
    public static void setEvaPlanStatus(Set<Long> taskbillIds, String planStatus, String rptStatus1, String rptStatus2) {
        for (Long planId : taskbillIds) {
            QFilter[] byPlan = {new QFilter("taskbillid", "=", planId)};
            boolean done = true;
            for (DynamicObject rpt : QueryServiceHelper.query("srm_scorerpt", "bizstatus", byPlan)) {
                done = done && (rptStatus1.equals(rpt.getString("bizstatus")) || rptStatus2.equals(rpt.getString("bizstatus")));
            }
            QFilter[] byId = {new QFilter("id", "=", planId)};
            DynamicObject plan = BusinessDataServiceHelper.loadSingle("srm_evaplan", "bizstatus", byId);
            if (plan == null) {
                plan = BusinessDataServiceHelper.loadSingle("srm_evaplan_batch", "bizstatus", byId);
            }
            if (done && plan != null) {
                plan.set("bizstatus", planStatus);
                SaveServiceHelper.save(new DynamicObject[]{plan});
            }
        }
    }
}
