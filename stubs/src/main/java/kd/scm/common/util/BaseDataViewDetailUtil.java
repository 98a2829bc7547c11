/* Replacement of another module's code: what the detail of a referenced record is shown with. */
package kd.scm.common.util;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;

public class BaseDataViewDetailUtil {
    /** The record of that id of the form, to view in a new tab. */
    public static BillShowParameter buildShowParam(Object pkId, String formId, String entityId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(pkId);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        return OpenFormUtil.fill(parameter, formId, ShowType.MainNewTabPage, null, null);
    }
}
