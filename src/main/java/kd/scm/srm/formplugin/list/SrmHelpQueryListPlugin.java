/*
 * Adds a fixed filter to the help-information list so that only records with biztype1 "1" or "2"
 * and status "1" appear.
 */
package kd.scm.srm.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 帮助信息查询[供应商]：
 *    只展示使用对象为供应商的分类和 状态为启用的
 * */
public class SrmHelpQueryListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 分类基础资料
        List<QFilter> qFilterList = e.getQFilters();
        List<String> biztypes = new ArrayList<>();
        biztypes.add("1"); // 供应商
        biztypes.add("2"); // 供应商和采购组织
        // The filter is appended to the existing ones, so a row must match both the type list and
        // the status.
        qFilterList.add(new QFilter("biztype1", "in", biztypes)
                .and(new QFilter("status", "=", "1")));
    }
}
