/* Replacement of another module's code: opens forms from the plug-ins. */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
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
}
