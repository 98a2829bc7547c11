/*
 * Enables or disables the New toolbar button on the index class tree list, based on which node was
 * clicked or refreshed. A click enables New on the root or on a direct child of the root. A
 * refresh enables it on the root or on a node found by the tree lookup. A null node id leaves the
 * button state unchanged.
 */
package kd.scm.srm.formplugin.list;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;

/**
 * 指标分类-列表界面
 */
public class SrmIndexClassList extends AbstractTreeListPlugin{
    
    public SrmIndexClassList(){
        
    }
    

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        IListView listView = (IListView)this.getView();
        ITreeListView treeListView = listView.getTreeListView();// 树型列表
        Object rootId = treeListView.getTreeModel().getRoot().getId();// 根节点id
        Object currentId = e.getNodeId();// 当前节点id
        if(currentId != null) 
        {
            // For example, clicking the root or a node whose parent is the root enables New, while
            // a deeper node disables it.
            if(currentId.equals(rootId)|| rootId.equals(e.getParentNodeId())) 
            {
                getView().setEnable(Boolean.TRUE, new String[]{"tblnew"});
            } else 
            {
                getView().setEnable(Boolean.FALSE, new String[]{"tblnew"});
            }
        }
    }


    @Override
    public void refreshNode(RefreshNodeEvent e) 
    {
        IListView listView = (IListView)this.getView();
        ITreeListView treeListView = listView.getTreeListView();// 树型列表
        TreeNode treeNode = treeListView.getTreeModel().getRoot();
        Object rootId = treeNode.getId();// 根节点id
        Object currentId = e.getNodeId();// 当前节点id
        TreeNode curnode = null;
        if(currentId != null) {
            // The refreshed node is looked up under the root with a depth argument of 1. If it is
            // found, or if it is the root itself, New is enabled.
            curnode = treeNode.getTreeNode(currentId.toString(),1);
            if(currentId.equals(rootId) || curnode != null) {
                getView().setEnable(Boolean.TRUE, new String[]{"tblnew"});
            } else{
                getView().setEnable(Boolean.FALSE, new String[]{"tblnew"});
            }
        }
    }
 
}
