package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the host platform's field property. Its kind decides how values convert: "date",
 * "text" (reads as "" when unset), "decimal", the entity a reference points at, or none.
 */
public class FieldProp implements IDataEntityProperty {

    /** Kind of a date field. */
    public static final String DATE = "date";

    /** Kind of a text field. */
    public static final String TEXT = "text";

    /** Kind of a decimal field. */
    public static final String DECIMAL = "decimal";

    private final String name;

    private final String kind;

    /**
     * @param name field key
     * @param kind "date", "text", "decimal", a referenced entity, or null for a plain value
     */
    public FieldProp(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /**
     * @return the entity a reference field points at, or null for other fields
     */
    public String getRefEntity() {
        return kind == null || DATE.equals(kind) || TEXT.equals(kind) || DECIMAL.equals(kind) ? null : kind;
    }
}
