/* Stand-in of the host platform: an organization field (a reference to bos_org). */
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    public OrgProp(String name) {
        super(name, "bos_org");
    }
}
