/* Stand-in of the host platform: names a client state of an attachment field (row, field, page, kind). */
package kd.bos.attachment.util;

public class CacheKey {
    private final int entryRow;
    private final int subEntryRow;
    private final String fieldKey;
    private final String pageId;
    private final String type;

    public CacheKey(int entryRow, int subEntryRow, String fieldKey, String pageId, String type) {
        this.entryRow = entryRow;
        this.subEntryRow = subEntryRow;
        this.fieldKey = fieldKey;
        this.pageId = pageId;
        this.type = type;
    }

    public int getEntryRow() {
        return entryRow;
    }

    public int getSubEntryRow() {
        return subEntryRow;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getPageId() {
        return pageId;
    }

    public String getType() {
        return type;
    }
}
