package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's query filter: a property path compared with "=" or "in" to a
 * value, joined with other filters by and(). Values compare loosely: numbers by value, booleans as
 * "1" and "0", records by their id.
 */
public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    /**
     * @param property property path, such as "org.id" or "billentry.id"
     * @param cp "=" or "in"
     * @param value the value, or for "in" a collection or array of values
     */
    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * @param filter a filter that must hold too
     * @return this filter
     */
    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /**
     * @return this filter as an array of one
     */
    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * @return the property paths of this filter and of those joined to it
     */
    public List<String> properties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        ands.forEach(filter -> properties.addAll(filter.properties()));
        return properties;
    }

    /**
     * @param resolver gives the value of a property path for the row tested
     * @return whether this filter and those joined to it hold
     */
    public boolean test(Function<String, Object> resolver) {
        String actual = normalize(resolver.apply(property));
        boolean holds = false;
        if (QCP.in.equals(cp)) {
            for (Object item : values(value)) {
                holds |= actual != null && actual.equals(normalize(item));
            }
        } else if (QCP.equals.equals(cp)) {
            String expected = normalize(value);
            holds = actual == null ? expected == null : actual.equals(expected);
        } else {
            throw new UnsupportedOperationException("compare operator " + cp);
        }
        return holds && ands.stream().allMatch(filter -> filter.test(resolver));
    }

    private static List<Object> values(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        return values;
    }

    private static String normalize(Object value) {
        if (value instanceof DynamicObject) {
            return normalize(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property).append(' ').append(cp).append(' ')
            .append(QCP.in.equals(cp) ? values(value) : value);
        ands.forEach(filter -> text.append(" and ").append(filter));
        return text.toString();
    }
}
