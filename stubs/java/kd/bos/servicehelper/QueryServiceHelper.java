package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's query service, reading the stand-in store.
 */
public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /**
     * @param entity entity id
     * @param selectFields comma-separated paths with optional aliases
     * @param filters filters that all hold
     * @return one object per row, its properties named by column
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    /**
     * @param entity entity id
     * @param selectFields comma-separated paths with optional aliases
     * @param filters filters that all hold
     * @param orderBy a selected column to sort by
     * @return one object per row, its properties named by column
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        EntityType rowType = new EntityType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Map<String, Object> line : DataStore.current().query(entity, selectFields, filters, orderBy)) {
            DynamicObject row = result.addNew();
            line.forEach(row::set);
        }
        return result;
    }

    /**
     * @param algoKey caller's tag for the query
     * @param entity entity id
     * @param selectFields comma-separated paths with optional aliases
     * @param filters filters that all hold
     * @param orderBy a selected column to sort by
     * @return the rows
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(DataStore.current().query(entity, selectFields, filters, orderBy));
    }
}
