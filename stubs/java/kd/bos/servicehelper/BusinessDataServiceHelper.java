package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's business data service, loading whole records from the
 * stand-in store. The cache variants read the same store.
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /**
     * @param pk primary key
     * @param entity entity id
     * @return the record, or null
     */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.current().load(entity, pk);
    }

    /**
     * @param entity entity id
     * @param selectFields ignored: the whole record is loaded
     * @param filters filters that all hold
     * @return the first matching record, or null
     */
    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = DataStore.current().find(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * @param pk primary key
     * @param entity entity id
     * @return the record, or null
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    /**
     * @param entity entity id
     * @param filters filters that all hold
     * @return the first matching record, or null
     */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, "", filters);
    }

    /**
     * @param entity entity id
     * @param filters filters that all hold
     * @return the matching records by primary key
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        DataStore.current().find(entity, filters).forEach(record -> result.put(record.getPkValue(), record));
        return result;
    }
}
