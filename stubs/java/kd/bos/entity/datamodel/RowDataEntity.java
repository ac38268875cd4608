package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's entry row with its index.
 */
public class RowDataEntity {

    private final int rowIndex;

    private final DynamicObject dataEntity;

    /**
     * @param rowIndex the row's index
     * @param dataEntity the row
     */
    public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
