package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's database and metadata: an in-memory store of records per
 * entity id, filled from JSON, and the entity types read from the metadata files on the class path
 * (forms.json of the plug-ins, entities.json of the stand-in). The host resets it for each run.
 */
public final class DataStore {

    private static final String ID = "id";

    private static final String SEQ = "seq";

    private static final JSONObject METADATA = readMetadata("forms.json", "entities.json");

    private static DataStore current = new DataStore();

    private final Map<String, MainEntityType> types = new HashMap<>();

    private final Map<String, Map<Long, DynamicObject>> records = new LinkedHashMap<>();

    private final Set<String> written = new LinkedHashSet<>();

    private long nextId = 1_000_000L;

    private DataStore() {
    }

    /**
     * @return the store of the running session
     */
    public static DataStore current() {
        return current;
    }

    /**
     * Starts a new session whose store holds the given records.
     *
     * @param data records per entity id, each a JSON object whose arrays of objects are entries
     * @return the new store
     */
    public static DataStore reset(Map<String, Object> data) {
        current = new DataStore();
        for (Map.Entry<String, Object> entity : data.entrySet()) {
            for (Object record : (List<?>) entity.getValue()) {
                current.put(current.fromJson(entity.getKey(), castMap(record)));
            }
        }
        return current;
    }

    /**
     * @return the metadata: "entities", "forms" and "lists"
     */
    public static JSONObject metadata() {
        return METADATA;
    }

    /**
     * @param entity entity id
     * @return its type: the fields declared in the metadata and those its records carry
     */
    public MainEntityType type(String entity) {
        return types.computeIfAbsent(entity, key -> {
            MainEntityType type = new MainEntityType(key);
            JSONObject fields = METADATA.getJSONObject("entities").getJSONObject(key);
            if (fields != null) {
                for (Map.Entry<String, Object> field : fields.entrySet()) {
                    if (field.getValue() instanceof Map) {
                        EntryProp entry = type.addEntry(field.getKey());
                        castMap(field.getValue()).forEach((name, kind) -> entry.getItemType().addField(name, (String) kind));
                    } else {
                        type.addField(field.getKey(), (String) field.getValue());
                    }
                }
            }
            return type;
        });
    }

    /**
     * @return a new primary key
     */
    public long newId() {
        return nextId++;
    }

    /**
     * @param entity entity id
     * @param json the record: values, and entries as arrays of objects (an empty array is an entry
     *        with no rows where the type has that entry, else an empty value); missing ids and seq
     *        are given
     * @return the record as a data object, unchanged
     */
    public DynamicObject fromJson(String entity, Map<String, Object> json) {
        return fill(new DynamicObject(type(entity)), json);
    }

    /**
     * @param entity entity id
     * @return the stored records, not copies
     */
    public Collection<DynamicObject> records(String entity) {
        return table(entity).values();
    }

    /**
     * @param entity entity id
     * @param pk primary key, as a number or numeric text
     * @return a copy of the stored record, or null
     */
    public DynamicObject load(String entity, Object pk) {
        DynamicObject record = pk == null || pk.toString().isEmpty() ? null
            : table(entity).get(DynamicObject.toLong(pk));
        return record == null ? null : record.copy();
    }

    /**
     * Writes a bill, giving it and its entry rows ids where they have none.
     *
     * @param bill the bill, of a main entity type
     * @return its primary key
     */
    public Long save(DynamicObject bill) {
        DynamicObject stored = storable(bill);
        put(stored);
        written.add(bill.getDataEntityType().getName() + "#" + stored.getPkValue());
        return (Long) stored.getPkValue();
    }

    /**
     * @return the records the session wrote, each once, in the order first written
     */
    public List<DynamicObject> written() {
        List<DynamicObject> result = new ArrayList<>();
        for (String key : written) {
            String[] parts = key.split("#");
            result.add(records.get(parts[0]).get(Long.valueOf(parts[1])));
        }
        return result;
    }

