/*
 * Narrows the complaint handling list to bills the current user may handle: those whose dealuser
 * is that user, 0 or null. It also keeps only rows whose managebillstatus is B, C or D and whose
 * handlecomplaintstatus is A, B or C.
 */
package kd.scm.srm.formplugin.list;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 投诉处理单列表
 *
 */
public class SrmComplaintHandleList extends AbstractListPlugin {

  @Override
  public void setFilter(SetFilterEvent e) {
    super.setFilter(e);
    List<QFilter> qFilterList = e.getQFilters();
    long currUserId = RequestContext.get().getCurrUserId();
    // 过滤只能看到自己的投诉处理单
    QFilter qFilter =
        new QFilter("dealuser", "=", currUserId).or(new QFilter("dealuser", "=", 0)
            .or("dealuser", "is null", null));
    QFilter manageStatusQfilter = new QFilter("managebillstatus", "in", new String[] {"B", "C", "D"}).and(new QFilter(
        "handlecomplaintstatus", "in", new String[] {"A", "B", "C"}));
    // Both filters are appended to those the platform already supplies, so they narrow the list
    // further.
    qFilterList.add(qFilter);
    qFilterList.add(manageStatusQfilter);
  }
}
