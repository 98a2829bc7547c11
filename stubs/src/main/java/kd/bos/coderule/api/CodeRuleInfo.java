/* Stand-in of the host platform: a code rule (the numbering rule of an entity's bills). */
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String id;
    private final String bizObjectId;

    public CodeRuleInfo(String id, String bizObjectId) {
        this.id = id;
        this.bizObjectId = bizObjectId;
    }

    public String getId() {
        return id;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }
}
