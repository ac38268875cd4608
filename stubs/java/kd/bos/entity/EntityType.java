package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

/**
 * Stand-in for the host platform's entity type. It holds the fields and entries declared in the
 * metadata files and every other field that records of this type carry.
 */
public class EntityType implements IDataEntityType {

    private final String name;

    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    /**
     * @param name entity or entry key
     */
    public EntityType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Collection<IDataEntityProperty> getProperties() {
        return properties.values();
    }

    @Override
    public IDataEntityProperty findProperty(String key) {
        return properties.get(key);
    }

    /**
     * Declares a field.
     *
     * @param key field key
     * @param kind see {@link FieldProp}
     */
    public void addField(String key, String kind) {
        properties.put(key, new FieldProp(key, kind));
    }

    /**
     * @param key entry key
     * @return the entry, declared now when the type has none of that key or only a plain field
     *         learned from a record (an empty array loads as one)
     */
    public EntryProp addEntry(String key) {
        return (EntryProp) properties.compute(key, (k, property) -> property == null
            || property instanceof FieldProp && ((FieldProp) property).getKind() == null ? new EntryProp(new EntityType(k)) : property);
    }

    /**
     * @param key property key
     * @return the property, declared now as a plain field when the type has none of that key
     */
    public IDataEntityProperty register(String key) {
        return properties.computeIfAbsent(key, k -> new FieldProp(k, null));
    }

    /**
     * @return the entries, in declaration order
     */
    public List<EntryProp> getEntries() {
        List<EntryProp> entries = new ArrayList<>();
        for (IDataEntityProperty property : properties.values()) {
            if (property instanceof EntryProp) {
                entries.add((EntryProp) property);
            }
        }
        return entries;
    }
}
