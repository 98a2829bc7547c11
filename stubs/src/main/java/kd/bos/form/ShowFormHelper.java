/* Stand-in of the host platform: builds the parameters of common forms. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A lookup list of the entity, single or multi-select, shown modal. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean isShowUsed) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
