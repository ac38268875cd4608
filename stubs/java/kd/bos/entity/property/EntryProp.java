package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.entity.EntityType;

/**
 * Stand-in for the host platform's entry property: a collection of rows of their own type.
 */
public class EntryProp implements ICollectionProperty {

    private final EntityType itemType;

    /**
     * @param itemType the type of the rows, named as the entry
     */
    public EntryProp(EntityType itemType) {
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return itemType.getName();
    }

    @Override
    public EntityType getItemType() {
        return itemType;
    }
}
