/* Replacement of another module's code: opens forms from the plug-ins. */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class OpenFormUtil {
    /** Shows the entity's list with the given custom parameters, filter and callback, each where given. */
    public static void openListPage(IFormView view, String billFormId, ShowType showType, Map<String, Object> params,
            QFilter filter, CloseCallBack closeCallBack) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(showType);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        if (filter != null) {
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /** Shows the bill of that id (null: a new one) in the given status. */
    public static void openBillPage(IFormView view, String formId, Object pkId, BillOperationStatus status, ShowType showType,
            Map<String, Object> params, CloseCallBack closeCallBack) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(pkId);
        parameter.setBillStatus(status);
        show(view, parameter, formId, showType, params, closeCallBack);
    }

    /** As above, for a bill of a long id opened with no parameters (appId names its application). */
    public static void openBillPage(IFormView view, String formId, long pkId, BillOperationStatus status, ShowType showType,
            String appId, CloseCallBack closeCallBack) {
        openBillPage(view, formId, (Object) pkId, status, showType, (Map<String, Object>) null, closeCallBack);
    }

    /** Shows the base-data record of that id in the given status. */
    public static void openBasePage(IFormView view, String formId, Object pkId, BillOperationStatus status, ShowType showType,
            Map<String, Object> params, CloseCallBack closeCallBack) {
        openBillPage(view, formId, pkId, status, showType, params, closeCallBack);
    }

    /** Shows a form that has no bill behind it. */
    public static void openDynamicPage(IFormView view, String formId, ShowType showType, Map<String, Object> params,
            CloseCallBack closeCallBack) {
        show(view, new FormShowParameter(), formId, showType, params, closeCallBack);
    }

    private static void show(IFormView view, FormShowParameter parameter, String formId, ShowType showType,
            Map<String, Object> params, CloseCallBack closeCallBack) {
        view.showForm(fill(parameter, formId, showType, params, closeCallBack));
    }

    /** The parameter with its form, show type, custom parameters (where given) and callback. */
    static <T extends FormShowParameter> T fill(T parameter, String formId, ShowType showType, Map<String, Object> params,
            CloseCallBack closeCallBack) {
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }
}
