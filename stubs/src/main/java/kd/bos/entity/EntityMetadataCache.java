/*
 * Stand-in of the host platform: entities' metadata. An entity's type is the store's type of
 * that entity: its fields are those its stored data, or the run, have named.
 */
package kd.bos.entity;

import kd.bos.orm.MemoryStore;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return (MainEntityType) MemoryStore.type(number);
    }
}
