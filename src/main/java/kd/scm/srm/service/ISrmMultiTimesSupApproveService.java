/* The rows of a supplier approval that may take effect: a supplier is approved again and again, each time for new categories. */
package kd.scm.srm.service;

import java.util.Map;

public interface ISrmMultiTimesSupApproveService {
    /** "less": at least one row may take effect; "all": every row may; "msgContent": the rows that may not, and why. */
    Map<String, Object> isValidApproveRowData(long billId);

    /** Deletes from the stored bill the rows that may not take effect. */
    void deleteNotApproveRowEntryData(long billId);
}
