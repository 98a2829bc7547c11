/*
 * The dialogs that review or approve score reports (srm_reviewdy, srm_approvedy,
 * srm_directapprove) are opened with the ids of the reports in their custom parameter "score_Id".
 */
package kd.scm.srm.service.edit;

import java.util.List;
import java.util.Map;

public class SrmScoreRptDyService {
    /** The ids of the score reports the dialog handles, as an array; null when none were given. */
    public Object getScoreIds(Map<String, Object> params) {
        Object ids = params.get("score_Id");
        return ids instanceof List ? ((List<?>) ids).toArray() : ids;
    }
}
