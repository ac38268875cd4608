package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the host platform's form data model: the data of an open form.
 */
public interface IDataModel {

    /**
     * @param name a header field, or an entry field read on its entry's focused row
     * @return the value
     */
    Object getValue(String name);

    /**
     * @param name field key
     * @param rowIndex the entry row; -1 for the focused row
     * @return the value
     */
    Object getValue(String name, int rowIndex);

    /**
     * Sets a value and tells the plug-ins, unless between beginInit and endInit.
     *
     * @param name a header field, or an entry field set on its entry's focused row
     * @param value new value; a reference may be given by its id
     */
    void setValue(String name, Object value);

    /**
     * @param name field key
     * @param value new value; a reference may be given by its id
     * @param rowIndex the entry row; -1 for the focused row
     */
    void setValue(String name, Object value, int rowIndex);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryRowCount(String entryKey);

    void deleteEntryRow(String entryKey, int rowIndex);

    /**
     * @param entryKey entry key
     * @param rowCount rows to append
     * @return the new rows' indexes
     */
    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    void beginInit();

    void endInit();

    void setDataChanged(boolean dataChanged);

    /**
     * Removes the entry rows that hold no data.
     */
    void clearNoDataRow();

    /**
     * Removes the entry rows that hold no data.
     */
    void forceClearNoDataRow();
}
