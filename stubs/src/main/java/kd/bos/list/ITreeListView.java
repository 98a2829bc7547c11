/* Stand-in of the host platform: the tree of a tree list. */
package kd.bos.list;

public interface ITreeListView {
    TreeModel getTreeModel();
}
