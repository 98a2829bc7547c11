/*
 * Adjusts the evaluation-grade tree list. Adding a record requires a valid current node, and
 * tblgrade opens the bd_evagrade list. The tree is filtered to group number evatype on setup and
 * on every node refresh, and the tree toolbar panel is hidden.
 */
package kd.scm.srm.formplugin.list;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * tree列表 评估等级
 */
public class SrmGradeList extends AbstractTreeListPlugin {
	
	@Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		switch (key) {
		case "tblnew":
			// The click is cancelled whenever verifycurrentNode returns false for the current list
			// view.
			evt.setCancel(!SrmCommonUtil.verifycurrentNode((IListView) this.getView()));
			break;
		case "tblgrade":
			CloseCallBack closeCallBack = new CloseCallBack(this, "tblgrade");
			OpenFormUtil.openListPage(this.getView(), "bd_evagrade", ShowType.MainNewTabPage,
                    null, null, closeCallBack);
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
	
	/**
	 * 设置树节点过滤，只显示评估类型分组
	 */
	private void setTreeFilter() {
		// The filter is added only when the tree model has a group property. It is reapplied on
		// every refresh so refreshed nodes keep the restriction.
		if (this.getTreeModel().getGroupProp() != null)
			this.getTreeModel().getTreeFilter().add(new QFilter("group.number", "=", "evatype"));
	}
	
	/**
	 * 隐藏树工具条
	 */
	@Override
	public void initTreeToolbar(EventObject e) {
		super.initTreeToolbar(e);
		this.getView().setVisible(false, "flexpanel_treebtn");
	}
}
