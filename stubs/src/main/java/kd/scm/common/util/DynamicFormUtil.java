/* Replacement of another module's code: reads what a form's user has chosen. */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class DynamicFormUtil {
    /** The rows of the entry selected in its grid, in order; an empty list when none is. */
    public static List<DynamicObject> getSelectedData(IFormView view, IDataModel model, String entryKey) {
        EntryGrid grid = view.getControl(entryKey);
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        List<DynamicObject> selected = new ArrayList<>();
        for (int row : grid.getSelectRows()) {
            if (row >= 0 && row < rows.size()) {
                selected.add(rows.get(row));
            }
        }
        return selected;
    }
}
