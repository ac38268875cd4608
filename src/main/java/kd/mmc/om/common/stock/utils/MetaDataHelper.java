/*
 * Lists the property names of an entry's row type, read from an entity type's metadata.
 */
package kd.mmc.om.common.stock.utils;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 元数据助手
 */
public final class MetaDataHelper {

    private MetaDataHelper() {
    }

    /**
     * 分录的全部属性名
     *
     * @param dataEntityType 单据类型
     * @param entryName 分录标识
     * @return 属性名
     */
    public static String[] getAllPropertyName4Entry(IDataEntityType dataEntityType, String entryName) {
        // The cast requires entryName to name a collection property; a property of any other kind
        // throws ClassCastException.
        ICollectionProperty entry = (ICollectionProperty) dataEntityType.findProperty(entryName);
        // Names come out in the order that getProperties yields them.
        return entry.getItemType().getProperties().stream().map(IDataEntityProperty::getName).toArray(String[]::new);
    }
}
