/*
 * Tree list plugin for evaluation grades. Adding is cancelled unless
 * SrmCommonUtil.verifycurrentNode accepts the current tree node, and the tree button panel is
 * hidden. When the tree is initialized and on every node refresh, a condition on group equal to
 * one fixed id is added to the tree filter.
 */
package kd.scm.srm.formplugin.list;

import java.util.EventObject;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;

public class  SrmEvaGradeList extends AbstractTreeListPlugin {

    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            // The new action goes ahead only when the selected node passes the check.
            case "tblnew":
                //校验当前树节点
                evt.setCancel(!SrmCommonUtil.verifycurrentNode((IListView)this.getView()));
                break;
            default:
                break;
        }
    
    }

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        setTreeFilter();
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        setTreeFilter();
    }

    private void setTreeFilter() {
            // The condition is added only when the tree model has a group property.
            if (this.getTreeModel().getGroupProp() != null) {
                this.getTreeModel().getTreeFilter().add(new QFilter("group","=",725979760789990400L));
            }
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanel_treebtn" });
    }
}
