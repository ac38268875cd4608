package kd.bos.algo;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's data set row: the values of one query row by column name.
 */
public class Row {

    private final Map<String, Object> values;

    /**
     * @param values column name to value
     */
    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String column) {
        return values.get(column);
    }

    public Long getLong(String column) {
        Object value = values.get(column);
        return value == null ? null : DynamicObject.toLong(value);
    }

    public Integer getInteger(String column) {
        Long value = getLong(column);
        return value == null ? null : value.intValue();
    }

    public String getString(String column) {
        Object value = values.get(column);
        return value == null ? null : value.toString();
    }
}
