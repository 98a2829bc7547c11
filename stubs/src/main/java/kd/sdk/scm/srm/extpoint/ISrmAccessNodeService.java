/*
 * Replacement of another module's code: the extension point of an access node. A node names the
 * class that serves it ("serviceclass"); the supplier approval creates it by that name.
 */
package kd.sdk.scm.srm.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

public interface ISrmAccessNodeService {
    /** Fills the node's bill number and status of the qualification review into the sub-row of the entry row. */
    void setNodeBillnoAndStatus(String bizObjectId, long aptitudeId, DynamicObject subRow, DynamicObject entryRow);
}
