/*
 * Checks the recruitment list's toolbar actions and opens the termination page. beforeItemClick
 * runs first. For the push, 1688 push and terminate keys it loads the selected srm_recruit bill.
 * It cancels with a tip unless the bill is audited and still recruiting, and, for publishing, not
 * yet published. A cancel there keeps itemClick from running. Otherwise a "tblterminate" click
 * opens srm_recruitend as a modal page, passing the bill's primary key as "billid".
 */
package kd.scm.srm.formplugin.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.util.StringUtils;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SrmRecruitStatusEnum;
import kd.scm.common.util.BillFormUtil;

/**
 * 招募单列表插件
 */
public class SrmRecruitList extends AbstractListPlugin {
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if (StringUtils.isEmpty(key)) {
            return;
        }
        DynamicObject obj = null;
        if (key.equals("tblpush") || key.equals("push1688") || key.equals("tblterminate")) {
            // With no selected bill the click is cancelled without a message.
            obj = BillFormUtil.getSelectData(this.getView(), "srm_recruit");
            if (obj == null) {
                evt.setCancel(true);
                return;
            }
            String billstatus = obj.getString("billstatus");
            String bizstatus = obj.getString("bizstatus");
            // pushnotice and push1688 are read as ints, and any non-zero value blocks the matching
            // publish action below.
            int pushnotice = obj.getInt("pushnotice");
            int push1688 = obj.getInt("push1688");
            switch (key) {
                case "tblpush":
                    // The click is cancelled if any of three conditions holds: the status is not
                    // audit, bizstatus is not recruiting, or pushnotice is non-zero.
                    if (!billstatus.equals(BillStatusEnum.AUDIT.getVal()) ||
                            !bizstatus.equals(SrmRecruitStatusEnum.RECRUITING.getValue()) ||
                            pushnotice != 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("只有单据状态为已审核，项目状态为招募中，未发布过公告的招募单才能发布公告。",
                                "SrmRecruitList_0", "scm-srm-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    break;
                case "push1688":
                    if (!billstatus.equals(BillStatusEnum.AUDIT.getVal()) ||
                            !bizstatus.equals(SrmRecruitStatusEnum.RECRUITING.getValue()) ||
                            push1688 != 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("只有单据状态为已审核，项目状态为招募中，未发布过1688 的招募单才能发布到1688。",
                                "SrmRecruitList_1", "scm-srm-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    break;
                case "tblterminate":
                    // Ending a recruitment needs the same status pair but has no publishing check.
                    if (!billstatus.equals(BillStatusEnum.AUDIT.getVal()) ||
                            !bizstatus.equals(SrmRecruitStatusEnum.RECRUITING.getValue())) {
                        this.getView().showTipNotification(ResManager.loadKDString("只有单据状态为已审核，项目状态为招募中的招募单才能结束。",
                                "SrmRecruitList_2", "scm-srm-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    break;
                default:
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (StringUtils.isEmpty(key)) {
            return;
        }
        switch (key) {
            case "tblterminate":
                // Reached only if beforeItemClick did not cancel. The selected bill is read from
                // the view again here.
                this.terminateRecruitBill();
                break;
            default:
        }
    }

    private void terminateRecruitBill() {
        IFormView view = this.getView();
        DynamicObject recruitBill = BillFormUtil.getSelectData(view, "srm_recruit");
        if (recruitBill == null) {
            return;
        }
        // The primary key is passed as-is and becomes the "billid" parameter of the modal page.
        openDealPage("srm_recruitend", recruitBill.getPkValue());
    }

    private void openDealPage(String pageKey, Object pkVale) {
        Map<String, Object> paramMap = new HashMap<>();
        // "billid" is the only custom parameter passed to the page.
        paramMap.put("billid", pkVale);
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, null, ShowType.Modal));
    }
}
