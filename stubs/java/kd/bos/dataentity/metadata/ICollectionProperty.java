package kd.bos.dataentity.metadata;

/**
 * Stand-in for the host platform's collection property: an entry, whose rows have their own type.
 */
public interface ICollectionProperty extends IDataEntityProperty {

    /**
     * @return the type of the entry's rows
     */
    IDataEntityType getItemType();
}
