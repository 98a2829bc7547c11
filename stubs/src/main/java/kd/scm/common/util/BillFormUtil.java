/* Replacement of another module's code: helpers of bill forms. */
package kd.scm.common.util;

import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;

public class BillFormUtil {
    /** Makes the page with that key the active one of the tab control. */
    public static void activeTab(IFormView view, String tabKey, String pageKey) {
        Tab tab = view.getControl(tabKey);
        tab.activeTab(pageKey);
    }

    /** The bill of that entity chosen in the list (the first chosen row), loaded whole; null when none is chosen. */
    public static kd.bos.dataentity.entity.DynamicObject getSelectData(IFormView view, String entity) {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = ((kd.bos.list.IListView) view).getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), entity);
    }

    /** The parameter that opens the bill of that id in the status given, with the callback. */
    public static kd.bos.bill.BillShowParameter assembleShowBillFormParam(String formId, kd.bos.form.ShowType showType,
            kd.bos.bill.OperationStatus status, long pkId, java.util.Map<String, Object> params, kd.bos.form.CloseCallBack closeCallBack) {
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setPkId(pkId);
        parameter.setStatus(status);
        return OpenFormUtil.fill(parameter, formId, showType, params, closeCallBack);
    }

    /** The parameter that opens a form with no bill behind it, with those custom parameters. */
    public static kd.bos.form.FormShowParameter assembleShowDynamicFormParam(String formId, java.util.Map<String, Object> params,
            kd.bos.form.CloseCallBack closeCallBack, kd.bos.form.ShowType showType) {
        return OpenFormUtil.fill(new kd.bos.form.FormShowParameter(), formId, showType, params, closeCallBack);
    }
}
