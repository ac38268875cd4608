package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

/**
 * Stand-in for the host platform's collection of data objects: the rows of an entry or of a query.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient EntityType itemType;

    /**
     * @param itemType the type of the rows
     */
    public DynamicObjectCollection(EntityType itemType) {
        this.itemType = itemType;
    }

    /**
     * @return a new row of the collection's type, appended
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
