/* Stand-in of the host platform: the group reference of a tree list's entity. */
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {
    public GroupProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
