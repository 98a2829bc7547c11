/* Stand-in of the host platform: an entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();

    /** The name shown for the entity; its metadata gives it, else it is the entity's name. */
    kd.bos.dataentity.entity.LocaleString getDisplayName();
}
