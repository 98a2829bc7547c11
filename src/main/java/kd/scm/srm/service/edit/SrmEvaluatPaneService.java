/*
 * Queries of the "my evaluations" panel: evaluation plans (single and batch) with their bill and
 * business status, the current user's score tasks still to score, and the score reports. Each
 * query takes the panel's search filters and the fields its grid shows.
 */
package kd.scm.srm.service.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;

public class SrmEvaluatPaneService {
    public DynamicObjectCollection queryEvaplanData(QFilter[] filters, String selects) {
        return QueryServiceHelper.query("srm_evaplan", selects, filters);
    }

    public DynamicObjectCollection queryEvaplanBatchData(QFilter[] filters, String selects) {
        return QueryServiceHelper.query("srm_evaplan_batch", selects, filters);
    }

    /** Score tasks to score or part scored where the current user still has a detail to score. */
    public DynamicObjectCollection queryTobeScoreData(QFilter[] filters, String selects) {
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
        all.add(new QFilter("bizstatus", "in", Arrays.asList(SrmScoreStatusEnum.TOBESCORE.getValue(), SrmScoreStatusEnum.PARTSCORED.getValue()))
                .and("entry.subentry.scorer", "=", RequestContext.get().getCurrUserId())
                .and("entry.subentry.scorerscored", "=", false));
        return QueryServiceHelper.query("srm_score", selects, all.toArray(new QFilter[0]));
    }

    public DynamicObjectCollection queryScoreReport(QFilter[] filters, String selects) {
        return QueryServiceHelper.query("srm_scorerpt", selects, filters);
    }

    /** Whether the grid column belongs to one of the views, named by their column suffixes ("_a", ...). */
    public boolean isContainId(String[] suffixes, String columnName) {
        for (String suffix : suffixes) {
            if (columnName.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }
}
