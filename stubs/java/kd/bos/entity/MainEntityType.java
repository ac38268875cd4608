package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.property.EntryProp;

/**
 * Stand-in for the host platform's main entity type: a bill or base data entity.
 */
public class MainEntityType extends EntityType {

    /**
     * @param name entity key
     */
    public MainEntityType(String name) {
        super(name);
    }

    /**
     * @return this entity and each of its entries, by key
     */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (EntryProp entry : getEntries()) {
            entities.put(entry.getName(), entry.getItemType());
        }
        return entities;
    }
}
