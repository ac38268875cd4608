package kd.bos.dataentity.metadata;

/**
 * Stand-in for the host platform's data property: a field or an entry of an entity.
 */
public interface IDataEntityProperty {

    /**
     * @return the property's key
     */
    String getName();
}
