/*
 * Replacement of another module's code: checks that a supplier change bill may start a quick
 * change (a new change of its supplier). It may not when the bill or its supplier is gone, when
 * the bill is submitted (in approval), or when the supplier has another change bill not yet
 * finished (saved, submitted, or audited and still pending effect). A refusal shows a tip.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;

public class SupplierChangeValidator {
    public static Message validQuickChange(IFormView view, Object billId, String entity) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
        DynamicObject supplier = bill == null ? null : bill.getDynamicObject("supplier");
        String tip = null;
        if (supplier == null) {
            tip = ResManager.loadKDString("变更单或其供应商不存在，无法快速变更。", "SupplierChangeValidator_0", "scm-common");
        } else if (BillStatusEnum.SUBMIT.getVal().equals(bill.getString("billstatus"))) {
            tip = ResManager.loadKDString("已提交的变更单不能快速变更。", "SupplierChangeValidator_1", "scm-common");
        } else {
            QFilter open = new QFilter("billstatus", "in", new String[]{BillStatusEnum.SAVE.getVal(), BillStatusEnum.SUBMIT.getVal()})
                    .or(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()).and("cfmstatus", "=", ConfirmStatusEnum.UNCONFIRM.getVal()));
            if (QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("supplier", "=", supplier.getPkValue()),
                    new QFilter("id", "!=", bill.getPkValue()), open})) {
                tip = ResManager.loadKDString("该供应商存在未完成的变更单，无法快速变更。", "SupplierChangeValidator_2", "scm-common");
            }
        }
        if (tip != null) {
            view.showTipNotification(tip);
            return new Message(false, 0L);
        }
        return new Message(true, Long.parseLong(String.valueOf(supplier.getPkValue())));
    }

    /** Whether the quick change may go on, and the supplier to change. */
    public static class Message {
        private final boolean result;
        private final long supplierId;

        public Message(boolean result, long supplierId) {
            this.result = result;
            this.supplierId = supplierId;
        }

        public boolean getResult() {
            return result;
        }

        public long getSupplierId() {
            return supplierId;
        }
    }
}
