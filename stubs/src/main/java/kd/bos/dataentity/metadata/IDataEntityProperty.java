/* Stand-in of the host platform: a property of an entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    IDataEntityType getParent();

    /** The name shown for the field; its metadata gives it, else it is the property's name. */
    kd.bos.dataentity.entity.LocaleString getDisplayName();
}
