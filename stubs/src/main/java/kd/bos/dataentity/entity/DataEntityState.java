/* Stand-in of the host platform: the paging state of an object's entries. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DataEntityState {
    private final Map<String, Integer> rowCounts = new HashMap<>();
    private final Map<String, Integer> pageSizes = new HashMap<>();
    private final Map<String, Integer> startRowIndexes = new HashMap<>();

    public void setEntryRowCount(String entry, int count) {
        rowCounts.put(entry, count);
    }

    public int getEntryRowCount(String entry) {
        return rowCounts.getOrDefault(entry, 0);
    }

    public void setEntryPageSize(String entry, int size) {
        pageSizes.put(entry, size);
    }

    public int getEntryPageSize(String entry) {
        return pageSizes.getOrDefault(entry, 0);
    }

    public void setEntryStartRowIndex(String entry, int index) {
        startRowIndexes.put(entry, index);
    }

    private boolean bizChanged;

    /** Marks the object as changed by the user (so that closing asks to save it). */
    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }

    public boolean isBizChanged() {
        return bizChanged;
    }

    public int getEntryStartRowIndex(String entry) {
        return startRowIndexes.getOrDefault(entry, 0);
    }
}
