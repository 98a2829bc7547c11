/* Stand-in of the host platform: a tree view of a form, keeping its nodes; treeNodeClick plays a click. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private TreeNode focusNode;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public void treeNodeClick(String parentId, String nodeId) {
        for (TreeNode n : nodes) {
            if (n.getId().equals(nodeId)) {
                focusNode = n;
            }
        }
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : treeNodeClickListeners) {
            l.treeNodeClick(e);
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> added) {
        nodes.addAll(added);
    }

    public void focusNode(TreeNode node) {
        focusNode = node;
    }

    public void expand(String nodeId) {
    }

    private boolean rootVisible;

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    /** The client's state of the tree: its focused node. */
    public TreeState getTreeState() {
        return new TreeState(focusNode);
    }

    /** The state of a tree on the client; the focused node as a map (id, parentid, text), or null. */
    public static class TreeState {
        private final TreeNode focus;

        TreeState(TreeNode focus) {
            this.focus = focus;
        }

        public java.util.Map<String, Object> getFocusNode() {
            if (focus == null) {
                return null;
            }
            java.util.Map<String, Object> node = new java.util.HashMap<>();
            node.put("id", focus.getId());
            node.put("parentid", focus.getParentid());
            node.put("text", focus.getText());
            return node;
        }
    }

    /** The nodes added, in order. */
    public List<TreeNode> getNodes() {
        return nodes;
    }
}
