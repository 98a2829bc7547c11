/*
 * Adds single-row checks and follow-up list pages to the evaluation-template list. The version
 * operation is limited to one selected row before it runs. After a successful version or loglist
 * operation, the selected template id opens a version or log list filtered on tplid.
 */
package kd.scm.srm.formplugin.list;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * <p>评估模板，通用插件<br>
 * <br>实现功能:<br>
 * 1、查看版本历史<br>
 * 2、查看日志<br>
 * <br>
 */
public class SrmEvaTplList extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ListSelectedRowCollection selectedRows = getSelectedRows();

        FormOperate oprate = (FormOperate)args.getSource();
        String operationKey = oprate.getOperateKey();

        // Selecting more than one row cancels version before it executes. An empty selection is
        // not checked here.
        if ("version".equals(operationKey)) {
            if (selectedRows.size() > 1) {
                IFormView view = getView();
                view.showTipNotification(ResManager.loadKDString("\u4e00\u6b21\u53ea\u80fd\u9009\u62e9\u4e00\u6761\u8bb0\u5f55\u3002",
                        "SrmEvaTplList_0", "scm-srm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 操作后事件
     * @param afterDoOperationEventArgs 操作后事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("version".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            BillList control = (BillList)this.getView().getControl("billlistap");
            // The template id is turned into its string form for the tplid filter, so the version
            // list is matched on that text.
            long tplId = SrmCommonUtil.getBillSelectedId(this.getView(), control);
            QFilter qf = new QFilter("tplid", "=", String.valueOf(tplId));
            OpenFormUtil.openListPage(this.getView(), "srm_autoevatpl_ver", ShowType.MainNewTabPage, null, qf, null);
        } else if ("loglist".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // loglist is checked only after it has run. Any row count other than exactly one,
            // including none, shows the tip and opens nothing.
            if (selectedRows.size() != 1) {
                IFormView view = getView();
                view.showTipNotification(ResManager.loadKDString("\u4e00\u6b21\u53ea\u80fd\u9009\u62e9\u4e00\u6761\u8bb0\u5f55\u3002",
                        "SrmEvaTplList_0", "scm-srm-formplugin", new Object[0]));
                return;
            }
            // The log list uses the primary key of the single selected row directly instead of the
            // SrmCommonUtil helper used for version.
            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
            QFilter qf = new QFilter("tplid", "=", String.valueOf(primaryKeyValue));
            OpenFormUtil.openListPage(this.getView(), "srm_autoevatpl_log", ShowType.MainNewTabPage, null, qf, null);
        }
    }

}
