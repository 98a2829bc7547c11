/* Stand-in of the host platform: the filters a list is opened with. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    public ListFilterParameter() {
    }

    /** Opened with these filters (and an order, which the stand-in does not keep). */
    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters.addAll(qFilters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