    /**
     * Selects columns from the rows that meet the filters. A path may go through an entry (one row
     * per entry row, or one for a bill without entry rows) and through references; a selected reference yields its id, and "path alias"
     * names the column.
     *
     * @param entity entity id
     * @param selectFields comma-separated paths, each with an optional alias
     * @param filters filters that all hold
     * @param orderBy a selected column to sort by, or null
     * @return the rows, each a map from column name to value
     */
    public List<Map<String, Object>> query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                columns.put(parts.length > 1 ? parts[1] : parts[0], parts[0]);
            }
        }
        List<String> paths = new ArrayList<>(columns.values());
        String entry = entryOf(entity, paths, filters);
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject bill : records(entity)) {
            for (DynamicObject row : rowsOf(bill, entry)) {
                Function<String, Object> resolver = path -> resolve(bill, entry, row, path);
                if (matches(filters, resolver)) {
                    Map<String, Object> line = new LinkedHashMap<>();
                    columns.forEach((alias, path) -> line.put(alias, resolver.apply(path)));
                    result.add(line);
                }
            }
        }
        if (orderBy != null && !orderBy.isEmpty()) {
            result.sort(Comparator.comparing(line -> (Comparable<Object>) line.get(orderBy),
                Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        return result;
    }

    /**
     * @param entity entity id
     * @param filters filters that all hold; a bill meets entry conditions when one of its entry
     *        rows meets them all
     * @return copies of the matching records
     */
    public List<DynamicObject> find(String entity, QFilter[] filters) {
        String entry = entryOf(entity, new ArrayList<>(), filters);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject bill : records(entity)) {
            if (rowsOf(bill, entry).stream().anyMatch(row -> matches(filters, path -> resolve(bill, entry, row, path)))) {
                result.add(bill.copy());
            }
        }
        return result;
    }

    /**
     * @param object a record
     * @return the record as JSON: references as ids, entries as arrays
     */
    public static JSONObject toJson(DynamicObject object) {
        JSONObject json = new JSONObject(true);
        for (String key : object.keys()) {
            Object value = object.getRaw(key);
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(toJson(row)));
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Date) {
                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            }
            json.put(key, value);
        }
        return json;
    }

    /**
     * @param value a value parsed from JSON
     * @return the value with whole numbers as Long, in maps and lists too
     */
    public static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Map) {
            castMap(value).replaceAll((key, item) -> normalize(item));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(DataStore::normalize);
        }
        return value;
    }

    private DynamicObject fill(DynamicObject object, Map<String, Object> json) {
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            Object value = normalize(entry.getValue());
            if (value instanceof List && ((List<?>) value).stream().allMatch(Map.class::isInstance)
                && (!((List<?>) value).isEmpty() || object.getDataEntityType().findProperty(entry.getKey()) instanceof EntryProp)) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(entry.getKey());
                for (Object row : (List<?>) value) {
                    DynamicObject rowObject = fill(rows.addNew(), castMap(row));
                    if (rowObject.getRaw(SEQ) == null) {
                        rowObject.set(SEQ, (long) rows.size());
                    }
                }
            } else {
                object.set(entry.getKey(), value);
            }
        }
        if (object.getPkValue() == null) {
            object.set(ID, newId());
        }
        nextId = Math.max(nextId, (Long) object.getPkValue() + 1);
        object.setDataChanged(false);
        return object;
    }

    private void put(DynamicObject record) {
        table(record.getDataEntityType().getName()).put((Long) record.getPkValue(), record);
    }

    private Map<Long, DynamicObject> table(String entity) {
        return records.computeIfAbsent(entity, key -> new LinkedHashMap<>());
    }

    private DynamicObject storable(DynamicObject object) {
        if (object.getPkValue() == null) {
            object.set(ID, newId());
        }
        DynamicObject stored = new DynamicObject(object.getDataEntityType());
        for (String key : object.keys()) {
            Object value = object.getRaw(key);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = stored.getDynamicObjectCollection(key);
                ((DynamicObjectCollection) value).forEach(row -> rows.add(storable(row)));
            } else {
                stored.set(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        stored.setDataChanged(false);
        return stored;
    }

    private String entryOf(String entity, List<String> paths, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                paths.addAll(filter.properties());
            }
        }
        MainEntityType type = type(entity);
        for (String path : paths) {
            String head = path.split("\\.")[0];
            if (type.findProperty(head) instanceof EntryProp) {
                return head;
            }
        }
        return null;
    }

    /**
     * Entries join as an outer join: a bill without entry rows gives one row whose entry values
     * are null.
     */
    private static List<DynamicObject> rowsOf(DynamicObject bill, String entry) {
        List<DynamicObject> rows = entry == null ? null : bill.getDynamicObjectCollection(entry);
        return rows == null || rows.isEmpty() ? Collections.singletonList(null) : rows;
    }

    private static boolean matches(QFilter[] filters, Function<String, Object> resolver) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(resolver)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Object resolve(DynamicObject bill, String entry, DynamicObject row, String path) {
        String[] segments = path.split("\\.");
        boolean inEntry = entry != null && segments[0].equals(entry);
        Object value = inEntry ? row : bill;
        for (int i = inEntry ? 1 : 0; i < segments.length; i++) {
            if (value instanceof DynamicObject) {
                DynamicObject holder = (DynamicObject) value;
                value = holder.getRaw(segments[i]);
                boolean readsThrough = i < segments.length - 1 && !"id".equals(segments[i + 1]);
                if (readsThrough && value != null && !(value instanceof DynamicObject)) {
                    value = holder.get(segments[i]);
                }
            } else if (!"id".equals(segments[i])) {
                return null;
            }
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static JSONObject readMetadata(String... names) {
        JSONObject metadata = new JSONObject();
        for (String section : new String[]{"entities", "forms", "lists"}) {
            metadata.put(section, new JSONObject());
        }
        for (String name : names) {
            try (InputStream in = DataStore.class.getClassLoader().getResourceAsStream(name)) {
                JSONObject file = JSON.parseObject(new String(in.readAllBytes(), "UTF-8"));
                file.forEach((section, content) -> metadata.getJSONObject(section).putAll((Map<String, Object>) content));
            } catch (IOException e) {
                throw new IllegalStateException("metadata " + name, e);
            }
        }
        return metadata;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object value) {
        return (Map<String, Object>) value;
    }
}
