/*
 * Runs the supplier evaluation task list. Terminate is allowed only for one selected task whose
 * bizstatus is below APPROVED. After the operation succeeds, the task is locked with MutexHelper
 * and srm_scoreend opens as a modal; closing it releases the lock and refreshes. Re-scoring is
 * allowed only when all selected tasks share one taskbillid. The bizstatus filter combo hides the
 * values returned by getHideAuditstatusValue.
 */
package kd.scm.srm.formplugin.list;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 供应商评估任务表，列表插件
 *
 */
public class SrmScoreList extends AbstractListPlugin {

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        DynamicObject obj = null;
        long billId = 0;
        switch (key) {
            case "tblterminate":
                // A result of 0 cancels with no message from this method.
                billId = SrmCommonUtil.getBillSelectedId(this.getView(), (BillList) this.getView().getControl("billlistap"));
                if (billId == 0) {
                    evt.setCancel(true);
                    return;
                }
                // The query finds the task only while its bizstatus is below the APPROVED value. A
                // null result means the task is not in that range, and the click is refused.
                QFilter qFilter = new QFilter("id", "=", billId).and("bizstatus", "<", SrmScoreStatusEnum.APPROVED.getValue());
                obj = QueryServiceHelper.queryOne("srm_score", "id", new QFilter[]{qFilter});
                if (obj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("已核准或已终止的评估任务不允许终止。", "SrmScoreList_0", "scm-srm-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            case "reautoscore":
                BillList billList = (BillList) this.getView().getControl("billlistap");
                Object[] primaryKeyValues = billList.getSelectedRows().getPrimaryKeyValues();
                // When the selection is null or empty, the break is skipped and control falls
                // through to the "select a record" tip and cancel below.
                if (!Objects.isNull(primaryKeyValues) && primaryKeyValues.length != 0) {
                    DynamicObjectCollection scores = QueryServiceHelper.query("srm_score", "id,taskbillid", new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
                    // Groups the selected tasks by their source plan id taskbillid.
                    Map<Long, List<DynamicObject>> taskbillidMap = scores.stream().collect(Collectors.groupingBy(x -> x.getLong("taskbillid")));
                    // An empty key set means no rows were found. More than one key means mixed
                    // plans: for example, taskbillids 10, 10 and 11 give two keys and the click is
                    // cancelled.
                    if (CollectionUtils.isEmpty(taskbillidMap.keySet()) || taskbillidMap.size() > 1) {
                        this.getView().showMessage(ResManager.loadKDString("只能对来源于同一评估计划的任务重新评分。", "SrmScoreList_1", "scm-srm-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    break;
                }
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条需要处理的记录。", "SrmScoreList_2", "scm-srm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            case "tbldelete":
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equals("callbackid")) {
            // The id is read again from the current selection, so the lock that is released is the
            // one for the row selected when the modal closes.
            long billId = SrmCommonUtil.getBillSelectedId(this.getView(), (BillList) this.getView().getControl("billlistap"));
            // Pairs with the lock taken after terminate succeeds, on the same entity and operation
            // key with the id as a string.
            MutexHelper.release("srm_score", "terminate", String.valueOf(billId));
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Follow-up actions run only when the operation result exists and reports success.
        if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            switch (operateKey) {
                case "terminate":
                    long billId = SrmCommonUtil.getBillSelectedId(this.getView(), (BillList) this.getView().getControl("billlistap"));

                    // The bill is locked for "terminate" before srm_scoreend opens. The
                    // "callbackid" close callback then releases the lock and refreshes the list.
                    StringBuilder errInfo = new StringBuilder(16);
                    if (!MutexHelper.require("srm_score", billId, "terminate", true, errInfo)) {
                        this.getView().showTipNotification(errInfo.toString());
                        break;
                    }
                    OpenFormUtil.openBillPage(this.getView(), "srm_scoreend", billId, BillOperationStatus.EDIT, ShowType.Modal, null, new CloseCallBack(this, "callbackid"));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        // 过滤条件中隐藏指定的评估状态
        String listFieldKey = args.getListFieldKey();
        // Only the bizstatus column is trimmed; other columns keep all their combo items.
        if ("bizstatus".equals(listFieldKey)) {
            List<ValueMapItem> comboItems = args.getComboItems();
            Iterator<ValueMapItem> iterator = comboItems.iterator();
            // Items are removed through the iterator, which avoids a
            // ConcurrentModificationException while the list is being walked.
            while (iterator.hasNext()) {
                ValueMapItem next = iterator.next();
                String value = next.getValue();
                if (getHideAuditstatusValue().contains(value)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns only "A" here. Being protected, it lets a subclass change which bizstatus values are
     * hidden. A new list is built on every call, once per combo item.
     */
    protected List<String> getHideAuditstatusValue() {
        List<String> values = new ArrayList<>(1);
        values.add("A");
        return values;
    }
}
