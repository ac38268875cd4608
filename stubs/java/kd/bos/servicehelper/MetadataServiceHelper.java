package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the host platform's metadata service.
 */
public final class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    /**
     * @param entity entity id
     * @return its type
     */
    public static MainEntityType getDataEntityType(String entity) {
        return DataStore.current().type(entity);
    }
}
