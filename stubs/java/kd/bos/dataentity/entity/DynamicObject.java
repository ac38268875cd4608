package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the host platform's data object: a record of an entity type, with fields, entries
 * and references to other records. The primary key is "id". A reference holds the id it was given
 * and reads as the referenced record from the store. A field it has not seen before joins its type.
 */
public class DynamicObject {

    private static final String ID = "id";

    private final EntityType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private boolean dataChanged;

    /**
     * @param type the record's type
     */
    public DynamicObject(EntityType type) {
        this.type = type;
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get(ID);
    }

    /**
     * @param name property key
     * @return the value: an entry as its rows, a reference as the referenced record (null when it
     *         is not stored), an unset text as ""
     */
    public Object get(String name) {
        IDataEntityProperty property = type.findProperty(name);
        if (property instanceof EntryProp) {
            return getDynamicObjectCollection(name);
        }
        Object value = values.get(name);
        if (!(property instanceof FieldProp)) {
            return value;
        }
        FieldProp field = (FieldProp) property;
        if (value == null) {
            return FieldProp.TEXT.equals(field.getKind()) ? "" : null;
        }
        if (field.getRefEntity() != null && !(value instanceof DynamicObject)) {
            return DataStore.current().load(field.getRefEntity(), value);
        }
        return value;
    }

    /**
     * @param name property key
     * @return the value as held: a reference as the id or record it was given
     */
    public Object getRaw(String name) {
        return values.get(name);
    }

    /**
     * Sets a value, converted to the field's kind.
     *
     * @param name property key
     * @param value new value
     */
    public void set(String name, Object value) {
        IDataEntityProperty property = type.register(name);
        values.put(name, property instanceof FieldProp ? convert((FieldProp) property, value) : value);
        dataChanged = true;
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /**
     * @param name entry key
     * @return the entry's rows; an entry the record has not held yet starts empty
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object rows = values.get(name);
        if (!(rows instanceof DynamicObjectCollection)) {
            rows = new DynamicObjectCollection(type.addEntry(name).getItemType());
            values.put(name, rows);
        }
        return (DynamicObjectCollection) rows;
    }

    /**
     * @return the keys the record holds a value or an entry for
     */
    public Iterable<String> keys() {
        return values.keySet();
    }

    /**
     * @return whether a value of the record or of its entry rows was set since the last reset
     */
    public boolean isDataChanged() {
        if (dataChanged) {
            return true;
        }
        for (Object value : values.values()) {
            if (value instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) value).stream().anyMatch(DynamicObject::isDataChanged)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param changed the new state, for the record and its entry rows
     */
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
        for (Object value : values.values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(row -> row.setDataChanged(changed));
            }
        }
    }

    /**
     * @return a deep copy: entries copied row by row, unchanged
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(entry.getKey());
                ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
            } else {
                copy.values.put(entry.getKey(), value);
            }
        }
        return copy;
    }

    /**
     * @param value a number, a numeric text, a record or null
     * @return the value as a long; null and "" read as 0
     */
    public static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    private static Object convert(FieldProp field, Object value) {
        if (value == null || (value instanceof String && ((String) value).isEmpty() && !FieldProp.TEXT.equals(field.getKind()))) {
            return null;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            value = ((Number) value).longValue();
        }
        String kind = field.getKind();
        if (FieldProp.TEXT.equals(kind)) {
            return value.toString();
        }
        if (FieldProp.DECIMAL.equals(kind)) {
            return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
        }
        if (FieldProp.DATE.equals(kind)) {
            return toDate(value);
        }
        if (field.getRefEntity() != null && !(value instanceof DynamicObject)) {
            return toLong(value);
        }
        return value;
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
