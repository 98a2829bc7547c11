/*
 * Cancels the delete, submit, audit and expiry toolbar clicks on the unapproved supplier approval
 * list when no bill is selected, so these actions only run against a chosen row.
 */
package kd.scm.srm.formplugin.list;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.common.util.SrmCommonUtil;

/**
 *
 * 供应商未生效审批单列表插件
 *
 */
public class SrmSupApproveTempList extends AbstractListPlugin {


    /**
     * 点击工具栏按钮之前
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if (StringUtils.isEmpty(key)) {
            return;
        }
        long billId = 0l;
        // 删除、提交、审核、失效前校验是否选中了单据
        if (key.equals("tbldel")||key.equals("tblsubmit")||key.equals("tblcheck") || key.equals("expiry")) {
            billId = SrmCommonUtil.getBillSelectedId(this.getView(), (BillList) this.getView().getControl("billlistap"));
            // A zero id means no bill was selected, and cancelling the event stops the operation
            // before it starts.
            if (0 == billId) {
                evt.setCancel(true);
                return;
            }
        }
    }
}
