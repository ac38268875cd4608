package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;

/**
 * Stand-in for the host platform's rows added event.
 */
public class AfterAddRowEventArgs {

    private final IDataEntityProperty entryProp;

    private final RowDataEntity[] rowDataEntities;

    /**
     * @param entryProp the entry
     * @param rowDataEntities the rows added
     */
    public AfterAddRowEventArgs(IDataEntityProperty entryProp, RowDataEntity[] rowDataEntities) {
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
