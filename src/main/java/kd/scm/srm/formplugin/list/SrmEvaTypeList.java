/*
 * Restricts the evaluation-type tree list to records whose group number equals B01, added on top
 * of the base filters.
 */
package kd.scm.srm.formplugin.list;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * tree列表 评估类型
 */
public class SrmEvaTypeList extends AbstractTreeListPlugin {
	@Override
	public void setFilter(final SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilterList = e.getQFilters();
		qFilterList.add(new QFilter("group.number", "=", "B01"));
	}
}
