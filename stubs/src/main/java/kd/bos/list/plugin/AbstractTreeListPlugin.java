/* Stand-in of the host platform: the base of tree list plug-ins. */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.TreeModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public ITreeListView getTreeListView() {
        return ((IListView) getView()).getTreeListView();
    }

    public TreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }
}
