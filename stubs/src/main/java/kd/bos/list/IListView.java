/* Stand-in of the host platform: a list's view. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ITreeListView getTreeListView();

    void refresh();

    ListSelectedRowCollection getSelectedRows();

    /** The entity whose bills the list shows. */
    String getBillFormId();

    /** The model of the list: the entity of its rows. */
    IListModel getListModel();
}
