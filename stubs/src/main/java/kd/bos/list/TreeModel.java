/*
 * Stand-in of the host platform: a tree list's group tree. Its nodes are the stored rows of the
 * group entity that pass the tree filters, under a root node; a row's "parent" places it lower.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class TreeModel {
    public static final String ROOT_ID = "0";
    private final GroupProp groupProp;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private TreeNode root = new TreeNode(null, ROOT_ID, "all");
    private Object currentNodeId;

    /** groupEntity null: a list without a group tree property. */
    public TreeModel(String groupEntity) {
        this.groupProp = groupEntity == null ? null : new GroupProp("group", groupEntity);
    }

    public GroupProp getGroupProp() {
        return groupProp;
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public TreeNode getRoot() {
        return root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    /** Builds the nodes anew from the group entity's rows that pass the tree filters. */
    public void rebuild() {
        root = new TreeNode(null, ROOT_ID, "all");
        if (groupProp == null) {
            return;
        }
        List<DynamicObject> groups = MemoryStore.find(groupProp.getBaseEntityId(), treeFilter.toArray(new QFilter[0]));
        Map<String, TreeNode> nodes = new HashMap<>();
        for (DynamicObject g : groups) {
            DynamicObject parent = g.getDynamicObject("parent");
            String parentId = parent == null ? ROOT_ID : String.valueOf(parent.getPkValue());
            nodes.put(String.valueOf(g.getPkValue()), new TreeNode(parentId, String.valueOf(g.getPkValue()), g.getString("name")));
        }
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            (parent == null ? root : parent).addChild(node);
        }
    }
}
