/* Stand-in of the host platform: the metadata type of a bill or base-data entity. */
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    /** Every field by name: the header's and, with their entry type as parent, the entries' fields; no primary key (id). */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp) {
                for (kd.bos.dataentity.metadata.IDataEntityProperty f
                        : ((kd.bos.entity.property.EntryProp) p).getDynamicCollectionItemPropertyType().getProperties()) {
                    fields.putIfAbsent(f.getName(), f);
                }
            } else {
                fields.putIfAbsent(p.getName(), p);
            }
        }
        fields.remove("id");
        return fields;
    }
}
