/* Stand-in of the host platform: an attachment field, a multi-select of attachments with its limits. */
package kd.bos.entity.property;

public class AttachmentProp extends MulBasedataProp {
    private final int maxAtmCount;
    private final long maxAtmSize;

    public AttachmentProp(String name, int maxAtmCount, long maxAtmSize) {
        super(name, "bd_attachment");
        this.maxAtmCount = maxAtmCount;
        this.maxAtmSize = maxAtmSize;
    }

    public int getMaxAtmCount() {
        return maxAtmCount;
    }

    public long getMaxAtmSize() {
        return maxAtmSize;
    }
}
