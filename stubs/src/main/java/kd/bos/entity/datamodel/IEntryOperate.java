/* Stand-in of the host platform: the entry-row operations of a data model. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEntryOperate {
    DynamicObject getEntryRowEntity(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);
}
