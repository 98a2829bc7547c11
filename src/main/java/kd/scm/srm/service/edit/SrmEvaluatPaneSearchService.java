/*
 * The search of the "my evaluations" panel: the organisations and evaluation names searched for
 * (each the text of a set, "[a, b]", or null), turned into filters where the field holds any of
 * the words searched.
 */
package kd.scm.srm.service.edit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

public class SrmEvaluatPaneSearchService {
    private final String org;
    private final String name;

    /** The supplier name is taken but not searched: the plans and reports are searched by org and name. */
    public SrmEvaluatPaneSearchService(String org, String name, String suppliername) {
        this.org = org;
        this.name = name;
    }

    /** Filters on the org field and the name field for the words searched; none when nothing was searched. */
    public QFilter[] bulidEvaplanQfilters(String orgField, String nameField) {
        List<QFilter> filters = new ArrayList<>(2);
        addFilter(filters, orgField, org);
        addFilter(filters, nameField, name);
        return filters.toArray(new QFilter[0]);
    }

    private static void addFilter(List<QFilter> filters, String field, String words) {
        if (StringUtils.isBlank(words)) {
            return;
        }
        QFilter filter = null;
        for (String word : words.replaceAll("^\\[|\\]$", "").split(",")) {
            QFilter one = new QFilter(field, "like", "%" + word.trim() + "%");
            filter = filter == null ? one : filter.or(one);
        }
        filters.add(filter);
    }
}
