package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the production master data app's material query helper, reading bd_material.
 */
public final class MaterialQueryHelper {

    private MaterialQueryHelper() {
    }

    /**
     * @param id material id
     * @return the material, or null
     */
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_material");
    }
}
