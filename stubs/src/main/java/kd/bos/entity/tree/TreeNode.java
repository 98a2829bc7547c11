/* Stand-in of the host platform: a node of a tree list's group tree. */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private List<TreeNode> children = new ArrayList<>();

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    private boolean isOpened;

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    /** This node when the id is its own, else the node found that many levels down at most. */
    public TreeNode getTreeNode(String id, int level) {
        if (this.id.equals(id)) {
            return this;
        }
        if (level <= 0) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(id, level - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
