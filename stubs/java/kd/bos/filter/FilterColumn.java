package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's common filter column of a list, with its default values.
 */
public class FilterColumn {

    private final String fieldName;

    private final List<Object> defaultValues;

    /**
     * @param fieldName the field filtered
     * @param defaultValues its defaults
     */
    public FilterColumn(String fieldName, List<Object> defaultValues) {
        this.fieldName = fieldName;
        this.defaultValues = new ArrayList<>(defaultValues);
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    /**
     * @param value the one default value
     */
    public void setDefaultValue(String value) {
        defaultValues.clear();
        defaultValues.add(value);
    }

    @Override
    public String toString() {
        return fieldName + " " + defaultValues;
    }
}
