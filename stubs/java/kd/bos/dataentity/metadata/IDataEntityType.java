package kd.bos.dataentity.metadata;

import java.util.Collection;

/**
 * Stand-in for the host platform's entity type: the properties an entity or an entry holds.
 */
public interface IDataEntityType {

    /**
     * @return the entity or entry key
     */
    String getName();

    /**
     * @return every property, fields and entries
     */
    Collection<IDataEntityProperty> getProperties();

    /**
     * @param name property key
     * @return the property, or null when the type has none of that name
     */
    IDataEntityProperty findProperty(String name);
}
